package com.elteren.yueji;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

/** Page return transitions; skipped when the system disables animators. */
public final class PageTransitions {
	/**
	 * Static helpers only; never instantiated.
	 */
	private PageTransitions() {}

	public static int duration(Context context) {
		return context.getResources().getInteger(R.integer.page_return_duration);
	}

	/**
	 * Runs the caller-supplied action after a short fade.
	 * Runs it immediately when animators are disabled.
	 */
	public static void fade(View view, Runnable afterFade) {
		// Uses the duration from resources, unlike detailReturn, which is fixed.
		fade(view, duration(view.getContext()), afterFade);
	}

	/** A brief fade for detail-to-list returns. */
	public static void detailReturn(View view, Runnable afterFade) {
		// A fixed 210 ms that ignores the resource duration.
		fade(view, 210, afterFade);
	}

	private static void fade(View view, int duration, Runnable afterFade) {
		// With animators off, the action runs synchronously and the view keeps its alpha.
		if (!ValueAnimator.areAnimatorsEnabled()) {
			afterFade.run();
			return;
		}
		// The end action runs only if the fade finishes normally; a cancel skips it.
		view.animate()
			.alpha(0f)
			.setDuration(duration)
			.setInterpolator(new DecelerateInterpolator())
			.withEndAction(afterFade)
			.start();
	}

	/** Draws the view into a bitmap, or returns null when that is not possible. */
	static Bitmap capture(View root) {
		// Returns null when animators are disabled too, so back() falls through to a plain run.
		if (root == null || root.getWidth() == 0 || root.getHeight() == 0 ||
				!ValueAnimator.areAnimatorsEnabled()) return null;
		Bitmap bitmap = null;
		try {
			// ARGB_8888 costs 4 bytes per pixel: a 1080x2400 root needs about 10.4 MB.
			bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
				Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			return bitmap;
		} catch (OutOfMemoryError ignored) {
			// Fail soft: a missing visual transition must not block navigation.
			if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
			return null;
		}
	}

	/** Adds a clickable bitmap above every existing child. */
	static ImageView cover(ViewGroup root, Bitmap bitmap) {
		ImageView view = new ImageView(root.getContext());
		view.setImageBitmap(bitmap);
		view.setScaleType(ImageView.ScaleType.FIT_XY);
		// Clickable so touches during the fade do not reach the content underneath.
		view.setClickable(true);
		float top = 0f;
		// Children draw in Z order, so the cover needs a Z above the highest child, not just the
		// last index.
		for (int i = 0; i < root.getChildCount(); i++) top = Math.max(top, root.getChildAt(i).getZ());
		view.setZ(top + 1f);
		root.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT));
		return view;
	}

	/**
	 * Runs the action immediately and fades a snapshot of the previous frame
	 * on top. Without a snapshot the action simply runs.
	 */
	public static void back(Activity activity, Runnable finishAction) {
		ViewGroup root = activity.findViewById(android.R.id.content);
		// Captured before the action runs, so the snapshot shows the outgoing frame.
		Bitmap old = capture(root);
		if (old == null) {
			finishAction.run();
			return;
		}
		// The action runs before the cover is added, so the cover also sits above anything the
		// action attaches.
		finishAction.run();
		ImageView cover = cover(root, old);
		// Removing the cover also fires the detach listener; both paths check isRecycled, so the
		// bitmap is recycled once.
		Runnable release = () -> {
			root.removeView(cover);
			cover.setImageDrawable(null);
			if (!old.isRecycled()) old.recycle();
		};
		// If the cover is detached mid-fade, the cancel skips the end action, so this listener
		// must free the bitmap itself.
		cover.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override public void onViewAttachedToWindow(View v) {}
			@Override public void onViewDetachedFromWindow(View v) {
				cover.animate().cancel();
				cover.setImageDrawable(null);
				if (!old.isRecycled()) old.recycle();
			}
		});
		// The fade starts on the first frame after the action's layout, and only once.
		cover.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override public boolean onPreDraw() {
				// The observer can be replaced, so the listener is only removed from a live one.
				if (cover.getViewTreeObserver().isAlive())
					cover.getViewTreeObserver().removeOnPreDrawListener(this);
				fade(cover, release);
				// Let this frame draw; only the fade is deferred.
				return true;
			}
		});
	}

	/** Applies the dialog return animations to the given window. */
	public static void dialog(Window window) {
		// A null window is ignored.
		if (window != null)
			window.setWindowAnimations(R.style.YuejiDialogReturnAnimations);
	}
}
