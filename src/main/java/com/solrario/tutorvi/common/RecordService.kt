/*
 * Records the device screen and camcorder audio into an MP4 file from a foreground service. A
 * caller starts it with ACTION_START, which carries the screen-capture permission result and an
 * output path. onStartCommand then builds the MediaProjection, and startVideoCapture sets up a
 * MediaRecorder and mirrors the display into the recorder's surface through a virtual display.
 * ACTION_STOP stops the recorder and projection, releases them and ends the service. The
 * projection, recorder and virtual display fields are shared between the start and stop paths.
 */
package com.solrario.tutorvi.common

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.MediaRecorder
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.IBinder
import android.util.DisplayMetrics
import android.util.SparseIntArray
import android.view.Surface
import android.view.WindowManager

import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat

import java.io.IOException

/* 화면 녹화 서비스 */
class RecordService : Service() {
    /**
     * Filled from EXTRA_File_NAME on ACTION_START and used as the MediaRecorder output path.
     */
    var saveFilePath = ""

    private var mediaProjection: MediaProjection? = null
    private var mediaRecorder: MediaRecorder? = null
    private var mVirtualDisplay: VirtualDisplay? = null
    private lateinit var mediaProjectionManager: MediaProjectionManager

    /**
     * Maps Surface rotation constants to degrees, and is filled in onCreate.
     */
    private val ORIENTATIONS = SparseIntArray()
    private var DISPLAY_WIDTH: Int = 0
    private var DISPLAY_HEIGHT: Int = 0

    override fun onCreate() {
        super.onCreate()
        /* 안드로이드 8 이상에서는 알림 채널을 먼저 생성한 뒤 포그라운드로 실행 */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel()
        }
        // The service goes foreground right away, with a bare notification on the channel.
        startForeground(SERVICE_ID, NotificationCompat.Builder(this,NOTIFICATION_CHANNEL_ID).build())
        mediaProjectionManager = applicationContext.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager

        DISPLAY_WIDTH = 1080
        DISPLAY_HEIGHT = 1920
        ORIENTATIONS.append(Surface.ROTATION_0, 90)
        ORIENTATIONS.append(Surface.ROTATION_90, 0)
        ORIENTATIONS.append(Surface.ROTATION_180, 270)
        ORIENTATIONS.append(Surface.ROTATION_270, 180)
    }

    /* 안드로이드 8 이상부터 알림을 등록하기 위한 안드로이드 O 이상 버전 전용 함수 */
    @RequiresApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel() {
        val serviceChannel = NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                "tutorvi",
                NotificationManager.IMPORTANCE_DEFAULT
        )
        val manager = getSystemService(NotificationManager::class.java) as NotificationManager
        manager.createNotificationChannel(serviceChannel)
    }

    /**
     * A null intent, which the system passes when it restarts a sticky service, does nothing and
     * returns START_NOT_STICKY.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent != null) {
            when (intent.action) {
                ACTION_START -> {
                    val resultData: Intent? = intent.getParcelableExtra(RecordService.EXTRA_RESULT_DATA)
                    // The result code is fixed to RESULT_OK, and a missing EXTRA_RESULT_DATA or
                    // file name throws NullPointerException through !!.
                    mediaProjection = mediaProjectionManager.getMediaProjection(Activity.RESULT_OK, resultData!!) as MediaProjection
                    saveFilePath = intent.getStringExtra(RecordService.EXTRA_File_NAME)!!

                    startVideoCapture()
                    return START_STICKY
                }

                ACTION_STOP -> {
                    stopVideoCapture()
                    return START_NOT_STICKY
                }

                else -> {
                    // Any action other than start or stop crashes the service.
                    throw IllegalArgumentException("Unexpected action received: ${intent.action}")
                }
            }
        }
        return START_NOT_STICKY
    }

    private fun startVideoCapture() {
        if (mediaRecorder == null) {
            mediaRecorder = MediaRecorder()
        }
        val metrics = DisplayMetrics()
        val mWindowManager = applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // Real metrics include the system bars, so a 1080x2340 panel records at the full
        // 1080x2340.
        mWindowManager.defaultDisplay.getRealMetrics(metrics) //화면 설정 정보를 변수에 대입
        val screenDensity = metrics.densityDpi
        val mWidth = metrics.widthPixels
        val mHeight = metrics.heightPixels

        // MediaRecorder needs its sources set before the output format, and the encoders, size and
        // rates set after it and before prepare.
        mediaRecorder!!.setAudioSource(MediaRecorder.AudioSource.CAMCORDER) // 마이크 녹음
        mediaRecorder!!.setVideoSource(MediaRecorder.VideoSource.SURFACE) // 비디오 녹화
        mediaRecorder!!.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)     // mp4 사용
        mediaRecorder!!.setVideoEncoder(MediaRecorder.VideoEncoder.H264)      // 비디오 인코더를 h264 사용
        mediaRecorder!!.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)      // 오디오 인코더를 AAC 사용

        mediaRecorder!!.setVideoSize(mWidth, mHeight)         //화면 크기 설정정
        // 녹화 될 비디오 화면(전체)의 크기 명시
        mediaRecorder!!.setVideoFrameRate(24) // 초당 프레임
        mediaRecorder!!.setOutputFile(saveFilePath) // 생성한 파일 경로 설정 및 파일 명 설정
        // About 1.2 Mbit/s of video plus 128 kbit/s of audio, or roughly 10 MB per minute.
        mediaRecorder!!.setVideoEncodingBitRate(1224000)  //녹화 될 비디오의 품질을 결정
        mediaRecorder!!.setAudioEncodingBitRate(128000)  //오디오 녹화는 어떤 형태로 되어야 하는 가를 명시해줌.
        //녹화 될 비디오의 회전을 관리하기 위한 변수
        val rotation = mWindowManager.defaultDisplay.rotation
        val orientation = ORIENTATIONS.get(rotation + 90)
        // 회전을 적용한다.
        mediaRecorder!!.setOrientationHint(orientation)
        try {
            mediaRecorder?.prepare()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        // The recorder's input surface exists only after prepare, and the virtual display draws
        // the screen into it.
        val Surface = mediaRecorder?.surface

        // AUTO_MIRROR copies the default display's content, and no callback or handler is
        // registered.
        mVirtualDisplay = mediaProjection?.createVirtualDisplay("RecordingActivity",
                mWidth,
                mHeight,
                screenDensity,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                Surface,
                null,
                null
        )

        // Recording starts only once the mirrored surface is attached, so the frames go straight
        // into the file.
        mediaRecorder?.start()
    }

    private fun stopVideoCapture() {
        try {
            // stop throws RuntimeException when no valid data was recorded, and catching it lets
            // the release steps below still run.
            mediaRecorder?.stop()
        } catch (e: RuntimeException) {
            e.printStackTrace()
        }
        mediaProjection?.stop()
        mediaRecorder?.release()
        mVirtualDisplay?.release()
        // Ends the service, which also removes its foreground notification.
        stopSelf()

    }

    override fun onDestroy() {
        super.onDestroy()

    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    companion object {
        /**
         * Callers must use these action and extra keys exactly when building the start and stop
         * intents.
         */
        const val ACTION_START = "RecordService:Start"
        const val ACTION_STOP = "RecordService:Stop"
        const val EXTRA_RESULT_DATA = "RecordService:Extra:ResultData"
        const val EXTRA_File_NAME = "RecordService:Extra:FileName"
        private const val SERVICE_ID = 123
        private const val NOTIFICATION_CHANNEL_ID = "Screen Capture channel"
    }
}
