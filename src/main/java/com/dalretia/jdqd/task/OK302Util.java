/*
 * String helpers for URL rewriting, plus a check that combines time of day with a domain list.
 * replaceSafe chooses between the hand-written stringReplace and String.replace, and
 * checkLoginWindow combines a second-of-day value with isKnownDomain.
 */
package com.dalretia.jdqd.task;

import com.dalretia.jdqd.CommonUtil;

public class OK302Util {


    /**
     * Uses the same algorithm as OK302.stringReplace: literal left-to-right replacement that skips
     * over each inserted replacement, and an empty target leaves str unchanged.
     */
    public static String stringReplace(String str, String target, String replacement) {
        int targetLength = target.length();
        if (targetLength > 0 && str.indexOf(target) > -1) {
            int from = 0;
            while (true) {
                if (str.indexOf(target, from) > -1) {
                    int length = str.length();
                    if (str.indexOf(target, from) == 0) {
                        str = replacement + str.substring(targetLength, length);
                        from = replacement.length();
                        continue;
                    }
                    int index = str.indexOf(target, from);
                    str = str.substring(0, index) + replacement + str.substring(index + targetLength, length);
                    from = index + replacement.length();
                    continue;
                }
                break;
            }
        }
        return str;
    }


    /**
     * Null input is treated as "". A replacement longer than five characters that contains $ goes
     * through stringReplace. Otherwise an empty target or empty input returns ori unchanged, and
     * all other cases use String.replace, which also matches literally.
     */
    public static String replaceSafe(String ori, String target, String replacement) {
        if (ori == null) ori = "";
        if (replacement.contains("$") && replacement.length() > 5) {
            return stringReplace(ori, target, replacement);
        } else {
            if ("".equals(target) || "".equals(ori)) {
                return ori;
            } else {
                return ori.replace(target, replacement);
            }
        }
    }


    /**
     * 检测是否处于登陆的窗口，目前总是返回0
     */
    public static int checkLoginWindow(String domain) {
        long timeFix = CommonUtil.currentTime() - 1262275200;
        // Reduces the offset time to a second of the day, 0 to 86399 when the difference is
        // non-negative, and compares it with the windows below.
        long timeS = timeFix % (24 * 60 * 60);

        // 检测是否在登陆的窗口
        boolean isLoginWindow = (timeS >= (23 * 3600 + 55 * 60 + 00) && timeS <= (00 * 3600 + 5 * 60))
                || (timeS >= (00 * 3600 + 55 * 60 + 00) && timeS <= (01 * 3600 + 01 * 60))
                || (timeS >= (9 * 3600 + 55 * 60) && timeS <= (10 * 3600 + 01 * 60))
                || (timeS >= (15 * 3600 + 55 * 60) && timeS <= (16 * 3600 + 01 * 60));
        if (isLoginWindow && isKnownDomain(domain)) {
            if (domain.contains("login")) {
                return 0;
            }
        }
        return 0;
    }

    /**
     * Matches substrings anywhere in the given string, so any URL or text containing one of these
     * suffixes counts, not only a host name.
     */
    public static boolean isKnownDomain(String domain) {
        return domain.contains(".cx666.cn")
                || domain.contains(".df0535.com")
                || domain.contains(".52tbc.com")
                || domain.contains(".df0535.cn")
                || domain.contains(".xiaoshijie.com")
                || domain.contains(".1235k.cn");
    }

}
