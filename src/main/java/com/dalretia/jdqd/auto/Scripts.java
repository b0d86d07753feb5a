/*
 * Runs one script at a time on its own worker thread through Rhino, giving it arg, http, callback
 * and sleep. run first stops the previous script, then starts a worker tagged with the new run
 * number, which the worker stores as a Rhino thread local. Stopping bumps the shared current
 * counter and interrupts the worker: the instruction observer and every report compare against
 * that counter, and sleep and http turn the interrupt into Stopped, so an old run ends at its next
 * check and its queued messages are dropped on the main thread.
 */
package com.dalretia.jdqd.auto;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dalretia.jdqd.SPUtil;
import com.dalretia.jdqd.a_ui.bean.JDAccountBean;
import com.dalretia.jdqd.net.NetUtil;
import com.stardust.OnMessageCallback;

import org.mozilla.javascript.Callable;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.LambdaFunction;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Runs one JavaScript file at a time with Rhino, interpreted as on a phone, on a worker thread.
 * The script sees:
 * arg: the text argument;
 * http.get(url, headers), http.post(url, body, headers): the reply's body text, through the app's
 * OkHttpClient (headers an object, both optional; a post body is a form unless the headers name
 * a Content-Type);
 * callback.msg(text), callback.userInfo(json), callback.complete(): the caller's
 * OnMessageCallback, on the main thread;
 * sleep(ms).
 * Running a new script or stop() ends the running one and drops what it would still report.
 */
public final class Scripts {
    public static final Scripts INSTANCE = new Scripts();

    private static final String RUN = "run";

    /**
     * Posts script callbacks to the main thread, so OnMessageCallback methods never run on the
     * worker.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Rhino calls observeInstructionCount every threshold's worth of instructions on the worker. A
     * run whose id no longer matches current throws Stopped, which ends even a loop that never
     * calls back or sleeps.
     */
    private final ContextFactory factory = new ContextFactory() {
        @Override
        protected void observeInstructionCount(Context cx, int instructionCount) {
            // The thread local holds a boxed id, and equals compares by value, so boxing does not
            // change the result.
            if (!Integer.valueOf(current).equals(cx.getThreadLocal(RUN))) throw new Stopped();
        }
    };
    /** The number of the run that may go on and report; stop() moves it on. */
    private volatile int current;
    /**
     * Read and written only inside the synchronized run and stop.
     */
    private Thread worker;

    private Scripts() {
    }

    /** Runs the script with the current account's cookie as its argument. */
    public void run(ScriptFile file, OnMessageCallback callback) {
        JDAccountBean account = SPUtil.getInstance().getCurrentAccount();
        // With no current account, the script gets "" as arg.
        run(file, account == null ? "" : account.getCookie(), callback);
    }

    public synchronized void run(ScriptFile file, String arg, OnMessageCallback callback) {
        // stop bumps current first, so the new run takes the new number and the old run's id goes
        // stale; for example, the first run after start gets 1.
        stop();
        final int id = current;
        // id is copied before the thread starts, so the worker keeps its number even after current
        // moves on.
        worker = new Thread(() -> execute(id, file, arg, callback), "script-" + id);
        worker.start();
    }

    public synchronized void stop() {
        // Incremented even when there is no worker, so any report still queued from an earlier run
        // is dropped.
        current++;
        if (worker != null) {
            // interrupt wakes a sleeping or blocked worker. The thread is not joined, so it may
            // run on briefly until its next check.
            worker.interrupt();
            worker = null;
        }
    }

