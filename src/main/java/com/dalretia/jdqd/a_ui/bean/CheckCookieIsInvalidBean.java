/*
 * Gson target holding only the msg field of the reply, with no setter.
 */
package com.dalretia.jdqd.a_ui.bean;

/**
 * Reply of JD's user info check; msg is "success" while the cookie is valid.
 */
public class CheckCookieIsInvalidBean {
    private String msg;

    public String getMsg() {
        return msg;
    }
}
