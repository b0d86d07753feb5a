/*
 * Checks CommonUtil's marker-based substring, JSONP unwrapping, right-trimming and time helpers,
 * FormatUtil's price text of at most two decimals and SpannableUtil's resizing span, under
 * Robolectric because the span checks need Android text classes.
 */
package com.dalretia.jdqd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;

import com.dalretia.jdqd.util.FormatUtil;
import com.dalretia.jdqd.util.SpannableUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

/** Text and time rules the login, favourites, clock and price screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class CommonUtilTest {

    @Test
    public void subStringTakesTheTextBetweenMarkersOrNothing() {
        String ua = "Mozilla/5.0 (Linux) AppleWebKit/537.36 Chrome/90.0 Mobile";
        // The result is the text after the first marker up to the next end marker: after
        // "Mozilla/" comes "5.0", ended by a space.
        assertEquals("5.0", CommonUtil.subString(ua, "Mozilla/", " "));
        assertEquals("", CommonUtil.subString(ua, "Version/", " "));
        // The start marker sits at the very end with no space after it, so a missing end marker
        // also yields the empty string.
        assertEquals("", CommonUtil.subString(ua, "Mobile", " "));
        long before = System.currentTimeMillis();
        assertTrue(Long.parseLong(CommonUtil.currentTimeText(1)) >= before);
        // currentTimeText(2) is in seconds; the delta of 1 allows for the clock passing a second
        // boundary between the two reads.
        assertEquals(before / 1000, Long.parseLong(CommonUtil.currentTimeText(2)), 1);
    }

    @Test
    public void jsonpUnwrapAndMillisPadding() {
        String response = "querySystemTime2({\"timeStamp\":1})";
        int from = CommonUtil.findStringIndex(response, "(", 0) + 1;
        // from is 17, just past the "(" at index 16; the third argument acts as a length, 33 − 17
        // − 1 = 15, which drops the closing ")".
        assertEquals("{\"timeStamp\":1}", CommonUtil.subStringAt(response, from, response.length() - from - 1));
        // textRight keeps the last 3 characters, so "00007" becomes "007"; shorter text is
        // returned unchanged.
        assertEquals("007", CommonUtil.textRight("0000" + 7, 3));
        assertEquals("ab", CommonUtil.textRight("ab", 3));
        assertEquals("a<br/>b", CommonUtil.replaceLineBreaks("a\nb", "\n", "<br/>"));
    }

    @Test
    public void parseTimeMillisReadsJdServerTime() {
        Calendar c = Calendar.getInstance();
        // clear() zeroes every field, milliseconds included, so only the values set below count.
        c.clear();
        c.set(2021, Calendar.MARCH, 28, 11, 17, 58);
        c.set(Calendar.MILLISECOND, 748);
        assertEquals(c.getTimeInMillis(), CommonUtil.parseTimeMillis("2021-03-28 11:17:58.748"));
        // Unparsable text yields 0 instead of throwing.
        assertEquals(0, CommonUtil.parseTimeMillis("not a time"));
    }

    @Test
    public void pricesKeepAtMostTwoDecimals() {
        // The difference carries a floating-point error yet prints as "20": trailing zeros and the
        // dot are dropped, as 9.899 rounds to 9.90 and prints "9.9".
        assertEquals("20", FormatUtil.formatNumber(99.9 - 79.9));
        assertEquals("9.9", FormatUtil.formatNumber(9.899));
        assertEquals("12.35", FormatUtil.formatNumber(12.345));
        assertEquals("0", FormatUtil.formatNumber(0));

        SpannableString price = SpannableUtil.changeTextSize("12.5");
        RelativeSizeSpan[] spans = price.getSpans(0, price.length(), RelativeSizeSpan.class);
        assertEquals(1, spans.length);
        // The span starts at index 2, the dot of "12.5", so only the dot and decimals are resized;
        // text without a dot gets no span.
        assertEquals(2, price.getSpanStart(spans[0]));
        assertEquals(0, SpannableUtil.changeTextSize("12").getSpans(0, 2, RelativeSizeSpan.class).length);
    }
}
