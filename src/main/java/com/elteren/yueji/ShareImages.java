package com.elteren.yueji;

import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntConsumer;

/**
 * Opens the share images of quotes and footprints: excerpt cards of chosen quotes, and the
 * footprint check-in card with arrows to the work's other footprints. The dialogs save and share
 * by themselves; the activity routes their picks back.
 */
final class ShareImages {
    private final MainActivity activity;

    ShareImages(MainActivity activity) {
        this.activity = activity;
    }

    /** The average colour of cover, or the palette's primary when there is none. */
    int coverColor(String cover) {
        Bitmap bitmap = activity.coverBitmap(cover, 8, 8);
        return bitmap == null ? activity.palette.primary
                : Bitmap.createScaledBitmap(bitmap, 1, 1, true).getPixel(0, 0) | 0xff000000;
    }

    /** Excerpt cards of quotes, in their order, each with its work's title and creator. */
    void shareQuotes(List<Store.Quote> quotes) {
        Store store = activity.store;
        activity.background(() -> {
            Map<Long, Store.Work> works = new HashMap<>();
            List<QuoteShareCards.Note> notes = new ArrayList<>();
            for (Store.Quote quote : quotes) {
                Store.Work work = works.computeIfAbsent(quote.workId, store::work);
                notes.add(new QuoteShareCards.Note(Store.displayQuoteBody(quote.body), quote.comment, quote.title,
                        work == null ? "" : work.creator, quote.chapter, quote.day, quote.cover));
            }
            return notes;
        }, notes -> activity.quoteShare = new QuoteShareDialog(activity, notes, activity.palette, this::coverColor));
    }

    /**
     * The check-in card of footprint; the arrows and a sideways swipe step through the work's
     * footprints, newest first.
     */
    void shareFootprint(Store.Work work, Store.Footprint footprint) {
        Store store = activity.store;
        activity.background(() -> store.footprints(work.id), found -> {
            int index = -1;
            for (int at = 0; at < found.size(); at++) if (found.get(at).id == footprint.id) index = at;
            List<Store.Footprint> footprints = index < 0 ? List.of(footprint) : found;
            int[] position = {Math.max(0, index)};
            QuoteShareDialog dialog = new QuoteShareDialog(activity, record(work, footprints.get(position[0])),
                    activity.palette, this::coverColor);
            activity.quoteShare = dialog;
            AccountUi ui = activity.ui;
            LinearLayout bar = new LinearLayout(activity);
            bar.setGravity(Gravity.CENTER_VERTICAL);
            bar.setPadding(activity.dp(12), 0, activity.dp(12), 0);
            TextView previous = ui.action("‹ 上一条", false), next = ui.action("下一条 ›", false);
            TextView counter = activity.text("", 13, ui.muted, false);
            counter.setGravity(Gravity.CENTER);
            previous.setTag(-1);
            next.setTag(1);
            IntConsumer render = at -> counter.setText((at + 1) + " / " + footprints.size());
            // One step for both arrows: the tapped arrow's tag gives the direction.
            View.OnClickListener step = new ShowDetailFootprintReviewClickListener(activity, dialog, footprints,
                    position, work, render);
            previous.setOnClickListener(step);
            next.setOnClickListener(step);
            bar.addView(previous);
            bar.addView(counter, new LinearLayout.LayoutParams(0, -2, 1));
            bar.addView(next);
            dialog.setFootprintNavigation(bar, () -> step.onClick(previous), () -> step.onClick(next));
            render.accept(position[0]);
        });
    }

    /**
     * The arrow step: view's tag is -1 for the newer footprint, 1 for the older. The card switches
     * only when the dialog is idle and there is one that way.
     */
    void review(QuoteShareDialog shareDialog, List<?> footprints, int[] position, Store.Work work, IntConsumer render,
                View view) {
        int target = position[0] + (Integer) view.getTag();
        if (!shareDialog.canSwitchFootprint()) return;
        if (target < 0 || target >= footprints.size()) {
            activity.toast(target < 0 ? "已是最新的足迹" : "已是最早的足迹");
            return;
        }
        if (!shareDialog.switchFootprint(record(work, (Store.Footprint) footprints.get(target)), coverColor(work.cover)))
            return;
        position[0] = target;
        render.accept(target);
    }

    /** The card's record: its category (or the work's type), the game wording, and the credit chosen for it. */
    private FootprintShareCard.Record record(Store.Work work, Store.Footprint footprint) {
        Store.Category category = activity.store.category(work.categoryId);
        String name = category == null ? work.type : category.name;
        ShareCredit credit = new ShareCredit(activity, work, name,
                category == null ? new CategoryFields() : new CategoryFields(category.fields));
        return new FootprintShareCard.Record(work, footprint, name, category != null && category.icon.equals("game"),
                credit.resolve().value, credit);
    }
}
