/*
 * Robolectric tests of the student's feedback-video viewer, its comment screen and the play
 * screen, run against the test backend through the shared sign-in and fixture helpers. openViewer
 * signs the student in, builds the viewer and waits until its reply list holds the expected count.
 * openReplies presses the comment button and builds the comment screen from the intent the viewer
 * started for a result. row lays out that screen's list so there are rows to click, and ticks
 * reads the seek bar's private marker list. The two activities are built separately, so a result
 * reaches the viewer only through receiveResult.
 */
package com.solrario.tutorvi.feedback

import android.app.Activity
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import com.solrario.tutorvi.ClassRoom
import com.solrario.tutorvi.R
import com.solrario.tutorvi.chat.data.ChatData
import com.solrario.tutorvi.classWithStudent
import com.solrario.tutorvi.idleUntil
import com.solrario.tutorvi.network.NifPreview
import com.solrario.tutorvi.preview.FeedbackReplyActivity
import com.solrario.tutorvi.preview.FeedbackViewerActivity
import com.solrario.tutorvi.preview.adapter.ReplyAdapter
import com.solrario.tutorvi.record.comment
import com.solrario.tutorvi.record.comments
import com.solrario.tutorvi.record.tutorFeedback
import com.solrario.tutorvi.signIn
import com.solrario.tutorvi.util.seekbar.IndicatorSeekBar
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The student's viewer of the room's feedback video, its comments loaded. */
fun openViewer(room: ClassRoom, video: ChatData, comments: Int = 0, feedback: Boolean = false): FeedbackViewerActivity {
    signIn(room.student)
    val intent = FeedbackViewerActivity.getIntent(RuntimeEnvironment.getApplication(), video, "lesson", room.room.acr_type,
        room.classSeq, room.room.acu_seq, feedback)
    val viewer = Robolectric.buildActivity(FeedbackViewerActivity::class.java, intent).setup().get()
    // idleUntil is given the condition that replyList holds exactly comments entries, so a caller
    // passes the number it expects the screen to load; a wrong count means the condition is never
    // met.
    idleUntil { (viewer.findViewById<RecyclerView>(R.id.reply_area_rv).adapter as ReplyAdapter).replyList.size == comments }
    return viewer
}

/** The comment screen the viewer opens from its comment button. */
fun openReplies(viewer: FeedbackViewerActivity): FeedbackReplyActivity {
    viewer.findViewById<ImageView>(R.id.reply_iv).performClick()
    // The click is expected to start the comment screen for a result; nextStartedActivityForResult
    // takes that intent off the shadow's queue, so a second call would not see it again.
    val intent = shadowOf(viewer).nextStartedActivityForResult.intent
    return Robolectric.buildActivity(FeedbackReplyActivity::class.java, intent).setup().get()
}

/** The comment screen's row showing text. */
fun row(screen: Activity, text: String): View {
    val list = screen.findViewById<RecyclerView>(R.id.reply_rv)
    // A RecyclerView creates its child rows only during layout, so the list is measured and laid
    // out at a fixed 1080 by 4000 pixels first; rows that don't fit in that height have no child
    // to find.
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
    list.layout(0, 0, 1080, 4000)
    // Matches the row whose reply_message_tv text equals text exactly; the safe calls skip rows
    // without that view, and if no row matches, first throws NoSuchElementException.
    return (0 until list.childCount).map { list.getChildAt(it) }
        .first { it.findViewById<TextView>(R.id.reply_message_tv)?.text?.toString() == text }
}

/** The marker positions the seek bar draws (it keeps them private). */
fun ticks(bar: IndicatorSeekBar): List<Float>? =
    IndicatorSeekBar::class.java.getDeclaredField("ticks").apply { isAccessible = true }.get(bar) as List<Float>?

@RunWith(RobolectricTestRunner::class)
class FeedbackViewerActivityTest {

    @Test
    fun commentsBecomeMarkersAtTheirTimes() {
        val room = classWithStudent()
        val video = tutorFeedback(room, seconds = 10)
        comment(room, video, 2, "look here")
        comment(room, video, 5, "and here")
        val gone = comment(room, video, 7, "never mind")
        NifPreview().api().deleteReply(gone.afr_seq).execute()

        // Three comments are expected in the list, the deleted one included, while only two
        // markers are expected later: the deleted comment reaches the list but not the seek bar.
        val viewer = openViewer(room, video, comments = 3)
        val bar = viewer.findViewById<IndicatorSeekBar>(R.id.seekbar)
        // The bar's max is the video length in milliseconds: a 10-second video gives 10000, so
        // each marker sits at its comment's second times 1000.
        idleUntil { bar.max == 10000f }
        assertEquals(View.VISIBLE, viewer.findViewById<ImageView>(R.id.start_pause).visibility)

        // The player's ready callback sets the markers from the comments loaded by then; the list
        // may come after the first one, and play brings the next.
        viewer.findViewById<ImageView>(R.id.start_pause).performClick()
        // Comments at 2 s and 5 s become 2000 and 5000; the comment at 7 s was deleted and must
        // not appear.
        idleUntil { ticks(bar) == listOf(2000f, 5000f) }
    }

