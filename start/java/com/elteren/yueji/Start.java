package com.elteren.yueji;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.StandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * README's start: runs the app as a phone does. It starts the stand-in server, launches the
 * launcher alias under Robolectric, taps the texts of -Dtaps in order ("back" presses the back
 * key), saves the screen to target/start.png and prints its texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
public class Start {
    @Test
    public void start() throws Exception {
        StandIn.start();
        AppDriver app = AppDriver.launch();
        for (String tap : System.getProperty("taps", "").split(",")) {
            if (tap.trim().equals("back")) app.back();
            else if (!tap.isBlank()) app.tap(tap.trim());
        }
        for (int round = 0; round < 10; round++) app.settle();
        List<View> windows = app.roots();
        View screen = windows.get(windows.size() - 1);
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The activity first, then its dialogs in the order they opened: centred, or at the bottom
        // when their window asks for it.
        for (int index = windows.size() - 1; index >= 0; index--) {
            View window = windows.get(index);
            boolean bottom = window.getLayoutParams() instanceof WindowManager.LayoutParams
                    && (((WindowManager.LayoutParams) window.getLayoutParams()).gravity
                    & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM;
            int save = canvas.save();
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight()
                    - window.getHeight()) / (bottom ? 1f : 2f));
            window.draw(canvas);
            canvas.restoreToCount(save);
        }
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(app.top().getClass().getSimpleName() + " · " + png.getAbsolutePath());
        for (String text : app.texts()) System.out.println(text);
    }
}
