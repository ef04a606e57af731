// Stand-in for Google Play services' PendingResult: the result of an API call, delivered to a
// ResultCallback (the stand-ins deliver it posted on the main looper).
package com.google.android.gms.common.api;

public abstract class PendingResult<R extends Result> {

    public abstract void setResultCallback(ResultCallback<? super R> callback);
}
