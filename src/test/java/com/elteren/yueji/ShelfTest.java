package com.elteren.yueji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * Jobs 9 and 10 from the launcher: works added through the editor show on the shelf, which
 * filters, sorts, searches and deletes them, and opens the compact footprint form.
 */
@RunWith(RobolectricTestRunner.class)
public class ShelfTest {
    /** A new user with every first-use guide already seen, so none covers the views. */
    static AppDriver signedUp() throws Exception {
        AppDriver app = AppDriver.signUp();
        for (String[] item : OnboardingCatalog.ITEMS) InstallGuides.finish(app.top(), item[0]);
        return app;
    }

    /**
     * From a bottom page, shows the shelf again, so works made through the store are listed, and
     * opens the work's detail page.
     */
    static void detail(AppDriver app, String title) {
        app.tap("设置");
        app.tap("书架");
        app.tap(title);
        app.waitFor("关联作品");
    }

    @Test
    public void addedWorksAreFilteredSortedSearchedAndDeleted() throws Exception {
        AppDriver app = signedUp();
        Store store = ((MainActivity) app.top()).store;
        app.tap("添加作品");
        app.tap("电影");
        app.type("导演", "郑一");
        app.tap("保存");
        assertEquals("请填写作品名", ShadowToast.getTextOfLatestToast());
        app.type("作品名", "晚班列车");
        app.tap("保存");
        app.waitFor("郑一 · 电影 · 想看");
        app.tap("添加作品");
        app.type("作品名", "雾港来信");
        app.type("作者", "林未央");
        app.tap("在读");
        app.tap("保存");
        app.waitFor("林未央 · 书籍 · 进行中");
        List<Store.Work> works = store.works();
        assertEquals(2, works.size());
        assertEquals("书籍", works.get(0).type);
        assertEquals("进行中", works.get(0).current.status);
        assertEquals("电影", works.get(1).type);
        assertEquals("郑一", works.get(1).creator);

        app.tap("筛选");
        app.tap("进行中");
        app.tap("作品名");
        app.tap("完成");
        assertNull(app.find("晚班列车"));
        app.tap("筛选");
        app.tap("进行中");
        app.tap("完成");
        List<String> texts = app.texts();
        assertTrue(texts.indexOf("晚班列车") < texts.indexOf("雾港来信"));

        app.tap("搜索");
        app.type("搜索作品", "wglx");
        app.until(() -> app.find("晚班列车") == null);
        assertNotNull(app.find("雾港来信"));
        assertNull(app.find("晚班列车"));
        app.tap("取消");

        app.hold("晚班列车");
        app.tap("删除");
        app.tap("确定");
        app.until(() -> app.find("晚班列车") == null);
        assertEquals(1, store.works().size());
        assertNull(app.find("晚班列车"));
        // Each row opens the compact footprint form.
        app.tap("记足迹");
        app.waitFor("记录足迹 · 雾港来信");
    }
}
