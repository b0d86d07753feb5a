/*
 * Starts StandInServer once per test class and stops it after the class, so all tests in a
 * subclass share one set of servers. idleUntil and settle are the two ways tests wait for network
 * replies: both run the main looper repeatedly and sleep in between so that background threads can
 * post. pull fires a SwipeRefreshLayout's refresh listener without a drag gesture.
 */
package com.dalretia.jdqd;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** Base of the app's tests: the server stand-ins on loopback, the app's setting pointed at them. */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {
    protected static StandInServer server;

    @BeforeClass
    public static void startStandIns() throws Exception {
        server = StandInServer.start();
    }

    @AfterClass
    public static void stopStandIns() {
        server.stop();
    }

    /** Runs the main looper until the condition holds (network replies are posted to it). */
    public static void idleUntil(BooleanSupplier condition) {
        // Allows at most ten seconds of wall time; each round idles before testing, so a condition
        // made true by queued work is seen in the same round.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                // The 20 ms pause gives request threads time to post their replies.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** What the spinner calls once a pull has gone far enough. */
    public static void pull(SwipeRefreshLayout swipe) throws Exception {
        // Reflection reads SwipeRefreshLayout's private mListener, whatever the screen registered,
        // so onRefresh runs the screen's own reload.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    /** Lets requests in flight finish and their replies run. */
    public static void settle() {
        // Fifteen rounds of idling and a 40 ms sleep take about 600 ms; the final idle runs
        // replies posted during the last sleep.
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
