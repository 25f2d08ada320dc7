// Stand-in for Play services' continuation run after a task succeeds.
package com.google.android.gms.tasks;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public interface SuccessContinuation<T, R> {
    @NonNull
    Task<R> then(@Nullable T result) throws Exception;
}
