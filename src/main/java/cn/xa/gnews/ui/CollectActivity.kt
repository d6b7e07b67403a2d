/*
 * Shows the user's collected articles: CollectLogic receives this screen and its RecyclerView and
 * loads the data. The activity wires the back and edit buttons and releases the logic in
 * onDestroy.
 */
package cn.xa.gnews.ui

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import cn.xa.gnews.R
import cn.xa.gnews.logic.CollectLogic

class CollectActivity : AppCompatActivity() {
    lateinit var mLogic :CollectLogic
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_collect)
        val recyclerView = findViewById<RecyclerView>(R.id.collect_recyclerView)
        mLogic = CollectLogic(this,recyclerView)
        // initData is called only after CollectLogic holds the RecyclerView it works with.
        mLogic.initData()
        findViewById<ImageView>(R.id.collect_details_back).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                finish()
            }
        })
        findViewById<TextView>(R.id.collect_edit).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                // The edit TextView is looked up again on each click and handed to setEdit.
                mLogic.setEdit(findViewById(R.id.collect_edit))
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        mLogic.onDestroy()
    }
}
