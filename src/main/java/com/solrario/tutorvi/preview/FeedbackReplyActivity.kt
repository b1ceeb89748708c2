/*
 * Shows the replies to one chat item and lets the user post a new comment, answer a chosen reply,
 * or delete a reply. getIntent packs the inputs as intent extras, and onCreate reads them back,
 * fills ReplyAdapter and wires the buttons. Sends and deletes go through FeedBackReplyPresenter,
 * which reports back through onSendReply, ondeleteRelpyCallback or their error methods.
 * selectReply holds the reply being answered or deleted and is cleared after each success
 * callback. pickTime holds the chosen video time in milliseconds.
 */
package com.solrario.tutorvi.preview

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.solrario.tutorvi.R
import com.solrario.tutorvi.chat.data.ChatData
import com.solrario.tutorvi.common.BaseActivity
import com.solrario.tutorvi.network.data.FeedbackReplyData
import com.solrario.tutorvi.preview.adapter.ReplyAdapter
import com.solrario.tutorvi.preview.contract.FeedbackReplyContract
import com.solrario.tutorvi.preview.presenter.FeedBackReplyPresenter
import com.solrario.tutorvi.util.Utils
import com.solrario.tutorvi.util.prefers.PreferenceMgr
import com.solrario.tutorvi.util.view.CommonDialog

import java.io.Serializable
import java.util.concurrent.TimeUnit

class FeedbackReplyActivity : BaseActivity(), FeedbackReplyContract.View {

    companion object {

        /**
         * Keys shared by getIntent and onCreate; EXTRA_CLASS_SEQ carries acSeq, and
         * EXTRA_ATTACH_SEQ is set only by the second overload.
         */
        private const val EXTRA_CHAT_DATA = "EXTRA_CHAT_DATA"
        private const val EXTRA_FILENAME = "EXTRA_FILENAME"
        private const val EXTRA_VIDEO_TIME = "EXTRA_VIDEO_TIME"
        private const val EXTRA_ACR_TYPE = "EXTRA_ACR_TYPE"
        private const val EXTRA_CLASS_SEQ = "EXTRA_CLASS_SEQ"
        private const val EXTRA_LIST = "EXTRA_LIST"
        private const val EXTRA_ATTACH_SEQ = "EXTRA_ATTACH_SEQ"
        private const val EXTRA_ACU_SEQ = "EXTRA_ACU_SEQ"

        /**
         * Builds a launch intent without an attachment seq, so onCreate reads attachSeq as -1 and
         * skips the initial scroll.
         */
        fun getIntent(context: Context, data: ChatData, filename: String, videoTime: Long, acrType: String, acSeq: Int, list: ArrayList<FeedbackReplyData>,
                      acuSeq: Int): Intent {
            val intent = Intent(context, FeedbackReplyActivity::class.java)
            // The cast throws ClassCastException at runtime unless the ChatData object implements
            // Serializable.
            intent.putExtra(EXTRA_CHAT_DATA, data as Serializable)
            intent.putExtra(EXTRA_FILENAME, filename)
            intent.putExtra(EXTRA_VIDEO_TIME, videoTime)
            intent.putExtra(EXTRA_ACR_TYPE, acrType)
            intent.putExtra(EXTRA_CLASS_SEQ, acSeq)
            // ArrayList is Serializable, and onCreate reads the list back with get and casts it to
            // ArrayList<FeedbackReplyData>.
            intent.putExtra(EXTRA_LIST, list as Serializable)
            intent.putExtra(EXTRA_ACU_SEQ, acuSeq)
            return intent
        }

        /**
         * Same as the first overload but adds attach_seq; a value above 0 makes onCreate scroll to
         * that item when the screen opens.
         */
        fun getIntent(context: Context, data: ChatData, filename: String, videoTime: Long, acrType: String, acSeq: Int, list: ArrayList<FeedbackReplyData>,
                      attach_seq: Int, acuSeq: Int): Intent {
            val intent = Intent(context, FeedbackReplyActivity::class.java)
            intent.putExtra(EXTRA_CHAT_DATA, data as Serializable)
            intent.putExtra(EXTRA_FILENAME, filename)
            intent.putExtra(EXTRA_VIDEO_TIME, videoTime)
            intent.putExtra(EXTRA_ACR_TYPE, acrType)
            intent.putExtra(EXTRA_CLASS_SEQ, acSeq)
            intent.putExtra(EXTRA_LIST, list as Serializable)
            intent.putExtra(EXTRA_ATTACH_SEQ, attach_seq)
            intent.putExtra(EXTRA_ACU_SEQ, acuSeq)
            return intent
        }
    }

