package com.elteren.yueji;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

public final class TxtReaderActivity extends Activity {


	private TxtLibrary.Book book;
	private SharedPreferences prefs;
	private Store store;
	private FrameLayout root;
	private ReaderScroll scroll;
	private TextView content;
	private TextView progressLabel;
	private LinearLayout topBar;
	private LinearLayout dock;
	private LinearLayout footer;
	private final ArrayDeque<TxtLibrary.Page> chunks = new ArrayDeque<>();
	private long windowStart;
	private long windowEnd;
	private long visibleByte;
	private long workId;
	private long textRevision;
	private boolean rebuilding;
	private boolean destroyed;
	private boolean menuOpen;
	private boolean autoTurnEnabled;
	private boolean horizontalMode;
	private boolean chapterPercent;
	private boolean turningPage;
	private boolean authorizedReaderScroll;
	private String previewThemeId;
	private boolean readerGuideActive;
	private Dialog readerGuidePanelDialog;
	private View readerGuidePanelTarget;
	private View readerGuidePanelSecondTarget;
	private View readerGuidePanelGestureTarget;
	private SpotlightGuide.Step[] readerGuideIntroSteps;
	private int readerGuideMenuIndex;
	private boolean readerGuideInitialMenu;
	private boolean readerGuideInitialChapterPercent;
	private boolean readerGuideInitialAutoTurn;
	private String readerGuideInitialPreviewThemeId;
	private int readerGuideInitialSelectionStart;
	private int readerGuideInitialSelectionEnd;
	private int readerGuideInitialScroll;
	private Spannable readerGuideSelectionText;
	private BackgroundColorSpan readerGuideSelectionSpan;
	private ActionMode readerGuideSelectionMode;
	private final List<View> readerGuideAnchors = new ArrayList<>();
	private int pendingTurn;
	private List<TxtLibrary.Chapter> chapterStyles = new ArrayList<>();
	private long readerGeneration;
	private int modalDepth;
	private int horizontalPageY;
	private String readerScrollReason = "framework";

	private void showReaderGuide() {
		if (destroyed || isFinishing() || readerGuideActive || InstallGuides.complete(this, "guide_reader_v8")) return;
		// Retries every 500 ms until no rebuild is running and no modal is open. The guard above
		// stops retries once the guide is shown, done, or the activity is going away.
		if (rebuilding || modalDepth > 0) {
			root.postDelayed((Runnable) this::showReaderGuide, 500);
			return;
		}
		// Snapshot of reader state that finishReaderGuide restores, whichever way the guide ends.
		readerGuideActive = true;
		readerGuideInitialMenu = menuOpen;
		readerGuideInitialChapterPercent = chapterPercent;
		readerGuideInitialAutoTurn = autoTurnEnabled;
		readerGuideInitialPreviewThemeId = previewThemeId;
		readerGuideInitialScroll = scroll.getScrollY();
		readerGuideInitialSelectionStart = Selection.getSelectionStart(content.getText());
		readerGuideInitialSelectionEnd = Selection.getSelectionEnd(content.getText());
		if (autoTurnEnabled) setAutoTurn(false);
		setMenu(false);
		int sampleX = root.getWidth() / 2, sampleY = scroll.getTop() + scroll.getHeight() / 2;
		View text = readerGuideAnchor(sampleX - dp(45), sampleY - dp(40), dp(90), dp(80));
		View previous = horizontalMode ? readerGuideAnchor(dp(15), sampleY - dp(38), dp(75), dp(76))
			: readerGuideAnchor(sampleX - dp(45), scroll.getTop() + scroll.getHeight() / 7, dp(90), dp(70));
		View next = horizontalMode ? readerGuideAnchor(root.getWidth() - dp(90), sampleY - dp(38), dp(75), dp(76))
			: readerGuideAnchor(sampleX - dp(45), scroll.getTop() + scroll.getHeight() * 5 / 7, dp(90), dp(70));
		View selectionAnchor = readerGuideAnchor(sampleX - dp(55), sampleY - dp(20), dp(110), dp(40));
		String pageTapGesture = horizontalMode ? "可开启单击翻页：左右翻页时轻点左、右两侧；切换到上下翻页后轻点上、下两侧"
			: "可开启单击翻页：上下翻页时轻点上、下两侧；切换到左右翻页后轻点左、右两侧";
		readerGuideIntroSteps = new SpotlightGuide.Step[] {
			new SpotlightGuide.Step(text, "轻点正文中间，打开阅读菜单", false),
			new SpotlightGuide.Step(previous, next, pageTapGesture, SpotlightGuide.Gesture.TAP, this::clearReaderGuideSelection),
			new SpotlightGuide.Step(selectionAnchor, null, "长按选中文字，可复制、摘抄、查词、加入积累或编辑本章内容", SpotlightGuide.Gesture.HOLD,
				() -> selectReaderGuideText(selectionAnchor)),
			new SpotlightGuide.Step(footer, null, progressLabel, "轻点右下角进度，切换本章与全书进度", SpotlightGuide.Gesture.TAP, () -> {
				clearReaderGuideSelection();
				// Toggles only if an earlier pass has not already done so, so the step shows the
				// other progress mode. finishReaderGuide puts the original mode back.
				if (chapterPercent == readerGuideInitialChapterPercent) progressLabel.performClick();
			})
		};
		showReaderIntroGuide(0);
	}

