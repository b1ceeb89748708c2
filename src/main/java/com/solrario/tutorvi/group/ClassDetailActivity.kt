/*
 * Shows one class group's member chat rooms and lets the user rename or delete the class, send an
 * invite, open its homework, and open or delete a member's chat room. onCreate takes the class
 * from the intent. If only a class sequence arrives, it asks ClassDetailPresenter for the class
 * and builds the view in onClassInfo. On each sort-tab click and each resume, the member rows are
 * rebuilt from classData.ac_stu_list into chatRoomList and handed to ClassDetailAdapter. Presenter
 * results come back through the ClassDetailContract.View callbacks, which update classData,
 * chatRoomList and the list, while incoming queue messages update single rows in place.
 */
package com.solrario.tutorvi.group

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import com.solrario.tutorvi.R
import com.solrario.tutorvi.chat.ChatActivity
import com.solrario.tutorvi.common.BaseActivity
import com.solrario.tutorvi.common.listener.OnSingleClickListener
import com.solrario.tutorvi.group.adapter.ClassDetailAdapter
import com.solrario.tutorvi.group.contract.ClassDetailContract
import com.solrario.tutorvi.group.presenter.ClassDetailPresenter
import com.solrario.tutorvi.homework.HomeworkListActivity
import com.solrario.tutorvi.main.MainActivity
import com.solrario.tutorvi.main.adapter.ItemTouchListener
import com.solrario.tutorvi.network.data.ChatListData
import com.solrario.tutorvi.network.data.ClassGroupData
import com.solrario.tutorvi.network.data.UserData
import com.solrario.tutorvi.util.Utils
import com.solrario.tutorvi.util.prefers.PreferUserInfo
import com.solrario.tutorvi.util.prefers.PreferenceMgr
import com.solrario.tutorvi.util.view.CommonDialog
import kotlinx.android.synthetic.main.activity_class_detail.*
import me.leolin.shortcutbadger.ShortcutBadger

class ClassDetailActivity : BaseActivity(), ClassDetailContract.View {
    /**
     * Assigned only when the rename or delete-class dialog opens; onUpdateClass and onDeleteClass
     * dismiss it, so those callbacks rely on one of those dialogs having been shown first.
     */
    private lateinit var createDialog: CommonDialog
    /**
     * Null until onCreate reads it from the intent or onClassInfo receives it; later uses unwrap
     * it with !!, so initView and the listeners need it set first.
     */
    private var classData: ClassGroupData? = null
    lateinit var userData: UserData
    private lateinit var presenter: ClassDetailPresenter
    /**
     * Rows shown by ClassDetailAdapter and rebuilt by getMember; the variable can be pointed at a
     * new list, so each sort click hands it to the adapter again.
     */
    private var chatRoomList: ArrayList<ChatListData> = ArrayList()
    /**
     * Row whose deletion is pending, kept so onDeleteChatRoom can find it once the presenter
     * answers.
     */
    private var selectItem: ChatListData? = null
    /**
     * True for name order; reused when a new message updates a row, so the row follows the current
     * order.
     */
    private var SortByName:Boolean = false

    companion object {
        private val EXTRA_GROUP_DATA = "EXTRA_GROUP_DATA"
        private val EXTRA_CLASS_SEQ = "EXTRA_CLASS_SEQ"

        /**
         * For callers that already hold the full class; onCreate then builds the view at once.
         */
        fun getIntent(context: Context, data: ClassGroupData): Intent{
            val intent = Intent(context, ClassDetailActivity::class.java)
            intent.putExtra(EXTRA_GROUP_DATA, data)
            return intent
        }

        /**
         * For callers that know only the class sequence; onCreate must fetch the class before
         * building the view.
         */
        fun getIntent(context: Context, acSeq: Int): Intent{
            val intent = Intent(context, ClassDetailActivity::class.java)
            intent.putExtra(EXTRA_CLASS_SEQ, acSeq)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_class_detail)
        userData = (PreferenceMgr.getInstance(this, PreferenceMgr.PrefName.UserInfo)).getUserData()

        presenter = ClassDetailPresenter(this)
        // Set before classInfo may be called below, so the presenter's answer has a view to reach.
        presenter.view = this
        // The full class extra wins; otherwise the intent must carry extras, since extras!! throws
        // without them, and an absent EXTRA_CLASS_SEQ reads as 0.
        if(this.intent.extras != null && this.intent.extras?.get(EXTRA_GROUP_DATA)  != null) {
            classData = this.intent.extras!!.get(EXTRA_GROUP_DATA) as ClassGroupData
            initView()
        }else {
            // initView waits until onClassInfo delivers the class.
            presenter.classInfo(this.intent.extras!!.getInt(EXTRA_CLASS_SEQ))
        }
    }

