/*
 * Chains two cookie-authenticated GETs through OK302. getUserInfo pulls the pin, nickname, bean
 * count and avatar from the profile reply and passes them to getRed, which fetches the red packets
 * and builds one JSON summary. The cookie and callback are fixed at construction and used for both
 * requests. A missing field or unparsable reply at either step ends in onError with the raw reply
 * text, so onUserInfo fires only when both replies parse.
 */
package com.dalretia.jdqd.task;

import com.dalretia.jdqd.Callback;
import com.dalretia.jdqd.CommonUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks JD for an account's profile and red packets and reports them, on OK302's thread: the
 * profile first, then the red packets, then onUserInfo with msg as JSON (jingdou,
 * expiredBalance, hongbao, CountdownTime in seconds).
 */
public class JDAccountTaskHandler {
    private final String cookie;
    private final JDAccountTaskCallback callback;

    public interface JDAccountTaskCallback {
        void onStart();

        void onError(String str);

        void onUserInfo(String account, String msg, String nickname, String bean, String red, String icon);
    }

    public JDAccountTaskHandler(String cookie, JDAccountTaskCallback callback) {
        this.cookie = cookie;
        this.callback = callback;
    }

    public void getUserInfo() {
        // Fires synchronously on the caller's thread, before any request goes out.
        callback.onStart();
        get(1, "https://me-api.jd.com/user_new/info/GetJDUserInfoUnion", oknet -> {
            try {
                JSONObject data = new JSONObject(oknet.getResult()).getJSONObject("data");
                JSONObject base = data.getJSONObject("userInfo").getJSONObject("baseInfo");
                String bean = data.getJSONObject("assetInfo").getString("beanNum");
                // The second request is sent only after every profile field has parsed.
                getRed(base.getString("curPin"), base.getString("nickname"), bean, base.getString("headImageUrl"));
            } catch (JSONException | RuntimeException e) {
                // RuntimeException is caught as well, so an unexpected reply shape still ends in
                // onError.
                callback.onError("user info: " + oknet.getResult());
            }
        });
    }

    /**
     * The _ parameter carries the current time in milliseconds, so each request URL differs.
     */
    private void getRed(String pin, String nickname, String bean, String icon) {
        get(2, "https://m.jingxi.com/user/info/QueryUserRedEnvelopesV2?type=1&orgFlag=JD_PinGou_New&page=1"
                + "&cashRedType=1&redBalanceFlag=1&channel=1&_=" + CommonUtil.currentTimeText(1)
                + "&sceneval=2&g_login_type=1&g_ty=ls", oknet -> {
            try {
                JSONObject data = new JSONObject(oknet.getResult()).getJSONObject("data");
                JSONObject msg = new JSONObject();
                // beanNum arrives as text, and parseInt stores it as a JSON number. A non-integer
                // value such as "12.5" throws NumberFormatException, which is caught below as a
                // RuntimeException.
                msg.put("jingdou", Integer.parseInt(bean));
                msg.put("expiredBalance", data.getString("expiredBalance"));
                msg.put("hongbao", data.getString("balance"));
                msg.put("CountdownTime", data.getInt("countdownTime"));
                // account is the pin from the profile. red and hongbao hold the same balance text.
                callback.onUserInfo(pin, msg.toString(), nickname, bean, data.getString("balance"), icon);
            } catch (JSONException | RuntimeException e) {
                callback.onError("red packets: " + oknet.getResult());
            }
        });
    }

    private void get(int taskId, String url, Callback answer) {
        // The OK302 object is not kept; its result reaches only the answer callback.
        new OK302(taskId, url, new byte[0], new String[]{"Cookie", "Referer"},
                new String[]{cookie, "https://home.m.jd.com/myJd/newhome.action"},
                "utf-8", 0, answer, "GET", true, new int[0]);
    }
}
