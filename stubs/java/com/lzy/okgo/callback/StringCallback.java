/*
 * Stand-in for OkGo 3's com.lzy.okgo.callback.StringCallback, which no registry serves: the
 * callback the app passes to execute; it receives the reply's body text, or hears of an error.
 */
package com.lzy.okgo.callback;

import com.lzy.okgo.model.Response;

public abstract class StringCallback {
    /** Called on the main thread with the body of a successful reply. */
    public abstract void onSuccess(Response<String> response);

    /** Called on the main thread when the request fails or the reply is an HTTP error. */
    public void onError(Response<String> response) {
    }
}
