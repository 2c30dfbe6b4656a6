package com.elteren.yueji;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import com.elteren.yueji.entitlement.FeatureGate;
import java.util.Calendar;
import java.util.Locale;
import java.util.function.Consumer;

/**
 * TXT 阅读器：底部面板（目录 / 进度 / 主题）与摘抄、积累的编辑底栏。
 */
public final class TxtReaderActivity extends Activity {
    private int accent;
    private int background;
    private int ink;

    private Store store;
    private long workId;

    private boolean readerGuideActive;
    private Dialog readerGuidePanelDialog;
    private View readerGuidePanelTarget;
    private View readerGuidePanelGestureTarget;

    private void addAccumulation(String fallback, String meaning) {
        Store.Work w = store.work(workId);
        LinearLayout f = column();
        f.setPadding(dp(4), 0, dp(4), dp(2));
        EditText word = noteField(f, "字词", fallback, false);
        LinearLayout meaningRow = row();
        meaningRow.setGravity(Gravity.CENTER_VERTICAL);
        meaningRow.addView(label("释义", 12, true), new LinearLayout.LayoutParams(0, dp(44), 1));
        TextView copyMeaning = button("复制海词释义", () -> {});
        meaningRow.addView(copyMeaning);
        f.addView(meaningRow);
        EditText m = noteInput(f, "释义", "", true);

        String[] cachedMeaning = {meaning};
        String[] cachedWord = {fallback};
        WebView[] lookup = {null};
        Runnable fillMeaning = () -> {
            m.setText(cachedMeaning[0]);
            m.setSelection(m.length());
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (clipboard != null) clipboard.setPrimaryClip(ClipData.newPlainText("海词释义", cachedMeaning[0]));
            Toast.makeText(this, "已填入并复制海词释义", Toast.LENGTH_SHORT).show();
        };
        copyMeaning.setOnClickListener(v -> {
            String term = word.getText().toString().trim();
            if (term.isEmpty()) {
                word.setError("请填写字词");
                return;
            }
            if (!term.equals(cachedWord[0])) cachedMeaning[0] = "";
            if (!cachedMeaning[0].isEmpty()) {
                fillMeaning.run();
                return;
            }
            copyMeaning.setText("获取中…");
            copyMeaning.setEnabled(false);
            WebView requester = new WebView(this);
            requester.setVisibility(View.INVISIBLE);
            requester.getSettings().setJavaScriptEnabled(true);
            lookup[0] = requester;
            f.addView(requester, new LinearLayout.LayoutParams(dp(1), dp(1)));
            Consumer<String> finish = result -> {
                if (lookup[0] != requester) return;
                lookup[0] = null;
                f.removeView(requester);
                requester.destroy();
                copyMeaning.setText("复制海词释义");
                copyMeaning.setEnabled(true);
                if (result.isEmpty()) {
                    Toast.makeText(this, "暂未获取到海词释义", Toast.LENGTH_SHORT).show();
                } else if (term.equals(word.getText().toString().trim())) {
                    cachedMeaning[0] = result;
                    cachedWord[0] = term;
                    fillMeaning.run();
                }
            };
            requester.setWebViewClient(new WebViewClient() {
                @Override public void onPageFinished(WebView view, String url) {
                    view.evaluateJavascript(haiciMeaningScript(),
                            payload -> finish.accept(lookupTextResult(payload)));
                }
                @Override public void onReceivedError(WebView view, WebResourceRequest request,
                        WebResourceError error) {
                    if (request.isForMainFrame()) finish.accept("");
                }
            });
            requester.loadUrl(lookupAddress(0, term).toString());
            requester.postDelayed(() -> finish.accept(""), 8000);
        });
        Dialog[] sheet = {null};
        sheet[0] = noteSheet("《" + w.title + "》积累", f, 230, "保存积累", () -> {
            String s = word.getText().toString().trim();
            if (s.isEmpty()) {
                word.setError("请填写字词");
                return;
            }
            Store.Quote c = new Store.Quote();
            c.workId = workId;
            c.kind = "accumulation";
            c.body = s;
            c.comment = m.getText().toString().trim();
            c.day = MainActivity.today();
            store.saveQuote(c);
            sheet[0].dismiss();
            Toast.makeText(this, "积累已保存", Toast.LENGTH_SHORT).show();
        }, () -> {
            WebView requester = lookup[0];
            if (requester != null) {
                f.removeView(requester);
                requester.destroy();
                lookup[0] = null;
            }
        }, true);
    }

