package com.mivorio.dev130378.app230055;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import com.mivorio.dev130378.app230055.stubs.StationServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The program's start (not a test): starts the station screen named on the command line under
 * Robolectric as Android starts it from its launcher entry, prints what it shows and writes a PNG
 * of it to target/screens/. Run it with ./start Radio14906.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenLauncher {

    public static void main(String[] args) {
        // JUnitCore calls start with no arguments, so the name travels in this property. With no
        // argument the name is empty, and since no class name ends with ".", start throws.
        System.setProperty("screen", args.length > 0 ? args[0] : "");
        Result result = new JUnitCore().run(ScreenLauncher.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Failure traces are already printed to stderr above; the exit code alone tells a script
        // whether the run worked.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen");
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        Intent start = null;
        // The "." before the name keeps a shorter name from matching a longer one: "Radio4906"
        // does not match a class ending in ".Radio14906". If several entries match, the last one
        // is kept.
        for (ResolveInfo entry : context.getPackageManager().queryIntentActivities(launcher, 0)) {
            if (entry.activityInfo.name.endsWith("." + screen)) {
                start = new Intent(launcher).setClassName(context, entry.activityInfo.name);
            }
        }
        if (start == null) {
            throw new IllegalArgumentException("No launcher entry for screen '" + screen + "'");
        }
        // asSubclass throws a ClassCastException when the matched entry is not a MivorioActivity.
        Class<? extends MivorioActivity> type = Class.forName(start.getComponent().getClassName())
                .asSubclass(MivorioActivity.class);
        // The screen with the services it binds and starts run as Android runs them, and the
        // stand-in for the stations' web servers.
        StationServer server = ScreenHarness.startServer();
        try {
            // launch runs the services the screen starts before returning, so show sees the rows
            // already loaded.
            show(screen, new ScreenHarness<>(type).launch().screen);
        } finally {
            server.stop();
        }
    }

    private static void show(String screen, Activity activity) throws Exception {
        Context context = activity;
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        System.out.println("Title: " + (toolbar != null ? toolbar.getTitle() : activity.getTitle()));
        System.out.println("Controls:");
        String[] controls = { "track_title", "prev", "play", "pause", "stop", "next",
                "indicator_shuffle", "indicator_repeat", "time_current", "seekbar" };
        for (String name : controls) {
            // getIdentifier returns 0 for a name this app does not define. Names whose view this
            // screen's layout lacks give null and are skipped.
            View view = activity.findViewById(activity.getResources().getIdentifier(name, "id", context.getPackageName()));
            if (view == null) {
                continue;
            }
            // isShown is true only when the view and all its parents are visible, so a control
            // inside a hidden bar reads as hidden.
            String state = view.isShown() ? "shown" : "hidden";
            if (view instanceof TextView) {
                state += " \"" + ((TextView) view).getText() + "\"";
            } else if (view instanceof SeekBar) {
                state += " " + ((SeekBar) view).getProgress() + "/" + ((SeekBar) view).getMax();
            }
            System.out.println("  " + name + ": " + state);
        }
        RecyclerView list = activity.findViewById(R.id.recycler);
        // With no list or no adapter, the row count is 0 and nothing is listed.
        PlaylistAdapter adapter = list != null ? (PlaylistAdapter) list.getAdapter() : null;
        int rows = adapter != null ? adapter.getItemCount() : 0;
        System.out.println("Rows: " + rows);
        for (int i = 0; i < rows; i++) {
            System.out.println("  " + (i + 1) + ". " + adapter.getItem(i).title);
        }

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the size of the decor view as laid out by setup. Native graphics mode
        // makes the draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screens/" + screen + ".png");
        // mkdirs creates target/screens when it is missing; an existing folder is left as it is.
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getPath());
    }
}
