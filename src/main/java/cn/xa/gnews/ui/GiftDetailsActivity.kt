/*
 * Builds the gift details screen from the intent extras "gameid", "title", "imageurl" and "link".
 * initView loads the header image, starts a GiftDetailsActivityLogic for the game and sets up two
 * tabs. The tabs hold a details fragment and a gift-pack fragment, both created with the same game
 * id. onDestroy releases the logic.
 */
package cn.xa.gnews.ui

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.widget.ImageView
import android.widget.TextView

import adapter.TabPagerAdapter

import cn.xa.gnews.R
import cn.xa.gnews.fragment.BaseFragment
import cn.xa.gnews.fragment.GiftDetailsFragment
import cn.xa.gnews.logic.GiftDetailsActivityLogic

import com.bumptech.glide.Glide

import fragment.GiftPacksFragment

/**
 * 礼包详情界面
 */
class GiftDetailsActivity : AppCompatActivity() {
    private lateinit var mLogic :GiftDetailsActivityLogic
    /**
     * Tab titles, paired by index with the fragments in initView: index 0 is details and index 1
     * is gift packs.
     */
    private val tabText = arrayListOf("详情","礼包")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gift_details)

        initView()


    }

    /**
     * 初始化界面
     */
    private fun initView() {
        // A missing "gameid" extra falls back to -1, which becomes the string "-1" that is passed
        // on to the logic and both fragments.
        val gameId = ""+intent.getIntExtra("gameid",-1)
        val title = intent.getStringExtra("title")
        val imageUrl = intent.getStringExtra("imageurl")
        Glide.with(this).load(imageUrl).into(findViewById<ImageView>(R.id.gift_details_image))

        mLogic = GiftDetailsActivityLogic(gameId,this)
        mLogic.initData()

        // This list must keep the same order and length as tabText, because the adapter pairs
        // titles and fragments by position.
        val tabFragment =  arrayListOf<BaseFragment>(GiftDetailsFragment(gameId), GiftPacksFragment(gameId))

        findViewById<TextView>(R.id.gift_details_name).text = title

        findViewById<ViewPager>(R.id.gift_details_viewpager).adapter = TabPagerAdapter(supportFragmentManager,this,tabText,tabFragment)
        findViewById<TabLayout>(R.id.gift_details_tabLayout).tabMode = TabLayout.MODE_FIXED
        // setupWithViewPager builds the tabs from the adapter's pages, so it is called after the
        // adapter is assigned.
        findViewById<TabLayout>(R.id.gift_details_tabLayout).setupWithViewPager(findViewById<ViewPager>(R.id.gift_details_viewpager))
        findViewById<ViewPager>(R.id.gift_details_viewpager).currentItem = 0

        //返回按钮被点击了
        findViewById<ImageView>(R.id.gift_details_back).setOnClickListener{
            finish()
        }
        //点击开始游戏
        findViewById<TextView>(R.id.gift_details_play).setOnClickListener{
            // The link is read from the intent each time the button is clicked, not stored when
            // the screen is created.
            val link = intent.getStringExtra("link")
            startActivity(Intent(this,PlayGameActivity::class.java).putExtra("link",link))
        }
    }



    override fun onDestroy() {
        super.onDestroy()
        mLogic.onDestroy()
    }




}
