/*
 * Lets the user pick people from class groups and then create a named group chat, add members to
 * an existing chat room, or resend homework to the chosen students. onCreate picks the mode from
 * the intent extras and asks the presenter for the member list, which comes back in
 * onClassesUserList and fills MemberAdapter. Select and deselect callbacks from MemberAdapter copy
 * each change into SelectedMemberAdapter, and checkEnable then sets the right navigation button's
 * selected state. A click on that button, accepted only while it is selected, turns the selected
 * members into an id array and sends it to the presenter, whose success callbacks close the
 * screen.
 */
package com.solrario.tutorvi.chat

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatEditText
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.solrario.tutorvi.R
import com.solrario.tutorvi.chat.adapter.MemberAdapter
import com.solrario.tutorvi.chat.adapter.SelectedMemberAdapter
import com.solrario.tutorvi.chat.contract.CreateGroupChatContract
import com.solrario.tutorvi.chat.presenter.CreateGroupChatPresenter
import com.solrario.tutorvi.common.BaseActivity
import com.solrario.tutorvi.common.listener.OnSingleClickListener
import com.solrario.tutorvi.network.data.ChatListData
import com.solrario.tutorvi.network.data.ClassGroupData
import com.solrario.tutorvi.network.data.MemberData
import com.solrario.tutorvi.util.view.NavigationBarView

class CreateGroupChatActivity : BaseActivity(), CreateGroupChatContract.View {
    lateinit var presenter: CreateGroupChatPresenter
    /**
     * Set to true only when ACR_SEQ is positive and the resend flag is absent; it makes
     * checkEnable ignore the room name and routes the right button to updateGroupChat.
     */
    var isUpdate = false

