/*
 * Runs the single test start() through JUnitCore from main, passing the activity's simple name in
 * the "screen" system property, since a JUnit test takes no arguments. start() builds the activity
 * fully, lets AndroidHost settle, and prints the title and every non-empty TextView text, depth
 * first. It then draws the decor view into a bitmap and saves it as a PNG. The exit code is 0 only
 * when the test passed.
 */
package com.zenleren.classic_country_music_app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the player screen named by the argument under Robolectric, with {@link AndroidHost}
 * doing Android's part, then prints what the screen shows and writes target/SCREEN.png.
 * mvn -q test-compile exec:java -Dexec.args=Audioplayer_1595671761_1eb15c4b5f
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    public static void main(String[] args) {
        // Must be set before runClasses, because the test reads the property while it runs.
        System.setProperty("screen", args.length > 0 ? args[0] : "Audioplayer_1595671761_1eb15c4b5f");
        Result result = JUnitCore.runClasses(Launch.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        String screen = System.getProperty("screen");
        // Created before the activity, so the cache binding and storage state are in place when
        // the activity starts.
        AndroidHost host = new AndroidHost();
        Activity activity = Robolectric.buildActivity((Class<Activity>) Class.forName(
                "com.zenleren.classic_country_music_app." + screen)).setup().get();
        host.settle();

        View root = activity.getWindow().getDecorView();
        System.out.println(activity.getTitle());
        print(root);
        // Sized from the decor view, which has its size once settle has let it lay out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/" + screen + ".png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote target/" + screen + ".png");
    }

    private static void print(View view) {
        // Only text views with text are printed; the children of every ViewGroup are visited in
        // order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
        }
    }
}
