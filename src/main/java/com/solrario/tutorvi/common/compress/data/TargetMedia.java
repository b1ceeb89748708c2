package com.solrario.tutorvi.common.compress.data;

import android.media.MediaFormat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Where the transcoded video is written. tracks are the source tracks it is built from.
 */
public class TargetMedia {
    public File targetFile;
    public List<MediaFormat> tracks = new ArrayList<>();
}
