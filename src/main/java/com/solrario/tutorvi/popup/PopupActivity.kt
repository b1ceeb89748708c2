/*
 * Shows a popup in one of two modes, chosen by the launching intent. In the first, a NoticeData
 * passed as a serializable extra is shown as text with its date. In the second, a title and URL
 * make the presenter request an agreement document, which is shown in a WebView. The companion
 * getIntent builders set the extras that onCreate reads back. Presenter results return through
 * onCallback, which loads the HTML, or onErrorCallback, which shows a toast.
 */
package com.solrario.tutorvi.popup

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.util.Linkify
import android.view.View
import android.webkit.WebSettings
import android.widget.Toast

import com.solrario.tutorvi.R
import com.solrario.tutorvi.chat.contract.PopupContract
import com.solrario.tutorvi.common.BaseActivity
import com.solrario.tutorvi.network.data.NoticeData
import com.solrario.tutorvi.network.data.UserData
import com.solrario.tutorvi.popup.presenter.PopupPresenter
import com.solrario.tutorvi.util.prefers.PreferenceMgr

import java.text.SimpleDateFormat
import java.util.Locale

import kotlinx.android.synthetic.main.popup_content_view.*

import okhttp3.ResponseBody

class PopupActivity : BaseActivity(), PopupContract.View {

    /**
     * Assigned in onCreate; reading it before then makes lateinit throw.
     */
    private lateinit var presenter : PopupPresenter
    private var userData: UserData? = null

    companion object {
        /**
         * These keys are shared by the builders and onCreate, and they are var, so reassigning one
         * at runtime changes both sides.
         */
        var EXTRA_NOTICE_DATA = "EXTRA_NOTICE_DATA"
        var EXTRA_TITLE = "EXTRA_TITLE"
        var EXTRA_WEB_URL = "EXTRA_WEB_URL"

        /**
         * With no extras, onCreate finds neither a notice nor a URL, so neither branch runs and
         * only the close button is wired.
         */
        fun getIntent(context: Context): Intent {
            val intent = Intent(context, PopupActivity::class.java)
            return intent
        }

        fun getIntent(context: Context, item: NoticeData): Intent {
            val intent = Intent(context, PopupActivity::class.java)
            intent.putExtra(EXTRA_NOTICE_DATA, item)
            return intent
        }

        /**
         * onCreate only checks that the URL is non-null; the title alone picks which agreement
         * request is made.
         */
        fun getIntent(context: Context, title: String, url: String): Intent {
            val intent = Intent(context, PopupActivity::class.java)
            intent.putExtra(EXTRA_WEB_URL, url)
            intent.putExtra(EXTRA_TITLE, title)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.popup_content_view)

        val data : NoticeData?
        val title : String?
        val url : String?


        if(intent.getSerializableExtra(EXTRA_NOTICE_DATA) != null){
            data = intent.getSerializableExtra(EXTRA_NOTICE_DATA) as NoticeData
            title = null
            url = null
        }else{
            data = null
            title = intent.getStringExtra(EXTRA_TITLE)
            url = intent.getStringExtra(EXTRA_WEB_URL)
        }

        presenter = PopupPresenter(this)
        // The view is attached before either getAgreement call below, so results have a view to
        // reach.
        presenter.view = this

        if(data!=null){
            val mainContent = agreement_view
            mainContent.visibility = View.VISIBLE

            val contentWebView = agreement_wv
            contentWebView.visibility = View.GONE

            // This compares the full locale string exactly, so a Korean locale with another region
            // or no region falls back to the English fields.
            if(Locale.getDefault().toString() == "ko_KR"){
                agreement_title_tv.text = data.an_title
                agreement_content_tv.text = data.an_contents
            }else{
                agreement_title_tv.text = data.an_title_en
                agreement_content_tv.text = data.an_contents_en
            }
            // Runs after the text is set, because it links the web URLs in the text the view
            // currently holds.
            Linkify.addLinks(agreement_content_tv, Linkify.WEB_URLS)

            // createdAt is parsed in the default time zone and then reformatted to year/month/day
            // only, so the time of day is dropped.
            val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
            val date = sdf.parse(data.createdAt)

            val formatDate = SimpleDateFormat("yyyy/MM/dd").format(date)
            popup_date_tv.text = formatDate

        }else if (url!=null){

            // In URL mode the date and the text scroll area are hidden, so the WebView carries the
            // content.
            popup_date_tv.visibility = View.GONE

            val mainContent = agreement_view
            mainContent.visibility = View.VISIBLE

            val contentWebView = agreement_wv
            contentWebView.visibility = View.VISIBLE

            val scrollView = scrollview
            scrollView.visibility = View.GONE

            popup_category_tv.text = getString(R.string.setting_agree_policy_sub)
            agreement_title_tv.text = title
            // Compared with the localized string, any other title, including null, selects the
            // private-information request.
            if(title == getString(R.string.setting_agree_policy)){
                presenter.getAgreementService()
            }else{
                presenter.getAgreementPrivate()
            }

            // Zoom, wide viewport and overview mode let the loaded HTML fit the screen width and
            // still be zoomed.
            agreement_wv.setBackgroundColor(Color.WHITE)
            agreement_wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY)
            agreement_wv.getSettings().setDatabaseEnabled(false)
            agreement_wv.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH)
            agreement_wv.getSettings().setJavaScriptEnabled(true)
            agreement_wv.getSettings().setAllowFileAccess(true)
            agreement_wv.getSettings().setDomStorageEnabled(true)
            agreement_wv.getSettings().setSupportMultipleWindows(false)
            agreement_wv.getSettings().setBuiltInZoomControls(true) // 줌 설정 여부
            agreement_wv.getSettings().setSupportZoom(true)
            agreement_wv.getSettings().setAppCacheEnabled(true)

            agreement_wv.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM)
            agreement_wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true)

            if (Build.VERSION.SDK_INT >= 8) {
                agreement_wv.getSettings().setPluginState(WebSettings.PluginState.ON) // Use 'WebSettings.PluginState.ON_DEMAND' if you prefer
            }
            agreement_wv.getSettings().setLoadWithOverviewMode(true)
            agreement_wv.getSettings().setUseWideViewPort(true) // 원래 사이즈로 보여줌
            agreement_wv.clearHistory();
            agreement_wv.clearCache(true)

        }

        userData = PreferenceMgr.getInstance(this, PreferenceMgr.PrefName.UserInfo).userData
        popup_close_iv.setOnClickListener {
            // The transition is set before finish() to choose the closing animation.
            overridePendingTransition(R.anim.abc_slide_in_bottom, R.anim.abc_slide_out_bottom)
            finish()
        }
    }

    override fun onCallback(result: ResponseBody) {
        // The body is read whole as a string; with a null base URL, relative links in the HTML
        // have no base to resolve against.
        agreement_wv.loadDataWithBaseURL(null, result.string(), "text/html", "utf-8", null)
    }

    override fun onErrorCallback(errorCode: Int, errorMsg: String) {
        // Only the message is shown; the error code is not used here.
        Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show()
    }

}
