/*
 * Formats a double, dropping ".0" when whole: 3.0 gives "3", 3.5 gives "3.5".
 */
package com.dalretia.jdqd.z.util;

public class NumberUtil {
    public static String coverNum(double num) {
        int i = (int) num;
        double d = num - i;
        if (d!=0){
            return String.valueOf(num);
        }else {
            return String.valueOf(i);
        }
    }
}
