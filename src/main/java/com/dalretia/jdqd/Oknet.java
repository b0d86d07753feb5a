/*
 * Plain data holder that an OK302 request fills and passes to Callback.callBack. It has no logic,
 * and every field is set and read through its accessors.
 */
package com.dalretia.jdqd;

/**
 * Result of one OK302 request: task id, HTTP code, body or redirect location, and cookies set.
 */
public class Oknet {
    /**
     * JDAccountTaskHandler passes 1 for the profile request and 2 for the red packet request.
     */
    private int id;
    private int code;
    private String result;
    private String cookie;
    private String callback;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getCookie() {
        return cookie;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    public String getCallback() {
        return callback;
    }

    public void setCallback(String callback) {
        this.callback = callback;
    }
}
