/*
 * Lists the stored user's groups of type "C", lets each row be renamed or deleted through dialogs,
 * and links to the screens for creating a class and creating homework. Each onResume asks
 * MyClassPresenter for the groups. The presenter answers through onGetMyClassList, which filters
 * the groups, saves their count in preferences and builds a fresh adapter. A rename comes back
 * through onUpdateClass, which patches the matching row in place. The other contract callbacks
 * leave the screen unchanged.
 */
package com.solrario.tutorvi.group

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.solrario.tutorvi.R
import com.solrario.tutorvi.common.BaseActivity
import com.solrario.tutorvi.common.listener.OnSingleClickListener
import com.solrario.tutorvi.group.adapter.ClassManageAdapter
import com.solrario.tutorvi.group.contract.MyClassContract
import com.solrario.tutorvi.group.presenter.MyClassPresenter
import com.solrario.tutorvi.homework.CreateHomeworkActivity
import com.solrario.tutorvi.network.data.ClassGroupData
import com.solrario.tutorvi.network.data.MemberData
import com.solrario.tutorvi.network.data.UserData
import com.solrario.tutorvi.util.prefers.PreferUserInfo
import com.solrario.tutorvi.util.prefers.PreferenceMgr
import com.solrario.tutorvi.util.view.CommonDialog
import com.solrario.tutorvi.util.view.NavigationBarView

import kotlinx.android.synthetic.main.activity_manage_class.*

class ClassManageActivity : BaseActivity() , MyClassContract.View{

    // Built in onCreate and given this activity as its view, so every response arrives through the
    // contract callbacks below.
    private lateinit var presenter: MyClassPresenter
    // Read once from UserInfo preferences in onCreate. Its au_seq identifies the user in the list
    // and rename requests.
    lateinit var userData: UserData
    // The adapter is given this same list, so changing its entries and notifying the adapter
    // redraws the rows.
    private val classsesList = ArrayList<ClassGroupData>()
    private var selectItem : MemberData? = null
    private var classData: ClassGroupData? = null
    // Holds the dialog most recently opened from a row. onUpdateClass dismisses it, and a rename
    // request is only sent from that dialog, so it is assigned before that callback can run.
    private lateinit var createDialog : CommonDialog

    companion object {
        fun getIntent(context: Context): Intent {
            val intent = Intent(context, ClassManageActivity::class.java)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_manage_class)

        val navibar = findViewById<NavigationBarView>(R.id.navibar)
        navibar.setLeftBtnListener {
            finish()
        }

        userData = PreferenceMgr.getInstance(
            this@ClassManageActivity,
            PreferenceMgr.PrefName.UserInfo
        ).userData

        presenter = MyClassPresenter(this)
        // The view is assigned after construction and before onResume sends the first request.
        presenter.view = this
    }

    // Reloading here also refreshes the list after returning from CreateClassActivity.
    override fun onResume() {
        super.onResume()

        //내 그룹 정보 가져옴.
        presenter.getMyClassList(userData.au_seq)
    }

