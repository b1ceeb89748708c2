/*
 * Shows the terms screen with two rows, service terms and privacy policy. Each opens PopupActivity
 * with a title string and a URL from Constants. Both rows share one listener, which tells them
 * apart by comparing the clicked view with findViewById for each row. The back button finishes the
 * activity.
 */
package com.solrario.tutorvi.setting

import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout

import com.solrario.tutorvi.R
import com.solrario.tutorvi.common.BaseActivity
import com.solrario.tutorvi.common.listener.OnSingleClickListener
import com.solrario.tutorvi.popup.PopupActivity
import com.solrario.tutorvi.util.Constants
import com.solrario.tutorvi.util.view.NavigationBarView

class SettingAgreementActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting_agreement)

        val navigationBar: NavigationBarView = findViewById(R.id.navibar)
        navigationBar.setLeftBtnListener(leftClickListener)

        findViewById<RelativeLayout>(R.id.setting_service_view).setOnClickListener(clickListener)
        findViewById<RelativeLayout>(R.id.setting_privacy_view).setOnClickListener(clickListener)
    }

    private val leftClickListener : View.OnClickListener = View.OnClickListener {
        finish()
    }

    /**
     * One listener serves both rows. A click on any other view matches neither branch and does
     * nothing. The rows are looked up again on each click, so no view fields are kept.
     */
    private val clickListener = object : OnSingleClickListener() {
        override fun onSingleClick(v: View?) {
            if (v == findViewById<RelativeLayout>(R.id.setting_service_view)) {
                val title = this@SettingAgreementActivity.getString(R.string.setting_agree_policy)
                startActivity(PopupActivity.getIntent(this@SettingAgreementActivity, title, Constants.SERVICE_URL))
            } else if (v == findViewById<RelativeLayout>(R.id.setting_privacy_view)) {
                val title = this@SettingAgreementActivity.getString(R.string.setting_agree_privacy)
                startActivity(PopupActivity.getIntent(this@SettingAgreementActivity, title, Constants.PRIVACY_URL))
            }
        }
    }

}
