/*
 * Holds the fixed onboarding lesson texts and looks up the message to show for a lesson key. Each
 * row of the table is read by a linear scan in message, which accepts versioned keys by dropping a
 * trailing version suffix before matching.
 */
package com.elteren.yueji;

final class OnboardingCatalog {
    private OnboardingCatalog() {}

    /**
     * Each row has four columns: the lesson key, a short title, a phrase for when the lesson
     * applies, and the message body. The code here reads only index 0 (the key) and index 3 (the
     * message), so any new row must keep the key first and the message fourth.
     */
    static final String[][] ITEMS = {
            {"guide_shelf", "书架：类型与新增", "首次进入个人书架",
                "点击“全部作品”切换类型；可在“设置 → 作品类别”隐藏不需要的类型。点击“＋”添加作品，长按“＋”批量新增；在书架顶部下拉进入作品回顾。"},
            {"guide_work", "新增作品：基本填写", "首次打开新增作品页",
                "先选类型，再填写作品名；类型可在设置中自定义。书籍可导入文件自动填写作品名，也可搜索资料库，或粘贴分享链接后识别。右上角“⋯ → 从文字导入资料”可识别粘贴的文字、表格或 JSON；也可复制 AI 提示词，将 AI 返回的资料粘贴回来，填入表单后核对。"},
            {"guide_detail", "作品详情：足迹与计时", "首次打开作品详情",
                "右上角可编辑作品、管理清单及关联作品；点击创作者进入人物主页。👑计时记录实际用时，内置阅读器会自动计时。左滑进入摘抄页，长按足迹生成卡片。"},
            {"guide_calendar", "足迹日历", "首次打开足迹日历",
                "点击日期查看记录；双指向内捏合切换年历。右上角切换封面／作品名及筛选，双击年月标题回到当月。"},
            {"guide_scene_stats", "统计时间页：热力图", "首次打开统计时间页",
                "颜色深浅表示记录活跃程度，点击日期查看明细。"},
            {"guide_scene_timeline", "时间线", "首次进入时间线页",
                "点击年月标题选择日期；右侧日期索引条出现时，可滑动它快速定位当天记录。"},
            {"guide_scene_quotes", "摘抄页", "首次进入摘抄页",
                "右上角可导入或搜索摘抄；查看某一部作品的摘抄，可在作品详情页左滑进入。"},
            {"guide_scene_density", "封面密度", "首次切换到封面布局",
                "双指捏合可调整封面密度。"},
            {"guide_scene_search", "书架搜索", "首次使用书架搜索",
                "可搜索作品名、创作者、标签、题材或平台，也支持拼音和首字母。"},
            {"guide_scene_filter", "筛选与排序", "首次打开筛选面板",
                "作品状态可多选；切换排序方式，并按需开启“按年显示”。"},
            {"guide_scene_bulk", "批量选择作品", "首次添加作品成功后",
                "长按作品进入批量选择；可加入清单、删除作品或批量标为已审核。"},
            {"guide_scene_batch", "批量导入", "首次进入批量导入",
                "每行一部作品，可填写作品名与平台，或粘贴分享链接；点击说明查看示例。"},
            {"guide_scene_purchase", "已购、连载与停更", "首次展开更多资料",
                "部分类型可标记已购、连载或停更；标记已购后长按可修改购入月份。"},
            {"guide_scene_serial", "连载作品标记完结", "首次出现“连载中”标记",
                "长按“连载中”可标记为完结。"},
            {"guide_footprint", "足迹状态、进度与评分", "首次添加足迹",
                "按实际状态填写进度；有总量时可拖动滑条。已完成或放弃时可评分。日期可只记年份、月份，或具体日期与时间。"},
            {"guide_scene_duration", "手填时长", "首次填写足迹感想",
                "例如输入“计时：30分钟”或“t:30min”，会计入时长统计。"},
            {"guide_scene_timer", "实际计时", "首次启动计时",
                "后台或锁屏仍会计时；不要强行清理应用，结束后及时保存足迹。"},
            {"guide_scene_receipt", "作品回顾", "首次保存作品后",
                "书架顶部下拉可进入作品回顾，支持小票与数据仪表盘两种样式。"},
            {"guide_scene_checkin", "足迹打卡", "首次保存足迹后",
                "长按现有足迹，可生成足迹打卡图片。"},
            {"guide_scene_quote_share", "摘抄图片分享", "首次保存摘抄或进入摘抄批选时",
                "可将摘抄制成图片；批选后支持分享多条摘抄。"},
            {"guide_scene_category", "自定义类别", "首次使用类别字段设置",
                "可选择显示哪些资料字段，或修改字段名称；隐藏字段不会删除原有内容。"},
            {"guide_scene_tags", "二级标签", "首次打开清单页且尚未开启时",
                "👑可以在设置中开启二级标签，让标签按上下级整理。"},
            {"guide_scene_ticket", "电影票根", "首次打开票根裁剪",
                "拖动四角定位票根，支持缩放、移动与旋转；核对选区后保存。"},
            {"guide_scene_rankings", "人物榜与年度榜", "空榜或未达到入榜条件时",
                "人物榜需完成并评分至少两部作品；复刷次数不包含首次完成。"},
            {"guide_scene_webdav", "WebDAV 备份", "首次配置或恢复时",
                "登录不等于自动备份，需要手动上传；恢复会替换当前记录，请务必核对。绑定成功后可设置备份提醒。"},
            {"guide_scene_invitation", "邀请码补填提醒", "注册后24小时内，尚未填写时",
                "填写邀请码可获得14天免费 Pro，也可以分享自己的邀请码参与激励计划。可关闭，已填写或过期后不再提醒。"}
    };

    /**
     * Maps a lesson key to its message, for example "guide_shelf_v2" becomes "guide_shelf" and
     * returns that row's text. The regex is anchored at the end, so only a final "_v" plus digits
     * is removed and "guide_v2_x" stays unchanged.
     */
    static String message(String lesson) {
        // Lesson keys may carry a version suffix such as "_v2".
        String key = lesson.replaceAll("_v[0-9]+$", "");
        // Linear scan in table order; if two rows shared a key, the first one would win.
        for (String[] item : ITEMS) {
            if (item[0].equals(key)) return item[3];
        }
        // A key with no matching row is a programming error, so this throws instead of returning
        // null, and the hint popup would fail while it is being built.
        throw new IllegalArgumentException("Unknown onboarding lesson: " + lesson);
    }
}