    override fun onErrorGetMyClassList(errorCode: Int, errorMsg: String) {
        Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT)
            .show()
    }

    override fun onGetMyClassList(result: ArrayList<ClassGroupData>) {
        // Clearing first stops repeated loads from duplicating rows.
        classsesList.clear()
        // Only groups of type "C" are listed here
        for (data in result) {
            if(data.ac_type == "C"){
                classsesList.add(data)
            }
        }

        // Saves the filtered count. For example, if 5 groups arrive and 3 have type "C", 3 is
        // stored.
        PreferenceMgr.getInstance(
            this@ClassManageActivity,
            PreferenceMgr.PrefName.UserInfo
        ).setInt(
            PreferUserInfo.CLASS_CNT,
            classsesList.size
        )

        // A new adapter is built on every load. Its callbacks open the rename and delete dialogs.
        val classAdapter =
            ClassManageAdapter(this@ClassManageActivity, classsesList, object : ClassManageAdapter.ClassCallback{
                override fun onUpdateClass(item: ClassGroupData) {
                    createDialog = CommonDialog(this@ClassManageActivity)
                    // The popup opens prefilled with the current name. The row keeps its old name
                    // until the server answers through onUpdateClass.
                    createDialog.showInputPopup(getString(R.string.class_name_hint), item.ac_name,15, object: CommonDialog.DialogInPutCallbackListener{
                        override fun onSelectYes(result: String) {
                            presenter.updateClass(item.ac_seq, userData.au_seq, result)
                        }
                        override fun onSelectNo() {
                        }

                    })
                }
                override fun onDeleteClass(item: ClassGroupData) {
                    classData = item
                    createDialog = CommonDialog(this@ClassManageActivity)
                    createDialog.showYesNoDialog("", getString(R.string.class_msg_delete), getString(R.string.common_no), getString(R.string.common_yes), object:CommonDialog.DialogCallbackListener{
                        override fun onSelectYes() {
                            // onDeleteClass leaves the list unchanged, so the row stays until the
                            // next load.
                            presenter.deleteClass(item.ac_seq)
                        }
                        override fun onSelectNo() {
                        }
                    })
                }
            })
        classes_rv.layoutManager = LinearLayoutManager(
            this@ClassManageActivity,
            RecyclerView.VERTICAL,
            false
        )
        classes_rv.adapter = classAdapter



        // Both views share one listener, which tells them apart by comparing the clicked view.
        class_create_view.setOnClickListener(onClickListener)
        class_homework_view.setOnClickListener(onClickListener)
    }

    fun getOnClickListener(): View.OnClickListener {
        return onClickListener
    }

    // Only replaces the field. Views keep the listener they already hold until the next
    // onGetMyClassList attaches the field again.
    fun setOnClickListener(onClickListener: View.OnClickListener) {
        this.onClickListener = onClickListener
    }

    private var onClickListener: View.OnClickListener = object : OnSingleClickListener() {
        override fun onSingleClick(v: View?) {
            if(v == class_create_view){
                startActivity(CreateClassActivity.getIntent(this@ClassManageActivity))
            }else if(v == class_homework_view){ //숙제관리로 이동.
                startActivity(CreateHomeworkActivity.getIntent(this@ClassManageActivity))
            }
        }
    }

    // Dismisses the rename dialog first. Then it copies the new name onto each row whose ac_seq
    // matches, redrawing the list after each match.
    override fun onUpdateClass(result: ClassGroupData) {
        createDialog.setDismiss()

        for(data in classsesList){
            if(data.ac_seq == result.ac_seq){
                data.ac_name = result.ac_name
                classes_rv.adapter!!.notifyDataSetChanged()
            }
        }
    }
    override fun onErrorUpdateClass(errorCode: Int, errorMsg: String) {
        Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show()
    }

    // Deleting a class on the server changes nothing on screen here.
    override fun onDeleteClass(result: String) {
    }
    override fun onErrorDeleteClass(errorCode: Int, errorMsg: String) {
        Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show()
    }

    // The member and class-info callbacks from here to the end are required by
    // MyClassContract.View but do nothing on this screen.
    override fun onClassInfo(result: ClassGroupData) {
    }
    override fun onUpdateMemberInfo(result: MemberData) {
    }
    override fun onErrorUpdateMemberInfo(errorCode: Int, errorMsg: String) {
    }
    override fun onDeleteMember(result: String) {
    }
    override fun onErrorDeleteMember(errorCode: Int, errorMsg: String) {
    }
    override fun onErrorClassInfo(errorCode: Int, errorMsg: String) {
    }
    override fun onExpireStatus(result: MemberData) {
    }
    override fun onErrorExpireStatus(errorCode: Int, errorMsg: String) {
    }
    override fun onInviteMember(result: MemberData) {
    }
    override fun onErrorInviteMember(errorCode: Int, errorMsg: String) {
    }

}