    companion object {
        val EXTRA_ACR_SEQ = "EXTRA_ACR_SEQ"
        val EXTRA_AC_SEQ = "EXTRA_AC_SEQ"
        val EXTRA_AH_SEQ = "EXTRA_AH_SEQ"
        val EXTRA_IS_RESEND_HW = "EXTRA_IS_RESEND_HW"

        /**
         * With acrSeq 0 the screen opens in create mode, and with a positive acrSeq it adds
         * members to that room.
         */
        fun getIntent(context: Context, acSeq: Int = 0, acrSeq: Int = 0): Intent {
            return Intent(context, CreateGroupChatActivity::class.java).apply {
                putExtra(EXTRA_ACR_SEQ, acrSeq)
                putExtra(EXTRA_AC_SEQ, acSeq)
            }
        }

        /**
         * Does not put EXTRA_ACR_SEQ, so onCreate reads it as 0 and never sets isUpdate in resend
         * mode.
         */
        fun getIntent(context: Context, acSeq: Int = 0, ahSeq: Int = 0, isReSendHW: Boolean = true): Intent {
            return Intent(context, CreateGroupChatActivity::class.java).apply{
                putExtra(EXTRA_IS_RESEND_HW, isReSendHW)
                putExtra(EXTRA_AC_SEQ, acSeq)
                putExtra(EXTRA_AH_SEQ, ahSeq)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_person)

        presenter = CreateGroupChatPresenter(this).apply {
            view = this@CreateGroupChatActivity
        }

        // initView must run before checkEnable, because checkEnable casts the selected_recycler
        // adapter that initView installs; a null adapter would make that cast throw.
        initView()
        // isUpdate is still false here, so the first check uses the create rule, and the empty
        // name leaves the button unselected.
        checkEnable()

        if (!intent.getBooleanExtra(EXTRA_IS_RESEND_HW, false)) { // 그룹 채팅 생성 또는 멤버 추가
            when {
                // A positive room seq means the room already exists, so its name field is hidden
                // and only members can be added.
                intent.getIntExtra(EXTRA_ACR_SEQ, 0) > 0 -> {
                    isUpdate = true
                    findViewById<LinearLayout>(R.id.groupchat_name_view).visibility = View.GONE
                    presenter.getAddClasseseUserList(intent.getIntExtra(EXTRA_ACR_SEQ, 0))
                }
                else -> {
                    findViewById<NavigationBarView>(R.id.navibar).setCenterText(getString(R.string.chat_create))
                    presenter.getClassesUserList()
                }
            }
        } else { // 재전송일 경우
            findViewById<LinearLayout>(R.id.groupchat_name_view).visibility = View.GONE
            presenter.getReSendStuList(intent.getIntExtra(EXTRA_AC_SEQ, 0), intent.getIntExtra(EXTRA_AH_SEQ, 0))
            // The title is written straight into center_title_tv rather than through
            // setCenterText.
            findViewById<NavigationBarView>(R.id.navibar).findViewById<TextView>(R.id.center_title_tv).text = getString(R.string.homework_resend_title)
            findViewById<TextView>(R.id.select_chat_mem_tv).visibility = View.GONE
        }
    }

    private fun initView() {
        findViewById<NavigationBarView>(R.id.navibar).setLeftBtnListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View?) {
                finish()
            }
        })

        // The hint shows the count 10 and the LengthFilter also caps the name at 10 characters, so
        // both numbers must change together.
        findViewById<AppCompatEditText>(R.id.input_chatroom_name_et).hint = getString(R.string.common_count, 10)
        findViewById<AppCompatEditText>(R.id.input_chatroom_name_et).filters = arrayOf(InputFilter.LengthFilter(10))
        findViewById<AppCompatEditText>(R.id.input_chatroom_name_et).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Each edit runs checkEnable again, so clearing the name in create mode unselects the
            // button at once.
            override fun afterTextChanged(s: Editable?) {
                checkEnable()
            }
        })

        findViewById<NavigationBarView>(R.id.navibar).setRightImage(R.drawable.selector_check_btn)
        findViewById<NavigationBarView>(R.id.navibar).setRightBtnListener(object : OnSingleClickListener() {
            override fun onSingleClick(v: View?) {
                // The selected state of the right button acts as its enabled flag, and clicks
                // while it is unselected do nothing.
                if (findViewById<NavigationBarView>(R.id.navibar).rightBtnImageView.isSelected) {
                    val adapter = findViewById<RecyclerView>(R.id.selected_recycler).adapter as SelectedMemberAdapter
                    val ids: IntArray
                    when {
                        // In resend mode each member's acu_seq is sent, while the chat paths send
                        // au_seq; for three selected members the array has size 3 and follows the
                        // adapter's order.
                        intent.getBooleanExtra(EXTRA_IS_RESEND_HW, false) -> {
                            ids = IntArray(adapter.selected.size)
                            var i = 0
                            for (member in adapter.selected) {
                                ids[i++] = member.acu_seq
                            }

                            // toTypedArray boxes the IntArray into the Array<Int> that the
                            // presenter methods take.
                            presenter.getReSendHomework(ids.toTypedArray(), intent.getIntExtra(EXTRA_AC_SEQ, 0), intent.getIntExtra(EXTRA_AH_SEQ, 0))
                        }
                        else -> {
                            ids = IntArray(adapter.selected.size)
                            var i = 0
                            for (member in adapter.selected) {
                                ids[i++] = member.au_seq
                            }
                            // The update passes both the AC_SEQ and ACR_SEQ extras, and create
                            // passes the typed name with the literal "G".
                            if (isUpdate) {
                                presenter.updateGroupChat(ids.toTypedArray(), intent.getIntExtra(EXTRA_AC_SEQ, 0), intent.getIntExtra(EXTRA_ACR_SEQ, 0))
                            } else {
                                presenter.createGroupChat(ids.toTypedArray(), findViewById<AppCompatEditText>(R.id.input_chatroom_name_et).text.toString(), "G")
                            }
                        }
                    }
                }
            }
        })

        // 선택된 멤버들
        findViewById<RecyclerView>(R.id.selected_recycler).layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        // Deleting a chip in the selected strip calls onDeleteSelect on the member list, so that
        // list stays in step with the strip.
        findViewById<RecyclerView>(R.id.selected_recycler).adapter = SelectedMemberAdapter(this, object : SelectedMemberAdapter.DeleteListener{
            override fun onDelete(member: MemberData) {
                val adapter = findViewById<RecyclerView>(R.id.member_recycler).adapter as MemberAdapter
                adapter.onDeleteSelect(member)

                checkEnable()
            }
        })

        // 전체멤버
        findViewById<RecyclerView>(R.id.member_recycler).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.member_recycler).adapter = MemberAdapter(this, object : MemberAdapter.SelectedListener {
            // The first selection makes the hidden selected-members strip visible.
            override fun onSelect(memberItems: MemberData) {
                (findViewById<RecyclerView>(R.id.selected_recycler).adapter as SelectedMemberAdapter).addData(memberItems)

                if (findViewById<LinearLayout>(R.id.selected_member_layout).visibility == View.GONE) {
                    findViewById<LinearLayout>(R.id.selected_member_layout).visibility = View.VISIBLE
                }

                checkEnable()
            }

            override fun onDeSelect(memberItems: MemberData) {
                (findViewById<RecyclerView>(R.id.selected_recycler).adapter as SelectedMemberAdapter).deleteData(memberItems)

                val adapter = findViewById<RecyclerView>(R.id.selected_recycler).adapter as SelectedMemberAdapter
                // The strip hides again only when the last selected member is removed.
                if (adapter.itemCount == 0) {
                    findViewById<LinearLayout>(R.id.selected_member_layout).visibility = View.GONE
                }

                checkEnable()
            }
        })
    }

    /**
     * Update and resend need at least one selected member, and create also needs a non-empty name;
     * for example, the name "abc" with 0 members gives false, and adding one member gives true.
     */
    fun checkEnable() {
        findViewById<NavigationBarView>(R.id.navibar).rightBtnImageView.isSelected = if (isUpdate || intent.getBooleanExtra(EXTRA_IS_RESEND_HW, false)) {
            (findViewById<RecyclerView>(R.id.selected_recycler).adapter as SelectedMemberAdapter).selected.size > 0
        } else {
            findViewById<AppCompatEditText>(R.id.input_chatroom_name_et).text.toString().isNotEmpty()
                    && (findViewById<RecyclerView>(R.id.selected_recycler).adapter as SelectedMemberAdapter).selected.size > 0
        }
    }

    /**
     * The resend flag is passed along so the adapter can load the same group data for that mode.
     */
    override fun onClassesUserList(result: ArrayList<ClassGroupData>) {
        (findViewById<RecyclerView>(R.id.member_recycler).adapter as MemberAdapter).setData(result, intent.getBooleanExtra(EXTRA_IS_RESEND_HW, false))
    }

    override fun onErrorClassesUserList(errorCode: Int, errorMsg: String) {
        Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show()

        // Error code 120 closes the screen, while any other error only shows its message.
        if (errorCode == 120) {
            finish()
        }
    }

    override fun onCreateGroupChat(result: ClassGroupData) {
        // finish is called before the chat screen starts, but startActivityForResult still
        // launches ChatActivity from this context.
        finish()
        // Built from the result, with au_seq and ac_name each used twice and the literal "T".
        val item = ChatListData(result.au_seq, result.ac_seq, result.ac_name, result.acr_seq, "T", result.au_seq, result.ac_name)

        startActivityForResult(ChatActivity.getIntent(this, item), 1005)
    }

    override fun onErrorCreateGroupChat(errorCode: Int, errorMsg: String) {
        Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show()
    }

    override fun onUpdateGroupChat(result: String) {
        // Only the resend flag decides the completion toast, so a member update finishes without a
        // message.
        if (intent.getBooleanExtra(EXTRA_IS_RESEND_HW, false)) { // 재전송일 경우에만 완료 토스트 표시
            Toast.makeText(this, getString(R.string.record_upload_complete), Toast.LENGTH_SHORT).show()
        }

        // RESULT_OK is set before finish so a caller that used startActivityForResult receives it.
        setResult(Activity.RESULT_OK)
        finish()
    }

    override fun onErrorUpdateGroupChat(errorCode: Int, errorMsg: String) {
        // Update errors only show a toast and keep the screen open with the current selection.
        Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show()
    }
}
