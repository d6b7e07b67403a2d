/*
 * Tabbed user-profile screen: two tab titles and two fragments go to TabPagerAdapter on the
 * ViewPager. The TabLayout is bound to that pager, and the screen opens on the first tab. The back
 * icon closes the screen.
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
import cn.xa.gnews.fragment.ChangePassWordFragment
import cn.xa.gnews.fragment.PersonalMessageFragment

class UserMessageActivity:AppCompatActivity() {

    private val tabText = arrayListOf("个人信息","修改密码")
    /**
     * Fragments are made once with the activity and handed over in the same order as tabText. Keep
     * both lists in step when adding a tab.
     */
    private val tabFragment = arrayListOf<BaseFragment>(PersonalMessageFragment(),ChangePassWordFragment())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_message)
        findViewById<ViewPager>(R.id.UserMessage_viewpager).adapter = TabPagerAdapter(supportFragmentManager, this,tabText,tabFragment)

        // Fixed mode shares the width among tabs instead of scrolling.
        findViewById<TabLayout>(R.id.UserMessage_tabLayout).tabMode = TabLayout.MODE_FIXED

        // Called after the adapter is set, because the tabs are built from the adapter's pages.
        findViewById<TabLayout>(R.id.UserMessage_tabLayout).setupWithViewPager(findViewById<ViewPager>(R.id.UserMessage_viewpager))
        findViewById<ViewPager>(R.id.UserMessage_viewpager).currentItem = 0

        findViewById<ImageView>(R.id.user_message_back).setOnClickListener {
            finish()
        }
    }
}
