/*
 * Captures the whole work editor form at construction and turns a click into one call to
 * editWorkClickAction. The 86 captured values are passed in declaration order, with the clicked
 * view last. They are 51 EditText inputs, 15 CheckBox controls, four PurchaseMonthControl, two
 * GenrePicker, two Store.Work, seven Strings and one each of TypePicker, ImportFields,
 * FirstFootprintForm, Set and Dialog. Views are held by reference, so the action reads the form as
 * it stands at click time.
 */
package com.elteren.yueji;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.Set;

/**
 * Does no work beyond storing references and calling editWorkClickAction, so everything a click
 * does lives in that action. A second click makes the identical call with the identical references
 * and sees whatever state the first left in the views and shared objects.
 */
public final class EditWorkClickListener implements View.OnClickListener {
    private final MainActivity activity;
    /**
     * languageInput, languageCodeInput, langCodeInput and languageInputInput are four distinct
     * EditText fields with similar names, at positions 1 and 16 to 18 of the call, so match each
     * by position rather than by name.
     */
    private final EditText languageInput;
    private final Store.Work storedWork;
    private final MainActivity.TypePicker typePicker;
    /**
     * storedWork and work are both Store.Work, so mixing them up compiles without
     * complaint.
     */
    private final Store.Work work;
    /**
     * The ten EditText fields from calendarValue to dramaSourceTypeInput form one unbroken run at
     * positions 5 to 14, so any change to this run must be made the same way in the constructor,
     * the assignments and the onClick call.
     */
    private final EditText calendarValue;
    private final EditText concurrentSerializationInput;
    private final EditText chapterCountInput;
    private final EditText wordCountInput;
    private final EditText episodeCountInput;
    private final EditText seasonLabelInput;
    private final EditText movieFormatInput;
    private final EditText movieTalkbackInput;
    private final EditText castInput;
    private final EditText dramaSourceTypeInput;
    /**
     * bookKindPicker and genrePicker share a type, as do the many CheckBox controls below.
     * Position in the call is the only thing that tells them apart.
     */
    private final MainActivity.GenrePicker bookKindPicker;
    private final EditText languageCodeInput;
    private final EditText langCodeInput;
    private final EditText languageInputInput;
    private final MainActivity.GenrePicker genrePicker;
    /**
     * engineInput to universalCreatorInput (positions 20 to 23) and urlInput to
     * publicationDateInput (25 to 40) are EditText runs split only by importFields; these are the
     * stretches where a misordered argument is hardest to spot.
     */
    private final EditText engineInput;
    private final EditText charactersInput;
    private final EditText priceInput;
    private final EditText universalCreatorInput;
    /**
     * importFields is an ImportFields object held by reference, so any state set on it by click
     * time is what the action receives.
     */
    private final MainActivity.ImportFields importFields;
    private final EditText urlInput;
    private final EditText creatorInput;
    private final EditText titleInput;
    private final EditText summaryInput;
    private final EditText wxContentInput;
    private final EditText typeInput;
    private final EditText universalCoverInput;
    private final EditText tasteGenreInput;
    private final EditText jinjiangRatingInput;
    private final EditText doubanRatingInput;
    private final EditText platformRatingInput;
    private final EditText ratingSourceInput;
    private final EditText newTagsInput;
    private final EditText typeZhInput;
    private final EditText universalKeywordsInput;
    private final EditText publicationDateInput;
    /**
     * The 15 CheckBox fields are scattered: interactiveControl, youtubeVideoControl and
     * livestreamControl sit among the EditText inputs, and the other twelve cluster after
     * storedUrl around the four PurchaseMonthControl fields. The listener reads no checked state
     * itself, so the action sees each box as it is at click time.
     */
    private final CheckBox interactiveControl;
    private final EditText youtubeUrlInput;
    private final EditText youtubeCoverInput;
    private final EditText youtubeDirectorInput;
    private final EditText youtubeKeywordInput;
    private final EditText youtubeTranscriptInput;
    private final EditText youtubeVideoIdentifierInput;
    private final EditText seriesUrlInput;
    private final EditText bilibiliAuthorInput;
    private final EditText videoKeywordsInput;
    private final CheckBox youtubeVideoControl;
    private final EditText videoTranscriptInput;
    private final EditText platformInput;
    private final EditText seriesTitleInput;
    private final EditText studioInput;
    private final EditText rawUploadUrlInput;
    private final CheckBox livestreamControl;
    private final EditText seriesTotalInput;
    private final EditText bookWriterInput;
    private final EditText bookKeywordsInput;
    /**
     * storedTitle, storedUrl and the other String fields are immutable values fixed when the
     * listener is built. They do not follow later edits in the form.
     */
    private final String storedTitle;
    private final String storedUrl;
    private final CheckBox memoirControl;
    private final CheckBox supernaturalControl;
    private final CheckBox concurrentSerializationControl;
    private final CheckBox bandDeletionControl;
    /**
     * purchasedControl, serializingControl, stoppedControl and monthlyNovelizedControl share the
     * PurchaseMonthControl type and sit consecutively at positions 67 to 70, so swapping two of
     * them compiles and silently crosses their values.
     */
    private final MainActivity.PurchaseMonthControl purchasedControl;
    private final MainActivity.PurchaseMonthControl serializingControl;
    private final MainActivity.PurchaseMonthControl stoppedControl;
    private final MainActivity.PurchaseMonthControl monthlyNovelizedControl;
    private final CheckBox livePerformerControl;
    private final CheckBox liveSingerMatchControl;
    private final CheckBox liveProgramMatchControl;
    /**
     * The five announcement CheckBox fields occupy positions 74 to 78, directly before
     * firstFootprintForm; keep their order identical in the constructor, the assignments and the
     * call, since the compiler cannot tell them apart.
     */
    private final CheckBox announcementGuestControl;
    private final CheckBox announcementHotControl;
    private final CheckBox announcementSubmissionControl;
    private final CheckBox announcementAuthenticityControl;
    private final CheckBox announcementReviewControl;
    /**
     * firstFootprintForm is a FirstFootprintForm, not a CheckBox.
     */
    private final MainActivity.FirstFootprintForm firstFootprintForm;
    /**
     * savedTags is the caller's Set, stored without copying, so tags added or removed after
     * construction reach the action; it is a raw Set, so its element type is not checked here.
     */
    private final Set savedTags;
    /**
     * The seven String arguments sit at positions 61, 62, 81 and 83 to 86; they are the only
     * places where text is captured as values rather than as live views.
     */
    private final String storedAuthor;
    /**
     * editor is a single Dialog, not a holder array, so it must already exist when this listener
     * is constructed; a dialog created afterwards cannot reach the action through this field.
     */
    private final Dialog editor;
    private final String storedCover;
    private final String storedGenres;
    /**
     * fetchedTitle and fetchedAuthor close the list as plain Strings, separate from titleInput and
     * creatorInput, which are live EditText views, so the action gets both the fixed fetched text
     * and the current input.
     */
    private final String fetchedTitle;
    private final String fetchedAuthor;
    /**
     * Takes the activity plus the 86 values in the same order as the fields and the onClick call;
     * nothing is validated, copied or read here, so null arguments are stored as given.
     */
    public EditWorkClickListener(MainActivity activity, EditText languageInput, Store.Work storedWork, MainActivity.TypePicker typePicker, Store.Work work, EditText calendarValue, EditText concurrentSerializationInput, EditText chapterCountInput, EditText wordCountInput, EditText episodeCountInput, EditText seasonLabelInput, EditText movieFormatInput, EditText movieTalkbackInput, EditText castInput, EditText dramaSourceTypeInput, MainActivity.GenrePicker bookKindPicker, EditText languageCodeInput, EditText langCodeInput, EditText languageInputInput, MainActivity.GenrePicker genrePicker, EditText engineInput, EditText charactersInput, EditText priceInput, EditText universalCreatorInput, MainActivity.ImportFields importFields, EditText urlInput, EditText creatorInput, EditText titleInput, EditText summaryInput, EditText wxContentInput, EditText typeInput, EditText universalCoverInput, EditText tasteGenreInput, EditText jinjiangRatingInput, EditText doubanRatingInput, EditText platformRatingInput, EditText ratingSourceInput, EditText newTagsInput, EditText typeZhInput, EditText universalKeywordsInput, EditText publicationDateInput, CheckBox interactiveControl, EditText youtubeUrlInput, EditText youtubeCoverInput, EditText youtubeDirectorInput, EditText youtubeKeywordInput, EditText youtubeTranscriptInput, EditText youtubeVideoIdentifierInput, EditText seriesUrlInput, EditText bilibiliAuthorInput, EditText videoKeywordsInput, CheckBox youtubeVideoControl, EditText videoTranscriptInput, EditText platformInput, EditText seriesTitleInput, EditText studioInput, EditText rawUploadUrlInput, CheckBox livestreamControl, EditText seriesTotalInput, EditText bookWriterInput, EditText bookKeywordsInput, String storedTitle, String storedUrl, CheckBox memoirControl, CheckBox supernaturalControl, CheckBox concurrentSerializationControl, CheckBox bandDeletionControl, MainActivity.PurchaseMonthControl purchasedControl, MainActivity.PurchaseMonthControl serializingControl, MainActivity.PurchaseMonthControl stoppedControl, MainActivity.PurchaseMonthControl monthlyNovelizedControl, CheckBox livePerformerControl, CheckBox liveSingerMatchControl, CheckBox liveProgramMatchControl, CheckBox announcementGuestControl, CheckBox announcementHotControl, CheckBox announcementSubmissionControl, CheckBox announcementAuthenticityControl, CheckBox announcementReviewControl, MainActivity.FirstFootprintForm firstFootprintForm, Set savedTags, String storedAuthor, Dialog editor, String storedCover, String storedGenres, String fetchedTitle, String fetchedAuthor) {
        // Each assignment is a bare reference or value copy in declaration order; a new form
        // element needs its field, parameter, assignment and onClick argument added at the same
        // position.
        this.activity = activity;
        this.languageInput = languageInput;
        this.storedWork = storedWork;
        this.typePicker = typePicker;
        this.work = work;
        this.calendarValue = calendarValue;
        this.concurrentSerializationInput = concurrentSerializationInput;
        this.chapterCountInput = chapterCountInput;
        this.wordCountInput = wordCountInput;
        this.episodeCountInput = episodeCountInput;
        this.seasonLabelInput = seasonLabelInput;
        this.movieFormatInput = movieFormatInput;
        this.movieTalkbackInput = movieTalkbackInput;
        this.castInput = castInput;
        this.dramaSourceTypeInput = dramaSourceTypeInput;
        this.bookKindPicker = bookKindPicker;
        this.languageCodeInput = languageCodeInput;
        this.langCodeInput = langCodeInput;
        this.languageInputInput = languageInputInput;
        this.genrePicker = genrePicker;
        this.engineInput = engineInput;
        this.charactersInput = charactersInput;
        this.priceInput = priceInput;
        this.universalCreatorInput = universalCreatorInput;
        this.importFields = importFields;
        this.urlInput = urlInput;
        this.creatorInput = creatorInput;
        this.titleInput = titleInput;
        this.summaryInput = summaryInput;
        this.wxContentInput = wxContentInput;
        this.typeInput = typeInput;
        this.universalCoverInput = universalCoverInput;
        this.tasteGenreInput = tasteGenreInput;
        this.jinjiangRatingInput = jinjiangRatingInput;
        this.doubanRatingInput = doubanRatingInput;
        this.platformRatingInput = platformRatingInput;
        this.ratingSourceInput = ratingSourceInput;
        this.newTagsInput = newTagsInput;
        this.typeZhInput = typeZhInput;
        this.universalKeywordsInput = universalKeywordsInput;
        this.publicationDateInput = publicationDateInput;
        this.interactiveControl = interactiveControl;
        this.youtubeUrlInput = youtubeUrlInput;
        this.youtubeCoverInput = youtubeCoverInput;
        this.youtubeDirectorInput = youtubeDirectorInput;
        this.youtubeKeywordInput = youtubeKeywordInput;
        this.youtubeTranscriptInput = youtubeTranscriptInput;
        this.youtubeVideoIdentifierInput = youtubeVideoIdentifierInput;
        this.seriesUrlInput = seriesUrlInput;
        this.bilibiliAuthorInput = bilibiliAuthorInput;
        this.videoKeywordsInput = videoKeywordsInput;
        this.youtubeVideoControl = youtubeVideoControl;
        this.videoTranscriptInput = videoTranscriptInput;
        this.platformInput = platformInput;
        this.seriesTitleInput = seriesTitleInput;
        this.studioInput = studioInput;
        this.rawUploadUrlInput = rawUploadUrlInput;
        this.livestreamControl = livestreamControl;
        this.seriesTotalInput = seriesTotalInput;
        this.bookWriterInput = bookWriterInput;
        this.bookKeywordsInput = bookKeywordsInput;
        this.storedTitle = storedTitle;
        this.storedUrl = storedUrl;
        this.memoirControl = memoirControl;
        this.supernaturalControl = supernaturalControl;
        this.concurrentSerializationControl = concurrentSerializationControl;
        this.bandDeletionControl = bandDeletionControl;
        this.purchasedControl = purchasedControl;
        this.serializingControl = serializingControl;
        this.stoppedControl = stoppedControl;
        this.monthlyNovelizedControl = monthlyNovelizedControl;
        this.livePerformerControl = livePerformerControl;
        this.liveSingerMatchControl = liveSingerMatchControl;
        this.liveProgramMatchControl = liveProgramMatchControl;
        this.announcementGuestControl = announcementGuestControl;
        this.announcementHotControl = announcementHotControl;
        this.announcementSubmissionControl = announcementSubmissionControl;
        this.announcementAuthenticityControl = announcementAuthenticityControl;
        this.announcementReviewControl = announcementReviewControl;
        this.firstFootprintForm = firstFootprintForm;
        this.savedTags = savedTags;
        this.storedAuthor = storedAuthor;
        this.editor = editor;
        this.storedCover = storedCover;
        this.storedGenres = storedGenres;
        this.fetchedTitle = fetchedTitle;
        this.fetchedAuthor = fetchedAuthor;
    }

