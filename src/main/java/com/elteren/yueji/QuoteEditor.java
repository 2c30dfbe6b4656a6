package com.elteren.yueji;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.net.Uri;
import android.text.InputType;
import android.view.Gravity;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elteren.yueji.entitlement.QuotaOperation;

import java.util.Locale;

/**
 * The quote editor: an excerpt (kind quote), an accumulation or a comic plot of one work, as the
 * quote's kind says, in a bottom sheet. An excerpt can take text read from a photo (OCR, counted as
 * excerpt.ocr).
 */
final class QuoteEditor {
    private final MainActivity activity;
    /** Runs after the open editor saved or deleted its quote. */
    private Runnable saved;

    QuoteEditor(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Opens the editor of quote, or of a new excerpt of work when quote is null. The fields a kind
     * doesn't show still hold the quote's values, so a save keeps them.
     */
    void open(Store.Work work, Store.Quote quote, Runnable saved) {
        this.saved = saved;
        Store.Quote item = quote;
        if (item == null) {
            item = new Store.Quote();
            item.workId = work.id;
        }
        boolean excerpt = item.kind.equals("quote"), accumulation = item.kind.equals("accumulation");
        String noun = noun(item);
        AccountUi ui = activity.ui;
        LinearLayout form = activity.vertical();
        form.setPadding(activity.dp(20), activity.dp(16), activity.dp(20), activity.dp(16));
        form.addView(activity.text("《" + work.title + "》" + noun, 18, ui.text, true),
                new LinearLayout.LayoutParams(-1, activity.dp(48)));
        EditText input = input(form, excerpt ? "摘抄内容" : accumulation ? "字词" : noun, item.body, !accumulation);
        if (excerpt) {
            form.addView(activity.text("以 // 开头，可在书架列表展示为短句", 12, ui.muted, false));
            LinearLayout ocr = new LinearLayout(activity);
            ocr.setGravity(Gravity.CENTER_VERTICAL);
            TextView read = ui.action("识别图片文字", false);
            read.setOnClickListener(view -> pick(input));
            ocr.addView(read);
            TextView quota = QuotaViews.badge(activity, "excerpt.ocr");
            quota.setPadding(activity.dp(12), 0, 0, 0);
            ocr.addView(quota);
            form.addView(ocr);
        }
        EditText source = input(excerpt ? form : null, "章节／位置（可选）", item.chapter, false);
        // The date label is the runnable's output: the save stores the day as it shows.
        TextView day = activity.text(item.day.isEmpty() ? MainActivity.today() : item.day, 15, ui.text, false);
        if (excerpt) {
            day.setMinHeight(activity.dp(50));
            day.setPadding(activity.dp(16), 0, activity.dp(16), 0);
            day.setBackground(ui.outlined(ui.surface, 12));
            day.setOnClickListener(view -> pickDay(day));
            form.addView(day);
        }
        EditText detail = input(excerpt || accumulation ? form : null, excerpt ? "我的想法（可选）" : "释义",
                item.comment, true);
        Dialog[] editor = {null};
        LinearLayout actions = new LinearLayout(activity);
        actions.setPadding(0, activity.dp(12), 0, 0);
        if (item.id != 0) {
            Store.Quote existing = item;
            TextView delete = ui.action("删除", false);
            delete.setOnClickListener(view -> activity.confirm("删除" + noun, "删除后无法恢复。",
                    () -> delete(existing, editor)));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
            params.rightMargin = activity.dp(10);
            actions.addView(delete, params);
        }
        actions.addView(activity.button("保存" + noun, new EditQuoteRunnable(activity, input, item, source, detail,
                day, editor)), new LinearLayout.LayoutParams(0, -2, 2));
        form.addView(actions);
        editor[0] = activity.sheet(form);
    }

    /** What the editor calls a quote of item's kind. */
    private static String noun(Store.Quote item) {
        return item.kind.equals("quote") ? "摘抄" : item.kind.equals("accumulation") ? "积累" : "剧情介绍";
    }

    /**
     * The save step: body, chapter, thoughts and the shown day go into item, which Store saves. An
     * empty body, or a "//" short line with nothing after it, is refused at its field. A guest's save
     * is blocked by Store, which shows its notice; the editor then stays open.
     */
    void save(EditText input, Store.Quote item, EditText source, EditText detail, TextView day, Dialog[] editor) {
        String body = input.getText().toString().trim();
        String noun = noun(item);
        if (body.isEmpty()) {
            input.setError("请填写" + input.getHint());
            return;
        }
        if (body.startsWith("//") && Store.sloganText(body).isEmpty()) {
            input.setError("请在 // 后填写短句");
            return;
        }
        item.body = body;
        item.chapter = source.getText().toString().trim();
        item.comment = detail.getText().toString().trim();
        item.day = day.getText().toString();
        Store store = activity.store;
        Runnable after = saved;
        activity.background(() -> {
            store.saveQuote(item);
            return store.isGuest();
        }, guest -> {
            if (guest) return;
            editor[0].dismiss();
            activity.toast(noun + "已保存");
            if (after != null) after.run();
        });
    }

    private void delete(Store.Quote quote, Dialog[] editor) {
        Store store = activity.store;
        Runnable after = saved;
        activity.background(() -> {
            store.deleteQuote(quote.id);
            return store.isGuest();
        }, guest -> {
            if (guest) return;
            editor[0].dismiss();
            activity.toast("已删除");
            if (after != null) after.run();
        });
    }

    /** A labelled input added to parent, or held apart when parent is null; the hint repeats the label. */
    private EditText input(LinearLayout parent, String label, String value, boolean lines) {
        EditText input = new EditText(activity);
        activity.ui.field(input);
        input.setHint(label);
        input.setText(value);
        if (lines) {
            input.setSingleLine(false);
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            input.setMinLines(3);
            input.setGravity(Gravity.TOP);
            input.setPadding(activity.dp(16), activity.dp(12), activity.dp(16), activity.dp(12));
        }
        if (parent == null) return input;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, lines ? -2 : activity.dp(50));
        params.topMargin = activity.dp(6);
        params.bottomMargin = activity.dp(10);
        parent.addView(input, params);
        return input;
    }

