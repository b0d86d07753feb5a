package com.dalretia.jdqd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.RadioButton;
import android.widget.TextView;

import com.dalretia.jdqd.a_ui.me.SuspensionTimeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** SuspensionTimeActivity's clock sources, each asking its own time server. */
public class TimeSourcesTest extends StandInTest {

    @Test
    public void eachSourceSetsItsOffsetAndIsRemembered() {
        SuspensionTimeActivity activity = Robolectric.buildActivity(SuspensionTimeActivity.class).setup().get();
        TextView tips = activity.findViewById(R.id.time_tips);
        int[] ids = {R.id.taobao_time, R.id.jd_time, R.id.suning_time, R.id.ping_time};
        String[] names = {"淘宝", "京东", "苏宁", "拼多多"};
        Pattern offset = Pattern.compile("当前设备时间比(.+)[快慢]了(\\d+)ms");
        for (int i = 0; i < ids.length; i++) {
            String name = names[i];
            ((RadioButton) activity.findViewById(ids[i])).setChecked(true);
            idleUntil(() -> tips.getText().toString().contains(name));
            Matcher m = offset.matcher(tips.getText());
            // the stand-ins answer this machine's clock: the offset is the request's round trip
            assertTrue(tips.getText().toString(), m.matches() && m.group(1).equals(name) && Long.parseLong(m.group(2)) < 5000);
            assertEquals(i + 1, SPUtil.getInstance().getInt("suspension_type", 0));
        }
        ((RadioButton) activity.findViewById(R.id.self)).setChecked(true);
        settle();
        assertEquals("使用本机系统时间", tips.getText().toString());
        assertEquals(0, SPUtil.getInstance().getInt("suspension_type", -1));

        // a remembered source is asked again when the screen opens
        SPUtil.getInstance().setInt("suspension_type", 3);
        SuspensionTimeActivity again = Robolectric.buildActivity(SuspensionTimeActivity.class).setup().get();
        assertTrue(((RadioButton) again.findViewById(R.id.suning_time)).isChecked());
        idleUntil(() -> ((TextView) again.findViewById(R.id.time_tips)).getText().toString().contains("苏宁"));
    }
}
