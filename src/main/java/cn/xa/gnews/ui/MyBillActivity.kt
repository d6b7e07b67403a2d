/*
 * Shows the charge history and the consumption history in two tabs, using a ViewPager and
 * TabLayout. Both use TabPagerAdapter, and the back button closes the screen.
 */
package cn.xa.gnews.ui

import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.widget.ImageView

import adapter.TabPagerAdapter

import cn.xa.gnews.R
import cn.xa.gnews.fragment.BaseFragment
import cn.xa.gnews.fragment.ChargeHistoryFragment
import cn.xa.gnews.fragment.ConsumptionHistoryFragment

/**
 * 显示充值 消费 的历史记录
 */
class MyBillActivity : AppCompatActivity() {
    /**
     * Titles are matched by index to tabFragment, so index 0 is the charge history and index 1 is
     * the consumption history.
     */
    private val tabText = arrayListOf("充值历史","消费历史")
    /**
     * Both fragments are created when the activity object is constructed, before onCreate runs.
     */
    private val tabFragment = arrayListOf<BaseFragment>(ChargeHistoryFragment(), ConsumptionHistoryFragment())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_bill)

        findViewById<ViewPager>(R.id.myBill_viewpager).adapter = TabPagerAdapter(supportFragmentManager,this,tabText,tabFragment)
        findViewById<TabLayout>(R.id.myBill_tabLayout).tabMode = TabLayout.MODE_FIXED
        // The TabLayout takes its tabs from the ViewPager's adapter, so the adapter must be
        // assigned first.
        findViewById<TabLayout>(R.id.myBill_tabLayout).setupWithViewPager(findViewById<ViewPager>(R.id.myBill_viewpager))
        findViewById<ViewPager>(R.id.myBill_viewpager).currentItem = 0

        findViewById<ImageView>(R.id.myBill_back).setOnClickListener{
            finish()
        }
    }
}
