package com.solrario.tutorvi.common.compress.data;

import android.content.Context;

/**
 * Callers only construct it. The target format is chosen by TransformationPresenter.
 */
public class TranscodingConfigPresenter {
    public TranscodingConfigPresenter(Context context, TargetMedia targetMedia) {
    }
}
