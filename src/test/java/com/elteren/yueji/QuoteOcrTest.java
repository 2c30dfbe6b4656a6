/*
 * Reads text from generated photos in the excerpt editor. photo draws lines onto a white PNG and
 * returns its file URI, which the test hands back as the picker's result. remaining polls the
 * quota view until it shows the expected count. A blank photo must leave the excerpt.ocr quota
 * whole, and a two-line photo must fill the body and spend one use.
 */
package com.elteren.yueji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** Job 14: a photo of printed Chinese read into the excerpt field, counted as excerpt.ocr. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuoteOcrTest {
    /** A photo of lines in the system's CJK sans serif, black on white. */
    static Uri photo(String... lines) throws Exception {
        // Height grows by 90 px per line above a 120 px base: two lines give a 900 by 300 image,
        // and no lines give a blank 900 by 120 one.
        Bitmap bitmap = Bitmap.createBitmap(900, 120 + 90 * lines.length, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(52);
        // Baselines sit at 110, 200 and so on, 60 px from the left, so each line stays inside its
        // own 90 px band.
        for (int line = 0; line < lines.length; line++) canvas.drawText(lines[line], 60, 110 + 90 * line, paint);
        File file = File.createTempFile("photo", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    static long remaining(AppDriver app, String feature, long expected) {
        long remaining = -1;
        // Runs up to 200 settle rounds and returns the last value read, so on a timeout the
        // caller's assertEquals reports the count actually shown. Starting from -1 forces at least
        // one read for any count of zero or more.
        for (int round = 0; round < 200 && remaining != expected; round++) {
            app.settle();
            remaining = QuotaViews.read(app.top(), feature).remaining;
        }
        return remaining;
    }

    @Test
    public void textFromAPhotoLandsInTheExcerptField() throws Exception {
        AppDriver app = AppDriver.signUp();
        QuotesTest.work(app, "活着", "余华");
        app.tap("摘抄");
        app.tap("＋");
        app.waitFor("活着");
        app.tap("活着");
        // A blank photo finds nothing: the use goes back.
        ShadowToast.reset();
        app.tap("识别图片文字");
        app.answer(Activity.RESULT_OK, new Intent().setData(photo()));
        app.waitForToast("未识别到文字，请换一张更清晰的图片");
        assertEquals(10, remaining(app, "excerpt.ocr", 10));

        app.tap("识别图片文字");
        app.answer(Activity.RESULT_OK, new Intent().setData(photo("人生没有白走的路，", "每一步都算数。")));
        app.waitFor("全部填入");
        app.tap("全部填入");
        String read = app.input("摘抄内容").getText().toString();
        assertTrue(read, read.startsWith("人生没有白走的路，"));
        assertTrue(read, read.contains("每一步都算数"));
        // One successful read spends one use, so 10 becomes 9.
        assertEquals(9, remaining(app, "excerpt.ocr", 9));
        app.tap("保存摘抄");
        app.waitFor(read);
    }
}
