/*
 * Lets the user pick one of their chats and forward a shared URI into it. The URI arrives as an
 * intent extra set by getIntent. onCreate asks the presenter for the current user's chat list, and
 * the result comes back through the ShareContract.View callbacks, which fill the list or show a
 * toast. The right navigation button reads the adapter's selected chat, lowers the launcher badge,
 * opens ChatActivity with that chat and the URI, and closes this screen.
 */
package com.solrario.tutorvi.main

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager

import com.solrario.tutorvi.R
import com.solrario.tutorvi.chat.ChatActivity
import com.solrario.tutorvi.common.BaseActivity
import com.solrario.tutorvi.common.listener.OnSingleClickListener
import com.solrario.tutorvi.main.adapter.ListAdapter
import com.solrario.tutorvi.main.contract.ShareContract
import com.solrario.tutorvi.main.presenter.SharePresenter
import com.solrario.tutorvi.network.data.ChatListData
import com.solrario.tutorvi.util.prefers.PreferenceMgr

import kotlinx.android.synthetic.main.activity_share_chat_list.*

import me.leolin.shortcutbadger.ShortcutBadger

class ShareContentActivity : BaseActivity(), ShareContract.View {
    override fun onGetChatList(result: ArrayList<ChatListData>) {
        // A new adapter replaces the old one on every delivery, and the right-button handler reads
        // its selection from whichever adapter is current.
        val listAdapter = ListAdapter(result,null, true)
        share_chat_rc.adapter = listAdapter

    }

    override fun onErrorGetChatList(errorCode: Int, errorMsg: String) {
        Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show()
    }

    var shareChatList: ArrayList<ChatListData> = arrayListOf()
    lateinit var presenter: SharePresenter


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share_chat_list)

        share_chat_rc.layoutManager = LinearLayoutManager(this)

        presenter = SharePresenter(this)
        presenter.view = this

        val user = this.user
        // The user comes from BaseActivity; its sequence number and type select which chats the
        // presenter fetches.
        presenter.getChatList(user.au_seq, user.au_type)

        this.navibar.setLeftBtnListener(object : OnSingleClickListener(){
            override fun onSingleClick(v: View?) {
                this@ShareContentActivity.finish()
            }
        })

        this.navibar.setRightBtnListener(object : OnSingleClickListener(){
            override fun onSingleClick(v: View?) {
                // If no list has loaded yet or nothing is selected, this is null and the tap does
                // nothing.
                val selectItem = (this@ShareContentActivity.share_chat_rc.adapter as? ListAdapter)?.selectItem

                selectItem?.let {
                    // For example, a stored badge of 5 and a chat with 2 unconfirmed messages sets
                    // the launcher badge to 3.
                    val currentBadge = PreferenceMgr.getInstance(this@ShareContentActivity, PreferenceMgr.PrefName.PushToken).getInt("BADGE")
                    ShortcutBadger.applyCount(this@ShareContentActivity,
                            currentBadge - it.unconfirmedCount)

                    // The activity must be started through getIntent, otherwise the missing extras
                    // throw here.
                    val chatIntent =  ChatActivity.getIntent(this@ShareContentActivity, it,this@ShareContentActivity.intent.extras!!.get(EXTRA_SHARE_URI) as Uri)
                    startActivity(chatIntent)
                    finish()
                }

            }
        })


    }

    companion object {
        private const val EXTRA_SHARE_URI = "EXTRA_SHARE_URI"


        /**
         * Stores the URI under the private key that the right-button handler reads back.
         */
        fun getIntent(context: Context, uri: Uri): Intent {
            val intent = Intent(context, ShareContentActivity::class.java)
            intent.putExtra(EXTRA_SHARE_URI, uri)
            return intent
        }
    }


}
