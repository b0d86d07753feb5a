/*
 * Single-method listener that NetUtil calls once per successful request, passing back the code
 * given with it.
 */
package com.dalretia.jdqd.net;

/**
 * Answer of a NetUtil request: the caller's request code and the response text, on the main
 * thread.
 */
public interface OnNetworkCallBack {
    void callback(int code, String response);
}
