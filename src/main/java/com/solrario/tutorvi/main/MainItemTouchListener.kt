/*
 * Handles taps on the main chat list. For a row with acr_property "T", a tap offers to invite a
 * tutor through a deep link. For any other row, it lowers the app badge and opens the chat screen.
 * The right menu stores the chosen row on the activity and then asks before deleting a class or a
 * chat room. Rows whose acr_type is not "T" only get a notice dialog.
 */
package com.solrario.tutorvi.main

import com.solrario.tutorvi.R
import com.solrario.tutorvi.chat.ChatActivity
import com.solrario.tutorvi.main.adapter.ItemTouchListener
import com.solrario.tutorvi.network.data.ChatListData
import com.solrario.tutorvi.util.Utils
import com.solrario.tutorvi.util.prefers.PreferenceMgr
import com.solrario.tutorvi.util.view.CommonDialog

import me.leolin.shortcutbadger.ShortcutBadger

class MainItemTouchListener(private val activity: MainActivity) : ItemTouchListener {
    override fun onItemClick(chatListData: ChatListData) {
        // acr_property "T" marks a class row; a tap on it starts an invite instead of opening a
        // chat.
        if(chatListData.acr_property == "T"){
            CommonDialog(activity).showYesNoDialog(
                activity.getString(R.string.class_invite_tutor_title),
                activity.getString(R.string.class_invite_tutor_msg),
                activity.getString(R.string.common_cancel),
                activity.getString(R.string.common_invite),
                object:CommonDialog.DialogCallbackListener{
                    override fun onSelectYes() {
                        // The link is built from the class access code, the current user's name
                        // and the class name; choosing cancel does nothing.
                        Utils.deepLink(
                            activity,
                            chatListData.access_code.toString(),
                            activity.user.au_name,
                            chatListData.ac_name
                        )

                    }

                    override fun onSelectNo() {

                    }

                }
            )
        }else {
            val pushNoKey = "BADGE"
            // Reads the badge total stored under "BADGE" in the PushToken preferences.
            val pushNo = PreferenceMgr.getInstance(activity,PreferenceMgr.PrefName.PushToken).getInt(pushNoKey)
            // The badge is reduced by this room's unread count; a stored 10 with 3 unread sets the
            // badge to 7.
            ShortcutBadger.applyCount(activity,pushNo - chatListData.unconfirmedCount)
            // Request code 1005 lets MainActivity recognise the result when ChatActivity returns.
            activity.startActivityForResult(ChatActivity.getIntent(activity, chatListData),1005)
        }
    }

    override fun onLeftMenuClick(str: String) {
    }

    override fun onRightMenuClick(item: ChatListData) {
        // Saved on the activity because the dialog callbacks below read the row again when the
        // user confirms.
        activity.selectItem = item
        // Only rows with acr_type "T" can be deleted; other rows go to the notice dialog in the
        // else branch.
        if (activity.selectItem.acr_type == "T") {
            val listTitle = activity.getString(R.string.home_list_msg_title)
            val listMsg = if (activity.selectItem.acr_property == "T") activity.getString(R.string.my_class_msg_delete) else activity.getString(R.string.home_room_msg_delete)
            CommonDialog(activity).showYesNoDialog(listTitle, listMsg, activity.getString(R.string.common_cancel), activity.getString(R.string.common_delete), object : CommonDialog.DialogCallbackListener {
                override fun onSelectYes() {
                    // A class row is deleted by ac_seq; any other row is deleted as a chat room
                    // using its room seq, type, the user's seq and acu_seq.
                    if (activity.selectItem.acr_property == "T") {
                        activity.presenter.deleteClass(activity.selectItem.ac_seq)
                    } else {
                        activity.presenter.deleteChatRoom(activity.selectItem.acr_seq, activity.selectItem.acr_type, activity.userData.au_seq, activity.selectItem.acu_seq)
                    }
                }
                override fun onSelectNo() {

                }
            })
        } else {
            // The Korean text says members who joined a class cannot delete the room; both buttons
            // close the dialog and do nothing else.
            CommonDialog(activity).showYesNoDialog(activity.getString(R.string.home_room_msg_title), "클래스에 가입한 맴버는 \n방을 삭제할 수 없습니다", "", activity.getString(R.string.common_confirm), object : CommonDialog.DialogCallbackListener {
                override fun onSelectYes() {

                }
                override fun onSelectNo() {

                }
            })
        }
    }
}
