/*
 * Starts the app's launcher activity under Robolectric as a launcher tap would, lets its startup
 * work run, then records the window: its visible texts go to screen.txt and a PNG of it to
 * screen.png, both under target/start, and the texts are also printed.
 */
package testing;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

/**
 * The README's start command: launches the manifest's launcher activity the way the host does,
 * with the sticker-server stand-in running, and writes what the screen shows under target/start.
 */
public class StartApp extends AppTest {
    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
        // With no launcher activity in the manifest, found is empty and get(0) throws; with
        // several, the first one the package manager returns is used.
        String name = found.get(0).activityInfo.name;
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
        // Passing the launch intent makes getIntent() in the activity return it; setup() takes the
        // activity through create, start and resume until it is visible.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, launch).setup();
        waitFor(() -> true);
        Thread.sleep(1500);
        waitFor(() -> true);
        View root = controller.get().getWindow().getDecorView();
        File out = new File("target/start");
        out.mkdirs();
        Files.write(new File(out, "screen.txt").toPath(), String.join("\n", visibleTexts(root)).getBytes("UTF-8"));
        try (FileOutputStream png = new FileOutputStream(new File(out, "screen.png"))) {
            screenshot(root).compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("Started " + name + "; screen written to " + out.getAbsolutePath());
        System.out.println(String.join("\n", visibleTexts(root)));
    }
}