    private EditText noteField(LinearLayout host, String label, String value, boolean multi) {
        host.addView(label(label, 12, true));
        return noteInput(host, label, value, multi);
    }

    private EditText noteInput(LinearLayout host, String hint, String value, boolean multi) {
        EditText edit = new EditText(this);
        edit.setText(value);
        edit.setHint(hint);
        edit.setTextColor(ink);
        edit.setHintTextColor(ThemePalette.mix(ink, background, 0.55f));
        edit.setTextSize(15);
        edit.setSingleLine(!multi);
        if (multi) edit.setMinLines(2);
        edit.setPadding(dp(12), dp(7), dp(12), dp(7));
        edit.setMinHeight(dp(48));
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(ThemePalette.mix(background, ink, 0.94f));
        shape.setCornerRadius(dp(10));
        edit.setBackground(shape);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(4);
        params.bottomMargin = dp(8);
        host.addView(edit, params);
        return edit;
    }

    private TextView noteDate(LinearLayout host, String value) {
        host.addView(label("日期", 12, true));
        TextView date = label(value, 15, false);
        date.setGravity(Gravity.CENTER_VERTICAL);
        date.setTag("reader-note-date");
        date.setPadding(dp(12), 0, dp(12), 0);
        date.setMinHeight(dp(48));
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(ThemePalette.mix(background, ink, 0.94f));
        shape.setCornerRadius(dp(10));
        date.setBackground(shape);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(4);
        host.addView(date, params);
        date.setOnClickListener(v -> {
            Calendar calendar = Calendar.getInstance();
            String[] parts = date.getText().toString().split("-");
            if (parts.length == 3) {
                calendar.set(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1,
                        Integer.parseInt(parts[2]));
            }
            new DatePickerDialog(this, (picker, year, month, day) -> date.setText(String.format(
                    Locale.US, "%04d-%02d-%02d", year, month + 1, day)), calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
        });
        return date;
    }

    private Dialog noteSheet(String title, LinearLayout content, int defaultHeight, String action,
            Runnable save, Runnable finish) {
        return noteSheet(title, content, defaultHeight, action, save, finish, false);
    }

    private Dialog noteSheet(String title, LinearLayout content, int defaultHeight, String action,
            Runnable save, Runnable finish, boolean fitContent) {
        Dialog dialog = new Dialog(this);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(content);
        LinearLayout panel = new LinearLayout(this) {
            @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                if (fitContent && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
                    scroll.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                    int chromeHeight = getMeasuredHeight() - scroll.getMeasuredHeight();
                    scroll.getLayoutParams().height = Math.min(scroll.getMeasuredHeight(),
                            Math.max(dp(60),
                                    MeasureSpec.getSize(heightMeasureSpec) - chromeHeight - dp(12)));
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        };
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(20), dp(18), dp(20), dp(20));
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(ThemePalette.mix(background, ink, 0.97f));
        shape.setCornerRadii(new float[]{dp(24), dp(24), dp(24), dp(24), 0, 0, 0, 0});
        panel.setBackground(shape);
        LinearLayout head = row();
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView heading = label(title, fitContent ? 17 : 19, true);
        heading.setMaxLines(fitContent ? 1 : 2);
        if (fitContent) heading.setEllipsize(TextUtils.TruncateAt.END);
        head.addView(heading, new LinearLayout.LayoutParams(0, dp(48), 1));
        if (!fitContent) head.addView(button("关闭", dialog::dismiss));
        panel.addView(head);
        int maxContent = getResources().getDisplayMetrics().heightPixels;
        int contentHeight = fitContent
                ? ViewGroup.LayoutParams.WRAP_CONTENT
                : Math.min(dp(defaultHeight), Math.max(dp(160), maxContent - dp(220)));
        panel.addView(scroll, new LinearLayout.LayoutParams(-1, contentHeight));
        TextView primary = label(action, 15, true);
        primary.setGravity(Gravity.CENTER);
        primary.setTextColor(ThemePalette.onColor(accent, ink));
        primary.setMinHeight(dp(48));
        GradientDrawable s = new GradientDrawable();
        s.setColor(accent);
        s.setCornerRadius(dp(12));
        primary.setBackground(s);
        primary.setOnClickListener(v -> save.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(48));
        params.topMargin = dp(18);
        panel.addView(primary, params);
        FrameLayout root = new FrameLayout(this);
        root.addView(panel, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        String[] initialState = {noteSignature(content)};
        Runnable requestClose = () -> {
            if (fitContent && !initialState[0].equals(noteSignature(content))) {
                AlertDialog confirmation = readerAlert().setTitle("保存修改？")
                        .setMessage("当前填写的内容尚未保存。")
                        .setNegativeButton("不保存", (choice, which) -> dialog.dismiss())
                        .setNeutralButton("继续编辑", null)
                        .setPositiveButton("保存", (choice, which) -> save.run())
                        .create();
                watchDialog(confirmation, null);
                confirmation.show();
                return;
            }
            dialog.dismiss();
        };
        root.setOnClickListener(v -> requestClose.run());
        panel.setOnClickListener(v -> {});
        if (fitContent) {
            // 返回键抬起时与点空白一样，先检查未保存的修改
            dialog.setOnKeyListener((d, keyCode, event) -> {
                if (keyCode != KeyEvent.KEYCODE_BACK) return false;
                if (event.getAction() == KeyEvent.ACTION_UP) requestClose.run();
                return true;
            });
        }
        dialog.setContentView(root);
        watchDialog(dialog, finish);
        dialog.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setGravity(Gravity.BOTTOM);
            dialog.getWindow().setLayout(-1, -1);
            PageTransitions.dialog(dialog.getWindow());
            dialog.getWindow().getDecorView().setSystemUiVisibility(
                    systemBarFlags() & ~(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN));
            dialog.getWindow().setStatusBarColor(background);
            dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            int baseHeight = scroll.getLayoutParams().height;
            if (!fitContent) root.addOnLayoutChangeListener((v, left, top, right, bottom,
                    oldLeft, oldTop, oldRight, oldBottom) -> {
                int rootHeight = v.getHeight();
                int required = panel.getMeasuredHeight() - scroll.getMeasuredHeight();
                int keepVisible = dp(60);
                int height = Math.min(baseHeight, Math.max(keepVisible,
                        rootHeight - required - dp(12)));
                ViewGroup.LayoutParams parameters = scroll.getLayoutParams();
                if (parameters.height == height) return;
                parameters.height = height;
                scroll.setLayoutParams(parameters);
            });
        }
        return dialog;
    }

    private String noteSignature(View view) {
        StringBuilder result = new StringBuilder();
        // 收集输入框与日期的当前值，用于判断是否有未保存的修改
        if (view instanceof EditText || "reader-note-date".equals(view.getTag())) {
            result.append(((TextView) view).getText()).append('\u0000');
        }
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                result.append(noteSignature(((ViewGroup) view).getChildAt(index)));
            }
        }
        return result.toString();
    }

    private void showPanel(int idx) {
        Dialog dialog = new Dialog(this);
        LinearLayout root = column();
        root.setPadding(0, dp(18), 0, 0);
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(ThemePalette.mix(background, ink, .94f));
        shape.setCornerRadii(new float[]{dp(18), dp(18), dp(18), dp(18), 0, 0, 0, 0});
        root.setBackground(shape);
        LinearLayout head = row();
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(dp(16), 0, dp(16), 0);
        TextView title = label("", 19, true);
        head.addView(title, new LinearLayout.LayoutParams(0, dp(48), 1));
        root.addView(head);
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(false);
        scroll.setPadding(dp(16), 0, dp(16), 0);
        LinearLayout body = column();
        body.setPadding(0, 0, 0, 0);
        scroll.addView(body);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, panelHeight(idx)));
        LinearLayout nav = row();
        nav.setGravity(Gravity.CENTER);
        nav.setPadding(dp(5), dp(2), dp(5), dp(2));
        Runnable refresh = () -> {
            shape.setColor(ThemePalette.mix(background, ink, .94f));
            title.setTextColor(ink);
            for (int index = 0; index < nav.getChildCount(); index++) nav.getChildAt(index).invalidate();
            if (dialog.getWindow() != null) {
                dialog.getWindow().setNavigationBarColor(background);
                dialog.getWindow().getDecorView().setSystemUiVisibility(systemBarFlags());
            }
        };
        FrameLayout photo = new FrameLayout(this);
        photo.addView(iconButton(7, "从图库新建阅读背景（Pro）",
                () -> choosePhotoBackground(body, refresh, dialog)),
                new FrameLayout.LayoutParams(dp(48), dp(48)));
        View badge = MembershipWidgets.icon(this,
                FeatureGate.allowed(this, "reading.photo_background") ? "crown" : "lock", accent);
        FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(dp(12), dp(12), Gravity.END | Gravity.TOP);
        badgeParams.topMargin = dp(2);
        photo.addView(badge, badgeParams);
        badge.setContentDescription("查看阅读器自定义图片背景权益");
        badge.setOnClickListener(v -> Membership.describe(this, "reading.photo_background"));
        head.addView(photo, new LinearLayout.LayoutParams(dp(48), dp(48)));
        title.setTag(photo);
        String[] names = {"目录", "进度", "主题"};
        int[] icons = {3, 4, 5};
        for (int index = 0; index < names.length; index++) {
            int id = index;
            nav.addView(iconButton(icons[index], names[index],
                    () -> fillPanel(id, title, body, scroll, dialog, refresh)),
                    new LinearLayout.LayoutParams(0, dp(52), 1));
        }
        root.addView(nav, new LinearLayout.LayoutParams(-1, dp(56)));
        if (readerGuideActive) {
            FrameLayout positioner = new FrameLayout(this);
            positioner.addView(root, new FrameLayout.LayoutParams(
                    -1, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
            dialog.setContentView(positioner);
        } else {
            dialog.setContentView(root);
        }
        watchDialog(dialog, null);
        dialog.show();
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.getWindow().setLayout(-1, readerGuideActive
                ? WindowManager.LayoutParams.MATCH_PARENT
                : WindowManager.LayoutParams.WRAP_CONTENT);
        fillPanel(idx, title, body, scroll, dialog, refresh);
        if (readerGuideActive) {
            readerGuidePanelDialog = dialog;
            readerGuidePanelTarget = root;
            if (idx == 2 && body.getChildCount() > 1
                    && body.getChildAt(1) instanceof LinearLayout) {
                LinearLayout palette = (LinearLayout) body.getChildAt(1);
                readerGuidePanelGestureTarget = palette.getChildAt(
                        Math.min(2, palette.getChildCount() - 1));
            } else if (idx == 1) {
                readerGuidePanelGestureTarget = root;
            } else {
                readerGuidePanelGestureTarget = body.getChildCount() > 2
                        ? body.getChildAt(2)
                        : scroll;
            }
        }
    }
}
