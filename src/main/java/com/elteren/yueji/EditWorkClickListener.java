package com.elteren.yueji;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.Set;

/**
 * Save handler for the full work editor. It holds every input of the form, so one click can pass
 * the whole state to editWorkClickAction.
 */
public final class EditWorkClickListener implements View.OnClickListener {
    private final MainActivity activity;
    /**
     * The EditText, CheckBox and picker fields hold the widgets themselves, not their content, so
     * the action sees what is on screen at click time.
     */
    private final EditText languageInput;
    private final Store.Work sourceItem;
    private final MainActivity.TypePicker typePicker;
    /**
     * sourceItem and calendarItem are both Store.Work, so mixing them up compiles without
     * complaint.
     */
    private final Store.Work calendarItem;
    private final EditText calendarValue;
    private final EditText concurrentSerializationInput;
    private final EditText monthlyChapterCountInput;
    private final EditText monthlyChapterLengthInput;
    private final EditText televisionEpisodesInput;
    private final EditText movieDaysInput;
    private final EditText movieFormatInput;
    private final EditText movieTalkbackInput;
    private final EditText movieRolesInput;
    private final EditText dramaSourceTypeInput;
    /**
     * genrePicker and universalGenrePicker share a type, as do the many CheckBox controls below.
     * Position in the call is the only thing that tells them apart.
     */
    private final MainActivity.GenrePicker genrePicker;
    private final EditText languageCodeInput;
    private final EditText langCodeInput;
    private final EditText languageInputInput;
    private final MainActivity.GenrePicker universalGenrePicker;
    private final EditText engineInput;
    private final EditText universalZhNameInput;
    private final EditText packageInput;
    private final EditText universalCreatorInput;
    private final MainActivity.ImportFields importFields;
    private final EditText wxUrlInput;
    private final EditText wxAuthorInput;
    private final EditText wxTitleInput;
    private final EditText summaryInput;
    private final EditText wxContentInput;
    private final EditText typeInput;
    private final EditText universalCoverInput;
    private final EditText tasteGenreInput;
    private final EditText tasteImdbIdInput;
    private final EditText tasteDoubanIdInput;
    private final EditText tasteScoreInput;
    private final EditText tastePersonalNoteInput;
    private final EditText keywordsInput;
    private final EditText typeZhInput;
    private final EditText universalKeywordsInput;
    private final EditText publicationDateInput;
    private final CheckBox interactiveControl;
    private final EditText youtubeUrlInput;
    private final EditText youtubeCoverInput;
    private final EditText youtubeDirectorInput;
    private final EditText youtubeKeywordInput;
    private final EditText youtubeTranscriptInput;
    private final EditText youtubeVideoIdentifierInput;
    private final EditText relatedUrlInput;
    private final EditText bilibiliAuthorInput;
    private final EditText videoKeywordsInput;
    private final CheckBox youtubeVideoControl;
    private final EditText videoTranscriptInput;
    private final EditText streamPlatformInput;
    private final EditText showOrRoomNameInput;
    private final EditText streamerOrHostInput;
    private final EditText rawUploadUrlInput;
    private final CheckBox livestreamControl;
    private final EditText durationMinutesInput;
    private final EditText bookWriterInput;
    private final EditText bookKeywordsInput;
    /**
     * storedTitle, storedTheme and the other String fields are immutable values fixed when the
     * listener is built. They do not follow later edits in the form.
     */
    private final String storedTitle;
    private final String storedTheme;
    private final CheckBox memoirControl;
    private final CheckBox supernaturalControl;
    private final CheckBox concurrentSerializationControl;
    private final CheckBox bandDeletionControl;
    /**
     * There are four PurchaseMonthControl fields in a row. Their order in the call decides which
     * one the action treats as which.
     */
    private final MainActivity.PurchaseMonthControl monthlyTitleControl;
    private final MainActivity.PurchaseMonthControl monthlySeasonControl;
    private final MainActivity.PurchaseMonthControl monthlyOnHiatusControl;
    private final MainActivity.PurchaseMonthControl monthlyNovelizedControl;
    private final CheckBox livePerformerControl;
    private final CheckBox liveSingerMatchControl;
    private final CheckBox liveProgramMatchControl;
    private final CheckBox announcementGuestControl;
    private final CheckBox announcementHotControl;
    private final CheckBox announcementSubmissionControl;
    private final CheckBox announcementAuthenticityControl;
    private final CheckBox announcementReviewControl;
    /**
     * textbookExerciseControl is a FirstFootprintForm, not a CheckBox.
     */
    private final MainActivity.FirstFootprintForm textbookExerciseControl;
    /**
     * savedTags is the caller's Set, passed without copying, so changes to it before the click are
     * seen.
     */
    private final Set savedTags;
    private final String storedAuthor;
    /**
     * editor is a single Dialog here, not an array, so it is always the dialog given at
     * construction.
     */
    private final Dialog editor;
    private final String coverInput;
    private final String storedGenres;
    private final String fetchedTitle;
    private final String fetchedAuthor;
    /**
     * Nearly every neighbouring parameter has the same type, so a swapped argument compiles and
     * silently sends a field to the wrong place. A new field must go in the same position in this
     * signature, the assignments and the call below.
     */
    public EditWorkClickListener(MainActivity activity, EditText languageInput, Store.Work sourceItem, MainActivity.TypePicker typePicker, Store.Work calendarItem, EditText calendarValue, EditText concurrentSerializationInput, EditText monthlyChapterCountInput, EditText monthlyChapterLengthInput, EditText televisionEpisodesInput, EditText movieDaysInput, EditText movieFormatInput, EditText movieTalkbackInput, EditText movieRolesInput, EditText dramaSourceTypeInput, MainActivity.GenrePicker genrePicker, EditText languageCodeInput, EditText langCodeInput, EditText languageInputInput, MainActivity.GenrePicker universalGenrePicker, EditText engineInput, EditText universalZhNameInput, EditText packageInput, EditText universalCreatorInput, MainActivity.ImportFields importFields, EditText wxUrlInput, EditText wxAuthorInput, EditText wxTitleInput, EditText summaryInput, EditText wxContentInput, EditText typeInput, EditText universalCoverInput, EditText tasteGenreInput, EditText tasteImdbIdInput, EditText tasteDoubanIdInput, EditText tasteScoreInput, EditText tastePersonalNoteInput, EditText keywordsInput, EditText typeZhInput, EditText universalKeywordsInput, EditText publicationDateInput, CheckBox interactiveControl, EditText youtubeUrlInput, EditText youtubeCoverInput, EditText youtubeDirectorInput, EditText youtubeKeywordInput, EditText youtubeTranscriptInput, EditText youtubeVideoIdentifierInput, EditText relatedUrlInput, EditText bilibiliAuthorInput, EditText videoKeywordsInput, CheckBox youtubeVideoControl, EditText videoTranscriptInput, EditText streamPlatformInput, EditText showOrRoomNameInput, EditText streamerOrHostInput, EditText rawUploadUrlInput, CheckBox livestreamControl, EditText durationMinutesInput, EditText bookWriterInput, EditText bookKeywordsInput, String storedTitle, String storedTheme, CheckBox memoirControl, CheckBox supernaturalControl, CheckBox concurrentSerializationControl, CheckBox bandDeletionControl, MainActivity.PurchaseMonthControl monthlyTitleControl, MainActivity.PurchaseMonthControl monthlySeasonControl, MainActivity.PurchaseMonthControl monthlyOnHiatusControl, MainActivity.PurchaseMonthControl monthlyNovelizedControl, CheckBox livePerformerControl, CheckBox liveSingerMatchControl, CheckBox liveProgramMatchControl, CheckBox announcementGuestControl, CheckBox announcementHotControl, CheckBox announcementSubmissionControl, CheckBox announcementAuthenticityControl, CheckBox announcementReviewControl, MainActivity.FirstFootprintForm textbookExerciseControl, Set savedTags, String storedAuthor, Dialog editor, String coverInput, String storedGenres, String fetchedTitle, String fetchedAuthor) {
        this.activity = activity;
        this.languageInput = languageInput;
        this.sourceItem = sourceItem;
        this.typePicker = typePicker;
        this.calendarItem = calendarItem;
        this.calendarValue = calendarValue;
        this.concurrentSerializationInput = concurrentSerializationInput;
        this.monthlyChapterCountInput = monthlyChapterCountInput;
        this.monthlyChapterLengthInput = monthlyChapterLengthInput;
        this.televisionEpisodesInput = televisionEpisodesInput;
        this.movieDaysInput = movieDaysInput;
        this.movieFormatInput = movieFormatInput;
        this.movieTalkbackInput = movieTalkbackInput;
        this.movieRolesInput = movieRolesInput;
        this.dramaSourceTypeInput = dramaSourceTypeInput;
        this.genrePicker = genrePicker;
        this.languageCodeInput = languageCodeInput;
        this.langCodeInput = langCodeInput;
        this.languageInputInput = languageInputInput;
        this.universalGenrePicker = universalGenrePicker;
        this.engineInput = engineInput;
        this.universalZhNameInput = universalZhNameInput;
        this.packageInput = packageInput;
        this.universalCreatorInput = universalCreatorInput;
        this.importFields = importFields;
        this.wxUrlInput = wxUrlInput;
        this.wxAuthorInput = wxAuthorInput;
        this.wxTitleInput = wxTitleInput;
        this.summaryInput = summaryInput;
        this.wxContentInput = wxContentInput;
        this.typeInput = typeInput;
        this.universalCoverInput = universalCoverInput;
        this.tasteGenreInput = tasteGenreInput;
        this.tasteImdbIdInput = tasteImdbIdInput;
        this.tasteDoubanIdInput = tasteDoubanIdInput;
        this.tasteScoreInput = tasteScoreInput;
        this.tastePersonalNoteInput = tastePersonalNoteInput;
        this.keywordsInput = keywordsInput;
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
        this.relatedUrlInput = relatedUrlInput;
        this.bilibiliAuthorInput = bilibiliAuthorInput;
        this.videoKeywordsInput = videoKeywordsInput;
        this.youtubeVideoControl = youtubeVideoControl;
        this.videoTranscriptInput = videoTranscriptInput;
        this.streamPlatformInput = streamPlatformInput;
        this.showOrRoomNameInput = showOrRoomNameInput;
        this.streamerOrHostInput = streamerOrHostInput;
        this.rawUploadUrlInput = rawUploadUrlInput;
        this.livestreamControl = livestreamControl;
        this.durationMinutesInput = durationMinutesInput;
        this.bookWriterInput = bookWriterInput;
        this.bookKeywordsInput = bookKeywordsInput;
        this.storedTitle = storedTitle;
        this.storedTheme = storedTheme;
        this.memoirControl = memoirControl;
        this.supernaturalControl = supernaturalControl;
        this.concurrentSerializationControl = concurrentSerializationControl;
        this.bandDeletionControl = bandDeletionControl;
        this.monthlyTitleControl = monthlyTitleControl;
        this.monthlySeasonControl = monthlySeasonControl;
        this.monthlyOnHiatusControl = monthlyOnHiatusControl;
        this.monthlyNovelizedControl = monthlyNovelizedControl;
        this.livePerformerControl = livePerformerControl;
        this.liveSingerMatchControl = liveSingerMatchControl;
        this.liveProgramMatchControl = liveProgramMatchControl;
        this.announcementGuestControl = announcementGuestControl;
        this.announcementHotControl = announcementHotControl;
        this.announcementSubmissionControl = announcementSubmissionControl;
        this.announcementAuthenticityControl = announcementAuthenticityControl;
        this.announcementReviewControl = announcementReviewControl;
        this.textbookExerciseControl = textbookExerciseControl;
        this.savedTags = savedTags;
        this.storedAuthor = storedAuthor;
        this.editor = editor;
        this.coverInput = coverInput;
        this.storedGenres = storedGenres;
        this.fetchedTitle = fetchedTitle;
        this.fetchedAuthor = fetchedAuthor;
    }

