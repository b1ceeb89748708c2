/*
 * Shows a live Camera2 preview in a TextureView for the recording screen's camera bubble. The
 * camera opens only while the activity is resumed, the bubble is on, the profile picture is not
 * shown and the texture is available. Each public toggle and surface callback updates one of these
 * flags and then calls openCamera or closeCamera, and openCamera returns at once unless all of
 * them hold. Opening is asynchronous, so isOpening and openingLens let stateCallback drop a device
 * that is no longer wanted. choosePreviewSize picks the buffer size, and configureTransform
 * rotates, crops and mirrors that buffer into the view.
 */
package com.solrario.tutorvi.record.record

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.util.Size
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.widget.ImageView

import androidx.core.content.ContextCompat

import com.solrario.tutorvi.record.record.view.CameraFrameLayout

/**
 * Camera2 preview of the recording screen's camera bubble into the given TextureView. The camera
 * is open only while the activity is resumed, the bubble is on and the profile picture is not
 * shown in its place. A device without cameras simply shows no preview.
 */
class CameraPreview(private val activity: Activity, private val textureView: TextureView) : TextureView.SurfaceTextureListener {

    private val cameraManager = activity.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    private var cameraDevice: CameraDevice? = null
    private var captureSession: CameraCaptureSession? = null
    private var previewSize: Size? = null
    private var lensFacing = CameraCharacteristics.LENS_FACING_FRONT
    /**
     * The lens that a pending open was requested for. onOpened compares it with lensFacing to
     * catch a side switch made in the meantime.
     */
    private var openingLens = lensFacing
    /**
     * True from openCamera until stateCallback answers, so a second call cannot open another
     * device in the meantime.
     */
    private var isOpening = false
    private var isResumed = false
    private var isCamOn = false
    private var isProfile = false
    private var isReverse = false

    init {
        // The texture may not be ready yet; in that case onSurfaceTextureAvailable opens the
        // camera later.
        textureView.surfaceTextureListener = this
    }

    fun onResume() {
        isResumed = true
        openCamera()
    }

    fun onPause() {
        isResumed = false
        closeCamera()
    }

    fun CamOn(frame: CameraFrameLayout) {
        isCamOn = true
        frame.visibility = View.VISIBLE
        openCamera()
    }

    fun CamOff(frame: CameraFrameLayout) {
        isCamOn = false
        frame.visibility = View.GONE
        closeCamera()
    }

    /**
     * Front to back camera and back again.
     */
    fun toggleSide() {
        lensFacing = if (lensFacing == CameraCharacteristics.LENS_FACING_FRONT) CameraCharacteristics.LENS_FACING_BACK else CameraCharacteristics.LENS_FACING_FRONT
        // If an open is still pending, openCamera returns because of isOpening. onOpened then
        // closes the device on the old side and opens this side.
        closeCamera()
        openCamera()
    }

    /**
     * Mirrors the preview horizontally, or undoes it.
     */
    fun toggleReverse() {
        isReverse = !isReverse
        configureTransform()
    }

    fun initReverse() {
        isReverse = false
        configureTransform()
    }

    /**
     * Swaps the live picture for the profile picture and back. The profile stays behind the
     * preview, so it also shows while no camera picture is there.
     */
    fun toggleProfile(profile: ImageView) {
        isProfile = !isProfile
        profile.visibility = View.VISIBLE
        textureView.visibility = if (isProfile) View.INVISIBLE else View.VISIBLE
        // INVISIBLE rather than GONE keeps the texture view's layout size while the profile is
        // shown.
        if (isProfile) closeCamera() else openCamera()
    }

    private fun isWanted(): Boolean = isResumed && isCamOn && !isProfile