    @Test
    fun aCommentsTimeSeeksTheVideoAndShowsTheCommentsUpToIt() {
        val room = classWithStudent()
        val video = tutorFeedback(room, seconds = 10)
        comment(room, video, 3, "first")
        comment(room, video, 8, "second")
        val viewer = openViewer(room, video, comments = 2)
        idleUntil { viewer.findViewById<IndicatorSeekBar>(R.id.seekbar).max == 10000f }
        val replies = openReplies(viewer)

        // Choosing the comment at 3 s sets RESULT_OK on the comment screen; that result then has
        // to be handed to the viewer by hand.
        row(replies, "first").performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(replies).resultCode)
        shadowOf(viewer).receiveResult(replies.intent, Activity.RESULT_OK, shadowOf(replies).resultIntent)

        // The viewer seeks to the chosen comment's time, 3 s, shown as minutes and seconds.
        assertEquals("00:03", viewer.findViewById<TextView>(R.id.video_current_time).text.toString())
        // Only comments up to the new position are listed: the one at 3 s, not the one at 8 s.
        assertEquals(1, viewer.findViewById<RecyclerView>(R.id.reply_area_rv).adapter!!.itemCount)
    }

    @Test
    fun aSubmissionsCommentsReloadAfterTheCommentScreen() {
        val room = classWithStudent()
        val video = tutorFeedback(room, seconds = 10)
        comment(room, video, 2, "first")
        // A homework submission opens the viewer with no afr_attach_seq; its comments hang on the attachment.
        val viewer = openViewer(room, video.copy(afr_attach_seq = -1), comments = 1)
        val replies = openReplies(viewer)
        // Added while the comment screen is open, so the viewer can only show it by reloading when
        // the result comes back; the null data intent shows that the reload needs no returned
        // data.
        comment(room, video, 4, "second")
        shadowOf(viewer).receiveResult(replies.intent, Activity.RESULT_OK, null)
        idleUntil { (viewer.findViewById<RecyclerView>(R.id.reply_area_rv).adapter as ReplyAdapter).replyList.size == 2 }
    }

    @Test
    fun thePlayScreenShowsAndPlaysTheFeedbackVideo() {
        val room = classWithStudent()
        val video = tutorFeedback(room, seconds = 10)
        val screen = Robolectric.buildActivity(FeedbackPlayActivity::class.java,
            FeedbackPlayActivity.getIntent(RuntimeEnvironment.getApplication(), video.acrm_attach_url!!)).setup().get()
        val player = screen.findViewById<PlayerView>(R.id.playerView).player!!
        // Played through: a player that is only prepared stays ready at the start.
        idleUntil { player.playbackState == Player.STATE_ENDED }
    }

    @Test
    fun commentAtTheTimeTheVideoWasStopped() {
        val room = classWithStudent()
        val video = tutorFeedback(room, seconds = 10)
        val viewer = openViewer(room, video)
        val bar = viewer.findViewById<IndicatorSeekBar>(R.id.seekbar)
        idleUntil { bar.max == 10000f }
        // the user drags the bar to 40 %
        val r = 7 * bar.resources.displayMetrics.density
        val x = bar.paddingLeft + r + (bar.width - bar.paddingLeft - bar.paddingRight - 2 * r) * 0.4f
        val t = SystemClock.uptimeMillis()
        // A down and an up at the same point and time, with no move between them, put the bar
        // straight at x.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5f, 0))
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 5f, 0))
        val replies = openReplies(viewer)
        val input = replies.findViewById<TextView>(R.id.reply_input_et)
        val send = replies.findViewById<ImageView>(R.id.message_send)

        // A blank text is sent first; the single() below proves that it created no comment.
        input.text = "   "
        send.performClick()
        input.text = "why this step?"
        send.performClick()
        // The input clearing is the sign that the real comment was sent.
        idleUntil { input.text.isEmpty() }

        val sent = comments(video).single()
        assertEquals("why this step?", sent.afr_contents)
        // afr_time is in whole seconds: 40 % of 10 s gives 4.
        assertEquals(4, sent.afr_time)
        assertEquals("C", sent.afr_type)
        // The title counts the comments, now one.
        assertEquals(replies.getString(R.string.feedback_comment_title, 1), replies.findViewById<TextView>(R.id.title_tv).text.toString())
        assertEquals(Activity.RESULT_OK, shadowOf(replies).resultCode)
    }
}
