package com.solrario.tutorvi.chat

import android.annotation.SuppressLint
import android.content.Intent
import android.util.ArrayMap
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.solrario.tutorvi.R
import com.solrario.tutorvi.application.DLog
import com.solrario.tutorvi.chat.data.ChatData
import com.solrario.tutorvi.chat.data.ChatQueueData
import com.solrario.tutorvi.record.record.data.SelectedContentData
import com.solrario.tutorvi.record.select.SelectContentActivity
import com.solrario.tutorvi.util.Event.Companion.EVENT_ATTACH
import com.solrario.tutorvi.util.Event.Companion.EVENT_CHAT
import com.solrario.tutorvi.util.Event.Companion.EVENT_FEEDBACK
import com.solrario.tutorvi.util.Event.Companion.EVENT_ROOM
import com.solrario.tutorvi.util.Event.Companion.trackingEvent
import com.solrario.tutorvi.util.Utils
import com.solrario.tutorvi.util.stomp.Event
import com.solrario.tutorvi.util.view.CommonDialog
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

class ChatActivity : BaseActivity() {
    private lateinit var stompConnection: Disposable
    private lateinit var topic: Disposable

    private lateinit var alertDialog: AlertDialog

    private val OPEN_FILE_RESULT_CODE = 420
    private var currentContentType: Int = ContentsType.AI_LEARNING.type

    @SuppressLint("CheckResult")
    private inner class OpenConnectionConsumer : Consumer<Event> {
        override fun accept(event: Event) {
            when (event.type) {
                Event.Type.OPENED -> {
                    topic = this@ChatActivity.stomp
                        .join("/amq/queue/" + chatListData.auq_name)
                        .subscribe (
                            Consumer<String> { msg ->
                                Log.d("dd", msg)
                                val dataMessage = msg.substringAfter("\n\n")
                                val chatQueueData = Gson().fromJson(dataMessage,ChatQueueData::class.java)
                                val contents = chatQueueData.CONTENTS.toString()
                                val homeworkTitle = chatQueueData.HOMEWORK_TITLE.orEmpty()
                                val submitEvent = chatQueueData.SUBMIT_EVENT.orEmpty()
                                val messageId = if (chatQueueData.MESSAGE_ID.isNullOrEmpty()) 0 else chatQueueData.MESSAGE_ID.toInt()
                                // STOMP frame headers, one per line before the blank line
                                val parms = msg.substringBefore("\n\n").split('\n')
                                val header = ArrayMap<String, String>()
                                for (str in parms) {
                                    val sh = str.split(':', limit = 2)
                                    if (sh.size == 2) {
                                        header.put(sh[0], sh[1])
                                    }
                                }
                                val subid = parms[parms.size - 1]

                                if (!needComsumeArrayList.contains(messageId)) {
                                    needComsumeArrayList.add(messageId)
                                    val senderId = chatQueueData.SENDER_ID.toInt()
                                    val messageType = chatQueueData.MESSAGE_TYPE
                                    val serviceType = chatQueueData.MESSAGE_SERVICE
                                    val username = chatQueueData.USER_NAME
                                    val userRealName = chatQueueData.USER_REAL_NAME
                                    val crSeq = header["CHATROOM_ID"]?.trim()?.toIntOrNull() ?: 0
                                    val commentId = if(chatQueueData.COMMENT_ID.isNullOrEmpty()) 0 else chatQueueData.COMMENT_ID.toInt()
                                    val attachId = if(chatQueueData.ATTACH_ID.isNullOrEmpty()) 0 else chatQueueData.ATTACH_ID.toInt()
                                    val userId = if(chatQueueData.USER_ID.isNullOrEmpty()) 0 else chatQueueData.USER_ID.toInt()
                                    val ahId = if(chatQueueData.AH_ID.isNullOrEmpty()) 0 else chatQueueData.AH_ID.toInt()
                                    val ahsId = if(chatQueueData.AHS_ID.isNullOrEmpty()) 0 else chatQueueData.AHS_ID.toInt()
                                    val delYn = chatQueueData.DEL_YN.orEmpty()
                                    val deletedChatId = if(chatQueueData.DEL_MESSAGE_ID.isNullOrEmpty()) 0 else chatQueueData.DEL_MESSAGE_ID.toInt()

                                    this@ChatActivity.runOnUiThread {
                                        when {
                                            serviceType != "" -> {
                                                // 채팅 삭제시 채팅 내역 대체
                                                if(deletedChatId > 0) {
                                                    chatAdapter.changeData(
                                                        ChatData(
                                                            deletedChatId, chatListData.acr_seq, attachId,"",
                                                            contents, messageType, senderId,
                                                            userId, Utils.getTimeGap(System.currentTimeMillis()), attachId, "", "", "",
                                                            commentId, userRealName!!, username!!, serviceType, ahId, homeworkTitle, ahsId, "", submitEvent
                                                        )
                                                    )
                                                }

                                                chatAdapter.addData(
                                                    ChatData(
                                                        messageId, chatListData.acr_seq, attachId,contents,
                                                        contents, messageType, senderId,
                                                        userId, Utils.getTimeGap(System.currentTimeMillis()), attachId, "", contents, "",
                                                        commentId, userRealName!!, username!!, serviceType, ahId, homeworkTitle, ahsId, delYn, submitEvent
                                                    )
                                                )

                                                findViewById<RecyclerView>(R.id.recycler).scrollToPosition(chatAdapter.itemCount - 1)
                                            }
                                            else -> {
                                                val tempData = chatDetailData
                                                tempData.acr_notice = contents
                                                tempData.acr_notice_name = userRealName!!

                                                setNoticeLayout()
                                            }
                                        }
                                    }
                                }
                            },
                            Consumer<Throwable> {
                                it.printStackTrace()
                            }
                        )
                }
                Event.Type.ERROR -> {
                    if (event.exception != null) {
                        event.exception?.printStackTrace()
                    }

                    DLog.i("STOMP ERROR")
                    if(event.n > 5){
                        Toast.makeText(this@ChatActivity, getString(R.string.chat_fail_load_room), Toast.LENGTH_SHORT).show()
                        finish()
                    }
                }
                Event.Type.CLOSED -> DLog.i("STOMP CLOSED")
                else -> {
                }
            }
        }
    }
    private inner class OpenOptionClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            SelectedContentData.selected.clear()
            trackingEvent(EVENT_CHAT, EVENT_ROOM, EVENT_FEEDBACK,
                EVENT_ATTACH)

            hideOption()
            val dialog = CommonDialog(this@ChatActivity)
            val itemList = arrayOf("PDF", getString(R.string.content_picture)+" , "+getString(R.string.content_movie))

            dialog.showListDialog(itemList, object : CommonDialog.DialogListCallbackListener {
                override fun onSelect(t: Int) {
                    when(t) {
                        0 -> {
                            currentContentType = 113
                            setPdfFeedback(true)
                            val intent = Intent(Intent.ACTION_GET_CONTENT)
                            intent.addCategory(Intent.CATEGORY_OPENABLE)
                            intent.type = "application/pdf"
                            startActivityForResult(intent, OPEN_FILE_RESULT_CODE)
                        }
                        1 -> {
                            startActivity(SelectContentActivity.getIntent(this@ChatActivity, chatListData.acr_seq))
                        }
                    }
                }
            })
        }
    }
}
