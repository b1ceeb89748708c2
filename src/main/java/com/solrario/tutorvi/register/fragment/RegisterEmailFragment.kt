/*
 * Collects an email during registration, which may be left empty, and keeps a flag that says
 * whether the field may be accepted: empty, or confirmed as not taken. Any edit recomputes the
 * flag. The check link sends the trimmed, format-valid address through CheckEmailPresenter, and
 * the answer arrives in onCheckEmail or onErrorCheckEmail. A confirmed address is saved to the
 * Register preferences, which also prefill the field when the view is created. The host reads the
 * outcome through isChangeEmail and getEmail.
 */
package com.solrario.tutorvi.register.fragment

import android.graphics.Paint
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatEditText
import androidx.fragment.app.Fragment

import com.solrario.tutorvi.R
import com.solrario.tutorvi.register.contract.CheckEmailContract
import com.solrario.tutorvi.register.presenter.CheckEmailPresenter
import com.solrario.tutorvi.util.Utils
import com.solrario.tutorvi.util.prefers.PreferRegister
import com.solrario.tutorvi.util.prefers.PreferenceMgr

class RegisterEmailFragment : Fragment(), CheckEmailContract.View {

    /**
     * True when the field is empty or its current text passed the duplicate check; every text
     * change recomputes it, so editing a confirmed address clears it.
     */
    private var isChecked: Boolean = false // email 체크 중복 확인을 했는가?
    private lateinit var emailET: AppCompatEditText // email 입력
    private lateinit var emailCheckTv: TextView // email 중복 확인 버튼
    private lateinit var presenter: CheckEmailPresenter
    private var checkingEmail: String? = null // 마지막으로 중복 확인을 요청한 email

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_register_email, container, false)

        // Set Text
        val infoTv = view.findViewById<TextView>(R.id.info_tv)

        // Appends the common_option string to the info text and colors that appended part with
        // MainColor.
        infoTv.text = Utils.highLightChangeText(context!!, "${infoTv.text.toString()} ${context!!.getString(R.string.common_option)}", context!!.getString(R.string.common_option), R.color.MainColor)

        // Init Email EditText
        emailET = view.findViewById(R.id.register_email_et)

        // Init Email CheckTextView
        emailCheckTv = view.findViewById(R.id.register_email_check_tv)
        emailCheckTv.paintFlags = emailCheckTv.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        emailCheckTv.setOnClickListener{
            // An empty field or an already confirmed address sends no request.
            if (!isChecked) {
                getEmailCheck()
            }
        }

        emailET.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                // Example: typing "a" selects the link and sets isChecked false; deleting back to
                // an empty field deselects it and sets isChecked true.
                emailCheckTv.isSelected = emailET.text.toString().isNotEmpty()
                // 빈 이메일은 중복 확인이 필요 없음
                isChecked = emailET.text.toString().isEmpty()
            }
        })

        // 넘어온 데이터 넣기
        emailET.setText(PreferenceMgr.getInstance(context!!, PreferenceMgr.PrefName.Register).getString(PreferRegister.AU_EMAIL))

        // The presenter is bound here, before any click on the check link can reach getEmailCheck.
        presenter = CheckEmailPresenter(context!!)
        presenter.view = this

        return view
    }

    /**
     * 이메일 중복체크
     */
    private fun getEmailCheck() {

        if (Utils.isValidEmail(emailET.text.toString().trim())) {
            // Recorded before the request so onCheckEmail can drop an answer for text the user has
            // since changed.
            checkingEmail = emailET.text.toString().trim()
            presenter.checkEmail(emailET.text.toString().trim())
        } else {
            Toast.makeText(context, context!!.getString(R.string.account_email_msg_valid), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * True means the host may accept the field: it is empty or holds the confirmed address.
     */
    fun isChangeEmail(): Boolean {
        return isChecked
    }

    fun getEmail(): String {
        return emailET.text.toString().trim()
    }

    /**
     * 이메일 중복체크 실행
     */
    override fun onCheckEmail(result: String) {
        // The presenter passes on only the latest request's answer; it counts only while the field
        // still holds the email it checked.
        if (emailET.text.toString().trim() != checkingEmail) return
        // A result of "true" means the address is already taken; any other string counts as
        // available.
        if (result == "true") {
            Toast.makeText(context, context!!.getString(R.string.account_email_msg_overlap), Toast.LENGTH_SHORT).show()
        } else {
            isChecked = true
            emailCheckTv.isSelected = false
            Toast.makeText(context, context!!.getString(R.string.account_email_msg_confirm), Toast.LENGTH_SHORT).show()
            // Saves the confirmed address so the field is prefilled with it when the view is
            // created again.
            PreferenceMgr.getInstance(context!!, PreferenceMgr.PrefName.Register).setString(PreferRegister.AU_EMAIL, emailET.text.toString())
        }
    }

    /**
     * 이메일 중복체크 에러
     */
    override fun onErrorCheckEmail(errorCode: Int, errorMsg: String) {
        // Errors leave isChecked as it was, so the user can tap the link again.
        Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show()
    }
}
