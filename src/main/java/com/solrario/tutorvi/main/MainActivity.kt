/*
 * Runs the home screen: a tutor side and a student side, each with a chat list and two homework
 * lists, all shown in one SwipeMenuRecyclerView. Taps go through clickListener, which sets
 * isStudent and CURRENT_PAGE, clears the cached lists and asks MainPresenter for data. The
 * presenter's callbacks then either rebuild the adapter or refresh it in place, and fill the three
 * counter tiles. On the student side, onInviteTeacherClass fills inviteTeacherList first and only
 * then requests chats, so invite rows always come before chat rooms. getList repeats the request
 * for the current page on every onResume and on any RESULT_OK.
 */
package com.solrario.tutorvi.main

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import com.solrario.tutorvi.R
import com.solrario.tutorvi.application.GlobalApplication
import com.solrario.tutorvi.chat.ChatActivity
import com.solrario.tutorvi.chat.CreateGroupChatActivity
import com.solrario.tutorvi.chat.data.ChatData
import com.solrario.tutorvi.chat.data.ChatMessageData
import com.solrario.tutorvi.common.BaseActivity
import com.solrario.tutorvi.common.listener.OnSingleClickListener
import com.solrario.tutorvi.group.ClassManageActivity
import com.solrario.tutorvi.group.ConnectSnsActivity
import com.solrario.tutorvi.group.CreateClassActivity
import com.solrario.tutorvi.group.InputClassCodeActivity
import com.solrario.tutorvi.homework.CreateHomeworkActivity
import com.solrario.tutorvi.homework.HomeworkDetailActivity
import com.solrario.tutorvi.homework.HomeworkViewActivity
import com.solrario.tutorvi.main.adapter.HomeworkListAdapter
import com.solrario.tutorvi.main.adapter.ListAdapter
import com.solrario.tutorvi.main.contract.MainContract
import com.solrario.tutorvi.main.presenter.MainPresenter
import com.solrario.tutorvi.network.data.ChatListData
import com.solrario.tutorvi.network.data.ClassGroupData
import com.solrario.tutorvi.network.data.MainPersonalData
import com.solrario.tutorvi.network.data.NoticeData
import com.solrario.tutorvi.network.data.UserData
import com.solrario.tutorvi.network.data.homeworkData
import com.solrario.tutorvi.network.data.homeworkSubmitData
import com.solrario.tutorvi.popup.PopupActivity
import com.solrario.tutorvi.preview.FeedbackViewerActivity
import com.solrario.tutorvi.preview.PreviewActivity
import com.solrario.tutorvi.setting.SettingActivity
import com.solrario.tutorvi.tutorial.TutorialActivity
import com.solrario.tutorvi.userspace.UserSpaceActivity
import com.solrario.tutorvi.util.Constants
import com.solrario.tutorvi.util.prefers.PreferenceMgr
import com.solrario.tutorvi.util.view.CommonDialog
import com.solrario.tutorvi.util.view.SwipeMenuRecyclerView

class MainActivity : BaseActivity(), MainContract.View {

    /**
     * Created in onCreate before initView runs. initView fires a filter click that calls the
     * presenter at once, so any earlier use would throw on the uninitialized lateinit.
     */
    internal lateinit var presenter: MainPresenter
    /**
     * Set by the first back press and cleared 3000 ms later by a posted Handler task. While it is
     * true, the next press really exits.
     */
    private var doubleBackToExitPressedOnce = false

    /**
     * Makes sure the tutorial opens at most once per activity instance. Both initView and
     * onGetChatList set it before they call showTutorial.
     */
    private var isShowTutorial = false

    /**
     * True selects the student side. It is passed to every presenter list call and decides which
     * counter fields and labels are shown.
     */
    private var isStudent = false
    /**
     * Loaded from UserInfo preferences in initView and again in every onResume. That way checks on
     * classcnt, studentcnt and au_type see changes saved by other screens.
     */
    internal lateinit var userData: UserData

    /**
     * The homework row whose submission was requested in submitDetailClick. The "F" branch of
     * onHomeworkSubmitInfo reads its title, and both branches reset it to null afterwards.
     */
    private var selectChatData: homeworkData? = null

    /**
     * The row the delete callbacks act on. It must be assigned before onDeleteChatRoom or
     * onDeleteClass runs, or the lateinit access throws.
     */
    internal lateinit var selectItem: ChatListData

    /**
     * Read once in onCreate from Etc preferences. A non-empty value opens InputClassCodeActivity
     * and stops the tutorial from opening.
     */
    private var deepLinkCode: String = ""

    /**
     * Holds pseudo chat rows built from invited classes. They are always copied to the head of
     * chatList, and their count is passed to ListAdapter as the index where real chat rooms begin.
     */
    private var inviteTeacherList = ArrayList<ChatListData>()
    private var chatList = ArrayList<ChatListData>()
    private var homeworkList = ArrayList<homeworkData>()

    /**
     * Set true when the user has nothing to show yet (no classes and no students, or an empty chat
     * list), and false otherwise.
     */
    var isMenuOpen = true