    private void execute(int id, ScriptFile file, String arg, OnMessageCallback callback) {
        // enterContext binds a Rhino Context to this worker thread, and the finally block releases
        // it with Context.exit.
        Context cx = factory.enterContext();
        try {
            // Level -1 selects Rhino's interpreter. Android cannot load generated JVM bytecode,
            // and the instruction observer only fires in interpreted mode.
            cx.setOptimizationLevel(-1);
            cx.setLanguageVersion(Context.VERSION_ES6);
            // Every 1000 instructions, the factory's observer checks whether this run was stopped.
            cx.setInstructionObserverThreshold(1000);
            cx.putThreadLocal(RUN, id);
            // initSafeStandardObjects leaves out the Packages and java bridge, so the script
            // reaches Java only through the functions added below.
            ScriptableObject scope = cx.initSafeStandardObjects();
            scope.put("arg", scope, arg);
            Scriptable http = cx.newObject(scope);
            function(scope, http, "get", (c, s, t, a) -> http(a, false));
            function(scope, http, "post", (c, s, t, a) -> http(a, true));
            scope.put("http", scope, http);
            Scriptable cb = cx.newObject(scope);
            // Each report checks id against current when the main thread runs it, so a message
            // sent just before stop is still dropped.
            function(scope, cb, "msg", (c, s, t, a) -> report(id, () -> callback.msgCallback(text(a))));
            function(scope, cb, "userInfo", (c, s, t, a) -> report(id, () -> callback.getUserInfo(text(a))));
            function(scope, cb, "complete", (c, s, t, a) -> report(id, callback::taskComplete));
            scope.put("callback", scope, cb);
            // Defined on the global scope. An interrupt from stop turns into Stopped, so the
            // script ends instead of resuming.
            function(scope, scope, "sleep", (c, s, t, a) -> {
                try {
                    // A non-numeric argument becomes NaN, which casts to 0 ms. A missing argument
                    // throws, and that is reported as an error.
                    Thread.sleep((long) Context.toNumber(a[0]));
                } catch (InterruptedException e) {
                    throw new Stopped();
                }
                return Undefined.instance;
            });
            // The file is read again on every run, and its path is the source name in Rhino's
            // error messages.
            cx.evaluateString(scope, read(file.getPath()), file.getPath(), 1, null);
        } catch (Stopped ignored) {
            // stopped: nothing more to report
        } catch (Exception e) {
            // Any other failure, such as a script error or a failed http call, is logged and shown
            // through msgCallback if this run is still current. Stopped extends Error, so it never
            // reaches this branch.
            Log.e("Scripts", file.getPath(), e);
            String msg = e.getMessage();
            report(id, () -> callback.msgCallback(msg));
        } finally {
            // Runs whether the script ended, failed or was stopped.
            Context.exit();
        }
    }

    private static void function(Scriptable scope, Scriptable owner, String name, Callable body) {
        // Arity 1 is only what the function's length reports; the lambda still receives every
        // argument the script passes.
        owner.put(name, owner, new LambdaFunction(scope, name, 1, body));
    }

    private Object report(int id, Runnable r) {
        handler.post(() -> {
            // Checked when the main thread runs the post, so a run stopped after posting but
            // before delivery reports nothing.
            if (id == current) r.run();
        });
        // Becomes the JS value of the call, so callback methods evaluate to undefined in the
        // script.
        return Undefined.instance;
    }

    private static String text(Object[] args) {
        // With no argument this gives "". undefined and null become the texts "undefined" and
        // "null".
        return args.length > 0 ? Context.toString(args[0]) : "";
    }

    private static Object http(Object[] args, boolean post) {
        Request.Builder builder = new Request.Builder().url(text(args));
        String type = "application/x-www-form-urlencoded";
        // Headers are the second argument for get and the third for post, as in http.post(url,
        // body, {"Content-Type": "application/json"}).
        Object headers = args.length > (post ? 2 : 1) ? args[post ? 2 : 1] : null;
        if (headers instanceof Scriptable) {
            Scriptable h = (Scriptable) headers;
            for (Object key : h.getIds()) {
                String value = Context.toString(ScriptableObject.getProperty(h, key.toString()));
                builder.header(key.toString(), value);
                // Matched case-insensitively, so a lower-case content-type header also sets the
                // body type.
                if (key.toString().equalsIgnoreCase("Content-Type")) type = value;
            }
        }
        // A post reads args[1] directly, so calling it without a body argument throws.
        if (post) builder.post(RequestBody.create(MediaType.parse(type), Context.toString(args[1])));
        // Runs synchronously on the worker through the shared client, so the server override
        // applies. The body text is returned for any status, error statuses included.
        try (Response response = NetUtil.getInstance().getClient().newCall(builder.build()).execute()) {
            return response.body().string();
        } catch (IOException e) {
            // When stop interrupted the worker, the failure becomes Stopped and the run ends
            // quietly; otherwise it becomes a script error the script can catch.
            if (Thread.currentThread().isInterrupted()) throw new Stopped();
            throw Context.reportRuntimeError(e.toString());
        }
    }

    private static String read(String path) throws IOException {
        try (InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            // All bytes are collected before decoding, so a multibyte UTF-8 character split across
            // two reads stays intact.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** Thrown inside a stopped script's thread to end it. */
    private static final class Stopped extends Error {
    }
}
