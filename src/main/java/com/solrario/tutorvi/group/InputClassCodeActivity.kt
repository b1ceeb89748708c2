/*
 * Lets the user type a class code of at most limitText characters and asks InputClassCodePresenter
 * to join that class, then opens the next screen from the presenter's callback. onCreate sets up
 * the counter text, length filter and text watcher, wires the enter button, and fills the field
 * from a stored deep-link code. The enter button's selected state tracks whether the field is
 * non-empty, and the click handler checks it. acr_type is set in the click handler and read later
 * in onJoinClass, so a click must come before the callback.
 */
package com.solrario.tutorvi.group

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.Toast

import com.solrario.tutorvi.R
import com.solrario.tutorvi.common.BaseActivity
import com.solrario.tutorvi.common.listener.OnSingleClickListener
import com.solrario.tutorvi.group.contract.InputClassCodeContract
import com.solrario.tutorvi.group.presenter.InputClassCodePresenter
import com.solrario.tutorvi.main.MainActivity
import com.solrario.tutorvi.network.data.ChatListData
import com.solrario.tutorvi.util.EXTRA_DEEP_LINK_CODE
import com.solrario.tutorvi.util.TYPE_SNS
import com.solrario.tutorvi.util.prefers.PreferenceMgr
import com.solrario.tutorvi.util.view.NavigationBarView

import kotlinx.android.synthetic.main.activity_input_class_code.*

class InputClassCodeActivity : BaseActivity(), InputClassCodeContract.View {

    companion object {
        fun getIntent(context: Context) = Intent(context, InputClassCodeActivity::class.java)
    }

    // Used by both the input length filter and the "count/limit" counter text, so they stay in
    // step.
    val limitText = 10
    lateinit var presenter: InputClassCodePresenter
    // Set again on each accepted click from the code's first letter and copied onto the join
    // result; any code not starting with "T" leaves it "S".
    var acr_type = "S"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_input_class_code)

        findViewById<NavigationBarView>(R.id.navibar).setLeftBtnListener { finish() }
        presenter = InputClassCodePresenter(this)
        // The presenter reports results through this view reference, which reach onJoinClass or
        // onErrorJoinClass.
        presenter.view = this

        // The layout texts are format templates; with limitText 10 the counter starts as "0/10".
        class_code_limit_tv.text = String.format(class_code_limit_tv.text.toString(), limitText)
        class_code_count_tv.text = String.format(class_code_count_tv.text.toString(), 0, limitText)
        class_code_et.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(limitText))
        class_code_et.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Runs after every edit, so typing "C1234" shows "5/10" and selects the enter
                // button; clearing the field deselects it.
                class_code_count_tv.text = String.format("%d/%d", class_code_et.text!!.length, limitText)
                enter_class_tv.isSelected = class_code_et.text!!.isNotEmpty()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        enter_class_tv.setOnClickListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View?) {
                var code = class_code_et.text.toString()
                // Whitespace-only input sends nothing.
                if (TextUtils.isEmpty(code.trim())) {
                    return
                }
                if (enter_class_tv.isSelected) {
                    // The trimmed prefix picks the path: "C..." joins with type "C"; "T..." joins
                    // with "T" only when au_type equals TYPE_SNS, otherwise ConnectSnsActivity
                    // opens with request code 1005. Codes with any other first letter send no
                    // request.
                    acr_type = if (class_code_et.text.toString().trim().startsWith("T")) "T" else "S"
                    user.let {
                        if (class_code_et.text.toString().trim().startsWith("C")) {
                            presenter.joinClass(it.au_seq, it.au_type, class_code_et.text.toString().trim(), "C", it.au_push_token)
                        } else if (class_code_et.text.toString().trim().startsWith("T")) {
                            if (it.au_type == TYPE_SNS) { // 소셜 로긴 일때
                                presenter.joinClass(it.au_seq, it.au_type, class_code_et.text.toString().trim(), "T", it.au_push_token)
                            } else {
                                startActivityForResult(ConnectSnsActivity.getIntent(this@InputClassCodeActivity, true), 1005)
                            }
                        }
                    }
                }
            }
        })

        // A deep-link code stored in preferences fills the field once; setText fires the watcher,
        // so the counter and button update, and storing "" stops later launches from refilling it.
        var extra: String? = PreferenceMgr.getInstance(this@InputClassCodeActivity, PreferenceMgr.PrefName.Etc).getString(EXTRA_DEEP_LINK_CODE)
        if (extra != null && extra.isNotEmpty()) {
            class_code_et.setText(extra)
            PreferenceMgr.getInstance(this@InputClassCodeActivity, PreferenceMgr.PrefName.Etc).setString(EXTRA_DEEP_LINK_CODE, "")
        }
    }

    // On success this stamps the result with the acr_type chosen at click time, sets RESULT_OK,
    // and finishes after opening ClassDetailActivity with ac_seq for "T" or MainActivity with the
    // whole result otherwise.
    override fun onJoinClass(result: ChatListData) {
        Toast.makeText(this, getString(R.string.member_code_msg_confirm), Toast.LENGTH_SHORT).show()
        result.acr_type = acr_type

        if (acr_type == "T") {
            setResult(RESULT_OK)
            startActivity(ClassDetailActivity.getIntent(this, result.ac_seq))
            finish()

        } else {
            setResult(RESULT_OK)
            startActivity(MainActivity.getIntent(this@InputClassCodeActivity, result))
            finish()
        }
    }

    // Only the message is shown; the field keeps its text, so the user can edit and retry.
    override fun onErrorJoinClass(errorCode: Int, errorMsg: String) {
        Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }
}