    lateinit var presenter: FeedBackReplyPresenter

    private lateinit var mChatData: ChatData
    private var replyList = ArrayList<FeedbackReplyData>()
    private lateinit var adapter: ReplyAdapter
    private var visibleItemCount = 0
    /**
     * Milliseconds, -1 until onCreate reads the extra; a selected reply overwrites it with the
     * reply's own time.
     */
    private var pickTime: Long = -1L
    private var acrType = "T"
    private var acSeq: Int = -1
    private var acuSeq: Int = -1
    /**
     * Holds the attachment to scroll to on open; onCreate sets it back to 0 after that scroll.
     */
    private var attachSeq = 0

    /**
     * Null means the send button posts a new top-level comment; otherwise its afr_seq becomes the
     * parent of the reply.
     */
    var selectReply: FeedbackReplyData? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback_reply)



        findViewById<ImageView>(R.id.reply_close_iv).setOnClickListener(object :View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })

        val replyRv = findViewById<RecyclerView>(R.id.reply_rv)
        replyRv.layoutManager = LinearLayoutManager(this)


        // getLong and getInt return 0 for a missing key, so each !! here fails only when the
        // intent has no extras at all.
        mChatData = intent?.extras?.get(EXTRA_CHAT_DATA) as ChatData
        pickTime = intent?.extras?.getLong(EXTRA_VIDEO_TIME)!!
        acrType = intent?.extras?.getString(EXTRA_ACR_TYPE)!!
        acSeq = intent?.extras?.getInt(EXTRA_CLASS_SEQ)!!

        findViewById<TextView>(R.id.time_tv).text = Utils.convertSecondsToHMmSs(pickTime).toString()
        replyList = intent?.extras?.get(EXTRA_LIST) as ArrayList<FeedbackReplyData>
        // -1 is the default when the first getIntent overload was used.
        attachSeq = intent?.extras?.getInt(EXTRA_ATTACH_SEQ, -1)!!
        acuSeq = intent?.extras?.getInt(EXTRA_ACU_SEQ, -1)!!

        presenter = FeedBackReplyPresenter(this, this)
        presenter.view = this

        findViewById<ImageView>(R.id.message_send).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val chatMsg = findViewById<EditText>(R.id.reply_input_et).text.toString()
                // Whitespace-only input is ignored, and the text is read and trimmed again when it
                // is passed to the presenter.
                if (chatMsg.trim().isNotEmpty()) {
                    closeKeyboard()
                    val curUserInfo = PreferenceMgr.getInstance(this@FeedbackReplyActivity, PreferenceMgr.PrefName.UserInfo).getUserData()
                    val cu_seq = if (selectReply != null) selectReply!!.afr_seq else 0
                    // Prefer the reply's attachment, otherwise the message's attachment
                    val calss_seq = if (mChatData.afr_attach_seq > 0) mChatData.afr_attach_seq else mChatData.acrm_attach_seq
                    // "R" answers a selected reply, "C" posts a new comment
                    val cu_async = if (selectReply != null) "R" else "C"
                    // The server receives whole seconds: for example, a pickTime of 83500 ms
                    // truncates to 83.
                    presenter.sendReply(cu_seq, mChatData.acr_seq, acrType, acSeq, acuSeq, calss_seq, cu_async,
                                        TimeUnit.MILLISECONDS.toSeconds(pickTime).toInt(), curUserInfo.au_seq, findViewById<EditText>(R.id.reply_input_et).text.toString().trim())
                }
            }
        })

        adapter = ReplyAdapter(replyList, object : ReplyAdapter.itemClickListener {
            override fun onClickTime(item: FeedbackReplyData) {
            }

            override fun onSelectReply(item: FeedbackReplyData) {
                selectReply = item
                // afr_time is in seconds, so a reply at 95 s sets pickTime to 95000 so that it
                // matches the milliseconds used elsewhere.
                pickTime = item.afr_time * 1000L
                findViewById<TextView>(R.id.re_reply_tv).text = getString(R.string.feedback_msg_re_reply, "${item.sender_name}(${item.real_name})")
                findViewById<TextView>(R.id.time_tv).text = Utils.convertSecondsToHMmSs(pickTime).toString()
                findViewById<RelativeLayout>(R.id.re_reply_rl).visibility = View.VISIBLE


                // The listener is attached again on each selection. Cancelling drops the reply
                // target but leaves pickTime at the reply's time.
                findViewById<ImageView>(R.id.re_reply_del_iv).setOnClickListener(object :
                                                                                         View.OnClickListener {
                    override fun onClick(v: View?) {
                        selectReply = null
                        findViewById<RelativeLayout>(R.id.re_reply_rl).visibility = View.GONE

                    }

                })
            }

            override fun onDeleteReply(item: FeedbackReplyData) {
                var dialog = CommonDialog(this@FeedbackReplyActivity)
                dialog.showYesNoDialog(getString(R.string.common_delete),getString(R.string.common_delete_msg), getString(R.string.common_no),
                                               getString(R.string.common_yes), object : CommonDialog.DialogCallbackListener {
                        override fun onSelectYes() {
                            // selectReply is set to the deleted item because ondeleteRelpyCallback
                            // uses it to find which entry to mark.
                            presenter.deleteReply(item.afr_seq)
                            selectReply = item
                        }

                        override fun onSelectNo() {
                        }
                    })
            }

            override fun onOpenFeedbackReply(item: FeedbackReplyData) {
            }

            // Returns the tapped video time to the caller in the "videoTime" extra and closes the
            // screen.
            override fun onScroll(videoTime: Int) {
                var intent = Intent()
                intent.putExtra("videoTime", videoTime)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }

        }, false)
        replyRv.adapter = adapter
        adapter.setData(replyList, attachSeq)
        // The title count comes from the adapter after setData, so it reflects the list the
        // adapter holds and not the raw extra.
        findViewById<TextView>(R.id.title_tv).text = getString(R.string.feedback_comment_title, (replyRv.adapter as ReplyAdapter).getListCount())
        visibleItemCount = 1

        // The scroll runs only when the second getIntent overload passed a positive attach seq.
        if (attachSeq > 0) {
            replyRv.smoothScrollToPosition(adapter.getIndex(attachSeq) + 1)
            attachSeq = 0
        }
    }

    /**
     * After a successful post, the new reply is appended and scrolled into view, the count and
     * reply bar are reset, and RESULT_OK tells the caller the list changed.
     */
    override fun onSendReply(result: FeedbackReplyData) {

        findViewById<EditText>(R.id.reply_input_et).setText(null)
        (findViewById<RecyclerView>(R.id.reply_rv).adapter as ReplyAdapter).addData(result)
        findViewById<RecyclerView>(R.id.reply_rv).smoothScrollToPosition(adapter.getIndex(result.afr_seq) + 1)
        findViewById<TextView>(R.id.title_tv).text = getString(R.string.feedback_comment_title, (findViewById<RecyclerView>(R.id.reply_rv).adapter as ReplyAdapter).getListCount())
        selectReply = null
        findViewById<RelativeLayout>(R.id.re_reply_rl).visibility = View.GONE
        setResult(Activity.RESULT_OK)
    }

    override fun onErrorSendReply(errorCode: Int, errorMsg: String) {
        Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show()
    }

    /**
     * The presenter's result arrives as a string, and only "true" marks an item. Any other value
     * still clears selectReply and hides the reply bar.
     */
    override fun ondeleteRelpyCallback(result: String) {
        if (result == "true") {
            setResult(Activity.RESULT_OK)
            // Mark the deleted reply, searching top-level replies and their nested replies
            for(item1 in replyList) {
                // Matching relies on FeedbackReplyData.equals. The inner break leaves only the
                // nested loop, so the outer scan keeps going through later top-level items. The
                // item stays in the list with del_yn set to "Y", and the adapter receives the
                // whole list again.
                if(item1.equals(selectReply)){
                    item1.del_yn = "Y"
                    break
                }else if(item1.reply_list != null && item1.reply_list!!.size > 0){
                    for(item2 in item1.reply_list!!) {
                        if(item2.equals(selectReply)){
                            item2.del_yn = "Y"
                            break
                        }
                    }
                }
            }
            (findViewById<RecyclerView>(R.id.reply_rv).adapter as ReplyAdapter).setData(replyList)
            findViewById<RecyclerView>(R.id.reply_rv).smoothScrollToPosition(adapter.getIndex(attachSeq) + 1)

        }
        selectReply = null
        findViewById<RelativeLayout>(R.id.re_reply_rl).visibility = View.GONE
    }

    /**
     * On a delete error, selectReply stays set to the item the user tried to delete.
     */
    override fun onErrordeleteRelpyCallback(errorCode: Int, errorMsg: String) {
        Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show()
    }
}