    private fun openCamera() {
        if (!isWanted() || cameraDevice != null || isOpening || !textureView.isAvailable) return
        // Permission is not requested here; without it the preview simply stays empty.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return
        try {
            val ids = cameraManager.cameraIdList
            val cameraId = ids.firstOrNull {
                cameraManager.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) == lensFacing
            } ?: ids.firstOrNull() ?: return
            val map = cameraManager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP) ?: return
            previewSize = choosePreviewSize(map.getOutputSizes(SurfaceTexture::class.java) ?: return) ?: return
            openingLens = lensFacing
            isOpening = true
            // A null handler makes the callbacks run on this thread's looper.
            cameraManager.openCamera(cameraId, stateCallback, null)
        } catch (e: CameraAccessException) {
            isOpening = false
        } catch (e: SecurityException) {
            isOpening = false
        }
    }

    private fun closeCamera() {
        captureSession?.close()
        captureSession = null
        cameraDevice?.close()
        cameraDevice = null
    }

    private val stateCallback = object : CameraDevice.StateCallback() {
        override fun onOpened(camera: CameraDevice) {
            isOpening = false
            // Turned off, or switched to the other side, while opening.
            if (!isWanted() || openingLens != lensFacing) {
                camera.close()
                // If the camera is still wanted, this opens the lens now named in lensFacing; if
                // not, openCamera returns at once.
                openCamera()
                return
            }
            cameraDevice = camera
            startPreview(camera)
        }

        override fun onDisconnected(camera: CameraDevice) {
            isOpening = false
            camera.close()
            // When an old device disconnects, the current one stays in place.
            if (cameraDevice === camera) cameraDevice = null
        }

        override fun onError(camera: CameraDevice, error: Int) {
            onDisconnected(camera)
        }
    }

    private fun startPreview(camera: CameraDevice) {
        val texture = textureView.surfaceTexture ?: return
        val size = previewSize ?: return
        // The camera draws at previewSize, and configureTransform then fits that buffer to the
        // view.
        texture.setDefaultBufferSize(size.width, size.height)
        configureTransform()
        val surface = Surface(texture)
        try {
            val request = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
            request.addTarget(surface)
            camera.createCaptureSession(listOf(surface), object : CameraCaptureSession.StateCallback() {
                override fun onConfigured(session: CameraCaptureSession) {
                    // The camera was closed or replaced while this session was being configured,
                    // so the session is discarded.
                    if (cameraDevice !== camera) {
                        session.close()
                        return
                    }
                    captureSession = session
                    try {
                        session.setRepeatingRequest(request.build(), null, null)
                    } catch (e: CameraAccessException) {
                    } catch (e: IllegalStateException) {
                    }
                }

                override fun onConfigureFailed(session: CameraCaptureSession) {
                }
            }, null)
        } catch (e: CameraAccessException) {
        } catch (e: IllegalStateException) {
        }
    }

    /**
     * The smallest size (up to 1920x1080) that covers the view, else the largest of those.
     */
    private fun choosePreviewSize(sizes: Array<Size>): Size? {
        val longSide = Math.max(textureView.width, textureView.height)
        val shortSide = Math.min(textureView.width, textureView.height)
        // Sizes above 1920x1080 are dropped unless no other size exists.
        val candidates = sizes.filter { it.width <= 1920 && it.height <= 1080 }.ifEmpty { sizes.toList() }
        // Width is compared with the view's longer side and height with its shorter side. For
        // example, a 1080x1920 view with 3840x2160, 1920x1080 and 1280x720 on offer gets
        // 1920x1080, the smallest size that covers 1920 by 1080. A 1440x2560 view finds no size
        // that covers it and also gets 1920x1080, the largest candidate.
        return candidates.filter { it.width >= longSide && it.height >= shortSide }.minByOrNull { it.width * it.height }
            ?: candidates.maxByOrNull { it.width * it.height }
    }

    /**
     * Turns the landscape camera buffer upright for the display rotation, crops it to fill the
     * view and mirrors it when reversed.
     */
    private fun configureTransform() {
        val size = previewSize
        val viewW = textureView.width.toFloat()
        val viewH = textureView.height.toFloat()
        val matrix = Matrix()
        // Without a preview size or a laid-out view, the identity matrix is set, which clears any
        // earlier transform.
        if (size != null && viewW > 0 && viewH > 0) {
            @Suppress("DEPRECATION")
            val rotation = activity.windowManager.defaultDisplay.rotation
            val cx = viewW / 2
            val cy = viewH / 2
            if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
                val bufferRect = RectF(0f, 0f, size.height.toFloat(), size.width.toFloat())
                bufferRect.offset(cx - bufferRect.centerX(), cy - bufferRect.centerY())
                // The view rectangle is mapped onto a rectangle of the buffer's size with width
                // and height swapped, centred on the view.
                matrix.setRectToRect(RectF(0f, 0f, viewW, viewH), bufferRect, Matrix.ScaleToFit.FILL)
                val scale = Math.max(viewH / size.height, viewW / size.width)
                matrix.postScale(scale, scale, cx, cy)
                // ROTATION_90 has the value 1 and ROTATION_270 the value 3, so this turns the
                // picture by -90 or +90 degrees.
                matrix.postRotate(90f * (rotation - 2), cx, cy)
            } else {
                val bufferW = size.height.toFloat()
                val bufferH = size.width.toFloat()
                val scale = Math.max(viewW / bufferW, viewH / bufferH)
                // For example, a 1080x1080 view and a 1920x1080 buffer give bufferW 1080, bufferH
                // 1920 and scale 1. The picture is then scaled by 1 horizontally and by 1920/1080
                // vertically about the centre, which restores its upright proportions and cuts off
                // the top and bottom.
                matrix.setScale(bufferW * scale / viewW, bufferH * scale / viewH, cx, cy)
                if (rotation == Surface.ROTATION_180) matrix.postRotate(180f, cx, cy)
            }
            // Mirroring is applied last, about the centre, so it flips the picture after it has
            // been turned upright.
            if (isReverse) matrix.postScale(-1f, 1f, cx, cy)
        }
        textureView.setTransform(matrix)
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        openCamera()
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        // A size change only refits the picture; the open camera and the preview size stay as they
        // are.
        configureTransform()
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        closeCamera()
        // Returning true lets the TextureView release the surface texture; the camera has already
        // been closed.
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
    }
}
