/*
 * Stand-in for OkGo 3's com.lzy.okgo.callback.StringCallback, which no registry serves: the
 * callback the app passes to execute; it receives the reply's body text, or the failure.
 */
package com.lzy.okgo.callback;

import com.lzy.okgo.model.Response;

public abstract class StringCallback {
    /** Called on the main thread with the body of a successful reply. */
    public abstract void onSuccess(Response<String> response);

    /** On the main thread when no reply came or its status was an error; empty unless overridden. */
    public void onError(Response<String> response) {
    }
}
