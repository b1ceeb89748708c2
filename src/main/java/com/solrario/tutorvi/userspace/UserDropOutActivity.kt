/*
 * Confirms and performs account withdrawal. The navigation back button and the no button just
 * finish. The yes button opens a confirmation dialog whose yes branch asks the presenter to drop
 * the user identified by the stored AU_SEQ preference. The presenter answers through onDropOutUser
 * or onErrorDropOutUser. On a "true" result, the stored user info is cleared and the login screen
 * opens.
 */
package com.solrario.tutorvi.userspace

import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast

import com.solrario.tutorvi.R
import com.solrario.tutorvi.common.BaseActivity
import com.solrario.tutorvi.common.listener.OnSingleClickListener
import com.solrario.tutorvi.login.LoginActivity
import com.solrario.tutorvi.userspace.contract.UserDropOutContract
import com.solrario.tutorvi.userspace.presenter.UserDropOutPresenter
import com.solrario.tutorvi.util.prefers.PreferUserInfo
import com.solrario.tutorvi.util.prefers.PreferenceMgr
import com.solrario.tutorvi.util.view.CommonDialog
import com.solrario.tutorvi.util.view.NavigationBarView

class UserDropOutActivity : BaseActivity(),UserDropOutContract.View{

    lateinit var presenter: UserDropOutPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_dropout)

        findViewById<NavigationBarView>(R.id.navibar).setLeftBtnListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })

        presenter = UserDropOutPresenter(this)
        // The view must be set here, before any request, since the presenter reports results back
        // through it.
        presenter.view = this

        findViewById<TextView>(R.id.dropout_no_tv).setOnClickListener(object : OnSingleClickListener(){
            override fun onSingleClick(v: View?) {
                finish()
            }
        })

        findViewById<TextView>(R.id.dropout_yes_tv).setOnClickListener(object : OnSingleClickListener(){
            override fun onSingleClick(v: View?) {
                var dialog: CommonDialog = CommonDialog(this@UserDropOutActivity)
                // The dialog gets an empty title, and its onSelectNo does nothing, so declining
                // only dismisses it.
                dialog.showYesNoDialog("", getString(R.string.my_delete_msg_delete), getString(R.string.common_no), getString(R.string.common_yes), object:
                    CommonDialog.DialogCallbackListener {
                    override fun onSelectYes() {
                        // The user sequence is read from the UserInfo preferences at the moment of
                        // confirmation, not when the screen opens.
                        presenter.dropOutUser(PreferenceMgr.getInstance(this@UserDropOutActivity,PreferenceMgr.PrefName.UserInfo).getInt(
                            PreferUserInfo.AU_SEQ))
                    }

                    override fun onSelectNo() {
                    }
                })
            }
        })
    }

    override fun onDropOutUser(result: String) {
        // Only the exact string "true" counts as success; any other value leaves the screen as it
        // is and shows no message.
        if(result.equals("true")){
            Toast.makeText(this@UserDropOutActivity,getString(R.string.my_delete_msg_intro),Toast.LENGTH_SHORT).show()
            // Preferences are reset before the login screen starts, so it opens with no stored
            // user info. This activity itself is not finished here.
            PreferenceMgr.getInstance(this@UserDropOutActivity,PreferenceMgr.PrefName.UserInfo).reset()
            startActivity(LoginActivity.getIntent(this@UserDropOutActivity))
        }
    }

    override fun onErrorDropOutUser(errorCode: Int, errorMsg: String) {
        // The message is shown as it arrives, and errorCode is not used.
        Toast.makeText(this@UserDropOutActivity, errorMsg, Toast.LENGTH_SHORT).show()
    }
}
