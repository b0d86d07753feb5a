/*
 * Opens the 设置 tab through the JumpJobsTest helpers and follows its share, contact and join-room
 * actions into the chooser intent, LianxiwomenActivity and JoinRoomActivity. Outcomes are read
 * from started intents, toasts, the clipboard and the files saved in the jxz folder of external
 * storage. savedOnLongPress serves the tests where saving an image should succeed; the failing
 * cases block either the folder or the storage root so that the write cannot happen.
 */
package com.dalretia.jdqd;

import static com.dalretia.jdqd.JumpJobsTest.clip;
import static com.dalretia.jdqd.JumpJobsTest.home;
import static com.dalretia.jdqd.JumpJobsTest.install;
import static com.dalretia.jdqd.JumpJobsTest.next;
import static com.dalretia.jdqd.JumpJobsTest.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.view.View;

import com.dalretia.jdqd.a_ui.me.LianxiwomenActivity;
import com.dalretia.jdqd.z.JoinRoomActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import standin.VendorApi;

public class SettingsJobsTest extends StandInTest {

    /**
     * Long-presses until the image has loaded and its file is saved. The gallery entry that
     * follows needs native image decoding, which Robolectric's legacy graphics lack (it throws).
     */
    private static void savedOnLongPress(View image) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File dir = new File(Environment.getExternalStorageDirectory(), "jxz");
        // Files already present are counted so the wait ends only when a new one appears.
        int before = dir.exists() ? dir.list().length : 0;
        idleUntil(() -> {
            try {
                // The long-press is repeated on each round, retrying while the image is still
                // loading.
                image.performLongClick();
            } catch (NullPointerException e) {
                assertTrue(String.valueOf(e.getStackTrace()[0]).startsWith("android.graphics.ImageDecoder"));
            }
            return dir.exists() && dir.list().length > before;
        });
        for (File f : dir.listFiles()) {
            // Every file in the folder, old or new, must be named jxz_, then digits, then .jpg,
            // and must not be empty.
            assertTrue(f.getName().matches("jxz_\\d+\\.jpg") && f.length() > 0);
        }
    }

    @Test
    public void shareSendsTheDownloadTextThroughTheChooser() {
        tab(home(), "设置").findViewById(R.id.share).performClick();
        Intent chooser = next();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("https://wwp.lanzouy.com/s/JDXZ"));
    }

    @Test
    public void contactPageCopiesTheIdOpensWeChatAndSavesTheQrCode() throws Exception {
        tab(home(), "设置").findViewById(R.id.add_wechat).performClick();
        LianxiwomenActivity a = Robolectric.buildActivity(LianxiwomenActivity.class, next()).setup().get();
        // checkActivities(true) makes startActivity throw when no installed activity resolves the
        // intent; with the package absent, the first call ends in the 未安装微信 toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // Called directly with a null view, as a layout click handler would be.
        a.openWechat(null);
        assertEquals("未安装微信", ShadowToast.getTextOfLatestToast());
        // Once com.tencent.mm is installed, the same call copies demo_contact to the clipboard and
        // starts an activity in that package.
        install("com.tencent.mm");
        a.openWechat(null);
        assertEquals("demo_contact", clip());
        assertEquals("com.tencent.mm", next().getComponent().getPackageName());
        savedOnLongPress(a.findViewById(R.id.qrcode));
    }

    @Test
    public void qrCodeThatCannotBeWrittenIsNotReportedSaved() throws Exception {
        // A file stands where the image folder goes, so the image cannot be written.
        File dir = new File(Environment.getExternalStorageDirectory(), "jxz");
        // Any existing folder is emptied first, because delete fails on a non-empty directory.
        if (dir.isDirectory()) for (File f : dir.listFiles()) f.delete();
        dir.delete();
        assertTrue(dir.createNewFile());
        tab(home(), "设置").findViewById(R.id.add_wechat).performClick();
        LianxiwomenActivity a = Robolectric.buildActivity(LianxiwomenActivity.class, next()).setup().get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        idleUntil(() -> {
            a.findViewById(R.id.qrcode).performLongClick();
            // Long-presses repeat while the latest toast is 稍后再试，或者截屏保存！; the first different
            // toast must be 保存失败.
            return !"稍后再试，或者截屏保存！".equals(ShadowToast.getTextOfLatestToast());
        });
        assertEquals("保存失败", ShadowToast.getTextOfLatestToast());
        // The blocking file is removed so that later saves can create the folder.
        dir.delete();
    }

    @Test
    public void joinRoomPosterIsSavedOnLongPress() throws Exception {
        String poster = VendorApi.data().getAsJsonObject("config").get("posterUrl").getAsString();
        // The poster is read from the app's own resources: image hosts have no stand-in.
        VendorApi.data().getAsJsonObject("config").addProperty("posterUrl", "android.resource://com.dalretia.jdqd/" + R.mipmap.qrcode);
        try {
            tab(home(), "设置").findViewById(R.id.join_room).performClick();
            JoinRoomActivity a = Robolectric.buildActivity(JoinRoomActivity.class, next()).setup().get();
            savedOnLongPress(a.findViewById(R.id.image_view));
            // a storage root the app can't write to: the save fails and says so
            ShadowEnvironment.setExternalStorageDirectory(Files.createTempFile("root", "").resolve("sdcard"));
            a.findViewById(R.id.image_view).performLongClick();
            assertEquals("保存失败，请截屏保存！", ShadowToast.getTextOfLatestToast());
        } finally {
            VendorApi.data().getAsJsonObject("config").addProperty("posterUrl", poster);
        }
    }
}
