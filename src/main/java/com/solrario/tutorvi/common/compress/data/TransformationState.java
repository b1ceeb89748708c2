/*
 * Holds the progress of one video transformation. MediaTransformationListener writes it from
 * LiTr's callbacks, and the caller reads state, progress and stats.
 */
package com.solrario.tutorvi.common.compress.data;

import com.linkedin.android.litr.analytics.TrackTransformationInfo;

import java.util.List;
import java.util.UUID;

/**
 * State of one transformation, updated by MediaTransformationListener. requestId names the run
 * for MediaTransformer.transform and cancel.
 */
public class TransformationState {
    public static final int STATE_IDLE = 0;
    public static final int STATE_RUNNING = 1;
    public static final int STATE_COMPLETED = 2;
    public static final int STATE_CANCELLED = 3;
    public static final int STATE_ERROR = 4;

    /**
     * Each object gets a fresh random id, so every run needs its own TransformationState to be
     * told apart.
     */
    public final String requestId = UUID.randomUUID().toString();
    public int state = STATE_IDLE;
    /** From 0 to 1. */
    public float progress;
    public List<TrackTransformationInfo> stats;

    public void setState(int state) {
        this.state = state;
    }

    public void setStats(List<TrackTransformationInfo> stats) {
        this.stats = stats;
    }
}
