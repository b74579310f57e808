/*
 * Stand-in for Google Play services' Task: the result of one asynchronous call. The stand-ins
 * in stubs/ finish their work at once and hand the outcome here; every listener is called
 * later on the main looper, as the real one calls it after the server answered.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<T> {
    private T result;
    private Exception exception;

    public static <T> Task<T> done(T result) { Task<T> t = new Task<>(); t.result = result; return t; }

    public static <T> Task<T> failed(Exception e) { Task<T> t = new Task<>(); t.exception = e; return t; }

    public boolean isComplete() { return true; }
    public boolean isSuccessful() { return exception == null; }
    public T getResult() { return result; }
    public Exception getException() { return exception; }

    private Task<T> later(Runnable r) { new Handler(Looper.getMainLooper()).post(r); return this; }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> l) {
        return later(() -> { if (exception == null) l.onSuccess(result); });
    }

    public Task<T> addOnFailureListener(OnFailureListener l) {
        return later(() -> { if (exception != null) l.onFailure(exception); });
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> l) { return later(() -> l.onComplete(this)); }
}
