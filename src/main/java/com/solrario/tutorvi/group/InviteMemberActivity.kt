/*
 * Shows the invite screen for one class group passed in the intent and keeps a local memberList in
 * step with InviteMemberPresenter callbacks. onCreate reads the ClassGroupData extra, highlights
 * the class type inside the title, and for ac_type "C" or "T" shows the group view and relabels
 * the button. The button shares the group's access code through Utils.deepLink together with the
 * user's name and the class name. Member callbacks add, remove or replace list entries matched by
 * acu_seq.
 */
package com.solrario.tutorvi.group

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast

import com.solrario.tutorvi.R
import com.solrario.tutorvi.common.BaseActivity
import com.solrario.tutorvi.group.contract.InviteMemberContract
import com.solrario.tutorvi.group.presenter.InviteMemberPresenter
import com.solrario.tutorvi.network.data.ClassGroupData
import com.solrario.tutorvi.network.data.MemberData
import com.solrario.tutorvi.util.Utils
import com.solrario.tutorvi.util.view.CommonDialog
import com.solrario.tutorvi.util.view.NavigationBarView

import kotlinx.android.synthetic.main.activity_invite_member.*

class InviteMemberActivity : BaseActivity(), InviteMemberContract.View {

    companion object {
        private const val EXTRA_CLASS = "EXTRA_CLASS"
        /**
         * The group must be put in the extras, because onCreate throws when EXTRA_CLASS is absent.
         */
        fun getIntent(context: Context, group: ClassGroupData): Intent {
            var intent = Intent(context, InviteMemberActivity::class.java)
            intent.putExtra(EXTRA_CLASS, group)
            return intent
        }
    }

    lateinit var presenter: InviteMemberPresenter
    private lateinit var groupData: ClassGroupData
    var selectItem: MemberData? = null
    var memberList = ArrayList<MemberData>()
    lateinit var createDialog: CommonDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invite_member)


        findViewById<NavigationBarView>(R.id.navibar).setLeftBtnListener { finish() }
        presenter = InviteMemberPresenter(this)
        presenter.view = this

        groupData = (intent?.extras?.get(EXTRA_CLASS) ?: throw TypeCastException("null cannot be cast to non-null type com.solrario.tutorvi.network.data.ClassGroupData")) as ClassGroupData
        // ac_type "T" gives home_tutor and any other value home_student; that word is then
        // highlighted in MainColor inside the title.
        val classType = getString(if (groupData.ac_type == "T") R.string.home_tutor else R.string.home_student)
        class_complete_msg_tv.text = Utils.highLightText(this, getString(R.string.class_group_title, classType), classType, R.color.MainColor)

        if (groupData.ac_type == "C" || groupData.ac_type == "T") {
            class_group_view.visibility = View.VISIBLE
            invite_complete_tv.text = getString(R.string.class_invite)
        }

        invite_complete_tv.setOnClickListener {
            Utils.deepLink(this,  groupData.ac_access_code.toString(), user.au_name, groupData.ac_name)
        }
    }

    // A successful invite shows a toast, dismisses the dialog and appends the returned member.
    override fun onInviteMember(result: MemberData) {
        Toast.makeText(this, getString(R.string.class_member_msg_confirm), Toast.LENGTH_SHORT).show()
        createDialog.setDismiss()
        memberList.add(result)
    }

    override fun onErrorInviteMember(errorCode: Int, errorMsg: String) {
        Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show()
    }

    // Only the exact string "true" removes anything, and selectItem must be set beforehand. The
    // break right after remove keeps the for-each loop from reading the list again after it has
    // changed, which would throw ConcurrentModificationException.
    override fun onDeleteMember(result: String) {
        if (result == "true") {
            for (member in memberList) {
                if (member.acu_seq == selectItem!!.acu_seq) {
                    memberList.remove(member)
                    break
                }
            }
            selectItem = null
        }
    }

    override fun onErrorDeleteMember(errorCode: Int, errorMsg: String) {
        Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show()
    }

    override fun onUpdateMemberInfo(result: MemberData) {
        // For-each gives no index, so i counts positions. A match at the third element replaces
        // index 2, only the first match is replaced, and with no match the list is unchanged.
        var i = 0
        for (member in memberList) {
            if (member.acu_seq == result.acu_seq) {
                memberList.set(i, result)
                break
            }
            i++
        }
    }

    override fun onErrorUpdateMemberInfo(errorCode: Int, errorMsg: String) {
        Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show()
    }
}
