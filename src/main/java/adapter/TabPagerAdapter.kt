/*
 * Pairs tab titles with fragments by index for a ViewPager. The page count comes from the titles,
 * so the fragments list needs at least as many entries as there are titles, or getItem throws.
 */
package adapter

import android.content.Context
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter

import cn.xa.gnews.fragment.BaseFragment

import java.util.ArrayList

//适配器
class TabPagerAdapter(fm: FragmentManager, context: Context, tabText: ArrayList<String>, tabFragment: ArrayList<BaseFragment>) : FragmentPagerAdapter(fm) {
    
    private val context: Context = context
    private val tabTitles = tabText
    private val fragments = tabFragment
    
    ////这个方法是获取一个Fragment
    override fun getItem(position: Int): Fragment {
        return fragments.get(position)
    }
    
    //总获取总条目数
    override fun getCount(): Int {
        // A title with no matching fragment makes getItem throw an index error for that page.
        return tabTitles.size
    }
    
    //获取标题
    override fun getPageTitle(position: Int): CharSequence? {
        return tabTitles.get(position)
    }
    
}