    @Override
    public final void onClick(View view) {
        // The clicked view is appended as the 87th argument, after the 86 captured values in
        // declaration order; the activity itself is the call's receiver, not an argument.
        activity.editWorkClickAction(languageInput, storedWork, typePicker, work, calendarValue, concurrentSerializationInput, chapterCountInput, wordCountInput, episodeCountInput, seasonLabelInput, movieFormatInput, movieTalkbackInput, castInput, dramaSourceTypeInput, bookKindPicker, languageCodeInput, langCodeInput, languageInputInput, genrePicker, engineInput, charactersInput, priceInput, universalCreatorInput, importFields, urlInput, creatorInput, titleInput, summaryInput, wxContentInput, typeInput, universalCoverInput, tasteGenreInput, jinjiangRatingInput, doubanRatingInput, platformRatingInput, ratingSourceInput, newTagsInput, typeZhInput, universalKeywordsInput, publicationDateInput, interactiveControl, youtubeUrlInput, youtubeCoverInput, youtubeDirectorInput, youtubeKeywordInput, youtubeTranscriptInput, youtubeVideoIdentifierInput, seriesUrlInput, bilibiliAuthorInput, videoKeywordsInput, youtubeVideoControl, videoTranscriptInput, platformInput, seriesTitleInput, studioInput, rawUploadUrlInput, livestreamControl, seriesTotalInput, bookWriterInput, bookKeywordsInput, storedTitle, storedUrl, memoirControl, supernaturalControl, concurrentSerializationControl, bandDeletionControl, purchasedControl, serializingControl, stoppedControl, monthlyNovelizedControl, livePerformerControl, liveSingerMatchControl, liveProgramMatchControl, announcementGuestControl, announcementHotControl, announcementSubmissionControl, announcementAuthenticityControl, announcementReviewControl, firstFootprintForm, savedTags, storedAuthor, editor, storedCover, storedGenres, fetchedTitle, fetchedAuthor, view);
    }
}