    /**
     * Arguments follow the field declaration order, with the clicked view last.
     * editWorkClickAction must take them in exactly this order.
     */
    @Override
    public final void onClick(View view) {
        activity.editWorkClickAction(languageInput, sourceItem, typePicker, calendarItem, calendarValue, concurrentSerializationInput, monthlyChapterCountInput, monthlyChapterLengthInput, televisionEpisodesInput, movieDaysInput, movieFormatInput, movieTalkbackInput, movieRolesInput, dramaSourceTypeInput, genrePicker, languageCodeInput, langCodeInput, languageInputInput, universalGenrePicker, engineInput, universalZhNameInput, packageInput, universalCreatorInput, importFields, wxUrlInput, wxAuthorInput, wxTitleInput, summaryInput, wxContentInput, typeInput, universalCoverInput, tasteGenreInput, tasteImdbIdInput, tasteDoubanIdInput, tasteScoreInput, tastePersonalNoteInput, keywordsInput, typeZhInput, universalKeywordsInput, publicationDateInput, interactiveControl, youtubeUrlInput, youtubeCoverInput, youtubeDirectorInput, youtubeKeywordInput, youtubeTranscriptInput, youtubeVideoIdentifierInput, relatedUrlInput, bilibiliAuthorInput, videoKeywordsInput, youtubeVideoControl, videoTranscriptInput, streamPlatformInput, showOrRoomNameInput, streamerOrHostInput, rawUploadUrlInput, livestreamControl, durationMinutesInput, bookWriterInput, bookKeywordsInput, storedTitle, storedTheme, memoirControl, supernaturalControl, concurrentSerializationControl, bandDeletionControl, monthlyTitleControl, monthlySeasonControl, monthlyOnHiatusControl, monthlyNovelizedControl, livePerformerControl, liveSingerMatchControl, liveProgramMatchControl, announcementGuestControl, announcementHotControl, announcementSubmissionControl, announcementAuthenticityControl, announcementReviewControl, textbookExerciseControl, savedTags, storedAuthor, editor, coverInput, storedGenres, fetchedTitle, fetchedAuthor, view);
    }
}
