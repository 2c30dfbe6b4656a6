/*
 * Shows the wishlist as a paged list of cards, with entry points to feature feedback and the
 * user-group dialog, and lets a signed-in user vote each item up or down. Every server call runs
 * on one background thread. load() and vote() each record the generation number and the user at
 * the start, and their results are applied on the UI thread only if current() still matches both.
 * The loading and voting flags stop the two kinds of request from overlapping, and controls() and
 * renderItems() redraw the buttons after each change of state. onResume reloads from the first
 * page every time the screen returns.
 */
package com.elteren.yueji.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elteren.yueji.AccountUi;
import com.elteren.yueji.Membership;
import com.elteren.yueji.MembershipWidgets;
import com.elteren.yueji.UserGroupDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WishlistActivity extends Activity {
    /**
     * A single-thread executor runs requests one after another in the order they were submitted;
     * onDestroy calls shutdownNow on it, which drops queued work.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Holds the cards in the order they were received, with at most one entry per id because
     * accept() merges duplicates.
     */
    private final List<JSONObject> items = new ArrayList<>();
    private AccountUi ui;
    private LinearLayout rows;
    private Dialog groupDialog;
    private TextView message, more;
    private View refresh;
    /**
     * Id of the user captured at the last onResume; it stays empty until then, so signedIn() is
     * false during onCreate.
     */
    private String owner = "";
    /**
     * generation increases with every request and with every onStop; total is the item count
     * reported by the server, never less than items.size().
     */
    private int generation, total;
    private boolean loading, voting;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state); ui = new AccountUi(this); render();
    }

    @Override protected void onResume() {
        super.onResume();
        String current = AccountState.activeUser(this);
        // A different account drops the previous user's cards so they are not shown while the new
        // list loads.
        if (!owner.equals(current)) { items.clear(); total = 0; }
        // The flags are reset here because onStop advanced the generation, so a request started
        // before the stop will never clear them through accept() or its error branch.
        owner = current; loading = false; voting = false; load(true);
    }
    /**
     * Results that arrive after the screen has stopped fail current() and are discarded; onResume
     * fetches the list again.
     */
    @Override protected void onStop() { generation++; super.onStop(); }
    @Override protected void onDestroy() {
        if (groupDialog != null) groupDialog.dismiss();
        worker.shutdownNow();
        super.onDestroy();
    }
    private int dp(int value) { return ui.dp(value); }
    private LinearLayout column() { LinearLayout view=new LinearLayout(this); view.setOrientation(LinearLayout.VERTICAL); return view; }
    private LinearLayout row() { LinearLayout view=new LinearLayout(this); view.setGravity(Gravity.CENTER_VERTICAL); return view; }
    private void gap(LinearLayout parent, int height) { parent.addView(new View(this), new LinearLayout.LayoutParams(1,dp(height))); }
    /**
     * A non-guest still counts as signed out until onResume has recorded a user id.
     */
    private boolean signedIn() { return !Membership.isGuest(this) && !owner.isEmpty(); }
    private void featureFeedback() {
        startActivity(new Intent(this, FeedbackActivity.class).putExtra("feature_suggestion", true));
    }

    private View iconButton(String icon, String label, Runnable action) {
        FrameLayout button = new FrameLayout(this); button.setContentDescription(label);
        button.setFocusable(true);
        button.addView(MembershipWidgets.icon(this, icon, ui.accent), new FrameLayout.LayoutParams(dp(20), dp(20), Gravity.CENTER));
        ui.clickable(button, 0, 12); button.setOnClickListener(v -> action.run());
        return button;
    }

    private void render() {
        LinearLayout root=column(); root.setBackgroundColor(ui.background);
        LinearLayout header=row(); header.setPadding(dp(8),dp(4),dp(8),0);
        // Reuses the "next" icon, rotated half a turn so it points back.
        View back=iconButton("next","返回",this::finish); ((FrameLayout) back).getChildAt(0).setRotation(180);
        header.addView(back,new LinearLayout.LayoutParams(dp(48),dp(48)));
        header.addView(ui.text("心愿单",22,true),new LinearLayout.LayoutParams(0,dp(48),1));
        header.addView(refresh=iconButton("refresh","刷新心愿单",()->load(true)),new LinearLayout.LayoutParams(dp(48),dp(48)));
        root.addView(header);

        ScrollView scroll=new ScrollView(this); scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        // The 96dp bottom padding lets the last card scroll clear of the floating group badge,
        // which is 48dp tall and sits 20dp from the bottom.
        LinearLayout content=column(); content.setPadding(dp(16),dp(14),dp(16),dp(96));
        scroll.addView(content);
        LinearLayout add=row(); add.setPadding(dp(16),dp(16),dp(16),dp(16)); add.setMinimumHeight(dp(88));
        ui.clickable(add, ui.soft, 16);
        View plus=new View(this){final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
            // Draws a plus sign from two 16dp strokes that cross at the centre of the view.
            @Override protected void onDraw(Canvas c){paint.setColor(ui.accent);paint.setStrokeWidth(dp(2));paint.setStrokeCap(Paint.Cap.ROUND);float x=getWidth()/2f,y=getHeight()/2f;c.drawLine(x-dp(8),y,x+dp(8),y,paint);c.drawLine(x,y-dp(8),x,y+dp(8),paint);}};
        plus.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        add.addView(plus,new LinearLayout.LayoutParams(dp(36),dp(36)));
        LinearLayout copy=column(); copy.setPadding(dp(12),0,0,0); copy.addView(ui.text("新增心愿",16,true)); gap(copy,5);
        TextView note=ui.text("告诉我们你希望阅记增加什么功能", 12, false); note.setTextColor(ui.muted);
        copy.addView(note); add.addView(copy,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
        add.setContentDescription("提出功能建议，进入功能反馈");
        add.setFocusable(true);
        add.setTag("wishlist-add"); add.setOnClickListener(v -> featureFeedback());
        content.addView(add); gap(content,18);
        message = ui.text("正在读取心愿…", 12, false); message.setTextColor(ui.muted);
        message.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); message.setPadding(0,0,0,dp(8));
        content.addView(message);
        rows = column(); rows.setTag("wishlist-items"); content.addView(rows);
        more = ui.action("加载更多", false); more.setVisibility(View.GONE);
        more.setOnClickListener(v -> load(false));
        content.addView(more,new LinearLayout.LayoutParams(-1,dp(48)));

        FrameLayout body=new FrameLayout(this); body.addView(scroll,new FrameLayout.LayoutParams(-1,-1));
        TextView group=ui.text("用户群",13,true); group.setGravity(Gravity.CENTER); group.setTextColor(ui.accent);
        group.setPadding(dp(20),0,dp(20),0); ui.clickable(group,ui.surface,28); group.setElevation(dp(5));
        group.setTag("wishlist-group"); group.setContentDescription("加入用户群，获取最新群二维码");
        group.setFocusable(true);
        group.setOnClickListener(v-> {
            // Opens a new dialog only when none is showing; the callback clears the field so a
            // later tap can open another.
            if (groupDialog == null || !groupDialog.isShowing()) groupDialog = UserGroupDialog.show(this, worker, () -> groupDialog = null);
        });
        FrameLayout.LayoutParams badgeParams=new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,dp(48),Gravity.END|Gravity.BOTTOM);
        badgeParams.rightMargin=dp(20); badgeParams.bottomMargin=dp(20); body.addView(group,badgeParams);
        root.addView(body,new LinearLayout.LayoutParams(-1,0,1));
        setContentView(root);
    }

    // A background result is applied only if no newer request started and the same user is still active.
    private boolean current(int expected, String userId) {
        return !isFinishing() && !isDestroyed() && expected == generation
                && userId.equals(AccountState.activeUser(this));
    }
    private void showMessage(String text) {
        message.setText(text); message.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
    }
    private void controls() {
        // Either kind of request locks refresh and "load more", so pagination offsets and vote
        // results never interleave.
        boolean locked = loading || voting;
        refresh.setEnabled(!locked); refresh.setAlpha(locked ? .4f : 1f);
        // For example, with 20 cards loaded and a total of 50 the button is shown; once 50 are
        // loaded it is hidden.
        more.setEnabled(!locked); more.setVisibility(items.size() >= total ? View.GONE : View.VISIBLE);
        more.setText(loading ? "正在读取…" : "加载更多");
    }

    private void load(boolean fresh) {
        // While a vote is in flight, loading is refused, including the reload that onResume
        // requests.
        if (voting) return;
        loading = true; int expected = ++generation; String userId = owner; boolean account = signedIn();
        // A fresh load starts at 0; "load more" continues after the cards already held, for
        // example offset 20 when 20 are present.
        int offset = fresh ? 0 : items.size();
        showMessage(fresh ? "正在读取心愿…" : "正在读取更多心愿…"); controls(); renderItems();
        worker.execute(() -> {
            try {
                // Signed-in users read their personal list, which also carries their own my_vote
                // values; guests read the public list.
                String path = "/v1/wishlist" + (account ? "/me" : "") + "?offset=" + offset;
                JSONObject result = account ? ApiClient.callForUser(this, userId, "GET", path, null)
                        : ApiClient.call(this, "GET", path, null, false);
                runOnUiThread(() -> { if (current(expected, userId)) accept(result, fresh); });
            } catch (Exception exception) {
                // A failure keeps any cards already held and only changes the message, so the user
                // can retry with refresh.
                runOnUiThread(() -> { if (!current(expected, userId)) return; loading=false;
                    showMessage(items.isEmpty() ? "暂时无法读取心愿，请点右上角刷新重试。" : "刷新失败，当前显示上次读取的心愿。请稍后重试。");
                    controls(); renderItems(); });
            }
        });
    }

    private void accept(JSONObject result, boolean fresh) {
        // A fresh page replaces the list, while a further page is merged into it.
        if (fresh) items.clear();
        JSONArray array=result.optJSONArray("items");
        if (array != null) for (int index=0; index<array.length(); index++) {
            JSONObject item=array.optJSONObject(index); if(item==null) continue;
            // Entries that are not objects, or that have no id, are skipped. An id already held
            // replaces the old card in its place; a new id is appended.
            String id=item.optString("id"); if(id.isEmpty()) continue; int replace=-1;
            for(int scan=0;scan<items.size();scan++) if(id.equals(items.get(scan).optString("id"))){replace=scan;break;}
            if(replace>=0) items.set(replace,item); else items.add(item);
        }
        // If the server omits "total", it defaults to the count held, which hides "load more"; a
        // total of 50 with 20 held keeps it visible.
        total=Math.max(items.size(), result.optInt("total", items.size())); loading=false;
        showMessage(items.isEmpty() ? "心愿单正在整理中，欢迎先提出你的建议。" : "");
        controls(); renderItems();
    }

    /**
     * Maps "developing" and "released" to their labels; any other status, including a missing one,
     * shows 已收录.
     */
    private String status(String raw) { return raw.equals("developing") ? "已采纳" : raw.equals("released") ? "已上线" : "已收录"; }
    private void renderItems() {
        // Each call rebuilds every card from the list, so the vote buttons pick up the current
        // loading and voting flags.
        rows.removeAllViews();
        for (JSONObject item : items) {
            LinearLayout card=column(); card.setPadding(dp(16),dp(16),dp(16),dp(10));
            card.setBackground(ui.shape(ui.surface,16)); card.setTag("wish:"+item.optString("id"));
            TextView badge=ui.text(status(item.optString("status")),11,true); badge.setTextColor(ui.accent);
            card.addView(badge); gap(card,8); card.addView(ui.text(item.optString("title"),17,true));
            String description=item.optString("description");
            if(!description.isEmpty()){gap(card,7); TextView body=ui.text(description,13,false); body.setTextColor(ui.muted); body.setLineSpacing(dp(2),1); card.addView(body);}
            gap(card,12); View line=new View(this); line.setBackgroundColor(ui.border); card.addView(line,new LinearLayout.LayoutParams(-1,dp(1)));
            LinearLayout votes=row(); votes.addView(voteButton(item,1),new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,dp(48))); votes.addView(new View(this),new LinearLayout.LayoutParams(dp(8),1)); votes.addView(voteButton(item,-1),new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,dp(48)));
            card.addView(votes); rows.addView(card,new LinearLayout.LayoutParams(-1,-2)); gap(rows,12);
        }
    }

    /**
     * Tapping the option already chosen sends 0 to withdraw the vote; otherwise it sends +1 or -1.
     * Buttons are disabled and faded while any request runs.
     */
    private View voteButton(JSONObject item,int value){boolean active=item.optInt("my_vote")==value;LinearLayout button=row();button.setPadding(dp(12),0,dp(12),0);button.setFocusable(true);button.setSelected(active);int color=active?ui.accent:ui.muted;button.addView(thumb(value==1,color),new LinearLayout.LayoutParams(dp(17),dp(17)));TextView label=ui.text(value==1?" "+item.optInt("likes"):" 不太需要",12,active);label.setTextColor(color);button.addView(label);button.setTag("wish-vote:"+item.optString("id")+":"+value);button.setContentDescription((value==1?"点赞 "+item.optInt("likes"):"点踩，不太需要")+(active?"，已选择，点击取消":""));ui.clickable(button,active?ui.soft:0,12);button.setEnabled(!loading&&!voting);button.setAlpha(loading||voting?.5f:1f);button.setOnClickListener(v->vote(item,active?0:value));return button;}
    private View thumb(boolean up,int color){return new View(this){final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);final Path path=new Path();
        // Draws on a 24-unit grid scaled to the shorter side of the view; the thumbs-down is the
        // same outline rotated about the grid's centre (12,12).
        @Override protected void onDraw(Canvas canvas){canvas.save();float scale=Math.min(getWidth(),getHeight())/24f;canvas.scale(scale,scale);if(!up)canvas.rotate(180,12,12);paint.setColor(color);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(1.6f);paint.setStrokeCap(Paint.Cap.ROUND);paint.setStrokeJoin(Paint.Join.ROUND);canvas.drawRoundRect(2,10,6,21,1,1,paint);path.rewind();path.moveTo(7,10);path.lineTo(11,3);path.quadTo(15,2,14,8);path.lineTo(20,8);path.quadTo(23,8,22,12);path.lineTo(20,19);path.quadTo(20,21,17,21);path.lineTo(7,21);path.close();canvas.drawPath(path,paint);canvas.restore();}};}

    private void vote(JSONObject item,int value){
        // Guests are sent to sign in instead of voting; a vote is ignored while a load or another
        // vote is running.
        if(loading||voting)return;if(!signedIn()){startActivity(new Intent(this,AuthActivity.class));return;}
        voting=true;String userId=owner;String itemId=item.optString("id");int expected=++generation;showMessage("正在提交…");controls();renderItems();
        // On success the response object replaces the stored item with the same id, which updates
        // likes and my_vote. On failure the previous item is kept, and the message says so.
        worker.execute(()->{try{JSONObject result=ApiClient.callForUser(this,userId,"PUT","/v1/wishlist/"+itemId+"/vote",new JSONObject().put("value",value));runOnUiThread(()->{if(!current(expected,userId))return;for(int index=0;index<items.size();index++)if(itemId.equals(items.get(index).optString("id"))){items.set(index,result);break;}voting=false;showMessage(value==0?"已取消投票":"已记录，谢谢你的反馈");controls();renderItems();});}catch(Exception exception){runOnUiThread(()->{if(!current(expected,userId))return;voting=false;showMessage("投票未确认，请刷新后查看。当前显示上次确认的数量。");controls();renderItems();});}});
    }
}
