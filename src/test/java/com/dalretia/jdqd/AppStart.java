/*
 * Builds HomeActivity from a MAIN/LAUNCHER intent under Robolectric, lets pending work finish with
 * settle(), then visits the tab host's tabs by index from 0 upward. For each tab it prints the
 * tag, any screen the switch started, a text dump of the tab content made by describe(), and
 * writes a PNG of the whole window. describe() walks the view tree depth-first into one shared
 * StringBuilder, so the dump follows layout order.
 */
package com.dalretia.jdqd;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dalretia.jdqd.a_ui.HomeActivity;
import com.dalretia.jdqd.a_ui.view.CommonTabHost;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): launches HomeActivity as the launcher does, against the server
 * stand-ins on loopback, prints what each tab shows and saves a screenshot of each tab in
 * target/start/. Not part of the test run (its name is not a test's); run with -Dtest=AppStart.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart extends StandInTest {

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.dalretia.jdqd", HomeActivity.class.getName());
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, launch).setup();
        HomeActivity home = controller.get();
        settle();
        CommonTabHost tabs = home.findViewById(android.R.id.tabhost);
        File dir = new File("target/start");
        dir.mkdirs();
        // The loop has no bound of its own: it ends only when getCurrentTabTag() returns null
        // right after the switch.
        for (int i = 0; ; i++) {
            tabs.setCurrentTab(i);
            if (tabs.getCurrentTabTag() == null) break;
            settle();
            System.out.println("== tab " + i + ": " + tabs.getCurrentTabTag());
            // getNextStartedActivity() removes the intent it returns, so a screen started by one
            // tab is not reported again under the next tab.
            Intent next = shadowOf(home).getNextStartedActivity();
            if (next != null) System.out.println("   opens " + next.getComponent().getShortClassName());
            StringBuilder sb = new StringBuilder();
            describe(home.findViewById(R.id.realtabcontent), sb);
            System.out.println(sb);
            View root = home.getWindow().getDecorView();
            // The qualifiers give 360×640dp at xhdpi, 2 px per dp, so the bitmap is 720×1280 px;
            // the NATIVE graphics mode is what lets draw() paint real pixels into it.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File(dir, "tab" + i + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("   screenshot " + png.getPath());
        }
    }

    private static void describe(View v, StringBuilder sb) {
        // An invisible or gone view is skipped together with its whole subtree, so hidden parts
        // add nothing to the dump.
        if (v == null || v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append("   ").append(((TextView) v).getText().toString().replace('\n', ' ')).append('\n');
        } else if (v instanceof RecyclerView && ((RecyclerView) v).getAdapter() != null) {
            // A list is reported by its adapter's count, which includes rows not laid out; the
            // rows that are laid out are still visited below and print their own text.
            sb.append("   [list of ").append(((RecyclerView) v).getAdapter().getItemCount()).append(" rows]\n");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) describe(((ViewGroup) v).getChildAt(i), sb);
        }
    }
}
