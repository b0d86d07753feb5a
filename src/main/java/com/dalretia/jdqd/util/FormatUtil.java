/*
 * Formats prices as short decimal text.
 */
package com.dalretia.jdqd.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class FormatUtil {

    /**
     * Price text rounded to at most two decimals, without trailing zeros: 20.0 gives "20", 9.899
     * gives "9.9".
     */
    public static String formatNumber(double number) {
        // BigDecimal.valueOf starts from the double's shortest decimal text, so 2.675 rounds to
        // 2.68. toPlainString turns the 1E+1 that stripping 10.00 leaves into "10".
        return BigDecimal.valueOf(number).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }
}
