package com.solrario.tutorvi.network.core;

import com.solrario.tutorvi.application.DLog;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Callback whose defaults only log; the overrides call super and then handle the result.
 */
public interface NifCallback<T> extends Callback<T> {

    @Override
    default void onResponse(Call<T> call, Response<T> response) {
        DLog.INSTANCE.i("NifCallback", (call == null ? "" : call.request().url() + " ") + (response == null ? "" : response.code()));
    }

    @Override
    default void onFailure(Call<T> call, Throwable t) {
        DLog.INSTANCE.e("NifCallback", (call == null ? "" : call.request().url() + " ") + t);
    }
}
