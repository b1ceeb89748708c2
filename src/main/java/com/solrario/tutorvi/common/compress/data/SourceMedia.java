package com.solrario.tutorvi.common.compress.data;

import android.media.MediaFormat;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * The video to transcode. BaseActivity.updateSourceMedia fills it from a Uri: size in bytes,
 * duration in seconds and one MediaFormat per track, in the extractor's track order.
 */
public class SourceMedia {
    public Uri uri;
    public long size;
    public float duration;
    public List<MediaFormat> tracks = new ArrayList<>();
}
