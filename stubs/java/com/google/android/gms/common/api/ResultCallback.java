// Stand-in for Google Play services' result callback (the real client needs the Play services app).
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
