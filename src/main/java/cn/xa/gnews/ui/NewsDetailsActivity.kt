/*
 * Shows one news item that arrives as JSON. The Intent's "entityJson" extra is parsed with Gson
 * into a MainRecycleViewEntity.DataBean and handed, with the content, title, date and main-title
 * views, to a NewsDetailsLogic whose initData fills the screen. The data is read once, in
 * onCreate.
 */
package cn.xa.gnews.ui

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.ImageView

import cn.xa.gnews.R
import cn.xa.gnews.entity.MainRecycleViewEntity
import cn.xa.gnews.logic.NewsDetailsLogic
import cn.xa.gnews.utils.loge

import com.google.gson.Gson

class NewsDetailsActivity : AppCompatActivity() {

    lateinit var mLogic: NewsDetailsLogic

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_news_details)
        initData()

        //返回
        findViewById<ImageView>(R.id.news_details_back).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })
    }

    private fun initData() {
        val entityJson = intent.getStringExtra("entityJson")
        loge("entityJson==" + entityJson)
        // Gson returns null for null or empty JSON, so a missing extra gives the logic a null
        // entity.
        val entity=Gson().fromJson(entityJson,MainRecycleViewEntity.DataBean::class.java)
        mLogic = NewsDetailsLogic(this,findViewById(R.id.news_details_content),
                findViewById(R.id.news_details_title),findViewById(R.id.news_details_created_at),
                findViewById(R.id.news_details_mainTitle),entity)
        mLogic.initData()
    }
}
