/*
 * Rewrites every web link in a message through a remote conversion service and hands the rewritten
 * message to an OnChangeComplete callback. The constructor extracts the links with
 * Patterns.WEB_URL and immediately starts changeTask, which posts one link at a time. Each
 * response appends either a converted link or the original to resultUrls, then starts the next
 * request. Once every link has a result, each original is replaced in the message by its
 * counterpart and complete is called.
 */
package com.dalretia.jdqd.z.util;

import android.util.Log;
import android.util.Patterns;

import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.HttpParams;
import com.lzy.okgo.model.Response;
import com.dalretia.jdqd.z.bean.PromotionRstBean;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

public class PromotionSendUtil {
    private final OnChangeComplete changeComplete;
    private final List<String> urls;
    private final List<String> resultUrls;
    /**
     * Index of the link now being converted; the next result will take this same index in
     * resultUrls.
     */
    private int urlNum = 0;
    private int urlCount = 0;
    private String message = "";

    public PromotionSendUtil(String message, OnChangeComplete changeComplete) {
        this.changeComplete = changeComplete;
        this.message = message;

        Matcher m = Patterns.WEB_URL.matcher(message);
        urls = new ArrayList<>();

        while (m.find()) {
            urls.add(m.group());
        }

        urlCount = this.urls.size();

        resultUrls = new ArrayList<>();

        // Work starts inside the constructor, so the callback must be ready when the object is
        // made. If the message has no links, complete runs before the constructor returns, with
        // the message unchanged.
        changeTask("YOUR_PID");
    }

    private void changeTask(String pid) {
        // Requests are chained: the next one starts only from onSuccess or onError, so urlNum
        // stays aligned with resultUrls.
        if (urlNum < urlCount) {
            HttpParams p = new HttpParams();
            p.put("unionid", "YOUR_UNION_ID");
            p.put("pid", pid);
            p.put("wenan", urls.get(urlNum));
            OkGo.<String>post("https://api.promotion.example/GetFinalWenAn.aspx")
                    .params(p)
                    .execute(new StringCallback() {
                        @Override
                        public void onSuccess(Response<String> response) {
                            Log.e("promotion", String.valueOf(response.body()));
                            if (response.body() != null) {
                                PromotionRstBean rstBean = new Gson().fromJson(response.body(), PromotionRstBean.class);
                                // A body that parses but has no value keeps the original link.
                                // This way resultUrls gains exactly one entry per link processed.
                                if (rstBean != null && rstBean.getRstValue() != null) {
                                    resultUrls.add(rstBean.getRstValue());
                                } else {
                                    resultUrls.add(urls.get(urlNum));
                                }
                                urlNum++;
                                changeTask(pid);
                            }
                        }

                        @Override
                        public void onError(Response<String> response) {
                            // A failed request keeps the original URL too, so the chain still
                            // ends in complete.
                            resultUrls.add(urls.get(urlNum));
                            urlNum++;
                            changeTask(pid);
                        }
                    });
        } else {
            String result = message;
            // Results pair with links by index. With links A and B converted to A2 and B2, every A
            // in the message becomes A2, and then every B becomes B2.
            for (int i = 0; i < resultUrls.size(); i++) {
                result = result.replace(urls.get(i), resultUrls.get(i));
            }
            changeComplete.complete(result);
            urlNum = 0;
        }
    }

    public interface OnChangeComplete {
        void complete(String message);
    }
}