    /**
     * Request codes for the chat and class-code screens; other screens use 1005 literally.
     * onActivityResult refreshes on RESULT_OK whatever the request code is.
     */
    private val MOVE_CHAT = 1007
    private val MOVE_INPUT_CODE = 1008

    /**
     * Holds -1 until the first filter click, then one of the page ids below. For example, choosing
     * the student tab and then the finished-homework tile leaves it at 5.
     */
    private var CURRENT_PAGE = -1
    /**
     * Page ids 0 to 5: tutor chat, ongoing and finished homework are 0 to 2; student chat,
     * unsubmitted and submitted homework are 3 to 5. getList and selectFilter map each id to one
     * request and one highlighted tile.
     */
    var TUTOR_CHAT: Int = 0
        private set
    val TUTOR_HOMEWORK_ING = 1
    val TUTOR_HOMEWORK_FINISH = 2
    val STU_CAHT = 3
    var STU_HOMEWORK_UN_SUBMIT = 4
    val STU_HOMEWORK_SUBMIT = 5

    /**
     * The same listener instance is handed to every ListAdapter this activity creates.
     */
    private val mItemTouchListener = MainItemTouchListener(this)

    companion object {
        // Extra key written by getIntent(context, uri) and read back in onCreate.
        private var EXTRA_SHARE_URI = "EXTRA_SHARE_URI"
        // NEW_TASK together with CLEAR_TASK discards the current task, so this activity becomes
        // its only root.
        fun getIntent(context: Context): Intent {
            val intent = Intent(context, MainActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            return intent
        }
        // Puts a ChatListData under EXTRA_PUSH_DATA; onCreate then opens that chat right away.
        fun getIntent(context: Context, data: ChatListData): Intent {
            val intent = Intent(context, MainActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            intent.putExtra(Constants.EXTRA_PUSH_DATA, data)
            return intent
        }

        // Puts a Uri under EXTRA_SHARE_URI; onCreate forwards it to ShareContentActivity when it
        // is not null.
        fun getIntent(context: Context, uri: Uri?): Intent {
            val intent = Intent(context, MainActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            intent.putExtra(EXTRA_SHARE_URI, uri)
            return intent
        }

    }

    /**
     * One listener serves every button. It tells them apart by comparing the clicked view with the
     * result of findViewById for each id.
     */
    private val clickListener = object : OnSingleClickListener() {
        override fun onSingleClick(v: View?) {
            if (v == findViewById<LinearLayout>(R.id.menu_create_class_view)) {
                // Accounts of type TYPE_DEVICE are sent to ConnectSnsActivity first. Other
                // accounts create a class when classcnt is 0 and open class management otherwise.
                if (userData.au_type == Constants.TYPE_DEVICE) {
                    startActivityForResult(ConnectSnsActivity.getIntent(this@MainActivity), 1005)
                } else {
                    if (userData.classcnt == 0) {
                        GlobalApplication.sendFirebaseAnalytics("MAIN", "CLASS", "CREATE")
                        startActivityForResult(CreateClassActivity.getIntent(this@MainActivity), 1005)
                    } else {
                        GlobalApplication.sendFirebaseAnalytics("MAIN", "CLASS", "MANAGE")
                        startActivity(ClassManageActivity.getIntent(this@MainActivity))
                    }
                }
            } else if (v == findViewById<LinearLayout>(R.id.menu_assign_class_view)) {
                startActivityForResult(InputClassCodeActivity.getIntent(this@MainActivity), 1005)
            } else if (v == findViewById<LinearLayout>(R.id.menu_user_space_view)) {
                startActivity(UserSpaceActivity.getIntent(this@MainActivity))
            } else if (v == findViewById<LinearLayout>(R.id.menu_app_view)) {
                startActivity(SettingActivity.getIntent(this@MainActivity))
            } else if (v == findViewById<TextView>(R.id.main_tutor_filter_tv)) {
                // Clearing both lists leaves chatList empty, so onPersonalChatList builds a new
                // ListAdapter instead of refreshing the old one.
                isStudent = false
                findViewById<TextView>(R.id.main_student_filter_tv).isSelected = false
                findViewById<TextView>(R.id.main_tutor_filter_tv).isSelected = true

                chatList.clear()
                inviteTeacherList.clear()
                presenter.getPersonalChatList(isStudent)
                CURRENT_PAGE = TUTOR_CHAT

                // The home and chat buttons are shown on the tutor side only when the user has at
                // least one class.
                if (userData.classcnt == 0) {
                    findViewById<RelativeLayout>(R.id.main_home_btn).visibility = View.GONE
                    findViewById<RelativeLayout>(R.id.main_chat_btn).visibility = View.GONE
                } else {
                    findViewById<RelativeLayout>(R.id.main_home_btn).visibility = View.VISIBLE
                    findViewById<RelativeLayout>(R.id.main_chat_btn).visibility = View.VISIBLE
                }
                selectFilter()

            } else if (v == findViewById<TextView>(R.id.main_student_filter_tv)) {
                // Requests invite classes first with "T". onInviteTeacherClass then calls
                // getPersonalChatList, so the chats arrive after the invite rows are ready.
                isStudent = true
                findViewById<TextView>(R.id.main_student_filter_tv).isSelected = true
                findViewById<TextView>(R.id.main_tutor_filter_tv).isSelected = false

                findViewById<RelativeLayout>(R.id.main_home_btn).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.main_chat_btn).visibility = View.GONE

                chatList.clear()
                inviteTeacherList.clear()
                presenter.getInviteTeacherClass("T")
                CURRENT_PAGE = STU_CAHT
                selectFilter()
            } else if (v == findViewById<ConstraintLayout>(R.id.main_chat_layout)) {
                chatList.clear()
                if (isStudent) {
                    CURRENT_PAGE = STU_CAHT
                } else {
                    CURRENT_PAGE = TUTOR_CHAT
                }
                presenter.getPersonalChatList(isStudent)
                selectFilter()
            } else if (v == findViewById<ConstraintLayout>(R.id.main_homework_ing_layout)) {
                homeworkList.clear()
                if (isStudent) {
                    CURRENT_PAGE = STU_HOMEWORK_UN_SUBMIT
                    presenter.getPersonalHomeworkList(isStudent, "N")
                } else {
                    CURRENT_PAGE = TUTOR_HOMEWORK_ING
                    presenter.getPersonalHomeworkList(isStudent, "START")
                }
                selectFilter()
            } else if (v == findViewById<ConstraintLayout>(R.id.main_homework_finish_layout)) {
                homeworkList.clear()
                if (isStudent) {
                    CURRENT_PAGE = STU_HOMEWORK_SUBMIT
                    presenter.getPersonalHomeworkList(isStudent, "Y")
                } else {
                    CURRENT_PAGE = TUTOR_HOMEWORK_FINISH
                    presenter.getPersonalHomeworkList(isStudent, "END")
                }
                selectFilter()
            } else if (v == findViewById<RelativeLayout>(R.id.main_home_btn)) {
                if (userData.au_type == Constants.TYPE_DEVICE) {
                    startActivity(ConnectSnsActivity.getIntent(this@MainActivity))
                } else if (userData.classcnt > 0) {
                    startActivityForResult(CreateHomeworkActivity.getIntent(this@MainActivity), 1005)
                }
            } else if (v == findViewById<RelativeLayout>(R.id.main_chat_btn)) {
                startActivity(CreateGroupChatActivity.getIntent(this@MainActivity))
            }

        }
    }

    /**
     * The presenter must exist before initView, because initView fires a filter click that calls
     * it. A push extra, a deep-link code and a share URI are each checked on their own, so more
     * than one screen can be started on top of this one.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        presenter = MainPresenter(this)
        presenter.view = this
        deepLinkCode = PreferenceMgr.getInstance(this, PreferenceMgr.PrefName.Etc).getString(Constants.EXTRA_DEEP_LINK_CODE)
        initView()
        // The cast assumes the extra is a ChatListData; any other Serializable would throw
        // ClassCastException.
        val push = intent?.getSerializableExtra(Constants.EXTRA_PUSH_DATA)
        if(push != null) {
            val data = push as ChatListData
            cancelNotificationCount(-1, data.unconfirmedCount)
            startActivityForResult(ChatActivity.getIntent(this, data), MOVE_CHAT)
        }

        if(!deepLinkCode.isNullOrEmpty()){
            startActivityForResult(InputClassCodeActivity.getIntent(this), MOVE_INPUT_CODE)
        }

        // The extra is fetched twice and cast to Uri for ShareContentActivity. The result comes
        // back under MOVE_CHAT.
        if(intent?.extras?.get(EXTRA_SHARE_URI) != null) {
            startActivityForResult(ShareContentActivity.getIntent(this, intent?.extras?.get(EXTRA_SHARE_URI) as Uri), MOVE_CHAT)
        }

    }


    /**
     * Shows the dialog at most once while the PC_POPUP flag stays in Etc preferences. The flag is
     * saved before the dialog appears, so dismissing it still counts as shown.
     */
    fun pcPopup(){

        if(!PreferenceMgr.getInstance(this, PreferenceMgr.PrefName.Etc).getBoolean("PC_POPUP", false)){
        PreferenceMgr.getInstance(this, PreferenceMgr.PrefName.Etc).setBoolean("PC_POPUP", true)
            val dialog = CommonDialog(this)
            val confirmText = getString(R.string.popup_pc_title)
            val contentText = getString(R.string.popup_pc_msg)
            val linkText = getString(R.string.common_confirm)
            dialog.showYesNoDialog(confirmText, contentText, "", linkText, PcPopupDialogCallback())
        }
    }

    /**
     * getList runs before userData is reloaded, so the request uses the isStudent and CURRENT_PAGE
     * values left by the last tap.
     */
    override fun onResume() {
        getList()
        userData = PreferenceMgr.getInstance(this, PreferenceMgr.PrefName.UserInfo).userData
        super.onResume()
    }

    /**
     * Wires every listener and loads userData. It then picks the first tab through performClick,
     * so the same code path as a user tap runs. Finally it requests the notice list with "201" and
     * decides whether the tutorial or the open menu state applies.
     */
    fun initView() {
        findViewById<LinearLayout>(R.id.title_view).setOnClickListener(MenuToggleListener(this))

        findViewById<LinearLayout>(R.id.menu_create_class_view).setOnClickListener(clickListener)
        findViewById<LinearLayout>(R.id.menu_assign_class_view).setOnClickListener(clickListener)
        findViewById<LinearLayout>(R.id.menu_user_space_view).setOnClickListener(clickListener)
        findViewById<LinearLayout>(R.id.menu_app_view).setOnClickListener(clickListener)

        userData = PreferenceMgr.getInstance(this, PreferenceMgr.PrefName.UserInfo).userData

        findViewById<SwipeMenuRecyclerView>(R.id.chat_list_rc).layoutManager = LinearLayoutManager(this)

        // Runs for each queued ChatListData, but only once the list has an adapter. On the student
        // side, "IC" reloads the whole tab, and "HC" or "HD" re-fetches homework ("Y" only on the
        // submitted page, else "N"). Otherwise, when a chat list is shown and acr_type matches the
        // side ("S" student, "T" tutor), use_yn decides the action. Example: a tutor receives
        // acr_type "T" with use_yn "N", and the row is removed.
        setListener(object : QueueCallbackListener {
            override fun newMessage(data: ChatListData) {
                if (findViewById<SwipeMenuRecyclerView>(R.id.chat_list_rc).adapter != null) {
                    if(isStudent && data.acrm_service == "IC") {
                        findViewById<TextView>(R.id.main_student_filter_tv).performClick()
                    } else if(isStudent && (data.acrm_service == "HC" || data.acrm_service == "HD")){
                        presenter.getPersonalHomeworkList(isStudent, if(CURRENT_PAGE != STU_HOMEWORK_SUBMIT) "N" else "Y")
                    } else if (findViewById<SwipeMenuRecyclerView>(R.id.chat_list_rc).adapter is ListAdapter &&
                        data.acr_type == if(isStudent) "S" else "T") {
                        if (data.use_yn == "Y") {
                            val adapter = findViewById<SwipeMenuRecyclerView>(R.id.chat_list_rc).adapter as ListAdapter
                            adapter.updateItem(data)
                        } else {
                            val adapter = findViewById<SwipeMenuRecyclerView>(R.id.chat_list_rc).adapter as ListAdapter
                            adapter.removeItem(data)
                        }
                    }
                }
            }
        })

        findViewById<RelativeLayout>(R.id.main_filter_layout).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.main_board_layout).visibility = View.VISIBLE

        findViewById<TextView>(R.id.main_tutor_filter_tv).setOnClickListener(clickListener)
        findViewById<TextView>(R.id.main_student_filter_tv).setOnClickListener(clickListener)

        findViewById<RelativeLayout>(R.id.main_home_btn).setOnClickListener(clickListener)
        findViewById<RelativeLayout>(R.id.main_chat_btn).setOnClickListener(clickListener)

        findViewById<ConstraintLayout>(R.id.main_chat_layout).setOnClickListener(clickListener)
        findViewById<ConstraintLayout>(R.id.main_homework_ing_layout).setOnClickListener(clickListener)
        findViewById<ConstraintLayout>(R.id.main_homework_finish_layout).setOnClickListener(clickListener)

        // classcnt 0 with studentcnt above 0 opens the student tab; every other combination opens
        // the tutor tab.
        if (userData.classcnt == 0 && userData.studentcnt > 0) {
            isStudent = true
            findViewById<RelativeLayout>(R.id.main_home_btn).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.main_chat_btn).visibility = View.GONE
            // performClick runs clickListener synchronously, so isStudent, CURRENT_PAGE and the
            // first request are all set before initView goes on.
            findViewById<TextView>(R.id.main_student_filter_tv).performClick()
        } else {
            isStudent = false
            findViewById<RelativeLayout>(R.id.main_home_btn).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.main_chat_btn).visibility = View.VISIBLE
            findViewById<TextView>(R.id.main_tutor_filter_tv).performClick()
        }

