package com.elteren.yueji;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.text.Layout;
import android.text.Selection;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.elteren.yueji.account.AccountState;
import com.elteren.yueji.entitlement.FeatureGate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

public final class TxtReaderActivity extends Activity {
    /**
     * onActivityResult dispatches on these codes, so each must stay distinct.
     */
    private static final int REQUEST_EXPORT_TXT = 22;
    private static final int REQUEST_IMPORT_FONT = 21;
    private static final int REQUEST_SCAN_PHOTO = 23;
    private static final int MENU_COPY = 1001;
    private static final int MENU_LOOKUP = 1002;
    private static final int MENU_EDIT_CHAPTER = 1003;

    private SharedPreferences prefs; private Store store; private long workId; private TxtLibrary.Book book;
    /**
     * A single thread runs exports, font imports and chapter saves one at a time, in submission
     * order.
     */
    private TextView content; private int background; private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private long readSince; private long windowStart; private boolean rebuilding; private boolean destroyed;
    private boolean readerGuideActive;
    private Consumer<String> photoThemeReady; private String photoPickerOwner = "";
    private void showReaderSheet(Dialog dialog, String title, View body) {
        LinearLayout sheet = column(); sheet.setPadding(dp(20), dp(10), dp(20), dp(16));
        GradientDrawable rounded = new GradientDrawable(); rounded.setColor(menuSurface()); rounded.setCornerRadii(new float[]{dp(20), dp(20), dp(20), dp(20), 0, 0, 0, 0}); sheet.setBackground(rounded);
        LinearLayout heading = row(); heading.setGravity(Gravity.CENTER_VERTICAL); TextView header = label(title, 18, true); header.setGravity(Gravity.CENTER_VERTICAL); heading.addView(header, new LinearLayout.LayoutParams(0, dp(46), 1)); heading.addView(iconButton(6, "关闭", () -> dialog.dismiss()), new LinearLayout.LayoutParams(dp(44), dp(44))); sheet.addView(heading);
        // Sheets with an EditText go full-screen inside a scrollable body. A tap outside the sheet
        // dismisses it, and the sheet consumes its own taps so they don't dismiss it.
        boolean keyboard = containsInput(body); if (keyboard && !(body instanceof ScrollView)) { ScrollView scroll = new ScrollView(this); scroll.addView(body); body = scroll; } sheet.addView(body); FrameLayout container = keyboard ? new FrameLayout(this) : null;
        if (container != null) { container.addView(sheet, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM)); container.setOnClickListener(v -> dialog.dismiss()); sheet.setOnClickListener(v -> {}); dialog.setContentView(container); } else dialog.setContentView(sheet);
        // In keyboard mode the status bar takes the reader background and drops the
        // layout-fullscreen flags, so the resized window stays below it.
        watchDialog(dialog, null); dialog.show(); dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent); dialog.getWindow().setGravity(Gravity.BOTTOM); dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_FULLSCREEN); dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS); dialog.getWindow().setStatusBarColor(keyboard ? background : Color.TRANSPARENT); if (Build.VERSION.SDK_INT >= 29) dialog.getWindow().setStatusBarContrastEnforced(false); dialog.getWindow().getDecorView().setSystemUiVisibility(keyboard ? systemBarFlags() & ~(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE) : systemBarFlags()); dialog.getWindow().setLayout(-1, keyboard ? -1 : -2); if (keyboard) PageTransitions.dialog(dialog.getWindow());
        // Keeps the scrolling body within the space left above the keyboard.
        if (keyboard) { dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); int bodyHeight = body.getLayoutParams().height; View keyboardBody = body; container.addOnLayoutChangeListener((parent, left, top, right, bottom, ol, ot, or, ob) -> { ScrollView scrollable = (ScrollView) keyboardBody; int desiredHeight = bodyHeight <= 0 ? scrollable.getChildAt(0).getMeasuredHeight() : bodyHeight; int chromeHeight = sheet.getMeasuredHeight() - keyboardBody.getMeasuredHeight(); int maxHeight = Math.max(dp(60), parent.getHeight() - chromeHeight - dp(12)); ViewGroup.LayoutParams params = keyboardBody.getLayoutParams(); int height = Math.min(desiredHeight, maxHeight); if (height > 0 && params.height != height) { params.height = height; keyboardBody.setLayoutParams(params); } }); }
    }
    /**
     * Searches the whole view tree depth-first and stops at the first EditText.
     */
    private boolean containsInput(View view) { if (view instanceof EditText) return true; if (!(view instanceof ViewGroup)) return false; ViewGroup group = (ViewGroup) view; for (int i = 0; i < group.getChildCount(); i++) if (containsInput(group.getChildAt(i))) return true; return false; }
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // The result is used only if the same user who opened the picker is still active.
        // photoThemeReady is cleared on every path.
        if (request == REQUEST_SCAN_PHOTO) { if (result == RESULT_OK && data != null && data.getData() != null && photoThemeReady != null && photoPickerOwner.equals(AccountState.activeUser(this))) {
            // The gate is checked again when the result arrives. The decoded preview is recycled
            // rather than cropped if the activity was destroyed or the active user changed during
            // decoding.
            if (!Membership.gate(this, "reading.photo_background")) { photoThemeReady = null; return; } Uri source = data.getData(); Consumer<String> ready = photoThemeReady; worker.execute(() -> { try { Bitmap preview = OcrImage.read(getContentResolver(), source).preview(); runOnUiThread(() -> { if (destroyed || !photoPickerOwner.equals(AccountState.activeUser(this))) { preview.recycle(); return; } cropPhotoBackground(preview, ready); }); } catch (Exception exception) { runOnUiThread(() -> showError(exception)); } }); } photoThemeReady = null; return; }
        if (request == REQUEST_EXPORT_TXT) {
            if (result == RESULT_OK && data != null && data.getData() != null) { Uri target = data.getData(); worker.execute(() -> {
                // The export copies the book's raw file bytes on the worker thread, off the UI
                // thread.
                try (InputStream in = Files.newInputStream(TxtLibrary.raw(this, book.bookId).toPath()); OutputStream out = getContentResolver().openOutputStream(target)) {
                    if (out == null) throw new Exception("无法创建目标文件"); byte[] buffer = new byte[64 * 1024]; int read; while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
                    runOnUiThread(() -> Toast.makeText(this, "TXT 已导出", Toast.LENGTH_SHORT).show());
                } catch (Exception exception) { runOnUiThread(() -> showError(exception)); }
            }); }
            return;
        }
        if (request != REQUEST_IMPORT_FONT || result != RESULT_OK || data == null || data.getData() == null) return;
        if (!gateFontImport()) return;
        Uri uri = data.getData(); String name = "";
        try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) { if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0); } catch (Exception ignored) {}
        // A failed or empty name lookup leaves a name with no font extension, so it is rejected
        // here.
        if (name == null || !name.toLowerCase(Locale.ROOT).matches(".*\\.(ttf|otf|ttc)")) { Toast.makeText(this, "请选择 TTF、OTF 或 TTC 字体", Toast.LENGTH_LONG).show(); return; }
        File directory = new File(AppStorage.records(this), "fonts"); if (!directory.exists() && !directory.mkdirs()) { Toast.makeText(this, "无法保存字体", Toast.LENGTH_LONG).show(); return; }
        // Any path in the name is dropped and other characters become "_". Long names are cut to
        // 120 chars keeping the extension, e.g. a 130-char "….ttf" becomes 116 chars plus ".ttf".
        String safeName = new File(name.replace('\\', '/')).getName().replaceAll("[^\\p{L}\\p{N}._ -]", "_"); if (safeName.length() > 120) { String extension = safeName.substring(safeName.lastIndexOf('.')); safeName = safeName.substring(0, 120 - extension.length()) + extension; }
        // The font is written to a .tmp file and only moved over the target once complete, so a
        // failed copy never replaces a font already there.
        File target = new File(directory, safeName); File temp = new File(directory, safeName + ".tmp"); String displayName = safeName; worker.execute(() -> {
            try {
                if (!FeatureGate.allowed(this, "reading.font_import")) throw new IllegalStateException("导入字体适用于 Beta 和 Pro。");
                try (InputStream in = getContentResolver().openInputStream(uri); FileOutputStream out = new FileOutputStream(temp)) {
                    if (in == null) throw new Exception("无法打开字体"); byte[] buffer = new byte[64 * 1024]; int read; while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read); out.flush();
                    // createFromFile rejects files that do not load as a font. Entitlement is
                    // checked again after the copy, and once more on the UI thread before the
                    // preference is saved.
                    Typeface.createFromFile(temp); if (!FeatureGate.allowed(this, "reading.font_import")) throw new IllegalStateException("导入字体适用于 Beta 和 Pro。");
                    Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING); runOnUiThread(() -> { if (!destroyed) { if (!gateFontImport()) return; prefs.edit().putString("reader_font", target.getAbsolutePath()).apply(); applyTheme(); Toast.makeText(this, "字体已导入：" + displayName, Toast.LENGTH_SHORT).show(); } });
                }
            } catch (Exception exception) { temp.delete(); runOnUiThread(() -> { if (!destroyed) showError(exception); }); }
        }); }
    private void setupSelection() { content.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
        @Override public boolean onCreateActionMode(ActionMode mode, Menu menu) { menu.removeItem(android.R.id.selectAll); menu.add(0, MENU_COPY, 0, "加入摘抄"); menu.add(0, MENU_LOOKUP, 1, "查询"); menu.add(0, MENU_EDIT_CHAPTER, 2, "编辑本章"); return true; }
        // Select-all is removed again each time the menu is prepared, not only when it is created.
        @Override public boolean onPrepareActionMode(ActionMode mode, Menu menu) { menu.removeItem(android.R.id.selectAll); return true; }
        // While the reader guide is shown, these actions are consumed and do nothing.
        // Whitespace-only selections are ignored, and the quote keeps the untrimmed text as its
        // source.
        @Override public boolean onActionItemClicked(ActionMode mode, MenuItem item) { if (readerGuideActive) return true; if (item.getItemId() != MENU_COPY && item.getItemId() != MENU_LOOKUP && item.getItemId() != MENU_EDIT_CHAPTER) return false; int start = Selection.getSelectionStart(content.getText()), end = Selection.getSelectionEnd(content.getText()); if (start >= 0 && end > start) { String raw = content.getText().subSequence(start, end).toString(), word = raw.trim(); if (!word.isEmpty()) { if (item.getItemId() == MENU_COPY) addQuote(word, raw, start); else if (item.getItemId() == MENU_LOOKUP) lookup(word); else editChapter(start); } } mode.finish(); return true; }
        @Override public void onDestroyActionMode(ActionMode mode) {}
    }); }
    private void editChapter(int selectedCharacter) {
        // The selection start is a char index into the displayed window, but positions are stored
        // as byte offsets in the UTF-8 file, so the prefix's UTF-8 length is added to windowStart.
        // For example, with windowStart 4096 and three CJK characters (3 bytes each) before the
        // selection, caret is 4105.
        long caret = windowStart + content.getText().subSequence(0, selectedCharacter).toString().getBytes(StandardCharsets.UTF_8).length;
        // With no chapter row, the edit starts at byte 0 and uses the title "正文".
        TxtLibrary.Chapter chapterRow = TxtLibrary.chapterAt(store, workId, caret); long start = chapterRow == null ? 0 : chapterRow.byteOffset; long end = TxtLibrary.chapterEnd(store, workId, start, this, book); String title = chapterRow == null ? "正文" : chapterDisplay(chapterRow.title);
        // The caret is clamped to the chapter's bytes and turned back into a char index by
        // decoding the byte prefix. For example, an offset of 6 bytes into two CJK characters
        // gives charCaret 2.
        try { String chapter = TxtLibrary.chapterText(this, book, start, end); byte[] bytes = chapter.getBytes(StandardCharsets.UTF_8); int byteCaret = (int) Math.max(0, Math.min(caret - start, bytes.length)); int charCaret = new String(bytes, 0, byteCaret, StandardCharsets.UTF_8).length();
            // Unchanged text only closes the sheet. Any chapter but the last gets a trailing
            // newline so the next heading still starts its own line. The position is saved before
            // the rewrite, and readSince 0 stops reading time while rebuilding. Success and
            // failure both reload the book from the store and reopen at the saved byte.
            LinearLayout panel = column(); panel.setPadding(dp(18), dp(8), dp(18), dp(12)); TextView note = label(book.documentUri.isEmpty() ? "只编辑本章 · 旧书正文仍在应用目录" : "只编辑本章 · 保存到所选 TXT 文件", 12, false); panel.addView(note); EditText editor = noteField(panel, "章节正文", chapter, true); editor.setMinLines(14); Dialog[] dialog = new Dialog[1]; dialog[0] = noteSheet(title, panel, 650, "保存本章", () -> { String replacement = editor.getText().toString(); if (replacement.equals(chapter)) { dialog[0].dismiss(); return; } String saved = end < book.fileSize && !replacement.endsWith("\n") ? replacement + "\n" : replacement; dialog[0].dismiss(); try { book.positionByte = currentOffset(false); book.positionWords = TxtLibrary.wordsAt(store, this, book, book.positionByte); rebuilding = true; readSince = 0; TxtLibrary.Book snapshot = book; worker.execute(() -> { try { TxtLibrary.replaceChapter(this, store, snapshot, start, end, saved); runOnUiThread(() -> { if (!destroyed) { book = TxtLibrary.get(store, workId); rebuilding = false; loadAt(book.positionByte); readSince = SystemClock.elapsedRealtime(); Toast.makeText(this, "本章已保存", Toast.LENGTH_SHORT).show(); } }); } catch (Exception error) { runOnUiThread(() -> { if (!destroyed) { rebuilding = false; book = TxtLibrary.get(store, workId); loadAt(book.positionByte); showError(error); } }); } }); } catch (Exception error) { rebuilding = false; showError(error); } }, null);
            int editorCaret = Math.min(charCaret, editor.length()); editor.setSelection(editorCaret); editor.post(() -> { Layout layout = editor.getLayout(); if (layout == null || !(panel.getParent() instanceof ScrollView)) return; ScrollView scroll = (ScrollView) panel.getParent(); int visibleCaret = Math.min(charCaret, editor.length()); int line = layout.getLineForOffset(visibleCaret); scroll.scrollTo(0, Math.max(0, editor.getTop() + layout.getLineTop(line) - dp(72))); });
        } catch (Exception exception) { showError(exception); }
    }
    /**
     * Uses the same window-plus-UTF-8 byte offset as editChapter, so a quote maps to the same
     * position and chapter.
     */
    private void addQuote(String selected, String sourceText, int selectedCharacter) { long byteOffset = windowStart + content.getText().subSequence(0, selectedCharacter).toString().getBytes(StandardCharsets.UTF_8).length; Store.Quote quote = new Store.Quote(); quote.workId = workId; quote.body = selected; quote.sourceByte = byteOffset; quote.sourceText = sourceText; TxtLibrary.Chapter chapter = TxtLibrary.chapterAt(store, workId, byteOffset); quote.chapter = chapter == null ? "" : chapter.title; quote.day = MainActivity.today(); showReaderQuoteEditor(quote); }
    /**
     * If the quote was deleted meanwhile, the marks are redrawn so a stale highlight is not left
     * behind.
     */
    private void editReaderQuote(long id) { for (Store.Quote quote : store.quotes(workId)) if (quote.id == id) { showReaderQuoteEditor(quote); return; } Toast.makeText(this, "这条摘抄已不存在", Toast.LENGTH_SHORT).show(); applyQuoteMarks(); }
}
