package com.elteren.yueji;

import android.app.Dialog;

import java.util.List;

/**
 * Applies the annual ranking filters. selectedList, minRatingText and label are fixed strings. The
 * arrays and the chosenTypes list are shared with the caller, so edits made through them before run
 * are seen.
 */
public final class AnnualRankingFiltersRunnable implements Runnable {
    private final MainActivity activity;
    private final String[] kinds;
    private final String selectedList;
    private final String[] yearLabels;
    private final int[][] allowedValues;
    private final int[] settings;
    private final List chosenTypes;
    private final int[] timeRange;
    private final String minRatingText;
    private final String label;
    private final Dialog[] dialogHolder;
    public AnnualRankingFiltersRunnable(MainActivity activity, String[] kinds, String selectedList, String[] yearLabels, int[][] allowedValues, int[] settings, List chosenTypes, int[] timeRange, String minRatingText, String label, Dialog[] dialogHolder) {
        this.activity = activity;
        this.kinds = kinds;
        this.selectedList = selectedList;
        this.yearLabels = yearLabels;
        this.allowedValues = allowedValues;
        this.settings = settings;
        this.chosenTypes = chosenTypes;
        this.timeRange = timeRange;
        this.minRatingText = minRatingText;
        this.label = label;
        this.dialogHolder = dialogHolder;
    }

    @Override
    public final void run() {
        activity.annualRankingFiltersAction(kinds, selectedList, yearLabels, allowedValues, settings, chosenTypes, timeRange, minRatingText, label, dialogHolder);
    }
}
