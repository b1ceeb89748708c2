/*
 * Shows the settings screen. It has a back button that closes it, rows that open the notice, push
 * and agreement screens, a contact row, and a version label. For a Korean default locale, the
 * contact row opens the KakaoTalk channel. Otherwise it opens an email chooser prefilled with the
 * app version, OS release and device model. All four rows use OnSingleClickListener rather than a
 * plain View.OnClickListener.
 */
package com.solrario.tutorvi.setting

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.solrario.tutorvi.R
import com.solrario.tutorvi.common.BaseActivity
import com.solrario.tutorvi.common.listener.OnSingleClickListener
import com.solrario.tutorvi.util.Constants
import com.solrario.tutorvi.util.Utils
import com.solrario.tutorvi.util.view.NavigationBarView
import com.kakao.plusfriend.PlusFriendService
import com.kakao.util.exception.KakaoException

import java.util.Locale

class SettingActivity : BaseActivity() {

    companion object {
        /**
         * Builds an explicit Intent for this screen, so callers do not have to name the class.
         */
        fun getIntent(context: Context): Intent {
            return Intent(context, SettingActivity::class.java)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)

        val navigationBar: NavigationBarView = findViewById(R.id.navibar)
        navigationBar.setLeftBtnListener(leftClickListener)

        findViewById<RelativeLayout>(R.id.setting_notice_view).setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View?) {
                val intent = Intent(this@SettingActivity, SettingNoticeActivity::class.java)
                startActivity(intent)
            }
        })
        findViewById<RelativeLayout>(R.id.setting_push_view).setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View?) {
                val intent = Intent(this@SettingActivity, SettingPushActivity::class.java)
                startActivity(intent)
            }
        })
        findViewById<RelativeLayout>(R.id.setting_agreement_view).setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View?) {
                val intent = Intent(this@SettingActivity, SettingAgreementActivity::class.java)
                startActivity(intent)
            }
        })
        findViewById<RelativeLayout>(R.id.setting_request_view).setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View?) {
                try {
                    // Korean users are sent to the KakaoTalk channel, others to e-mail
                    val currentLocale = Locale.getDefault()
                    // Locale.language holds only the language code, so any Korean locale matches
                    // whatever its country.
                    if (currentLocale.language == "ko") {
                        PlusFriendService.getInstance().addFriend(this@SettingActivity, Constants.KAKAO_CONTACT_US_ID)
                    } else {
                        // trimIndent removes the common leading whitespace and the blank first and
                        // last lines, leaving three lines of key : value text.
                        val info = """
                        appVersion : ${Utils.getVersionName(this@SettingActivity)}
                        os : android - ${Build.VERSION.RELEASE}
                        Device : ${Build.MODEL}
                        """.trimIndent()
                        // Subject and body go through Uri.encode, so spaces, brackets and newlines
                        // survive as query parameters of the mailto URI.
                        val my_mailto = "mailto:support@contact.example?subject=${Uri.encode("[TutorVi] Contact Us")}&body=${Uri.encode(info)}"
                        // ACTION_SENDTO with a mailto data URI limits the chooser to apps that
                        // handle email.
                        val sendIntent = Intent(Intent.ACTION_SENDTO)
                        sendIntent.data = Uri.parse(my_mailto)
                        startActivity(Intent.createChooser(sendIntent, this@SettingActivity.getString(R.string.setting_contact_us)))
                    }
                } catch (e: KakaoException) {
                    Toast.makeText(this@SettingActivity, e.message, Toast.LENGTH_LONG).show()
                }
            }
        })

        // Appends to the label the layout already gives version_tv: the existing text, a space,
        // then Utils.appVersion(). This label uses Utils.appVersion(), while the email body uses
        // Utils.getVersionName.
        findViewById<TextView>(R.id.version_tv).text = "${findViewById<TextView>(R.id.version_tv).text} ${Utils.appVersion()}"
    }

    /**
     * Attached to the navigation bar's left button. Finishing returns to whatever screen lies
     * below this one.
     */
    private val leftClickListener : View.OnClickListener = View.OnClickListener {
        finish()
    }


}
