/*
 * Routes links and copied text to the JD or Taobao app, a WeChat mini program or the in-app web
 * screen. Every path ends in one of two helpers. view() fires an ACTION_VIEW intent and turns
 * ActivityNotFoundException into the given toast. openApp() launches a package's launcher activity
 * and reports whether one exists. openJD hands its link to PromotionSendUtil and opens only from
 * its callback. The copy-then-open methods put the text on the clipboard first and, without the
 * app, fall back to the first URL found in that text.
 */
package com.dalretia.jdqd.util;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Patterns;
import android.widget.Toast;

import com.dalretia.jdqd.SPUtil;
import com.dalretia.jdqd.a_ui.SearchWebActivity;
import com.dalretia.jdqd.a_ui.util.TaskDataUtil;
import com.dalretia.jdqd.z.bean.HomeMenuBean;
import com.dalretia.jdqd.z.bean.XBBean;
import com.dalretia.jdqd.z.util.PromotionSendUtil;

import java.util.regex.Matcher;

/**
 * Opens links in the JD or Taobao app, WeChat or the browser. A missing app ends in a toast.
 */
public class JumpUtil {
    /**
     * Package names checked by isAppInstalled and openApp to choose between the app and the
     * browser path.
     */
    private static final String JD_PACKAGE = "com.jingdong.app.mall";
    private static final String TB_PACKAGE = "com.taobao.taobao";

    /**
     * A bare skuId becomes the goods page link. The link is converted through PromotionSendUtil
     * first, then opened as openJDWithoutPromotion does.
     */
    public static void openJD(Context context, String url) {
        String link = url.contains("://") ? url : "https://item.jd.com/" + url + ".html";
        // Nothing opens here: openJDWithoutPromotion runs only when PromotionSendUtil invokes the
        // callback with message.
        new PromotionSendUtil(link, message -> openJDWithoutPromotion(context, message));
    }

    /**
     * Opens the link in the JD app through its openapp.jdmobile scheme, or in the browser when the
     * app is not installed.
     */
    public static void openJDWithoutPromotion(Context context, String url) {
        if (TaskDataUtil.isAppInstalled(context, JD_PACKAGE)) {
            // The link goes into the params JSON, and Uri.encode percent-encodes the whole JSON.
            // Its braces, quotes and the link's own ? and & therefore stay inside the single
            // params value.
            String params = "{\"category\":\"jump\",\"des\":\"m\",\"url\":\"" + url + "\"}";
            // When the app is installed but no activity handles the scheme, the
            // ActivityNotFoundException still ends in this toast.
            view(context, "openapp.jdmobile://virtual?params=" + Uri.encode(params), "未安装京东");
        } else {
            // Without the app, the plain link goes to any app that handles ACTION_VIEW for it.
            view(context, url, "无法打开链接");
        }
    }

    //复制口令后打开京东
    public static void goJingDong(Context context, String command) {
        // The copy happens whether or not the app then opens.
        copyContent(context, command);
        if (!openApp(context, JD_PACKAGE)) {
            // Without the app, the first URL found in the copied command is opened instead.
            viewLink(context, command, "未安装京东");
        }
    }

    //复制文案后打开淘宝
    public static void goTaoBaoApp(Context context, String text) {
        copyContent(context, text);
        if (!openApp(context, TB_PACKAGE)) {
            viewLink(context, text, "未安装淘宝");
        }
    }

    public static void jumpToMiniApp(Context context, HomeMenuBean menu) {
        // minAppId and appUrl are appended as they are, without encoding. Without an app for the
        // weixin scheme, the toast shows.
        view(context, "weixin://dl/business/?appid=" + menu.getMinAppId() + "&path=" + menu.getAppUrl(), "未安装微信");
    }

    public static void goBySelfSearch(Context context) {
        Intent intent = new Intent(context, SearchWebActivity.class);
        intent.putExtra("url", SPUtil.getInstance().getBySelfSearchUrl());
        context.startActivity(intent);
    }

    /**
     * Label "1" opens the link in JD, "2" in Taobao, any other label in the web screen.
     */
    public static void jumpByType(Context context, XBBean xbBean, String url) {
        // labelIds is compared as a string, so a null label falls through to the web screen.
        if ("1".equals(xbBean.getLabelIds())) {
            openJD(context, url);
        } else if ("2".equals(xbBean.getLabelIds())) {
            // For Taobao the url is treated as copied text: it lands on the clipboard before the
            // app starts.
            goTaoBaoApp(context, url);
        } else {
            Intent intent = new Intent(context, SearchWebActivity.class);
            intent.putExtra("url", url);
            context.startActivity(intent);
        }
    }

    public static void copyContent(Context context, String text) {
        ClipboardManager clip = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clip.setPrimaryClip(ClipData.newPlainText("Label", text));
    }

    private static boolean openApp(Context context, String packageName) {
        // Null when the package is not installed or has no launcher activity; that null is what
        // makes the callers fall back.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            return false;
        }
        context.startActivity(intent);
        return true;
    }

    /**
     * Opens the first link in the text in the browser; text without a link shows the toast.
     */
    private static void viewLink(Context context, String text, String failText) {
        // find() takes the first URL-shaped part, so the text around a shared link, such as a
        // copied command, is skipped.
        Matcher m = Patterns.WEB_URL.matcher(text);
        if (m.find()) {
            view(context, m.group(), failText);
        } else {
            Toast.makeText(context, failText, Toast.LENGTH_SHORT).show();
        }
    }

    private static void view(Context context, String uri, String failText) {
        try {
            // Uri.parse does not validate the string. A target no app handles throws
            // ActivityNotFoundException, which becomes the toast; other exceptions pass through.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, failText, Toast.LENGTH_SHORT).show();
        }
    }
}