        presenter.getSpNoticeList("201")

        // With no classes and no students, the tutorial opens unless a deep-link code is pending.
        // The menu stays open, and the return skips the closed-menu default below.
        if (!isShowTutorial) {
            if (userData.classcnt == 0 && userData.studentcnt == 0) {
                if(deepLinkCode.isNullOrEmpty()) {
                    isShowTutorial = true
                    showTutorial()
                }
                isMenuOpen = true
                findViewById<ImageView>(R.id.arrow_iv).isSelected = true
                return
            }
        }

        // Both paths set arrow_iv to selected; only isMenuOpen differs between them.
        isMenuOpen = false
        findViewById<ImageView>(R.id.arrow_iv).isSelected = true
    }

    /**
     * Replays the request that matches CURRENT_PAGE. For example, page 2 gives
     * getPersonalHomeworkList(false, "END"). On the student chat page it starts from the invite
     * classes, so rows are rebuilt in the same order a tab tap gives.
     */
    fun getList(){
        if (CURRENT_PAGE == TUTOR_CHAT || CURRENT_PAGE == STU_CAHT) {
            if (isStudent) {
                presenter.getInviteTeacherClass("T")
            } else {
                presenter.getPersonalChatList(isStudent)
            }
        } else if (CURRENT_PAGE == TUTOR_HOMEWORK_ING) {
            presenter.getPersonalHomeworkList(isStudent, "START")
        } else if (CURRENT_PAGE == TUTOR_HOMEWORK_FINISH) {
            presenter.getPersonalHomeworkList(isStudent, "END")
        } else if (CURRENT_PAGE == STU_HOMEWORK_UN_SUBMIT) {
            presenter.getPersonalHomeworkList(isStudent, "N")
        } else if (CURRENT_PAGE == STU_HOMEWORK_SUBMIT) {
            presenter.getPersonalHomeworkList(isStudent, "Y")
        } else if (CURRENT_PAGE == -1) {
            if (userData.studentcnt > 0) {
                presenter.getPersonalChatList(isStudent)
            } else {
                presenter.getPersonalChatList(isStudent)
            }
        }
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * Closes the database helper and drops the reference, so nothing later reuses a closed helper.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (dbHelper != null) {
            dbHelper!!.close()
            dbHelper = null
        }
    }

    /**
     * Highlights exactly one of the three tiles from CURRENT_PAGE, pairing the tutor and student
     * variants of each page. At -1 no tile changes.
     */
    fun selectFilter() {
        if (CURRENT_PAGE == TUTOR_CHAT || CURRENT_PAGE == STU_CAHT) {
            findViewById<ConstraintLayout>(R.id.main_homework_ing_layout).isSelected = false
            findViewById<ConstraintLayout>(R.id.main_homework_finish_layout).isSelected = false
            findViewById<ConstraintLayout>(R.id.main_chat_layout).isSelected = true
        } else if (CURRENT_PAGE == TUTOR_HOMEWORK_ING || CURRENT_PAGE == STU_HOMEWORK_UN_SUBMIT) {
            findViewById<ConstraintLayout>(R.id.main_homework_ing_layout).isSelected = true
            findViewById<ConstraintLayout>(R.id.main_homework_finish_layout).isSelected = false
            findViewById<ConstraintLayout>(R.id.main_chat_layout).isSelected = false
        } else if (CURRENT_PAGE == TUTOR_HOMEWORK_FINISH || CURRENT_PAGE == STU_HOMEWORK_SUBMIT) {
            findViewById<ConstraintLayout>(R.id.main_homework_ing_layout).isSelected = false
            findViewById<ConstraintLayout>(R.id.main_homework_finish_layout).isSelected = true
            findViewById<ConstraintLayout>(R.id.main_chat_layout).isSelected = false
        }
    }



    private fun showTutorial(){
        startActivity(TutorialActivity.getIntent(this))
    }


    /**
     * The first press arms the flag and shows a short toast, and a Handler on the main thread
     * disarms it after 3000 ms. Example: presses at 0 s and 2 s exit; presses at 0 s and 4 s only
     * re-arm.
     */
    private fun startHandlePressBackeyTwice() {
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed()
            return
        }
        doubleBackToExitPressedOnce = true
        Toast.makeText(this, "한번 더 누르면 종료됩니다.", Toast.LENGTH_SHORT).show()
        Handler().postDelayed({ doubleBackToExitPressedOnce = false }, 3000)
    }

    /**
     * Replaces chatList with the result and always builds a fresh ListAdapter. An empty result
     * opens the tutorial once, unless a deep-link code is pending, and keeps the menu open.
     */
    override fun onGetChatList(result: ArrayList<ChatListData>) {
        chatList.clear()
        chatList = result
        val adapter = ListAdapter(chatList, mItemTouchListener)
        findViewById<SwipeMenuRecyclerView>(R.id.chat_list_rc).adapter = adapter
        if (!isShowTutorial && chatList.size == 0) {
            if(deepLinkCode.isNullOrEmpty()) {
                isShowTutorial = true
                showTutorial()
            }
            isMenuOpen = true
            findViewById<ImageView>(R.id.arrow_iv).isSelected = true
        } else {
            isMenuOpen = false
            findViewById<ImageView>(R.id.arrow_iv).isSelected = true
        }
        updateAllChatList(chatList)
    }

    override fun onErrorGetChatList(errorCode: Int, errorMsg: String) {
        // Codes 410 to 414, 110 and 701 to 705 pass silently. For example, 412 and 703 show
        // nothing, while 415 shows errorMsg.
        if (410 <= errorCode && 414 >= errorCode || errorCode == 110 || 701 <= errorCode && 705 >= errorCode) {
            // these error codes are not shown to the user
        } else {
            Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Matches the chosen row by acr_seq. Breaking right after remove stops the for-each iterator
     * from advancing over a modified list, which would throw ConcurrentModificationException. The
     * forced adapter access assumes a list is already shown.
     */
    override fun onDeleteChatRoom(result: String) {
        for (data in chatList) {
            if (data.acr_seq == selectItem.acr_seq) {
                deleteChatRoom(data)
                chatList.remove(data)
                break
            }
        }
        findViewById<SwipeMenuRecyclerView>(R.id.chat_list_rc).adapter!!.notifyDataSetChanged()
    }

    override fun onErrorDeleteChatRoom(errorCode: Int, errorMsg: String) {
        Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Only the newest notice, result[0], is considered. Its an_seq is saved in the NOTICE list
     * before the popup opens, so it appears once. Example: stored ["12"] and an_seq 13 gives a
     * popup and stores ["12","13"]; the next call skips it.
     */
    override fun onGetSpNoticeList(result: ArrayList<NoticeData>) {
        if (result.size > 0) {
            val noticeIds = PreferenceMgr.getInstance(this, PreferenceMgr.PrefName.Etc).getStringArrayPref("NOTICE")
            if (noticeIds.indexOf(result[0].an_seq.toString()) == -1) {
                noticeIds.add(result[0].an_seq.toString())
                PreferenceMgr.getInstance(this, PreferenceMgr.PrefName.Etc).setStringArrayPref("NOTICE", noticeIds)
                startActivity(PopupActivity.getIntent(this, result[0]))
            }
        }
    }

    override fun onErrorSpNoticeList(errorCode: Int, errorMsg: String) {
        Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Refreshes the existing ListAdapter when chatList already has rows; otherwise builds a new
     * one. Rows are the invites, then the tutor rooms if any, else the student rooms, else
     * nothing. Example: 2 invites, no tutor rooms and 3 student rooms give 5 rows with split index
     * 2.
     */
    override fun onPersonalChatList(result: MainPersonalData) {
        if (chatList.size > 0 && findViewById<SwipeMenuRecyclerView>(R.id.chat_list_rc).adapter is ListAdapter) {
            chatList.clear()
            chatList.addAll(inviteTeacherList)
            // Inserting at inviteTeacherList.size is an append, since chatList holds exactly the
            // invite rows at this point.
            chatList.addAll(inviteTeacherList.size, if (result.tchChatRoomList != null && result.tchChatRoomList!!.size > 0) result.tchChatRoomList!! else if (result.stuChatRoomList != null && result.stuChatRoomList!!.size > 0) result.stuChatRoomList!! else ArrayList())
            val adapter = findViewById<SwipeMenuRecyclerView>(R.id.chat_list_rc).adapter as ListAdapter
            adapter.setAdapter(chatList, inviteTeacherList.size)
        } else {
            chatList.clear()
            chatList.addAll(inviteTeacherList)
            chatList.addAll(inviteTeacherList.size, if (result.tchChatRoomList != null && result.tchChatRoomList!!.size > 0) result.tchChatRoomList!! else if (result.stuChatRoomList != null && result.stuChatRoomList!!.size > 0) result.stuChatRoomList!! else ArrayList())
            val adapter = ListAdapter(chatList, mItemTouchListener, false, inviteTeacherList.size)
            findViewById<SwipeMenuRecyclerView>(R.id.chat_list_rc).adapter = adapter
        }

        findViewById<TextView>(R.id.main_chat_count_tv).text = result.chtroom_cnt.toString()
        // The student side shows unsubmitted and submitted counts; the tutor side shows ongoing
        // and expired counts.
        findViewById<TextView>(R.id.main_homework_ing_count_tv).text = if (isStudent) result.nosubmit_homework_cnt.toString() else result.ing_homework_cnt.toString()
        findViewById<TextView>(R.id.main_homework_finish_count_tv).text = if (isStudent) result.submit_homework_cnt.toString() else result.expire_homework_cnt.toString()

        findViewById<TextView>(R.id.main_chat_count_tv).text = result.chtroom_cnt.toString()
        findViewById<TextView>(R.id.main_homework_ing_count_tv).text = if (isStudent) result.nosubmit_homework_cnt.toString() else result.ing_homework_cnt.toString()
        findViewById<TextView>(R.id.main_homework_finish_count_tv).text = if (isStudent) result.submit_homework_cnt.toString() else result.expire_homework_cnt.toString()

        // Labels for the three tiles switch with the side, in step with the counts above.
        if(isStudent){
            findViewById<TextView>(R.id.main_chat_value_tv).text = getString(R.string.home_tutor)
            findViewById<TextView>(R.id.main_homework_ing_value_tv).text = getString(R.string.homework_not_submit)
            findViewById<TextView>(R.id.main_homework_finish_value_tv).text = getString(R.string.homework_submit)
        } else {
        findViewById<TextView>(R.id.main_chat_value_tv).text = getString(R.string.home_student)
        findViewById<TextView>(R.id.main_homework_ing_value_tv).text = getString(R.string.homework_ing)
        findViewById<TextView>(R.id.main_homework_finish_value_tv).text = getString(R.string.homework_compelete)
    }

        updateAllChatList(chatList)

    }

    override fun onErrorPersonalChatList(errorCode: Int, errorMsg: String) {
        Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Rebuilds the list only while a homework page is current; on a chat page only the counters
     * and labels change. An existing HomeworkListAdapter is refreshed when homeworkList is
     * non-empty, else a new adapter is built.
     */
    override fun onPersonalHomeworkList(result: MainPersonalData) {
        if (CURRENT_PAGE == STU_HOMEWORK_SUBMIT || CURRENT_PAGE == STU_HOMEWORK_UN_SUBMIT
            || CURRENT_PAGE == TUTOR_HOMEWORK_ING || CURRENT_PAGE == TUTOR_HOMEWORK_FINISH) {
            if (homeworkList.size > 0 && findViewById<SwipeMenuRecyclerView>(R.id.chat_list_rc).adapter is HomeworkListAdapter) {
                // Picks the tutor list when it has rows, otherwise the student list, otherwise an
                // empty list.
                homeworkList = if (result.tchHomeworkList != null && result.tchHomeworkList!!.size > 0) {
                    result.tchHomeworkList!!
                } else if (result.stuHomeworkList != null && result.stuHomeworkList!!.size > 0) {
                    result.stuHomeworkList!!
                } else {
                    ArrayList()
                }
                val adapter = findViewById<SwipeMenuRecyclerView>(R.id.chat_list_rc).adapter as HomeworkListAdapter
                adapter.setAdapter(homeworkList)
            } else {
                homeworkList.clear()
                homeworkList = if (result.tchHomeworkList != null && result.tchHomeworkList!!.size > 0) {
                    result.tchHomeworkList!!
                } else if (result.stuHomeworkList != null && result.stuHomeworkList!!.size > 0) {
                    result.stuHomeworkList!!
                } else {
                    ArrayList()
                }
                // Deleting goes through the presenter, and onDeleteHomework then re-runs getList.
                // The screens opened here use 1005, so a RESULT_OK reply refreshes the page.
                val adapter = HomeworkListAdapter(homeworkList, isStudent, object : HomeworkListAdapter.ClickCallbackListener {
                    override fun deleteClick(item: homeworkData) {
                        presenter.deleteHomework(item.ah_seq, item.ac_seq)
                    }

                    override fun moveViewDetail(item: homeworkData) {
                        startActivityForResult(HomeworkDetailActivity.getIntent(this@MainActivity, item), 1005)
                    }

                    override fun moveEditDetail(item: homeworkData) {
                        startActivityForResult(CreateHomeworkActivity.getIntent(this@MainActivity, item), 1005)
                    }

                    override fun moveHomeworkViewer(item: homeworkData) {
                        startActivityForResult(HomeworkViewActivity.getIntent(this@MainActivity, item.ahs_seq, item.acr_seq, !isStudent), 1005)
                    }

                    // Fills the static ChatMessageData fields that onHomeworkSubmitInfo reads to
                    // build the viewer intent. acr_type "S" makes the viewer flags there come out
                    // false, true.
                    override fun submitDetailClick(item: homeworkData) {
                        selectChatData = item
                        ChatMessageData.acu_seq = item.acu_seq
                        ChatMessageData.submit_acu_seq = item.acu_seq
                        ChatMessageData.ac_seq = item.ac_seq
                        ChatMessageData.acr_seq = item.acr_seq
                        ChatMessageData.au_seq = item.au_seq
                        ChatMessageData.acu_name = item.acu_name
                        ChatMessageData.acrm_service = "SC"
                        ChatMessageData.ahs_seq = item.ahs_seq
                        ChatMessageData.acr_type = "S"
                        ChatMessageData.submit_au_seq = user.au_seq
                        presenter.getHomeworkSubmitInfo(item.ahs_seq)
                    }

                    override fun editClick(item: homeworkData) {
                    }
                })
                findViewById<SwipeMenuRecyclerView>(R.id.chat_list_rc).adapter = adapter
            }
            findViewById<TextView>(R.id.main_chat_count_tv).text = result.chtroom_cnt.toString()
            findViewById<TextView>(R.id.main_homework_ing_count_tv).text = if (isStudent) result.nosubmit_homework_cnt.toString() else result.ing_homework_cnt.toString()
            findViewById<TextView>(R.id.main_homework_finish_count_tv).text = if (isStudent) result.submit_homework_cnt.toString() else result.expire_homework_cnt.toString()
            if(isStudent){
                findViewById<TextView>(R.id.main_chat_value_tv).text = getString(R.string.home_tutor)
                findViewById<TextView>(R.id.main_homework_ing_value_tv).text = getString(R.string.homework_not_submit)
                findViewById<TextView>(R.id.main_homework_finish_value_tv).text = getString(R.string.homework_submit)
            }else {
            findViewById<TextView>(R.id.main_chat_value_tv).text = getString(R.string.home_student)
            findViewById<TextView>(R.id.main_homework_ing_value_tv).text = getString(R.string.homework_ing)
            findViewById<TextView>(R.id.main_homework_finish_value_tv).text = getString(R.string.homework_compelete)
        }
        } else {
            findViewById<TextView>(R.id.main_chat_count_tv).text = result.chtroom_cnt.toString()
            findViewById<TextView>(R.id.main_homework_ing_count_tv).text = if (isStudent) result.nosubmit_homework_cnt.toString() else result.ing_homework_cnt.toString()
            findViewById<TextView>(R.id.main_homework_finish_count_tv).text = if (isStudent) result.submit_homework_cnt.toString() else result.expire_homework_cnt.toString()

            if(isStudent){
                findViewById<TextView>(R.id.main_chat_value_tv).text = getString(R.string.home_tutor)
                findViewById<TextView>(R.id.main_homework_ing_value_tv).text = getString(R.string.homework_not_submit)
                findViewById<TextView>(R.id.main_homework_finish_value_tv).text = getString(R.string.homework_submit)
            }else {
                findViewById<TextView>(R.id.main_chat_value_tv).text = getString(R.string.home_student)
                findViewById<TextView>(R.id.main_homework_ing_value_tv).text = getString(R.string.homework_ing)
                findViewById<TextView>(R.id.main_homework_finish_value_tv).text = getString(R.string.homework_compelete)
            }
        }
    }

    override fun onErrorPersonalHomeworkList(errorCode: Int, errorMsg: String) {
        Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show()
    }

    override fun onDeleteHomework(result: String) {
        getList()
    }

    override fun onErrorDeleteHomework(errorCode: Int, errorMsg: String) {
        Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show()
    }

    /**
     * A null result means the homework is gone: the service and ahs_seq fields are reset and a
     * toast is shown. Attach type "F" opens FeedbackViewerActivity with a ChatData built from the
     * stored fields; any other type opens PreviewActivity with a content type from Constants.
     */
    override fun onHomeworkSubmitInfo(result: homeworkSubmitData?) {
        if (result != null) {
            if (result.submit_attach_type == "F") {
                val chatData = ChatData(0, ChatMessageData.acr_seq, result.submit_attach_seq, result.submit_attach_url, "", "", ChatMessageData.acu_seq, ChatMessageData.au_seq, "", -1, "", "", "", -1, "", "", "", result.ah_seq, result.ah_title, result.ahs_seq)
                // The forced access needs selectChatData, which submitDetailClick sets before it
                // requests the submit info.
                startActivityForResult(FeedbackViewerActivity.getIntent(this, chatData, selectChatData!!.ah_title!!, ChatMessageData.acr_type, ChatMessageData.ac_seq, ChatMessageData.acu_seq,
                    ChatMessageData.acr_type == "T",
                    ChatMessageData.acr_type == "S"), 1005)
            } else {
                startActivityForResult(PreviewActivity.getIntent(this, result.submit_attach_url ?: "", Constants.getContentTypeFromMessageType(result.submit_attach_type), "",
                    ChatMessageData.acr_type == "T",
                    ChatMessageData.acr_type == "S"), 1005)
            }

            selectChatData = null
        } else {
            selectChatData = null
            ChatMessageData.acrm_service = ""
            ChatMessageData.ahs_seq = 0
            Toast.makeText(this, getString(R.string.homework_deleted_msg), Toast.LENGTH_SHORT).show()
        }

    }

    override fun onErrorHomeworkSubmitInfo(errorCode: Int, errorMsg: String) {
        Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Turns each invited class into a ChatListData row of type "T" with use_yn "Y" and its access
     * code. It then requests chats so onPersonalChatList can merge them. An empty result leaves no
     * invite rows, and the chats are still fetched.
     */
    override fun onInviteTeacherClass(result: ArrayList<ClassGroupData>) {
        inviteTeacherList.clear()
        for (data in result) {
            inviteTeacherList.add(ChatListData(
                data.au_seq, data.ac_seq, data.ac_name, 0,
                "T", 0, "", null, "Y",
                0, 0, "", "", "", "", "", "",
                "T", null, data.ac_access_code))
        }
        presenter.getPersonalChatList(isStudent)
    }

    override fun onErrorInviteTeacherClass(errorCode: Int, errorMsg: String) {
        Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Same pattern as onDeleteChatRoom, but matching the chosen row itself: every waiting row has
     * acr_seq 0. A waiting row also leaves inviteTeacherList, and the adapter's invite count.
     */
    override fun onDeleteClass(result: String) {
        for (data in chatList) {
            if (data === selectItem) {
                deleteChatRoom(data)
                chatList.remove(data)
                break
            }
        }
        inviteTeacherList.remove(selectItem)
        (findViewById<SwipeMenuRecyclerView>(R.id.chat_list_rc).adapter as ListAdapter).setAdapter(chatList, inviteTeacherList.size)
    }

    override fun onErrorDeleteClass(errorCode: Int, errorMsg: String) {
        Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Back presses go through the double-press check instead of closing at once.
     */
    override fun onBackPressed() {
        startHandlePressBackeyTwice()
    }

    /**
     * Any request code that comes back with RESULT_OK re-runs getList for the current page,
     * including MOVE_CHAT and MOVE_INPUT_CODE.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(resultCode == Activity.RESULT_OK){
            getList()
        }
    }


}
