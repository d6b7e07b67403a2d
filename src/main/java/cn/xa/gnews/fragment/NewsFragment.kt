/*
 * Builds the news screen: a ViewPager with four child fragments, titled tabs on a fixed-mode
 * TabLayout, and a search button that opens SearchArticleActivity. It inflates once and uses
 * isloaded, so tabs, adapter and listener are set up only on the first onViewCreated.
 */
package cn.xa.gnews.fragment

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import cn.xa.gnews.R
import cn.xa.gnews.app.Constants
import cn.xa.gnews.ui.SearchArticleActivity

import adapter.TabPagerAdapter

import kotlinx.android.synthetic.main.gnews_fragment_news.*

/*
资讯 fragment
 */
class NewsFragment : BaseFragment() {
    private lateinit var inflate: View
    // The four titles are listed in the same order as the four fragments added in onViewCreated,
    // so index i titles page i.
    private var tabText:ArrayList<String> = arrayListOf("热门资讯","游戏攻略","热门专题","推荐")
    var tabFragment:ArrayList<BaseFragment> = ArrayList()
    private var isloaded = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (!isloaded){
            inflate = inflater.inflate(R.layout.gnews_fragment_news,container,false)
        }


        return inflate
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (!isloaded) {
            isloaded = true
            // Because of the isloaded guard these adds run once, and tabFragment never gets
            // duplicate pages when the view is recreated.
            tabFragment.add(HotNewsFragment())

            tabFragment.add(TabFragment(Constants.GONGLUE))
            tabFragment.add(HotSpecialFragment())
            tabFragment.add(TabFragment(Constants.TUIJIAN))

            // childFragmentManager is used because the pages are nested inside this fragment.
            gnews_viewpager.adapter = TabPagerAdapter(childFragmentManager,context!!,tabText,tabFragment)
            news_tabLayout.tabMode = TabLayout.MODE_FIXED
            news_tabLayout.setupWithViewPager(gnews_viewpager)
            // Opens on the first tab.
            gnews_viewpager.currentItem = 0

            // 设置搜索
            news_search.setOnClickListener { startActivity(Intent(context, SearchArticleActivity::class.java)) }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
