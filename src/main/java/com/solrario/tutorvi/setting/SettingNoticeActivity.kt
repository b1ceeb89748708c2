/*
 * Shows the notice list. onCreate builds a SettingNoticePresenter, assigns this activity as its
 * view and asks for the notices. The results come back through onGetNoticeList or
 * onErrorGetNoticeList. presenter.view is assigned before getNoticeList is called, so the view is
 * in place when the request starts.
 */
package com.solrario.tutorvi.setting

import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.solrario.tutorvi.R
import com.solrario.tutorvi.common.BaseActivity
import com.solrario.tutorvi.network.data.NoticeData
import com.solrario.tutorvi.setting.adapter.NoticeAdapter
import com.solrario.tutorvi.setting.contract.SettingNoticeContract
import com.solrario.tutorvi.setting.presenter.SettingNoticePresenter
import com.solrario.tutorvi.util.view.NavigationBarView

import java.util.ArrayList

class SettingNoticeActivity : BaseActivity(), SettingNoticeContract.View {

    lateinit var presenter: SettingNoticePresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting_notice)

        val navigationBar: NavigationBarView = findViewById(R.id.navibar)
        navigationBar.setLeftBtnListener(leftClickListener)

        presenter = SettingNoticePresenter(this)
        presenter.view = this

        presenter.getNoticeList()
    }

    private val leftClickListener : View.OnClickListener = View.OnClickListener {
        finish()
    }


    /**
     * The layout manager and adapter are set only once data arrives, as a vertical, non-reversed
     * list. A second call would replace the adapter with a fresh NoticeAdapter over the new list.
     */
    override fun onGetNoticeList(result: ArrayList<NoticeData>) {
        findViewById<RecyclerView>(R.id.setting_notice_rv).layoutManager = LinearLayoutManager(this@SettingNoticeActivity, LinearLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.setting_notice_rv).adapter = NoticeAdapter(this@SettingNoticeActivity, result)
    }

    /**
     * Errors only show a short toast with the message, and the list is left as it is.
     */
    override fun onErrorGetNoticeList(errorCode: Int, errorMsg: String) {
        Toast.makeText(this@SettingNoticeActivity, errorMsg, Toast.LENGTH_SHORT).show()
    }
}
