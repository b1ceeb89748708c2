/*
 * Screen where a user names a new class, picks a role and asks the presenter to create it.
 * onCreate limits the name field, keeps a character counter up to date and wires the two role
 * buttons, which set classType and show a highlighted role message. checkData marks the create
 * button as selected only when both the name and classType are non-empty. Tapping create sends the
 * trimmed name, user.au_seq and classType to presenter.createClass, and the presenter answers
 * through onCreateClass or onErrorCreateClass.
 */
package com.solrario.tutorvi.group

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatEditText
import com.solrario.tutorvi.R
import com.solrario.tutorvi.common.BaseActivity
import com.solrario.tutorvi.common.listener.OnSingleClickListener
import com.solrario.tutorvi.group.contract.CreateClassContract
import com.solrario.tutorvi.group.presenter.CreateClassPresenter
import com.solrario.tutorvi.network.data.ClassGroupData
import com.solrario.tutorvi.util.Utils
import com.solrario.tutorvi.util.prefers.PreferUserInfo
import com.solrario.tutorvi.util.prefers.PreferenceMgr
import com.solrario.tutorvi.util.view.NavigationBarView

class CreateClassActivity : BaseActivity(), CreateClassContract.View {
    lateinit var presenter: CreateClassPresenter
    /**
     * Maximum class-name length, used by both the input filter and the counter text.
     */
    val limitText: Int = 15
    /**
     * Stays empty until a role button is tapped, and creation is blocked while it is empty.
     */
    var classType: String = ""

    companion object {
        fun getIntent(context: Context): Intent {
            return Intent(context, CreateClassActivity::class.java)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_class)

        presenter = CreateClassPresenter(this)
        presenter.view = this

        val title_bar = findViewById<View>(R.id.navibar) as NavigationBarView
        title_bar.setLeftBtnListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })
        var limitCount = findViewById<TextView>(R.id.create_class_limit_tv)
        // The layout text of this view is used as the format string and filled with limitText, so
        // it must hold one numeric placeholder.
        limitCount.setText(String.format(findViewById<TextView>(R.id.create_class_limit_tv).text.toString(), limitText))

        var limitCountText = findViewById<TextView>(R.id.create_class_count_tv)
        // Same approach with two placeholders, so the counter starts as 0 of 15.
        limitCountText.setText(String.format(findViewById<TextView>(R.id.create_class_count_tv).text.toString(), 0, limitText))

        // The length filter also cuts pasted text, so the counter can never pass 15/15.
        findViewById<AppCompatEditText>(R.id.create_class_et).setFilters(arrayOf(InputFilter.LengthFilter(limitText)))

        findViewById<AppCompatEditText>(R.id.create_class_et).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Uses a literal "%d/%d" instead of the layout format, so 7 typed characters show
                // "7/15". It then calls checkData so the button state follows every edit.
                findViewById<TextView>(R.id.create_class_count_tv).setText(String.format("%d/%d", findViewById<AppCompatEditText>(R.id.create_class_et).text!!.length, limitText))
                checkData()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })
        findViewById<TextView>(R.id.create_class_tv).setOnClickListener(onClickListener)
        findViewById<TextView>(R.id.create_teacher_start_tv).setOnClickListener(onClickListener)
        findViewById<TextView>(R.id.create_member_start_tv).setOnClickListener(onClickListener)

        findViewById<TextView>(R.id.create_role_msg_tv).visibility = View.GONE
    }

    fun checkData() {
        // Counts untrimmed length, so a name of only spaces selects the button. The click handler
        // trims the name and shows a toast in that case.
        findViewById<TextView>(R.id.create_class_tv).isSelected = (findViewById<AppCompatEditText>(R.id.create_class_et).text!!.length > 0 && classType.length > 0)
    }

    var onClickListener: View.OnClickListener = object : OnSingleClickListener() {
        override fun onSingleClick(v: View?) {
            // Compares the clicked view with each of the three views by equality and ignores any
            // other view.
            when (v) {
                findViewById<TextView>(R.id.create_class_tv) -> {
                    if (!TextUtils.isEmpty(findViewById<AppCompatEditText>(R.id.create_class_et).text.toString().trim())) {
                        // A valid name with no role chosen does nothing here, and no message is
                        // shown.
                        if (!classType.isNullOrEmpty())
                            presenter.createClass(findViewById<AppCompatEditText>(R.id.create_class_et).text.toString().trim(), user.au_seq, classType)
                    } else {
                        Toast.makeText(this@CreateClassActivity, getString(R.string.class_name_title), Toast.LENGTH_SHORT).show()
                    }
                }
                findViewById<TextView>(R.id.create_teacher_start_tv) -> {
                    findViewById<TextView>(R.id.create_role_msg_tv).visibility = View.VISIBLE

                    // Role buttons are exclusive: selecting one clears the other.
                    findViewById<TextView>(R.id.create_teacher_start_tv).isSelected = true
                    findViewById<TextView>(R.id.create_member_start_tv).isSelected = false

                    // The teacher-start button stores "C" and its message highlights the student
                    // string, while the member-start branch stores "T" and highlights the tutor
                    // string.
                    classType = "C"
                    findViewById<TextView>(R.id.create_role_msg_tv).text = Utils.highLightText(this@CreateClassActivity, getString(R.string.class_role_msg, getString(R.string.home_student)), getString(R.string.home_student), R.color.MainColor)
                    checkData()
                }
                findViewById<TextView>(R.id.create_member_start_tv) -> {
                    findViewById<TextView>(R.id.create_role_msg_tv).visibility = View.VISIBLE

                    findViewById<TextView>(R.id.create_member_start_tv).isSelected = true
                    findViewById<TextView>(R.id.create_teacher_start_tv).isSelected = false

                    classType = "T"
                    findViewById<TextView>(R.id.create_role_msg_tv).text = Utils.highLightText(this@CreateClassActivity, getString(R.string.class_role_msg, getString(R.string.home_tutor)), getString(R.string.home_tutor), R.color.MainColor)
                    checkData()
                }
            }
        }
    }

    override fun onCreateClass(result: ClassGroupData) {
        // Reads the stored class count, then writes it back increased by one, so a missing value
        // is taken as whatever getInt returns by default.
        var classCnt = PreferenceMgr.getInstance(this, PreferenceMgr.PrefName.UserInfo).getInt(PreferUserInfo.CLASS_CNT)
        PreferenceMgr.getInstance(this, PreferenceMgr.PrefName.UserInfo).setInt(PreferUserInfo.CLASS_CNT, classCnt + 1)

        // The result is set before finish so the caller receives RESULT_OK. The invite screen gets
        // the newly created class data.
        setResult(Activity.RESULT_OK)
        startActivity(InviteMemberActivity.getIntent(this, result))

        finish()
    }

    override fun onErrorCreateClass(errorCode: Int, errorMsg: String) {
        // Shows the server message as-is and leaves the screen open with the input kept, so the
        // user can try again.
        Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show()
    }

}
