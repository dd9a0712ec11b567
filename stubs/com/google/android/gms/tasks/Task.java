// Stand-in for Google Play services Tasks: a task that is already complete with its result; success listeners
// are called on the main looper.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {

    private final TResult result;

    public Task(TResult result) {
        this.result = result;
    }

    public Task<TResult> addOnSuccessListener(final Activity activity, final OnSuccessListener<? super TResult> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // a listener tied to an activity is dropped once that activity is gone
                if (activity != null && activity.isDestroyed()) {
                    return;
                }
                listener.onSuccess(result);
            }
        });
        return this;
    }
}
