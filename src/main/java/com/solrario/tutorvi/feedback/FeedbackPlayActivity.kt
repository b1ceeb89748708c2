/*
 * Plays media from a URL passed in the launching Intent, using an ExoPlayer instance that lives as
 * long as the activity. Callers build the Intent with getIntent. onCreate reads the extra,
 * prepares a progressive media source and starts playback, and onDestroy releases the player.
 */
package com.solrario.tutorvi.feedback

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.solrario.tutorvi.R
import com.solrario.tutorvi.common.BaseActivity

class FeedbackPlayActivity : BaseActivity() {

    private lateinit var player: SimpleExoPlayer

    companion object {
        private const val EXTRA_URL = "EXTRA_URL"

        /**
         * Puts the URL under EXTRA_URL, which is the key onCreate reads when it builds the media
         * source.
         */
        fun getIntent(context: Context, url: String) : Intent {
            val intent = Intent(context, FeedbackPlayActivity::class.java)
            intent.putExtra(EXTRA_URL, url)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedbackplay)

        //    ExoPlayer에서 기본적으로 제공해주는 VideoPlayer 객체
        player = SimpleExoPlayer.Builder(this).build()

        //식별자
        val userAgent = Util.getUserAgent(this, "TuTorVi")
        //미디어 형태 정의
        val mediaSource = ProgressiveMediaSource.Factory(DefaultDataSourceFactory(this, userAgent))
            .createMediaSource(Uri.parse(intent.getStringExtra(EXTRA_URL)))

        player.prepare(mediaSource)
        findViewById<PlayerView>(R.id.playerView).player = player
        // Playback starts on its own once enough data has buffered after prepare.
        player.playWhenReady = true

    }

    override fun onDestroy() {
        super.onDestroy()
        // Frees the player's decoders and network resources. The player is built in onCreate, so
        // it exists by the time this runs.
        player.release()
    }

}
