/*
 * Turns a source video into a smaller H.264 file through LiTr. startTransformation takes the first
 * track in targetMedia whose MIME type starts with video/ and derives an output format from it
 * with createVideoFormat. It then hands the run to MediaTransformer under the state's requestId,
 * and the listener reports back. number reads width, height, bit rate and frame rate in whatever
 * numeric type the extractor stored them.
 */
package com.solrario.tutorvi.common.compress.data;

import android.content.Context;
import android.media.MediaFormat;

import com.linkedin.android.litr.MediaTransformer;

/**
 * Starts a LiTr transformation that shrinks a video: H.264, at most 1280 px on the longer side,
 * at most 2 Mbps and half the source bitrate. Audio is copied as is.
 */
public class TransformationPresenter {
    private static final int MAX_SIDE = 1280;
    private static final int MAX_BITRATE = 2_000_000;

    private final MediaTransformer mediaTransformer;

    public TransformationPresenter(Context context, MediaTransformer mediaTransformer) {
        this.mediaTransformer = mediaTransformer;
    }

    public void startTransformation(SourceMedia sourceMedia, TargetMedia targetMedia,
                                    TransformationState transformationState,
                                    MediaTransformationListener listener) {
        MediaFormat videoFormat = null;
        for (MediaFormat track : targetMedia.tracks) {
            String mime = track.getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith("video/")) {
                // Only the first video track shapes the output. If there is none, videoFormat
                // stays null.
                videoFormat = createVideoFormat(track);
                break;
            }
        }
        mediaTransformer.transform(transformationState.requestId, sourceMedia.uri,
                targetMedia.targetFile.getPath(), videoFormat, null, listener, null);
    }

    private MediaFormat createVideoFormat(MediaFormat source) {
        int width = number(source, MediaFormat.KEY_WIDTH, MAX_SIDE);
        int height = number(source, MediaFormat.KEY_HEIGHT, MAX_SIDE * 9 / 16);
        // The video is only scaled down, never up. For example, 1920x1080 gives a scale of
        // 1280/1920 and so 1280x720, while 720x480 keeps a scale of 1.
        float scale = Math.min(1f, (float) MAX_SIDE / Math.max(width, height));
        // Encoders want even sizes.
        width = Math.round(width * scale) / 2 * 2;
        height = Math.round(height * scale) / 2 * 2;

        int sourceBitrate = number(source, MediaFormat.KEY_BIT_RATE, 0);
        // The result is half the source rate, capped at 2 Mbps. For example, 10 Mbps gives 2 Mbps
        // and 3 Mbps gives 1.5 Mbps, while an unknown or zero rate gives 2 Mbps.
        int bitrate = sourceBitrate > 0 ? Math.min(MAX_BITRATE, sourceBitrate / 2) : MAX_BITRATE;

        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, number(source, MediaFormat.KEY_FRAME_RATE, 30));
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, MediaTransformer.DEFAULT_KEY_FRAME_INTERVAL);
        return format;
    }

    /** Extractors store some keys as int and others (frame rate) sometimes as float. */
    private static int number(MediaFormat format, String key, int fallback) {
        if (!format.containsKey(key)) return fallback;
        try {
            return format.getInteger(key);
        } catch (ClassCastException e) {
            // A float value such as 29.97 fps is rounded, giving 30.
            return Math.round(format.getFloat(key));
        }
    }
}
