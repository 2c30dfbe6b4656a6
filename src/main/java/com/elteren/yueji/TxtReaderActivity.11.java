package com.elteren.yueji;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.LineHeightSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class TxtReaderActivity extends Activity {

    private static final class ParagraphGapSpan implements LineHeightSpan {
        final int gap;
        ParagraphGapSpan(int d){ gap=d; }
        @Override public void chooseHeight(CharSequence t,int s,int e,int sp,int h,Paint.FontMetricsInt fm){
            // Only a line ending in a newline gets the gap, so the space falls below each
            // paragraph and never between wrapped lines of the same paragraph.
            if(e>0 && t.charAt(e-1)=='\n'){
                fm.descent+=gap;
                fm.bottom+=gap;
            }
        }
    }
    private interface ColorSelected { void selected(int c); }

    private SharedPreferences prefs; private ReaderScroll scroll; private boolean applyingPage; private String previewThemeId; private int[] previewColors; private int previewLine=-1, previewMargin=-1, previewLetter=-1, previewIndent=-1, previewParagraph=-1, previewPhotoOverlay=-1; private Bitmap readerPhoto; private String readerPhotoId=""; private Runnable photoPreviewRefresh;
    private void customizeTheme(String id, LinearLayout menu, Runnable refreshMenu, Dialog readerWindow, boolean brandNew){
        // The reading position is captured before any preview changes the layout, so the dismiss
        // handler can return to it with loadAt(anchor).
        long anchor=currentOffset(false); boolean photoMode=isPhotoTheme(id); boolean[] saved={false};
        // The preview shares this array through previewColors rather than a copy, so every colour
        // choice reaches the live preview at once.
        int[] defaults=themeDefaults(id), draft={prefs.getInt("theme_"+id+"_background",defaults[0]),prefs.getInt("theme_"+id+"_ink",defaults[1]),prefs.getInt("theme_"+id+"_accent",defaults[2])};
        boolean followPalette = id.equals("current");
        if(followPalette){
            // 跟随当前主题时直接使用主题自身的颜色
            draft[0]=defaults[0]; draft[1]=defaults[1]; draft[2]=defaults[2];
        }
        LinearLayout box=column(); box.setPadding(dp(20),0,dp(20),0);
        String title=defaultThemeName(id); box.addView(label("主题名称",13,false));
        EditText name=new EditText(this); name.setSingleLine(true);
        name.setText(brandNew ? "" : prefs.getString("theme_"+id+"_name", title)); name.setHint("主题名称"); name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        box.addView(name); String[] labels={"背景颜色","文字颜色","强调颜色"};
        TextView sample=label("阅读效果预览\n这是正文的第一段。调整后可以直接看到行距、字距和页边距。",15,false); sample.setMinHeight(dp(96)); box.addView(sample);
        if(photoMode) roundReaderPreview(sample,dp(12));
        if(followPalette) box.addView(label("颜色跟随阅记主题",12,false));
        if(photoMode) box.addView(label("背景底色用于菜单；文字与强调颜色请结合照片调整，正文背后可添加底色遮罩。",12,false));
        Runnable[] updatePreview=new Runnable[1]; List<LinearLayout> colorPanels=new ArrayList<>();
        // The "current" theme gets no colour rows, and on save its colour keys are removed so it
        // keeps following the palette.
        for(int index=0;!followPalette&&index<labels.length;index++){
            int itemIndex=index; LinearLayout item=row(); item.setGravity(Gravity.CENTER_VERTICAL);
            TextView itemLabel=label(labels[index]+String.format(Locale.US,"  #%06X",draft[index]&0xFFFFFF),15,false); item.addView(itemLabel,new LinearLayout.LayoutParams(0,dp(50),1));
            View swatch=new View(this); swatch.setBackgroundColor(draft[itemIndex]);
            item.addView(swatch,new LinearLayout.LayoutParams(dp(32),dp(32)));
            ColorSelected choose=choice->{draft[itemIndex]=choice;swatch.setBackgroundColor(choice);itemLabel.setText(labels[itemIndex]+String.format(Locale.US,"  #%06X",choice&0xFFFFFF)); if(updatePreview[0]!=null) updatePreview[0].run();};
            box.addView(item);
            if(photoMode){
                LinearLayout colorEditor=photoColorControls(draft[itemIndex],choose); colorEditor.setVisibility(View.GONE); colorPanels.add(colorEditor); box.addView(colorEditor);
                item.setContentDescription(labels[itemIndex]+"，点击展开调色滑条");
                // Every panel is closed first, so at most one colour editor is open; tapping the
                // open row's item closes it.
                item.setOnClickListener(tap->{boolean show=colorEditor.getVisibility()!=View.VISIBLE; for(LinearLayout panel:colorPanels)panel.setVisibility(View.GONE); colorEditor.setVisibility(show?View.VISIBLE:View.GONE);});
            }
            else item.setOnClickListener(tap->pickColor(labels[itemIndex],draft[itemIndex],choose));
        }
        int themeOverlay=prefs.getInt("theme_"+id+"_overlay",30); SeekBar overlaySeek=photoMode?spacingSlider(box,"背景遮罩强度",90,themeOverlay,0):null;
        // The slider's label is taken to be the view just before it in box, which the other
        // sliders below also rely on.
        if(overlaySeek!=null) overlaySeek.setOnSeekBarChangeListener(seekListener(value->{((TextView)box.getChildAt(box.indexOfChild(overlaySeek)-1)).setText("背景遮罩强度 · "+value); if(updatePreview[0]!=null)updatePreview[0].run();}));
        TextView v1=label("",13,false);box.addView(v1);SeekBar s1=readerSlider(16,prefs.getInt("theme_"+id+"_line",6));v1.setText("行距 · "+s1.getProgress());box.addView(s1);
        s1.setOnSeekBarChangeListener(seekListener(value->{v1.setText("行距 · "+value); if(updatePreview[0]!=null)updatePreview[0].run();}));
        // The slider runs 0–36 and is shifted by 8, so the margin spans 8–44; a stored 22 shows as
        // progress 14 and is saved as 14+8.
        TextView v2=label("",13,false);box.addView(v2);SeekBar s2=readerSlider(36,prefs.getInt("theme_"+id+"_margin",22)-8);v2.setText("页边距 · "+(s2.getProgress()+8));box.addView(s2);
        s2.setOnSeekBarChangeListener(seekListener(value->{v2.setText("页边距 · "+(value+8)); if(updatePreview[0]!=null)updatePreview[0].run();}));
        int savedLetter=prefs.getInt("theme_"+id+"_letter",0), savedIndent=prefs.getInt("theme_"+id+"_indent",0), savedParagraph=prefs.getInt("theme_"+id+"_paragraph",0);
        final SeekBar s3=spacingSlider(box,"字间距",12,savedLetter,0), s4=spacingSlider(box,"首行缩进",40,savedIndent,0), s5=spacingSlider(box,"段间距",20,savedParagraph,0);
        SeekBar[] spacingControls={s3,s4,s5};
        for(SeekBar control:spacingControls) control.setOnSeekBarChangeListener(seekListener(value->{int editing=control.getProgress();((TextView)box.getChildAt(box.indexOfChild(control)-1)).setText((control==s3?"字间距":control==s4?"首行缩进":"段间距")+" · "+editing);if(updatePreview[0]!=null)updatePreview[0].run();}));
        // Non-photo previews add the paragraph gap to line spacing, while photo previews draw it
        // with spans. Letter spacing is progress/100 em, so 12 gives 0.12. The first line takes
        // the accent colour and gets no indent. With indent 0 and indenting on, the indent is two
        // text sizes. Each range ends after its newline so ParagraphGapSpan sees it.
        updatePreview[0]=()->{previewThemeId=id;previewColors=draft;previewLine=s1.getProgress();previewMargin=s2.getProgress()+8;previewLetter=s3.getProgress();previewIndent=s4.getProgress();previewParagraph=s5.getProgress();previewPhotoOverlay=overlaySeek==null?-1:overlaySeek.getProgress();GradientDrawable swatch=new GradientDrawable();swatch.setColor(draft[0]);swatch.setCornerRadius(dp(photoMode?12:0));sample.setBackground(swatch);if(photoMode&&readerPhoto!=null&&readerPhotoId.equals(id))sample.setBackground(photoDrawable(readerPhoto,draft[0],previewPhotoOverlay,dp(12)));sample.setTextColor(draft[1]);sample.setPadding(dp(previewMargin),dp(10),dp(previewMargin),dp(10));sample.setLineSpacing(dp(previewLine+(photoMode?0:previewParagraph)),1.12f);sample.setLetterSpacing(previewLetter/100f);if(photoMode){String text="阅读效果预览\n这是正文的第一段。调整颜色和间距，可以在这里直接查看效果。\n这是第二段，展示首行缩进和段间距。";SpannableString colored=new SpannableString(text);int end=text.indexOf('\n');colored.setSpan(new ForegroundColorSpan(draft[2]),0,end,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);int cursor=end+1;while(cursor<text.length()){end=text.indexOf('\n',cursor);if(end<0)end=text.length();else end++;if(prefs.getBoolean("indent_enabled",previewIndent>0))colored.setSpan(new LeadingMarginSpan.Standard(previewIndent>0?dp(previewIndent):Math.round(sample.getTextSize()*2f),0),cursor,end,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);if(previewParagraph>0)colored.setSpan(new ParagraphGapSpan(dp(previewParagraph)),cursor,end,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);cursor=end;}sample.setText(colored);}applyTheme();if(!applyingPage) setWindowText(scroll.getScrollY(),0);};
        ScrollView editorScroll=new ScrollView(this); ViewGroup editorContent=editorScroll;
        editorScroll.addView(box);
        // In photo mode the sample leaves the scrolling box so it stays in view.
        // photoPreviewRefresh lets photo changes redraw it.
        if(photoMode){ box.removeView(sample); box.setPadding(0,0,0,dp(8)); editorContent=photoThemeEditor(sample,editorScroll); photoPreviewRefresh=updatePreview[0]; }
        // A new photo theme is not deleted here; the dismiss handler removes its file because it
        // was never saved.
        AlertDialog dialog=readerAlert().setTitle(title+" · 自定义").setView(editorContent).setNegativeButton("取消",null)
                .setNeutralButton(photoMode?"删除主题":"恢复预设",(ignored,which)->{ if(photoMode){ if(!brandNew)deletePhotoTheme(id); } else saveReaderTheme(prefs.edit().remove("theme_"+id+"_name").remove("theme_"+id+"_background").remove("theme_"+id+"_ink").remove("theme_"+id+"_accent").remove("theme_"+id+"_line").remove("theme_"+id+"_margin").remove("theme_"+id+"_letter").remove("theme_"+id+"_indent").remove("theme_"+id+"_paragraph"),id); })
                .setPositiveButton("保存",null).create();
        // The preview fields go back to null and -1 so applyTheme returns to the saved theme.
        watchDialog(dialog,()->{previewThemeId=null;previewColors=null;previewPhotoOverlay=-1;photoPreviewRefresh=null;if(brandNew&&!saved[0]){photoThemeFile(id).delete();if(readerPhotoId.equals(id)){readerPhoto=null;readerPhotoId="";}}previewParagraph=-1;previewIndent=-1;previewLetter=-1;previewMargin=-1;previewLine=-1;applyTheme();loadAt(anchor);refreshMenu.run();applyReaderDialogBrightness(readerWindow);fillThemes(menu,refreshMenu,readerWindow);});
        // The save listener is set after show(), since the button only exists then, and it
        // replaces the default so that failed checks keep the dialog open. Photo themes skip the
        // contrast check. saved is set before dismiss so the dismiss handler keeps a new photo
        // theme's file.
        dialog.show();updatePreview[0].run();dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(click->{String edited=name.getText().toString().trim();if(edited.isEmpty()){name.setError("请填写主题名称");return;}if(photoMode&&!Membership.gate(this,"reading.photo_background"))return;if(!photoMode&&(ThemePalette.contrastRatio(draft[0],draft[1])<4.5||ThemePalette.contrastRatio(draft[0],draft[2])<3.0)){Toast.makeText(this,"文字或强调颜色与背景太接近，请重新选择",Toast.LENGTH_LONG).show();return;}SharedPreferences.Editor edit=prefs.edit().putString("theme_"+id+"_name",edited).putInt("theme_"+id+"_line",s1.getProgress()).putInt("theme_"+id+"_margin",s2.getProgress()+8).putInt("theme_"+id+"_letter",s3.getProgress()).putInt("theme_"+id+"_indent",s4.getProgress()).putInt("theme_"+id+"_paragraph",s5.getProgress());if(followPalette)edit.remove("theme_"+id+"_background").remove("theme_"+id+"_ink").remove("theme_"+id+"_accent");else edit.putInt("theme_"+id+"_background",draft[0]).putInt("theme_"+id+"_ink",draft[1]).putInt("theme_"+id+"_accent",draft[2]);if(photoMode){edit.putInt("theme_"+id+"_overlay",overlaySeek.getProgress());List<String> owned=photoThemeIds();if(!owned.contains(id))owned.add(id);edit.putString("reader_photo_themes",TextUtils.join(",",owned));}saveReaderTheme(edit,id);saved[0]=true;dialog.dismiss();});
    }
}
