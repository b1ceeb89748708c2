/*
 * Mirrors LiTr's callbacks for one run into a shared TransformationState, which the caller reads
 * for state, progress from 0 to 1 and per-track stats. Every callback first compares the id it
 * gets with requestId, so events of other runs on the same transformer leave this state untouched.
 * Completion, cancellation and error all go through finish, which records the final state and the
 * stats.
 */
package com.solrario.tutorvi.common.compress.data;

import android.content.Context;

import com.linkedin.android.litr.TransformationListener;
import com.linkedin.android.litr.analytics.TrackTransformationInfo;

import java.util.List;

/**
 * Keeps a TransformationState up to date for the run named requestId. Callers override the
 * callbacks and call super.
 */
public class MediaTransformationListener implements TransformationListener {
    private final String requestId;
    private final TransformationState state;

    public MediaTransformationListener(Context context, String requestId, TransformationState state) {
        this.requestId = requestId;
        this.state = state;
    }

    @Override
    public void onStarted(String id) {
        if (requestId.equals(id)) {
            state.setState(TransformationState.STATE_RUNNING);
            // Progress starts again at 0 with the run, whatever an earlier run left in this state
            // object.
            state.progress = 0;
        }
    }

    @Override
    public void onProgress(String id, float progress) {
        if (requestId.equals(id)) {
            state.progress = progress;
        }
    }

    @Override
    public void onCompleted(String id, List<TrackTransformationInfo> trackTransformationInfos) {
        finish(id, TransformationState.STATE_COMPLETED, trackTransformationInfos);
    }

    @Override
    public void onCancelled(String id, List<TrackTransformationInfo> trackTransformationInfos) {
        finish(id, TransformationState.STATE_CANCELLED, trackTransformationInfos);
    }

    @Override
    public void onError(String id, Throwable cause, List<TrackTransformationInfo> trackTransformationInfos) {
        finish(id, TransformationState.STATE_ERROR, trackTransformationInfos);
    }

    private void finish(String id, int newState, List<TrackTransformationInfo> stats) {
        if (requestId.equals(id)) {
            state.setState(newState);
            state.setStats(stats);
            // Only completion forces progress to 1. After a cancel or an error it keeps the last
            // reported value, and the error's cause is not stored.
            if (newState == TransformationState.STATE_COMPLETED) state.progress = 1;
        }
    }
}
