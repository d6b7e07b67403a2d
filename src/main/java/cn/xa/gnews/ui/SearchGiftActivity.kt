/*
 * Gift search screen: it builds a SearchGiftLogic from the layout's views, then passes search
 * clicks and load-more pulls to it with the last typed key. Unlike article search, it keeps no
 * page counter; loadMore gets only the refresh layout and the key. It also subscribes to the RxBus
 * event stream and sends gift-code events to the logic. It keeps that subscription in rxBus and
 * cancels it in onDestroy.
 */
package cn.xa.gnews.ui

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import cn.xa.gnews.R
import cn.xa.gnews.event.GetGiftCodeEvent
import cn.xa.gnews.event.GetGiftCodeSuccessfulEvent
import cn.xa.gnews.logic.SearchGiftLogic
import cn.xa.gnews.utils.RxBus
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout
import rx.Subscription

class SearchGiftActivity:AppCompatActivity() {

    lateinit var mLogic:SearchGiftLogic
    /**
     * Assigned in registerRxBus during onCreate, so it is set before onDestroy reads it.
     */
    lateinit var rxBus:Subscription
    /**
     * Last submitted key, which load-more reuses. It stays empty until the first search.
     */
    var searchKey = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_gift)
        initData()
        setRefreshListener()

        findViewById<TextView>(R.id.search_commit).setOnClickListener {
            searchKey = findViewById<EditText>(R.id.search_inputText).text.toString()
            mLogic.search(searchKey)
        }
    }

    private fun initData(){
        val recyclerView = findViewById<RecyclerView>(R.id.search_recyclerView)
        val recyclerLayout = findViewById<LinearLayout>(R.id.search_recyclerLayout)
        val loadLayout = findViewById<LinearLayout>(R.id.search_loading_layout)
        val loadImg = findViewById<ImageView>(R.id.search_loading_img)
        mLogic = SearchGiftLogic(this,recyclerView, recyclerLayout, loadLayout, loadImg)
        mLogic.initData()

        // Registered only after mLogic is assigned, because the subscriber calls into it.
        registerRxBus()
    }

    private fun setRefreshListener() {
        // Pull-down refresh is off; only load-more is active.
        findViewById<TwinklingRefreshLayout>(R.id.search_refreshLayout).setEnableRefresh(false)

        findViewById<TwinklingRefreshLayout>(R.id.search_refreshLayout).setOnRefreshListener(object : RefreshListenerAdapter() {
            override fun onRefresh(refreshLayout: TwinklingRefreshLayout?) {
                super.onRefresh(refreshLayout)
            }

            override fun onLoadMore(refreshLayout: TwinklingRefreshLayout?) {
                super.onLoadMore(refreshLayout)
                // Waits 1000 ms, then asks the logic for more results for the same key.
                findViewById<TwinklingRefreshLayout>(R.id.search_refreshLayout).postDelayed(Runnable {
                    mLogic.loadMore(findViewById<TwinklingRefreshLayout>(R.id.search_refreshLayout)!!,searchKey)
                }, 1000)
            }
        })
    }

    private fun registerRxBus(){
        // Receives every object posted on the bus and acts only on the two gift-code event types.
        // All other objects are ignored.
        rxBus = RxBus.getInstance().toObservable().subscribe { o ->
            if (o is GetGiftCodeSuccessfulEvent){
                // Reports a successful code claim to the logic so it can update what the list
                // shows.
                mLogic.setGetCodeChanges(o)

            }else if (o is GetGiftCodeEvent){
                // Passes a request for a gift code on to the logic.
                mLogic.getGiftCode(o)

            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        mLogic.onDestroy()
        // Unsubscribes after the logic is torn down, so no more events reach this screen.
        rxBus.unsubscribe()
    }
}
