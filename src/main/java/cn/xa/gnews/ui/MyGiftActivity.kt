/*
 * Shows a list screen whose loading, fetching and paging are handed to a MyGiftLogic that is built
 * in onCreate from the screen's list, list container and loading views. The activity shows the
 * loading state first. It then fetches data in every onResume, so the list loads on first display
 * and again each time the screen returns to the foreground. Pull-down and pull-up gestures on the
 * refresh layout each wait one second before calling the logic's refresh or loadMore with that
 * layout, and onDestroy forwards to the logic's onDestroy.
 */
package cn.xa.gnews.ui

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.ImageView

import cn.xa.gnews.R
import cn.xa.gnews.logic.MyGiftLogic

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout
import com.lcodecore.tkrefreshlayout.header.SinaRefreshView

class MyGiftActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate, which runs before onResume and onDestroy read it.
     */
    lateinit var mLogic: MyGiftLogic

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_gift)

        mLogic = MyGiftLogic(this,findViewById(R.id.myGift_recyclerView),findViewById(R.id.myGift_recyclerLayout),
                findViewById(R.id.myGift_loading_layout),findViewById(R.id.myGift_loading_img))
        // The loading view is shown here, before onResume calls initData for the first time.
        mLogic.showLoading()
        //下拉刷新，上拉加载
        setRefreshListener()

        //返回
        findViewById<ImageView>(R.id.myGift_back).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                finish()
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Runs after onCreate and on every return to the screen, so the data is fetched again each
        // time.
        mLogic.initData()
    }

    //下拉刷新，上拉加载
    private fun setRefreshListener() {
        //设置刷新头
        findViewById<TwinklingRefreshLayout>(R.id.myGift_refreshLayout).setHeaderView(SinaRefreshView(this))
        // Both callbacks post to the layout with a 1000 ms delay, so the logic call runs on the
        // main thread one second after the gesture, and the layout is passed to it.
        findViewById<TwinklingRefreshLayout>(R.id.myGift_refreshLayout).setOnRefreshListener(object : RefreshListenerAdapter(){
            override fun onLoadMore(refreshLayout: TwinklingRefreshLayout) {
                super.onLoadMore(refreshLayout)
                findViewById<TwinklingRefreshLayout>(R.id.myGift_refreshLayout).postDelayed(Runnable {
                   mLogic.loadMore(findViewById<TwinklingRefreshLayout>(R.id.myGift_refreshLayout))
                }, 1000)
            }

            override fun onRefresh(refreshLayout: TwinklingRefreshLayout) {
                super.onRefresh(refreshLayout)
                findViewById<TwinklingRefreshLayout>(R.id.myGift_refreshLayout).postDelayed(Runnable {
                    mLogic.refresh(findViewById<TwinklingRefreshLayout>(R.id.myGift_refreshLayout))
                }, 1000)
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        mLogic.onDestroy()
    }

}
