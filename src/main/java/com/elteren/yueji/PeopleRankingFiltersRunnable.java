/*
 * Forwards the start year, end-year holder, settings table, minimum rating and works holders,
 * rating label, sort holder and editor holder to peopleRankingFiltersApplyAction when run.
 */
package com.elteren.yueji;

import android.app.Dialog;

public final class PeopleRankingFiltersRunnable implements Runnable {
    private final MainActivity activity;
    /**
     * startYear and minimumRatingLabel are fixed Strings, while the other array fields are shared
     * with the caller, so their contents at run time are what gets applied.
     */
    private final String startYear;
    private final String[] endYearInput;
    private final int[][] settings;
    private final int[] minimumRatingInput;
    private final String minimumRatingLabel;
    private final int[] minimumWorksInput;
    private final String[] sortInput;
    private final Dialog[] editor;
    public PeopleRankingFiltersRunnable(MainActivity activity, String startYear, String[] endYearInput, int[][] settings, int[] minimumRatingInput, String minimumRatingLabel, int[] minimumWorksInput, String[] sortInput, Dialog[] editor) {
        this.activity = activity;
        this.startYear = startYear;
        this.endYearInput = endYearInput;
        this.settings = settings;
        this.minimumRatingInput = minimumRatingInput;
        this.minimumRatingLabel = minimumRatingLabel;
        this.minimumWorksInput = minimumWorksInput;
        this.sortInput = sortInput;
        this.editor = editor;
    }

    @Override
    public final void run() {
        activity.peopleRankingFiltersApplyAction(startYear, endYearInput, settings, minimumRatingInput, minimumRatingLabel, minimumWorksInput, sortInput, editor);
    }
}
