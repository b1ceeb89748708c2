/*
 * Lets the user change the stored account email. The field is prefilled from the UserInfo
 * preferences, a check link sends the email to CheckEmailPresenter, and the save button sends it
 * to UserSpacePresenter. The isChange flag ties the two together: an edit that leaves text in the
 * field clears it, and only a check result other than "true" sets it again. Saving a non-empty
 * email is refused while the flag is clear. A successful update writes the returned UserData back
 * to preferences and closes the screen.
 */
package com.solrario.tutorvi.userspace

import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatEditText
import com.solrario.tutorvi.R
import com.solrario.tutorvi.common.BaseActivity
import com.solrario.tutorvi.common.listener.OnSingleClickListener
import com.solrario.tutorvi.network.data.UserData
import com.solrario.tutorvi.register.contract.CheckEmailContract
import com.solrario.tutorvi.register.presenter.CheckEmailPresenter
import com.solrario.tutorvi.userspace.contract.UserSpaceContract
import com.solrario.tutorvi.userspace.presenter.UserSpacePresenter
import com.solrario.tutorvi.util.Utils
import com.solrario.tutorvi.util.prefers.PreferRegister
import com.solrario.tutorvi.util.prefers.PreferUserInfo
import com.solrario.tutorvi.util.prefers.PreferenceMgr
import com.solrario.tutorvi.util.view.NavigationBarView

class UserEmailUpdateActivity : BaseActivity(), UserSpaceContract.View, CheckEmailContract.View {

    lateinit var emailET: EditText

    lateinit var presenter: UserSpacePresenter

    lateinit var checkPresenter: CheckEmailPresenter

    /**
     * True when the field is empty or when the latest matching check returned something other than
     * "true"; saving a non-empty email needs it true.
     */
    var isChange = false

    var name = ""
    var email = ""
    /**
     * Trimmed email of the last check sent, so a late reply can be matched against what the field
     * holds now.
     */
    private var checkingEmail: String? = null

    companion object {
        fun getIntent(context: Context) =
                Intent(context, UserEmailUpdateActivity::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_email_update)

        presenter = UserSpacePresenter(this)
        presenter.view = this

        checkPresenter = CheckEmailPresenter(this)
        checkPresenter.view = this

        findViewById<NavigationBarView>(R.id.navibar).setLeftBtnListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                finish()
            }
        })

        findViewById<TextView>(R.id.save_tv).isSelected = true

        emailET = findViewById<AppCompatEditText>(R.id.register_email_et)

        findViewById<TextView>(R.id.register_email_check_tv).apply {
            paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
        }

        emailET.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // Any edit that leaves text clears isChange, so a change after a passed check demands
            // a new check. Emptying the field sets isChange and deselects the check link.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (emailET.text.length == 0){
                    findViewById<TextView>(R.id.register_email_check_tv).isSelected = false
                    isChange = true
                } else {
                    findViewById<TextView>(R.id.register_email_check_tv).isSelected = emailET.text.toString().isNotEmpty()
                    isChange = false
                }
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })

        // setText fires the watcher above, so a prefilled non-empty email starts with isChange
        // false and must be checked before saving, even if left unchanged.
        emailET.setText(PreferenceMgr.getInstance(this, PreferenceMgr.PrefName.UserInfo).getString(PreferUserInfo.AU_EMAIL))

        findViewById<TextView>(R.id.register_email_check_tv).setOnClickListener(object : OnSingleClickListener(){
            override fun onSingleClick(v: View?) {
                // Runs the check only while the link is selected, which needs text in the field,
                // and only when the text differs from this fixed literal.
                if (emailET.text.toString() != "devtutorvi" && findViewById<TextView>(R.id.register_email_check_tv).isSelected){
                    getEmailCheck()
                }
            }
        })

        findViewById<TextView>(R.id.save_tv).setOnClickListener(object : OnSingleClickListener(){
            override fun onSingleClick(v: View?) {
                // A non-empty email has to pass the duplicate check before saving
                if (!isChange && emailET.text.toString().isNotEmpty()){
                    Toast.makeText(this@UserEmailUpdateActivity, getString(R.string.account_email_msg_check), Toast.LENGTH_SHORT).show()
                    return
                }


                // The sequence and name come from the stored user data; only the email comes from
                // the field, trimmed, so an empty field is sent as an empty string.
                val userInfo = PreferenceMgr.getInstance(this@UserEmailUpdateActivity, PreferenceMgr.PrefName.UserInfo).userData

                presenter.userUpdate(userInfo.au_seq, userInfo.au_name ,emailET.text.toString().trim(), null)
            }

        })
    }

    override fun onErrorUserInfo(errorCode: Int, errorMsg: String) {
    }

    override fun onUserInfo(result: UserData) {
    }

    override fun onUserUpdate(result: UserData) {
        // Replaces the stored UserInfo record with the server's result before closing, so later
        // reads of it return the updated email.
        PreferenceMgr.getInstance(this, PreferenceMgr.PrefName.UserInfo).setUserData(result)
        finish()
    }

    override fun onErrorUserUpdate(errorCode: Int, errorMsg: String) {
        Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show()
    }

    private fun getEmailCheck() {
        if (Utils.isValidEmail(emailET.text.toString().trim())){
            checkingEmail = emailET.text.toString().trim()
            checkPresenter.checkEmail(emailET.text.toString().trim())
        } else {
            Toast.makeText(this, getString(R.string.account_email_msg_valid), Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCheckEmail(result: String) {
        // The presenter passes on only the latest request's answer; it counts only while the field
        // still holds the email it checked.
        if (emailET.text.toString().trim() != checkingEmail) return
        closeKeyboard()
        // "true" keeps saving blocked. Any other answer unlocks saving and deselects the link, so
        // the same email cannot be sent for checking again until the text changes.
        if (result == "true") {
            isChange = false
            Toast.makeText(this, getString(R.string.account_email_msg_overlap), Toast.LENGTH_SHORT).show()
        } else {
            isChange = true
            findViewById<TextView>(R.id.register_email_check_tv).isSelected = false
            Toast.makeText(this, getString(R.string.account_email_msg_confirm), Toast.LENGTH_SHORT).show()
            // Stores the untrimmed field text in the Register preferences, whereas the value that
            // was checked was trimmed.
            PreferenceMgr.getInstance(this, PreferenceMgr.PrefName.Register).setString(PreferRegister.AU_EMAIL, emailET.text.toString())
        }
    }

    override fun onErrorCheckEmail(errorCode: Int, errorMsg: String) {
        Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show()
    }
}
