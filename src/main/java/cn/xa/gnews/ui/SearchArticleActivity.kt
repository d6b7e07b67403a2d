/*
 * Article search screen: it builds a SearchArticleLogic from the layout's list and loading views,
 * then passes search clicks and load-more pulls on to it. The click handler and the load-more
 * callback share searchKey and pageIndex. A new search resets the page to 1, and each load-more
 * raises it by one before asking for the next page. initData must run before any handler fires,
 * because mLogic is lateinit.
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
import cn.xa.gnews.logic.SearchArticleLogic
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout

class SearchArticleActivity:AppCompatActivity() {

    lateinit var mLogic:SearchArticleLogic
    /**
     * Page most recently requested. It starts at 1, and a search sets it back to 1.
     */
    var pageIndex=1
    /**
     * Key from the last submitted search, which load-more reuses. A load-more before any search
     * sends the empty initial value.
     */
    var searchKey = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_news)
        initData()
        setRefreshListener()

        findViewById<TextView>(R.id.search_commit).setOnClickListener {

            searchKey = findViewById<EditText>(R.id.search_inputText).text.toString()

            // A new search starts again from the first page
            pageIndex = 1
            mLogic.search(searchKey,pageIndex)
        }
    }

    private fun initData(){
        val recyclerView = findViewById<RecyclerView>(R.id.search_recyclerView)
        val recyclerLayout = findViewById<LinearLayout>(R.id.search_recyclerLayout)
        val loadLayout = findViewById<LinearLayout>(R.id.search_loading_layout)
        val loadImg = findViewById<ImageView>(R.id.search_loading_img)
        // The logic receives the list, its container and the loading views, so it drives what is
        // shown.
        mLogic = SearchArticleLogic(this,recyclerView, recyclerLayout, loadLayout, loadImg)
        mLogic.initData()
    }

    private fun setRefreshListener() {
        // Pull-down refresh is turned off, so only the load-more callback below does any work.
        findViewById<TwinklingRefreshLayout>(R.id.search_refreshLayout).setEnableRefresh(false)

        findViewById<TwinklingRefreshLayout>(R.id.search_refreshLayout).setOnRefreshListener(object : RefreshListenerAdapter() {
            override fun onRefresh(refreshLayout: TwinklingRefreshLayout?) {
                super.onRefresh(refreshLayout)
            }

            override fun onLoadMore(refreshLayout: TwinklingRefreshLayout?) {
                super.onLoadMore(refreshLayout)
                // Waits 1000 ms before asking for more. pageIndex is raised first, so after a
                // search for page 1 the first load-more requests page 2.
                findViewById<TwinklingRefreshLayout>(R.id.search_refreshLayout).postDelayed(Runnable {
                    pageIndex++
                    mLogic.loadMore(findViewById<TwinklingRefreshLayout>(R.id.search_refreshLayout)!!, pageIndex, searchKey)
                }, 1000)
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Lets the logic release its own resources when the screen goes away.
        mLogic.onDestroy()
    }
}
