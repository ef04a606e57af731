// Part of the Cast stand-in (no counterpart in the library): a PendingResult whose result is
// known when it is made; setResultCallback posts its delivery on the main looper.
package com.google.android.gms.cast;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;

final class PostedResult<R extends Result> extends PendingResult<R> {

    private final R result;

    PostedResult(R result) {
        this.result = result;
    }

    @Override
    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
