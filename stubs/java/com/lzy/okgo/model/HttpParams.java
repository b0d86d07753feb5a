/*
 * Stand-in for OkGo 3's com.lzy.okgo.model.HttpParams, which no registry serves: the form fields
 * a request sends, in the order they were put.
 */
package com.lzy.okgo.model;

import java.util.LinkedHashMap;

public class HttpParams extends LinkedHashMap<String, String> {
}
