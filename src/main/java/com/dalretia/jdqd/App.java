/*
 * Prepares the process once at start: preferences first, then the single OkHttpClient for both
 * OkGo and Glide, then the bundled .js scripts are copied into app storage, where the script
 * runner later reads them by path.
 */
package com.dalretia.jdqd;

import android.app.Application;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.model.GlideUrl;
import com.dalretia.jdqd.net.NetUtil;
import com.lzy.okgo.OkGo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // SPUtil.getInstance() returns null until this runs, so it must come before anything that
        // reads settings.
        SPUtil.init(this);
        OkGo.getInstance().setOkHttpClient(NetUtil.getInstance().getClient());
        // Images load through the same client, so they follow the server setting too.
        Glide.get(this).getRegistry().replace(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(NetUtil.getInstance().getClient()));
        copyScripts();
    }

    /**
     * Copies every script shipped in assets into getFilesDir(), replacing older copies.
     */
    private void copyScripts() {
        try {
            // One failure while listing or copying ends the whole loop, so the scripts after it
            // are not copied; the error is only logged.
            for (String name : getAssets().list("")) {
                if (!name.endsWith(".js")) continue;
                // FileOutputStream truncates an existing file, so each start overwrites the
                // earlier copy with the shipped one.
                try (InputStream in = getAssets().open(name);
                     OutputStream out = new FileOutputStream(new File(getFilesDir(), name))) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                    }
                }
            }
        } catch (IOException e) {
            Log.e("App", "copy scripts", e);
        }
    }
}
