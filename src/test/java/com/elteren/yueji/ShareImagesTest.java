package com.elteren.yueji;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

/**
 * Job 15: excerpt cards and the footprint check-in (QuoteShareDialog), the work review, a list's
 * long image and the statistics report (WorkShowcaseDialog), each saved to the gallery and shared
 * through the FileProvider; the counted share quotas at the Free limits.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareImagesTest {
    static Store.Footprint footprint(Store store, Store.Work work, String day, String status, String thoughts) {
        Store.Footprint footprint = new Store.Footprint();
        footprint.workId = work.id;
        footprint.day = day;
        footprint.status = status;
        footprint.progress = 10;
        footprint.unit = "章";
        footprint.thoughts = thoughts;
        store.saveFootprint(footprint);
        return footprint;
    }

    /**
     * Waits for the labelled button to be usable: the preview is drawn. The cards' serif font
     * can't be had from the stand-in font host, so the user takes the system font.
     */
    static void ready(AppDriver app, String label) {
        for (int round = 0; round < 200 && (app.find(label) == null || !app.find(label).isEnabled()); round++) {
            if (app.find("使用系统字体") != null) app.tap("使用系统字体");
            app.settle();
        }
        assertTrue(label, app.find(label).isEnabled());
    }

    static void toast(AppDriver app, String text) {
        app.waitForToast(text);
        ShadowToast.reset();
    }

    /** The PNGs the latest share chooser hands on, all under authority. */
    static List<Uri> shared(AppDriver app, String authority) throws Exception {
        for (int round = 0; round < 200 && (app.sent().isEmpty()
                || !Intent.ACTION_CHOOSER.equals(app.sent().get(app.sent().size() - 1).getAction())); round++) app.settle();
        assertTrue(ShadowToast.getTextOfLatestToast() + " " + app.texts(), !app.sent().isEmpty()
                && Intent.ACTION_CHOOSER.equals(app.sent().get(app.sent().size() - 1).getAction()));
        Intent send = app.sent().remove(app.sent().size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        List<Uri> uris = Intent.ACTION_SEND.equals(send.getAction())
                ? List.of((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM))
                : send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        for (Uri uri : uris) {
            assertEquals(authority, uri.getAuthority());
            try (InputStream in = app.top().getContentResolver().openInputStream(uri)) {
                assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(in.readAllBytes(), 4));
            }
        }
        return uris;
    }

    /** Gallery rows written since the last call, each published in Pictures/阅记. */
    static int saved(AppDriver app) {
        ShadowContentResolver resolver = shadowOf(app.top().getContentResolver());
        int count = 0;
        for (ShadowContentResolver.InsertStatement insert : resolver.getInsertStatements()) {
            assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
            assertEquals("Pictures/阅记", insert.getContentValues().getAsString(MediaStore.Images.Media.RELATIVE_PATH));
            count++;
        }
        assertEquals(count, resolver.getUpdateStatements().size());
        resolver.getInsertStatements().clear();
        resolver.getUpdateStatements().clear();
        return count;
    }

    @Test
    public void excerptCardsAndFootprintCheckInsAreSavedAndShared() throws Exception {
        AppDriver app = ShelfTest.signedUp();
        MainActivity activity = (MainActivity) app.top();
        Store.Work work = QuotesTest.work(app, "活着", "余华");
        for (String body : new String[]{"人是为活着本身而活着的。", "少年去游荡，中年想掘藏，老年做和尚。"}) {
            Store.Quote quote = new Store.Quote();
            quote.workId = work.id;
            quote.body = body;
            quote.day = MainActivity.today();
            activity.store.saveQuote(quote);
        }
        footprint(activity.store, work, "2025-03-01", "进行中", "读到福贵回家");
        footprint(activity.store, work, "2025-03-08", "已完成", "看完了");
        app.tap("摘抄");
        app.waitFor("人是为活着本身而活着的。");
        app.tap("批选");
        app.tap("人是为活着本身而活着的。");
        app.tap("少年去游荡，中年想掘藏，老年做和尚。");
        app.tap("分享");
        app.waitFor("1 / 2");
        ready(app, "保存全部");
        app.tap("保存全部");
        toast(app, "已保存 2 张图片至相册 · 阅记");
        assertEquals(2, saved(app));
        app.tap("分享全部");
        assertEquals(2, shared(app, "com.elteren.yueji.ocrfiles").size());
        app.tap("关闭");

        // A long press on the latest footprint of the detail page makes its check-in card; the
        // arrows step to the older footprint.
        ShelfTest.detail(app, "活着");
        app.hold("2025-03-08  已完成 · 10章");
        app.waitFor("1 / 2");
        ready(app, "保存图片");
        app.tap("下一条 ›");
        app.waitFor("2 / 2");
        ready(app, "保存图片");
        app.tap("显示内容：3 项显示");
        app.tap("展示字段：  ›");
        app.tap("作者");
        assertEquals("creator", AppStorage.preferences(activity, "share_credit").getString("type_书籍", ""));
        ready(app, "保存图片");
        app.tap("保存图片");
        toast(app, "已保存 1 张图片至相册 · 阅记");
        assertEquals(1, saved(app));
        assertEquals(4, QuoteOcrTest.remaining(app, "share.footprint_checkin", 4));
        app.tap("分享图片");
        shared(app, "com.elteren.yueji.ocrfiles");
    }

    @Test
    public void workReviewListAndStatsImagesAreSavedAndShared() throws Exception {
        AppDriver app = ShelfTest.signedUp();
        Store store = ((MainActivity) app.top()).store;
        Store.Work work = QuotesTest.work(app, "活着", "余华");
        QuotesTest.work(app, "三体", "刘慈欣");
        store.setListMember(store.addList("想读"), work.id, true);
        // The shelf's pull-down opens the review of the works it shows.
        app.tap("设置");
        app.tap("书架");
        pull(app, "活着");
        ready(app, "保存当前作品图片");
        app.waitFor("1 / 2");
        saveAndShare(app, "当前作品图片", 4);
        app.tap("收起作品记录");
        app.tap("清单");
        app.tap("想读");
        app.tap("长图");
        saveAndShare(app, "清单长图", 3);
        app.tap("关闭清单长图");
        app.back();
        app.back();
        app.tap("统计");
        app.tap("生成报告");
        // List and statistics images count nothing; the work image's share still holds its use.
        saveAndShare(app, "统计长图", 3);
    }

    /** Pulls the shelf down from its top by the row that shows title. */
    private static void pull(AppDriver app, String title) {
        app.waitFor(title);
        View shelf = app.find(title);
        while (!(shelf instanceof ScrollView)) shelf = (View) shelf.getParent();
        long now = SystemClock.uptimeMillis();
        for (int[] step : new int[][]{{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 1000}, {MotionEvent.ACTION_UP, 1000}})
            shelf.dispatchTouchEvent(MotionEvent.obtain(now, now, step[0], 100, step[1], 0));
        app.settle();
    }

    /** Saves, checks what is left of the monthly work images, then shares. */
    private static void saveAndShare(AppDriver app, String label, long left) throws Exception {
        ready(app, "保存" + label);
        app.tap("保存" + label);
        toast(app, "图片已保存");
        assertEquals(1, saved(app));
        assertEquals(left, QuoteOcrTest.remaining(app, "share.work_record_image", left));
        app.tap("分享" + label);
        shared(app, "top.xiaostudio.yueji.ocrfiles");
    }

    /** A Free user's sixth check-in image in a month meets the upgrade prompt; nothing is written. */
    @Test
    public void theSixthCheckInOfAMonthMeetsThePrompt() throws Exception {
        AppDriver app = ShelfTest.signedUp();
        Store.Work work = QuotesTest.work(app, "活着", "余华");
        footprint(((MainActivity) app.top()).store, work, "2025-03-01", "进行中", "");
        ShelfTest.detail(app, "活着");
        app.hold("2025-03-01  进行中 · 10章");
        for (int image = 5; image > 0; image--) {
            ready(app, "保存图片");
            app.tap("保存图片");
            toast(app, "已保存 1 张图片至相册 · 阅记");
            assertEquals(image - 1, QuoteOcrTest.remaining(app, "share.footprint_checkin", image - 1));
        }
        saved(app);
        ready(app, "保存图片");
        app.tap("保存图片");
        app.until(() -> app.texts().stream().anyMatch(text -> text.startsWith("本月额度已用完。")));
        assertTrue(app.texts().toString(), app.texts().stream().anyMatch(text -> text.startsWith("本月额度已用完。")));
        assertEquals(0, saved(app));
    }
}
