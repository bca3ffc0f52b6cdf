package com.solmevik.eBrokerKey.common.api;

/**
 * Callbacks of one request, all on the main thread: onStart when it is sent, then onSuccess with
 * the answer's text or onFailure with a message, then onFinish.
 */
public abstract class OnResultListener<T> {
    public void onStart() {
    }

    public void onSuccess(String response) {
    }

    public void onFailure(String msg) {
    }

    public void onFinish() {
    }
}