    fun initView() {
        navibar.setLeftBtnListener(View.OnClickListener {
            finish()
        })
        navibar.rightBtnImageView.setImageResource(R.drawable.setting)
        navibar.setRightBtnListener (object : OnSingleClickListener() {
            override fun onSingleClick(v: View?) {
                val items = arrayOf<CharSequence?>(getString(R.string.my_class_edit_name), getString(R.string.my_class_delete))
                val builder: AlertDialog.Builder = AlertDialog.Builder(this@ClassDetailActivity)
                // item is the index into items: 0 renames the class, 1 deletes it.
                builder.setItems(items) { dialog, item ->
                    when (item) {
                        0 -> {
                            createDialog = CommonDialog(this@ClassDetailActivity)
                            createDialog.showInputPopup(getString(R.string.class_name_hint), classData!!.ac_name , 15, object : CommonDialog.DialogInPutCallbackListener {
                                override fun onSelectYes(result: String) {
                                    presenter.updateClass(classData!!.ac_seq, userData.au_seq, result)
                                }

                                override fun onSelectNo() {

                                }
                            })
                        }
                        1 -> {
                            // Deletion is sent only when the class has no member rows; otherwise a
                            // toast is shown and nothing is sent.
                            if (chatRoomList.size == 0) {
                                createDialog = CommonDialog(this@ClassDetailActivity)
                                createDialog.showYesNoDialog("", getString(R.string.class_msg_delete), getString(R.string.common_no), getString(R.string.common_yes), object : CommonDialog.DialogCallbackListener {
                                    override fun onSelectYes() {
                                        presenter.deleteClass(classData!!.ac_seq)
                                    }

                                    override fun onSelectNo() {

                                    }
                                })
                            } else {
                                Toast.makeText(this@ClassDetailActivity, getString(R.string.class_msg_member_error), Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                }
                val dialog: AlertDialog = builder.create()
                dialog.show()
            }
        })

        navibar.setCenterText(classData!!.ac_name)
        setListener(object : QueueCallbackListener {
            override fun newMessage(data: ChatListData) {
                // Messages for other classes are ignored; SortByName keeps the updated row in the
                // current order.
                if(data.ac_seq == classData!!.ac_seq) (class_member_rv.adapter as ClassDetailAdapter).updateItem(data, SortByName)
            }
        })
        class_invite_view.setOnClickListener(onClickListener)

        class_member_rv.layoutManager = LinearLayoutManager(this)
        class_member_rv.adapter = ClassDetailAdapter(chatRoomList, mItemTouchListener)

        class_sort_time.setOnClickListener(onClickListener)
        class_sort_name.setOnClickListener(onClickListener)
        class_homework_view.setOnClickListener(onClickListener)
        // Time order is the default, so the first onResume after initView sorts by time.
        class_sort_time.isSelected = true

    }

    override fun onResume() {
        super.onResume()
        // Re-clicking the selected tab rebuilds chatRoomList from classData on each resume, so
        // removed members stay gone.
        if(class_sort_time.isSelected) class_sort_time.performClick()
        else {
            class_sort_name.performClick()
        }
    }

    var onClickListener: View.OnClickListener = object: OnSingleClickListener() {
        override fun onSingleClick(v: View?) {
            if(v == class_invite_view) {
                // Hands the class access code, the user's name and the class name to
                // Utils.deepLink for the invite.
                Utils.deepLink(this@ClassDetailActivity, classData!!.ac_access_code.toString(), user.au_name, classData!!.ac_name);
            } else if (v == class_sort_time) {
                SortByName = false
                class_sort_time.isSelected = true
                class_sort_name.isSelected = false
                // getMember has to run before setAdapter, so the adapter receives the rebuilt list
                // and not the old one.
                getMember()
                (class_member_rv.adapter as ClassDetailAdapter).setAdapter(chatRoomList)
            }  else if (v == class_sort_name) {
                SortByName = true
                class_sort_time.isSelected = false
                class_sort_name.isSelected = true
                getMember()
                (class_member_rv.adapter as ClassDetailAdapter).setAdapter(chatRoomList, SortByName)
            } else if (v == class_homework_view) {
                startActivity(HomeworkListActivity.getIntent(this@ClassDetailActivity, classData!!.ac_seq))
            }
        }
    }

    /**
     * Turns each ac_stu_list entry into a ChatListData row of type "S" with flag "Y", carrying
     * this class's sequence and name. If that throws, the rows come from getClassChatList for the
     * class instead, and chatRoomList then refers to that new list.
     */
    fun getMember() {
        try{
            chatRoomList.clear()
            classData!!.ac_stu_list.forEach {
                chatRoomList.add(ChatListData(it.au_seq, classData!!.ac_seq, classData!!.ac_name,
                        it.acr_seq,"S", it.acu_seq, it.acu_name, it.acu_profile_url, "Y"))
            }
        }catch(e : Exception) {
            chatRoomList = getClassChatList(classData!!.ac_seq, true)
        }
    }

    fun setUserName() {
        val classQnA = getClassChatList(classData!!.ac_seq)
        for( item in classQnA) {
            classData!!.ac_stu_list
        }
    }

    /**
     * Handles taps on member rows and their right-side delete menu.
     */
    private val mItemTouchListener: ItemTouchListener = object : ItemTouchListener {
        override fun onItemClick(chatListData: ChatListData) {
            // The launcher badge drops by the row's unread count before the chat opens; a stored
            // BADGE of 7 with 3 unread gives 4.
            val badgeCount: Int = PreferenceMgr.getInstance(this@ClassDetailActivity, PreferenceMgr.PrefName.PushToken).getInt("BADGE")
            ShortcutBadger.applyCount(this@ClassDetailActivity, badgeCount - chatListData.unconfirmedCount)
            // The same row object is switched to type "T" before it goes to ChatActivity.
            chatListData.acr_type = "T"
            startActivity(ChatActivity.getIntent(this@ClassDetailActivity, chatListData))
        }

        override fun onLeftMenuClick(str: String) {}
        override fun onRightMenuClick(item: ChatListData) {
            // acr_type "T" selects one title and message pair, and any other type selects the
            // other pair.
            val describ = if (item.acr_type == "T") getString(R.string.home_list_msg_title) else getString(R.string.home_room_msg_title)
            val text = if (item.acr_type == "T") getString(R.string.home_room_msg_delete) else getString(R.string.home_list_msg_delete)
            val no = getString(R.string.common_cancel)
            val yes = getString(R.string.common_delete)
            val dialog = CommonDialog(this@ClassDetailActivity)
            dialog.showYesNoDialog(describ, text, no, yes, object : CommonDialog.DialogCallbackListener {
                override fun onSelectYes() {
                        // Stored only on confirm, so cancelling leaves any earlier selection
                        // untouched.
                        selectItem = item
                        presenter.deleteChatRoom(item.acr_seq, "T", userData.au_seq, item.acu_seq)
                }

                override fun onSelectNo() {
                }
            })
        }
    }

    /**
     * The dialog is dismissed in every case, but the name changes only when the result matches the
     * class on screen.
     */
    override fun onUpdateClass(result: ClassGroupData) {
        createDialog.setDismiss()
        if(classData != null && classData!!.ac_seq == result.ac_seq) {
            classData!!.ac_name = result.ac_name
            navibar.setCenterText(classData!!.ac_name)
            class_member_rv.adapter!!.notifyDataSetChanged()
        }
    }

    override fun onErrorUpdateClass(errorCode: Int, errorMsg: String) {
        Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show()
    }

    override fun onDeleteClass(result: String) {
        createDialog.setDismiss()
        // With more than one class the screen just closes; with one or fewer, the stored class
        // count becomes 0 and MainActivity starts before this closes.
        if(user.classcnt > 1) finish()
        else {
            PreferenceMgr.getInstance(this, PreferenceMgr.PrefName.UserInfo).setInt(PreferUserInfo.CLASS_CNT, 0)
            startActivity(MainActivity.getIntent(this))
            finish()
        }
    }

    override fun onErrorDeleteClass(errorCode: Int, errorMsg: String) {
        Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show()
    }

    override fun onDeleteMember(result: String) {
    }

    override fun onErrorDeleteMember(errorCode: Int, errorMsg: String) {
    }

    override fun onDeleteChatRoom(result: String) {
        // Matches selectItem by acr_seq, then removes that row through deleteChatRoom, from
        // chatRoomList and from ac_stu_list, so the next getMember does not restore it.
        for (item in chatRoomList) {
            if(selectItem != null && item.acr_seq == selectItem!!.acr_seq) {
                deleteChatRoom(item)
                chatRoomList.remove(item)
                classData!!.ac_stu_list.removeAll { it.acr_seq == item.acr_seq }
                // Leaving the loop right after remove keeps the iterator from raising
                // ConcurrentModificationException on its next step.
                break
            }
        }
        class_member_rv.adapter!!.notifyDataSetChanged()
    }

    override fun onErrorDeleteChatRoom(errorCode: Int, errorMsg: String) {
        Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Only the first ac_stu_list entry becomes a row here, and it must exist; an empty list throws
     * IndexOutOfBoundsException. The greeting uses that entry's name and the class name, and
     * initView then builds the screen now that classData is set.
     */
    override fun onClassInfo(result: ClassGroupData) {
        this.classData = result
        val data = result.ac_stu_list[0]
        chatRoomList = arrayListOf(ChatListData(data.au_seq, result.ac_seq, result.ac_name,
                data.acr_seq,"S", data.acu_seq, data.acu_name, data.acu_profile_url, "Y"))
        val describ: String = getString(R.string.class_tutor_enter_title, result.ac_stu_list.get(0).acu_name, result.ac_name)
        val dialog = CommonDialog(this@ClassDetailActivity)
        dialog.showLogoDialog(describ, getString(R.string.class_tutor_enter_msg), getString(R.string.common_confirm), object : CommonDialog.DialogCallbackListener {
            override fun onSelectYes() {
            }
            override fun onSelectNo() {
            }
        })
        initView()
    }

    override fun onErrorClassInfo(errorCode: Int, errorMsg: String) {
        Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show()
    }
}