    /** A date picker over the label; a day it can't read starts at today. */
    private void pickDay(TextView day) {
        String shown = day.getText().toString();
        String start = shown.matches("\\d{4}-\\d{2}-\\d{2}") ? shown : MainActivity.today();
        new DatePickerDialog(activity, (picker, year, month, date) -> day.setText(
                String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, date)),
                Integer.parseInt(start.substring(0, 4)), Integer.parseInt(start.substring(5, 7)) - 1,
                Integer.parseInt(start.substring(8))).show();
    }

    /** Picks one photo for OCR into contentInput. */
    private void pick(EditText contentInput) {
        ImagePicker.open(activity, activity.onResult((code, data) -> {
            if (code == Activity.RESULT_OK && data != null && data.getData() != null) read(data.getData(), contentInput);
        }), 1);
    }

    /**
     * Reserves one excerpt.ocr use, then reads the photo upright on the worker and posts the
     * result step. A failure cancels the use; an exhausted quota shows its prompt.
     */
    private void read(Uri photo, EditText contentInput) {
        LinearLayout box = activity.vertical();
        box.setPadding(activity.dp(24), activity.dp(24), activity.dp(24), activity.dp(24));
        box.setBackground(activity.ui.shape(activity.ui.surface, 16));
        box.addView(activity.text("正在识别图片文字…", 15, activity.ui.text, false));
        Dialog loading = new Dialog(activity);
        loading.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loading.setCancelable(false);
        loading.setContentView(box);
        loading.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        loading.show();
        Dialog image = new Dialog(activity, android.R.style.Theme_Material_Light_NoActionBar);
        activity.worker.execute(() -> {
            QuotaOperation operation = null;
            try {
                operation = QuotaOperation.begin(activity, "excerpt.ocr");
                QuoteOcrRecognizer.Layout layout = QuoteOcrRecognizer.recognizeLayout(activity.getContentResolver(), photo);
                QuoteOcrSelectionView selection = new QuoteOcrSelectionView(activity, layout.bitmap, layout.lines,
                        activity.palette.primary);
                activity.handler.post(new ShowQuoteOcrImageRunnable(activity, selection, contentInput, loading, image,
                        operation));
            } catch (Exception failure) {
                if (operation != null) operation.cancel();
                if (QuotaOperation.quotaError(failure)) QuotaOperation.failure(activity, "excerpt.ocr", failure);
                String message = failure.getMessage() == null ? "图片识别失败，请重试" : failure.getMessage();
                activity.handler.post(() -> {
                    loading.dismiss();
                    if (!QuotaOperation.quotaError(failure)) activity.toast(message);
                });
            }
        });
    }

    /**
     * The OCR result step: the photo with its lines to swipe over. Filling in appends the selected
     * or all text to contentInput and settles the use; closing otherwise cancels it.
     */
    void showOcr(QuoteOcrSelectionView selectionView, EditText contentInput, Dialog loadingDialog, Dialog imageDialog,
                 QuotaOperation operation) {
        loadingDialog.dismiss();
        if (selectionView.allText().isEmpty()) {
            operation.cancel();
            activity.toast("未识别到文字，请换一张更清晰的图片");
            return;
        }
        AccountUi ui = activity.ui;
        LinearLayout column = activity.vertical();
        column.setBackgroundColor(ui.background);
        LinearLayout top = new LinearLayout(activity);
        top.setPadding(activity.dp(16), 0, activity.dp(8), 0);
        top.addView(activity.text("划过文字可选中，多次划选会累积", 14, ui.muted, false),
                new LinearLayout.LayoutParams(0, activity.dp(48), 1));
        TextView clear = activity.text("清除选择", 14, ui.accent, true);
        clear.setPadding(activity.dp(8), 0, activity.dp(8), 0);
        clear.setOnClickListener(view -> selectionView.clearSelection());
        top.addView(clear);
        column.addView(top);
        column.addView(selectionView, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout actions = new LinearLayout(activity);
        actions.setPadding(activity.dp(12), activity.dp(8), activity.dp(12), activity.dp(12));
        String[] labels = {"取消", "全部填入", "填入所选"};
        for (int index = 0; index < labels.length; index++) {
            int choice = index;
            TextView button = ui.action(labels[index], index == 2);
            button.setPadding(activity.dp(4), 0, activity.dp(4), 0);
            button.setOnClickListener(view -> {
                if (choice == 0) imageDialog.dismiss();
                else fill(choice == 1 ? selectionView.allText() : selectionView.selectedText(), contentInput,
                            imageDialog, operation);
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
            params.leftMargin = index == 0 ? 0 : activity.dp(8);
            actions.addView(button, params);
        }
        column.addView(actions);
        imageDialog.setContentView(column);
        // Cancelling after a fill does nothing: the use is settled already.
        imageDialog.setOnDismissListener(dialog -> operation.cancel());
        imageDialog.show();
        imageDialog.getWindow().setLayout(-1, -1);
    }

    private void fill(String text, EditText contentInput, Dialog imageDialog, QuotaOperation operation) {
        if (text.isEmpty()) {
            activity.toast("请先划选文字");
            return;
        }
        String before = contentInput.getText().toString().trim();
        contentInput.setText(before.isEmpty() ? text : before + "\n" + text);
        contentInput.setSelection(contentInput.length());
        operation.succeeded();
        imageDialog.dismiss();
    }
}
