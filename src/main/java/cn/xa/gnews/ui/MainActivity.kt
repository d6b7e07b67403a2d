/*
 * Sets up the main screen, a bottom tab bar built with FragmentTabHost. Before the tabs are added,
 * onCreate initializes NetManager, the CacheManager singleton and the OutDatabaseUtils instance,
 * so all three are ready before any tab fragment is created. initHost then adds one tab per entry
 * in three parallel arrays and selects the first tab.
 */
package cn.xa.gnews.ui

import android.os.Bundle
import android.support.v4.app.FragmentTabHost
import android.support.v7.app.AppCompatActivity
import android.widget.ImageView
import android.widget.TextView

import cn.xa.gnews.R
import cn.xa.gnews.cache.CacheManager
import cn.xa.gnews.cache.OutDatabaseUtils
import cn.xa.gnews.fragment.GiftFragment
import cn.xa.gnews.fragment.NewsFragment
import cn.xa.gnews.fragment.UserFragment
import cn.xa.gnews.network.NetManager

/**
 * 用FragmentTabHost 写的底部导航栏
 */
class MainActivity : AppCompatActivity() {

    /**
     * Holds the database helper obtained from OutDatabaseUtils.getInstance in onCreate.
     */
    lateinit var databaseInstance: OutDatabaseUtils

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportActionBar?.hide()

        setContentView(R.layout.activity_main_gnews)
        NetManager.init()
        CacheManager.getInstance().init(this)
        databaseInstance = OutDatabaseUtils.getInstance(this)


        initHost()

    }

    private fun initHost() {
        val mTabHost = findViewById<FragmentTabHost>(R.id.gnews_mainTabHost)
        // Tab fragments are placed into the activity_main_fl container and managed by the support
        // fragment manager.
        mTabHost.setup(this, supportFragmentManager, R.id.activity_main_fl)


        // The text, fragment and icon arrays are indexed together, so they must keep the same
        // length and order. For example, i = 1 gives the second title, GiftFragment and the gift
        // selector icon.
        val mText = arrayOf("资讯","礼包","个人中心")
        val mFragment =  arrayOf(NewsFragment::class.java,GiftFragment::class.java,UserFragment::class.java)
        val mImageId = intArrayOf(R.drawable.index_home_selector,R.drawable.index_gift_selector,R.drawable.index_my_selector)

        for (i in mText.indices  ){
            // Each tab gets its own inflated indicator view, because a single view cannot be
            // shared between tabs.
            val view = layoutInflater.inflate(R.layout.tablehost_home,null)
            val tvTabHost = view.findViewById<TextView>(R.id.maintab_item_text)
            val ivTabHost = view.findViewById<ImageView>(R.id.maintab_item_img)
            tvTabHost.text = mText[i]
            ivTabHost.setImageResource(mImageId[i])
            // The tab tag is the index as a string: "0", "1" or "2".
            mTabHost.addTab(mTabHost.newTabSpec(""+i).setIndicator(view),mFragment[i],null)
        }
        // Removes the dividers drawn between the tab indicators.
        mTabHost.tabWidget.dividerDrawable = null
        mTabHost.currentTab = 0

    }

}
