package com.solrario.tutorvi.homework

import com.google.android.exoplayer2.video.VideoListener

/**
 * 플레이어의 비디오 크기 / Surface 크기 변경 리스너.
 * 두 이벤트 모두 VideoListener 기본 구현으로 넘긴다.
 */

internal class PlayerVideoListener : VideoListener {

    /**
     * Both callbacks only delegate to the VideoListener defaults; size handling can be added in
     * these overrides.
     */
    override fun onSurfaceSizeChanged(width: Int, height: Int) {
        super.onSurfaceSizeChanged(width, height)
    }

    override fun onVideoSizeChanged(
        width: Int, height: Int, unappliedRotationDegrees: Int,
        pixelWidthHeightRatio: Float
    ) {
        super.onVideoSizeChanged(width, height, unappliedRotationDegrees, pixelWidthHeightRatio)
    }
}
