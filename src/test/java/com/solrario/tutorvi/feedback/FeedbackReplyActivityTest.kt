/*
 * Tests the reply screen for comments on a tutor's feedback video. Helpers from the record package
 * create the video and comments, open the viewer and then its replies screen. Each test finds rows
 * by their text, taps them, and checks both the screen and the comments stored on the server.
 */
package com.solrario.tutorvi.feedback

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.solrario.tutorvi.R
import com.solrario.tutorvi.classWithStudent
import com.solrario.tutorvi.idleUntil
import com.solrario.tutorvi.record.comment
import com.solrario.tutorvi.record.comments
import com.solrario.tutorvi.record.tutorFeedback
import com.solrario.tutorvi.signIn
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class FeedbackReplyActivityTest {

    @Test
    fun replyToAComment() {
        val room = classWithStudent()
        val video = tutorFeedback(room)
        // The comment sits at second 6 of the video, shown on the reply target as 00:06 and copied
        // into the reply's afr_time.
        val asked = comment(room, video, 6, "try this")
        val replies = openReplies(openViewer(room, video, comments = 1))
        val target = replies.findViewById<View>(R.id.re_reply_rl)

        // choosing a target, then dropping it
        row(replies, "try this").findViewById<TextView>(R.id.reply_btn_tv).performClick()
        assertEquals(View.VISIBLE, target.visibility)
        assertEquals("00:06", replies.findViewById<TextView>(R.id.time_tv).text.toString())
        replies.findViewById<ImageView>(R.id.re_reply_del_iv).performClick()
        assertEquals(View.GONE, target.visibility)

        row(replies, "try this").findViewById<TextView>(R.id.reply_btn_tv).performClick()
        replies.findViewById<TextView>(R.id.reply_input_et).text = "done, thanks"
        replies.findViewById<ImageView>(R.id.message_send).performClick()
        idleUntil { replies.findViewById<TextView>(R.id.reply_input_et).text.isEmpty() }

        // The reply is nested under the comment, so the server still holds a single top-level
        // comment; the reply has type R, points at the parent and keeps time 6.
        val reply = comments(video).single().reply_list!!.single()
        assertEquals(asked.afr_seq, reply.parents_afr_seq)
        assertEquals("R", reply.afr_type)
        assertEquals(6, reply.afr_time)
        assertEquals(View.GONE, target.visibility)
        assertEquals(View.VISIBLE, row(replies, "done, thanks").visibility)
    }

    @Test
    fun deleteMyOwnCommentOnly() {
        val room = classWithStudent()
        val video = tutorFeedback(room)
        // Written under the tutor's login; after signIn switches to the student, the next comment
        // is the student's own.
        comment(room, video, 1, "tutor's note")
        signIn(room.student)
        val mine = comment(room, video, 2, "my question")
        val replies = openReplies(openViewer(room, video, comments = 2))

        // The viewer here is the student, so only the student's own comment offers a delete
        // button.
        assertEquals(View.GONE, row(replies, "tutor's note").findViewById<View>(R.id.delete_reply_iv).visibility)
        row(replies, "my question").findViewById<View>(R.id.delete_reply_iv).performClick()
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.popup_ok_btn).performClick()
        // The replies screen sets RESULT_OK once the delete has gone through.
        idleUntil { shadowOf(replies).resultCode == Activity.RESULT_OK }

        // Deletion is soft: the server keeps the comment with del_yn Y, and the row stays listed
        // with its deleted view shown instead of its content.
        assertEquals("Y", comments(video).single { it.afr_seq == mine.afr_seq }.del_yn)
        val deleted = row(replies, "my question")
        assertEquals(View.VISIBLE, deleted.findViewById<View>(R.id.delete_view).visibility)
        assertEquals(View.GONE, deleted.findViewById<View>(R.id.item_view).visibility)
    }
}
