/*
 * Shows one news article whose data arrives as JSON in the launching intent, and hands loading,
 * comments and collect state to a GameNewsDetailsLogic that is given the screen's views. onCreate
 * runs initData first, which parses the entity, builds the logic, starts its loading and then
 * calls initCollect. initCollect subscribes to RxBus before asking the logic whether the article
 * is collected. The answer comes back as a CheckCollectOverEvent, and a posted comment comes back
 * as a CommentSucceedEvent. The isCollect flag is shared by the collect button's click handler and
 * by that bus result, and onDestroy releases both the logic and the subscription.
 */
package cn.xa.gnews.ui

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView

import cn.xa.gnews.R
import cn.xa.gnews.entity.MainRecycleViewEntity
import cn.xa.gnews.event.CheckCollectOverEvent
import cn.xa.gnews.event.CommentSucceedEvent
import cn.xa.gnews.logic.GameNewsDetailsLogic
import cn.xa.gnews.utils.RxBus
import cn.xa.gnews.utils.getUserJson
import cn.xa.gnews.utils.toast

import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.makeramen.roundedimageview.RoundedImageView

import rx.Subscription
import rx.functions.Action1

/**
 * 资讯详情的页面
 */
class GameNewsDetailsActivity : AppCompatActivity() {
    /**
     * Holds the entity's game id as a string once initData has run, and is passed to setComment as
     * the comment target.
     */
    var gameId = ""
    private lateinit var entity : MainRecycleViewEntity.DataBean
    lateinit var mLogic : GameNewsDetailsLogic
    /**
     * Mirrors the collect icon, and decides whether a click on the button collects or un-collects
     * the article.
     */
    var isCollect : Boolean = false
    /**
     * Assigned in initCollect and unsubscribed in onDestroy.
     */
    lateinit var mRxBus : Subscription

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gamenews_details)

        // Must run before the listeners below are used, because they read the lateinit entity and
        // mLogic fields that it assigns.
        initData()

        findViewById<ImageView>(R.id.gameNews_details_back).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })

        findViewById<RoundedImageView>(R.id.gameNews_collect).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if(!isCollect){
                    // An empty user JSON counts as not logged in, so the user is sent to the login
                    // screen and nothing is collected.
                    if(getUserJson(this@GameNewsDetailsActivity) == ""){
                        toast(this@GameNewsDetailsActivity,"请先登录")
                        startActivity(Intent(this@GameNewsDetailsActivity,AccountLoginActivity::class.java))
                    }else{
                        // The flag, the icon and the toast are all updated before collectArticle
                        // is called, without waiting for any result.
                        isCollect = true
                        Glide.with(this@GameNewsDetailsActivity).load(R.mipmap.collect).into(findViewById<RoundedImageView>(R.id.gameNews_collect))
                        toast(this@GameNewsDetailsActivity,"收藏成功！")
                        mLogic.collectArticle()
                    }
                }else{
                    // Un-collect path: the icon is reset and deleteCollect is requested, then the
                    // flag is cleared.
                    Glide.with(this@GameNewsDetailsActivity).load(R.mipmap.uncollect).into(findViewById<RoundedImageView>(R.id.gameNews_collect))
                    mLogic.deleteCollect()
                    isCollect = false
                }
            }
        })

        findViewById<TextView>(R.id.gameNews_details_play).setOnClickListener{
            // The game link comes from the entity parsed in initData, not from a separate intent
            // extra.
            val link = entity.game.link
            startActivity(Intent(this,PlayGameActivity::class.java).putExtra("link",link))
        }

        findViewById<TextView>(R.id.gameNews_details_comment_commit).setOnClickListener{
            val userJson =  getUserJson(this@GameNewsDetailsActivity)
            if(userJson == ""){
                toast(this,"请先登录")
                startActivity(Intent(this,AccountLoginActivity::class.java))
            }else{
                val comment = findViewById<EditText>(R.id.gameNews_details_edittext).text.toString()
                // TextUtils.isEmpty only rejects null or zero-length text, so a comment made only
                // of spaces is still submitted.
                if(!TextUtils.isEmpty(comment)){
                    mLogic.setComment(gameId,comment)
                }else{
                    toast(this,"请填写内容")
                }
            }

        }

    }

    private fun initData() {
        val entityJson = intent.getStringExtra("entityJson")
        // The "entityJson" extra is deserialized into the DataBean that every later step reads.
        entity = Gson().fromJson(entityJson,MainRecycleViewEntity.DataBean::class.java)
        val url = "http://news.example/api/article/"+entity.id
        // Concatenating with an empty string turns the numeric gameid into text, for example 42
        // becomes "42".
        gameId = ""+ entity.game.gameid
        val id = entity.id

        // The logic receives the content, title, image, comment, layout and loading views, and
        // fills or toggles them itself.
        mLogic = GameNewsDetailsLogic(this,url,gameId,id,findViewById(R.id.gameNews_details_content),
                                    findViewById(R.id.gameNews_details_name),
                                    findViewById(R.id.gameNews_details_title),
                                    findViewById(R.id.gameNews_details_created_at),
                                    findViewById(R.id.gameNews_details_image),
                                    findViewById(R.id.gameNews_details_comment),
                                    findViewById(R.id.gameNews_details_mainTitle),
                                    findViewById(R.id.gameNews_details_layout),
                                    findViewById(R.id.gameNews_details_loading_layout),
                                    findViewById(R.id.gameNews_details_loading_img))

        mLogic.initData()
        initCollect(id)

    }

    private fun initCollect(id: Int) {
        // Receives every object posted on the bus and reacts only to the two event types matched
        // below, ignoring the rest.
        mRxBus = RxBus.getInstance().toObservable().subscribe(object : Action1<Any>{
            override fun call(t: Any?) {
                when (t) {
                    is CheckCollectOverEvent -> {
                        collect(t.isCollected)
                    }
                    is CommentSucceedEvent -> {
                        // After a comment succeeds, the view scrolls to the bottom, the input is
                        // cleared and the comment list is refreshed.
                        findViewById<ScrollView>(R.id.gameNews_details_scrollView).fullScroll(ScrollView.FOCUS_DOWN)
                        findViewById<EditText>(R.id.gameNews_details_edittext).setText("")
                        mLogic.notifyCommentAdapter()
                    }
                }
            }
        })

        // Called after subscribing, so the subscriber is already in place when the
        // CheckCollectOverEvent result is posted.
        mLogic.judgeCollect(id)
    }

    /**
     * Stores the reported state, but only changes the icon when it is true, leaving the current
     * image as it is for false. The change goes through runOnUiThread so it runs on the main
     * thread whatever thread delivered the event.
     */
    private fun collect(isCollected: Boolean) {
            isCollect = isCollected
            if(isCollected){
                runOnUiThread(object:Runnable{
                    override fun run() {
                        findViewById<RoundedImageView>(R.id.gameNews_collect).setImageResource(R.mipmap.collect)
                    }
                })

            }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the logic first and then stops listening to the bus.
        mLogic.onDestroy()
        mRxBus.unsubscribe()
    }

}