	private void showReaderIntroGuide(int index) {
		setMenu(false);
		SpotlightGuide.show(this, root, readerGuideIntroSteps, 1, 11, index, null, forward -> {
			clearReaderGuideSelection();
			if (forward) showReaderMenuGuide();
			else finishReaderGuide();
		});
	}

	private View readerGuideAnchor(int x, int y, int width, int height) {
		View view = new View(this);
		view.setClickable(false);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
		// Keeps the anchor inside root. If it is wider than root, the max pins it to the left
		// edge.
		params.leftMargin = Math.max(0, Math.min(root.getWidth() - width, x));
		params.topMargin = Math.max(0, Math.min(root.getHeight() - height, y));
		root.addView(view, params);
		readerGuideAnchors.add(view);
		return view;
	}

	private void selectReaderGuideText(View startAnchor) {
		if (!(content.getText() instanceof Spannable) || content.getLayout() == null) return;
		Spannable text = (Spannable) content.getText();
		Layout layout = content.getLayout();
		int line = layout.getLineForVertical(scroll.getScrollY() + scroll.getHeight() / 3), start = layout.getLineStart(line),
			end = layout.getLineVisibleEnd(line);
		while (start < end && Character.isWhitespace(text.charAt(start))) start++;
		// Takes at most 9 characters after any leading whitespace. For example, a line with 2
		// leading spaces and 20 visible characters gives start 2 and end 11.
		end = Math.min(end, start + Math.min(9, Math.max(0, end - start)));
		// A blank or whitespace-only line selects nothing, and the anchor keeps its original
		// placement.
		if (end <= start) return;
		readerGuideSelectionText = text;
		readerGuideSelectionSpan = new BackgroundColorSpan(0xfff7d97e);
		text.setSpan(readerGuideSelectionSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		Selection.setSelection(text, start, end);
		int[] textLocation = {0, 0}, rootLocation = {0, 0};
		content.getLocationOnScreen(textLocation);
		root.getLocationOnScreen(rootLocation);
		float startX = layout.getPrimaryHorizontal(start), endX = layout.getPrimaryHorizontal(end);
		// Turns layout coordinates into root coordinates using the screen offset between the views
		// plus the text view's padding.
		int x = textLocation[0] - rootLocation[0] + content.getTotalPaddingLeft() + (int) Math.min(startX, endX),
			y = textLocation[1] - rootLocation[1] + content.getTotalPaddingTop() + layout.getLineTop(line);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) startAnchor.getLayoutParams();
		params.width = Math.max(dp(60), (int) Math.abs(endX - startX));
		params.height = Math.max(dp(30), layout.getLineBottom(line) - layout.getLineTop(line));
		params.leftMargin = Math.max(0, Math.min(root.getWidth() - params.width, x));
		params.topMargin = Math.max(0, Math.min(root.getHeight() - params.height, y));
		startAnchor.setLayoutParams(params);
		// Reuse the text view's own selection actions, with the floating toolbar placed over the highlighted run.
		ActionMode.Callback selectionActions = content.getCustomSelectionActionModeCallback();
		readerGuideSelectionMode = content.startActionMode(new ActionMode.Callback2() {
			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				return selectionActions.onCreateActionMode(mode, menu);
			}

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				return selectionActions.onPrepareActionMode(mode, menu);
			}

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				return selectionActions.onActionItemClicked(mode, item);
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {
				selectionActions.onDestroyActionMode(mode);
			}

			@Override
			public void onGetContentRect(ActionMode mode, View view, Rect outRect) {
				// The content rect is in the text view's own coordinates, so the screen offsets
				// used for the anchor are left out here. It is at least 24dp wide.
				int left = content.getTotalPaddingLeft() + (int) Math.min(startX, endX),
					right = content.getTotalPaddingLeft() + (int) Math.max(startX, endX),
					top = content.getTotalPaddingTop() + layout.getLineTop(line),
					bottom = content.getTotalPaddingTop() + layout.getLineBottom(line);
				outRect.set(left, top, Math.max(left + dp(24), right), bottom);
			}
		}, ActionMode.TYPE_FLOATING);
	}

	/**
	 * Can be called repeatedly, and does nothing when no guide selection exists.
	 */
	private void clearReaderGuideSelection() {
		if (readerGuideSelectionMode != null) {
			readerGuideSelectionMode.finish();
			readerGuideSelectionMode = null;
		}
		if (readerGuideSelectionText != null) {
			if (readerGuideSelectionSpan != null) readerGuideSelectionText.removeSpan(readerGuideSelectionSpan);
			Selection.removeSelection(readerGuideSelectionText);
			readerGuideSelectionText = null;
			readerGuideSelectionSpan = null;
		}
	}

	private void showReaderMenuGuide() {
		if (!readerGuideActive) return;
		setMenu(true);
		// This depends on child order: the fourth child of the top bar and the first three
		// children of the dock line up with texts and with panel indexes 1 to 3.
		View[] targets = {topBar.getChildAt(3), dock.getChildAt(0), dock.getChildAt(1), dock.getChildAt(2)};
		String[] texts = {"右上角可搜索正文与摘抄，有字体、缩进、翻页方式等阅读设置", "打开章节目录", "查看阅读进度与时长", "切换阅读主题"};
		final int index = readerGuideMenuIndex;
		if (index >= 4) {
			finishReaderGuide();
			return;
		}
		// Menu entries and their panels share the step numbers after the four intro steps. Index 0
		// is step 5, index 1 is step 6 with its panel at 7, index 2 is 8 and 9, and index 3 is 10
		// and 11, which is why every call passes 11 as the total.
		int stepIndex = index == 0 ? 5 : 6 + (index - 1) * 2;
		SpotlightGuide.show(this, root, new SpotlightGuide.Step[] {
			new SpotlightGuide.Step(index == 0 ? topBar : dock, null, targets[index], texts[index], SpotlightGuide.Gesture.TAP, null)
		}, stepIndex, 11, 0, () -> {
			if (index == 0) showReaderIntroGuide(3);
			else if (index == 1) {
				readerGuideMenuIndex = 0;
				showReaderMenuGuide();
			} else showReaderGuidePanel(readerGuideMenuIndex = index - 1, stepIndex - 1);
		}, forward -> {
			if (!forward) finishReaderGuide();
			else if (index == 0) {
				readerGuideMenuIndex++;
				showReaderMenuGuide();
			} else showReaderGuidePanel(index, stepIndex + 1);
		});
	}

	private void showReaderGuidePanel(int index, int stepIndex) {
		// Cleared before showPanel so values from an earlier panel are never reused. If they are
		// still null afterwards, the guide ends.
		readerGuidePanelDialog = null;
		readerGuidePanelTarget = null;
		readerGuidePanelSecondTarget = null;
		readerGuidePanelGestureTarget = null;
		// The theme panel previews the paper theme. Going back restores the initial theme, and
		// going forward ends at index 4, where finishReaderGuide restores it.
		if (index == 3) {
			previewThemeId = "paper";
			applyTheme();
		}
		// Menu indexes 1 to 3 map to panels 0 to 2. texts[0] below stays empty because index 0
		// never opens a panel.
		showPanel(index - 1);
		Dialog dialog = readerGuidePanelDialog;
		if (dialog == null || readerGuidePanelTarget == null) {
			finishReaderGuide();
			return;
		}
		String[] texts = {"", "这里查看章节；长按章节可管理目录", "单次阅读达标会自动新增一条足迹", "这里切换主题；长按可自定义名称、颜色与间距"};
		dialog.setOnCancelListener(canceled -> finishReaderGuide());
		// Posted so the spotlight measures the dialog after layout. The guide may have ended or
		// the dialog closed in the meantime.
		dialog.getWindow().getDecorView().post(() -> {
			if (!readerGuideActive || !dialog.isShowing()) return;
			SpotlightGuide.show(this, dialog.getWindow().getDecorView(), new SpotlightGuide.Step[] {
				new SpotlightGuide.Step(readerGuidePanelTarget, readerGuidePanelSecondTarget, readerGuidePanelGestureTarget, texts[index],
					SpotlightGuide.Gesture.TAP, null)
			}, stepIndex, 11, 0, () -> {
				// Nulled before dismissing so a later finishReaderGuide does not dismiss this
				// dialog again.
				readerGuidePanelDialog = null;
				dialog.dismiss();
				if (index == 3) {
					previewThemeId = readerGuideInitialPreviewThemeId;
					applyTheme();
				}
				readerGuideMenuIndex = index;
				showReaderMenuGuide();
			}, forward -> {
				readerGuidePanelDialog = null;
				dialog.dismiss();
				if (!forward) finishReaderGuide();
				else {
					readerGuideMenuIndex++;
					showReaderMenuGuide();
				}
			});
		});
	}

	private void finishReaderGuide() {
		// Runs once: several back and cancel paths can all reach here.
		if (!readerGuideActive) return;
		readerGuideActive = false;
		Dialog dialog = readerGuidePanelDialog;
		readerGuidePanelDialog = null;
		if (dialog != null && dialog.isShowing()) dialog.dismiss();
		clearReaderGuideSelection();
		for (View anchor : readerGuideAnchors) root.removeView(anchor);
		readerGuideAnchors.clear();
		previewThemeId = readerGuideInitialPreviewThemeId;
		applyTheme();
		chapterPercent = readerGuideInitialChapterPercent;
		// Persisted because the footer step may have flipped the value through performClick.
		prefs.edit().putBoolean("chapter_percent", chapterPercent).apply();
		updateFooter();
		setMenu(readerGuideInitialMenu);
		// Goes through moveReaderTo so the restore counts as an authorized scroll.
		moveReaderTo(readerGuideInitialScroll, "guide-restore");
		if (readerGuideInitialAutoTurn) setAutoTurn(true);
		// Restores the old selection only if its range is still non-empty and within the current
		// text.
		if (content.getText() instanceof Spannable && readerGuideInitialSelectionStart >= 0 && readerGuideInitialSelectionEnd > readerGuideInitialSelectionStart && readerGuideInitialSelectionEnd <= content.length())
			Selection.setSelection((Spannable) content.getText(), readerGuideInitialSelectionStart, readerGuideInitialSelectionEnd);
		InstallGuides.finish(this, "guide_reader_v8");
	}

	private void logReader(String event, String detail) {
		if (scroll == null) return;
		Log.d("YuejiReader", event + " pageMode=" + (horizontalMode ? "horizontal" : "vertical") + " currentPageId=" + book.bookId + ":" + textRevision
			+ ":" + windowStart + ":" + (horizontalMode ? horizontalPageY : scroll.getScrollY()) + " scrollY=" + scroll.getScrollY()
			+ " viewportHeight=" + scroll.getHeight() + " menuVisible=" + menuOpen + " pageTurnRunning=" + turningPage
			+ " generation=" + readerGeneration + " " + detail);
	}

	/**
	 * The authorization flag and reason hold only for the duration of this call, and finally
	 * resets them even if scrolling throws.
	 */
	private void moveReaderTo(int y, String reason) {
		readerScrollReason = reason;
		authorizedReaderScroll = true;
		try {
			scroll.scrollTo(0, y);
			// Records the position scrolling actually reached, which the log uses as part of the
			// page id.
			if (horizontalMode) horizontalPageY = scroll.getScrollY();
		} finally {
			authorizedReaderScroll = false;
			readerScrollReason = "framework";
		}
	}

	private void moveReaderSmoothTo(int y, String reason) {
		logReader("SMOOTH_SCROLL_TO", "reason=" + reason + " requested=" + y);
		readerScrollReason = reason;
		authorizedReaderScroll = true;
		try {
			scroll.smoothScrollTo(0, y);
		} finally {
			authorizedReaderScroll = false;
			readerScrollReason = "framework";
		}
	}

	/**
	 * Builds a window of the previous page (only when the offset is past 0), the current page, and
	 * the next page (only when the file continues).
	 */
	private void loadAt(long byteOffset) {
		try {
			pendingTurn = 0;
			chunks.clear();
			chapterStyles = TxtLibrary.chapters(store, workId);
			int offset = 0;
			if (byteOffset > 0) {
				long previousStart = TxtLibrary.previousPage(this, book, byteOffset);
				String previousText = TxtLibrary.readRange(this, book, previousStart, byteOffset);
				chunks.add(new TxtLibrary.Page(previousText, previousStart, byteOffset));
				// Character length of the previous page, so the current page starts at this index
				// in the window text. It stays 0 when loading from byte 0.
				offset = previousText.length();
			}
			TxtLibrary.Page current = TxtLibrary.page(this, book, byteOffset);
			chunks.add(current);
			windowStart = chunks.getFirst().start;
			windowEnd = current.end;
			if (windowEnd < book.fileSize) {
				TxtLibrary.Page next = TxtLibrary.page(this, book, windowEnd);
				chunks.add(next);
				windowEnd = next.end;
			}
			visibleByte = byteOffset;
			setWindowText(0, offset);
			updateFooter();
		} catch (Exception error) {
			showError(error);
		}
	}

}
