/* Stand-in for Google Play services' success callback of a Task. */
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> { void onSuccess(T result); }
