package com.elteren.yueji;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/** Job 24: a palette chosen in settings → 外观 shows on every page; gated items prompt a Free user. */
@RunWith(RobolectricTestRunner.class)
public class AppearanceTest {
    @Test
    public void aPaletteAppliesAcrossPagesAndGatedItemsPrompt() throws Exception {
        AppDriver app = AppDriver.signUp();
        app.tap("设置");
        app.tap("外观");
        app.tap("App 主题：蓝调玫瑰");
        app.tap("海岸暮色");
        app.waitFor("App 主题：海岸暮色");
        app.tap("自定义主题");
        app.waitFor("自定义 App 主题仅 Beta 和 Pro 可用");
        app.tap("继续使用免费版");
        // The stand-in font host has no file of the fixed size and SHA-256.
        app.tap("霞鹜文楷");
        app.waitFor("字体下载未完成");
        app.tap("使用系统字体");
        // A prompt closed less than 800 ms ago holds back the next one.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        app.tap("桌面图标：默认图标");
        app.tap("雾蓝樱粉");
        app.waitFor("桌面图标切换为 Pro 专属功能");
        app.tap("继续使用免费版");
        // The editor behind the gates refuses text without contrast, and saving meets the
        // capacity check.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        ((MainActivity) app.top()).appearance.editor();
        app.type("主题名称", "夜读");
        app.tap("文字  #2D3440");
        app.type("文字", "#EEEEEE");
        app.tap("确定");
        app.tap("保存并使用");
        app.waitFor("文字与背景、卡片的对比度需达到 4.5:1");
        app.tap("文字  #EEEEEE");
        app.type("文字", "#111111");
        app.tap("确定");
        app.tap("保存并使用");
        app.waitFor("自定义 App 主题仅 Beta 和 Pro 可用");
        app.tap("继续使用免费版");
        assertEquals("", AppStorage.preferences(app.top(), "MainActivity").getString("theme_palettes_v3", ""));
        app.back();
        app.back();
        assertEquals(ThemePalette.SEA_DUSK.text, ((TextView) app.find("外观")).getCurrentTextColor());
        for (String page : new String[]{"书架", "日历", "摘抄", "统计"}) {
            app.tap(page);
            // The tab of the page shown takes the palette's accent, the others its muted text.
            assertEquals(ThemePalette.SEA_DUSK.primary, ((TextView) app.find(page)).getCurrentTextColor());
            assertEquals(ThemePalette.SEA_DUSK.muted, ((TextView) app.find("设置")).getCurrentTextColor());
        }
        app.tap("书架");
        app.waitFor("还没有作品");
        assertEquals(ThemePalette.SEA_DUSK.muted, ((TextView) app.find("还没有作品")).getCurrentTextColor());
    }
}
