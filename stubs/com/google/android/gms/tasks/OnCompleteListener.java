/*
 * Stand-in for Google's Task API, which no reachable registry serves.
 */
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
