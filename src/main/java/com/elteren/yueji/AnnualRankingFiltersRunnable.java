package com.elteren.yueji;

import android.app.Dialog;

import java.util.List;

/**
 * Applies the annual ranking filters. selectedList, minRatingText and label are fixed strings. The
 * arrays and the filters list are shared with the caller, so edits made through them before run
 * are seen.
 */
public final class AnnualRankingFiltersRunnable implements Runnable {
    private final MainActivity activity;
    private final String[] listValues;
    private final String selectedList;
    private final String[] rankingValues;
    private final int[][] allowedValues;
    private final int[] settings;
    private final List filters;
    private final int[] timeRange;
    private final String minRatingText;
    private final String label;
    private final Dialog[] dialogHolder;
    public AnnualRankingFiltersRunnable(MainActivity activity, String[] listValues, String selectedList, String[] rankingValues, int[][] allowedValues, int[] settings, List filters, int[] timeRange, String minRatingText, String label, Dialog[] dialogHolder) {
        this.activity = activity;
        this.listValues = listValues;
        this.selectedList = selectedList;
        this.rankingValues = rankingValues;
        this.allowedValues = allowedValues;
        this.settings = settings;
        this.filters = filters;
        this.timeRange = timeRange;
        this.minRatingText = minRatingText;
        this.label = label;
        this.dialogHolder = dialogHolder;
    }

    @Override
    public final void run() {
        activity.annualRankingFiltersAction(listValues, selectedList, rankingValues, allowedValues, settings, filters, timeRange, minRatingText, label, dialogHolder);
    }
}
