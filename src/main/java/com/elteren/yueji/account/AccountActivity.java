/*
 * Hosts a set of account screens inside one activity: the main account card, membership benefits,
 * account security, signed-in devices and invitation codes, switched by boolean page flags rather
 * than separate activities. Every flag change is followed by render, which throws away and
 * rebuilds the whole view tree and reassigns the shared status and tier labels. Network and
 * storage work runs on one single-thread executor, mostly through run, which shows a waiting
 * message, runs the task off the UI thread and posts its returned text or error back to the status
 * label. Results come back through runOnUiThread, and the invitation and withdrawal callbacks
 * first check that the signed-in user has not changed.
 */
package com.elteren.yueji.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.ColorUtils;

import com.elteren.yueji.AccountUi;
import com.elteren.yueji.ImagePicker;
import com.elteren.yueji.InvitationPoster;
import com.elteren.yueji.MainActivity;
import com.elteren.yueji.MembershipPage;
import com.elteren.yueji.MembershipWidgets;
import com.elteren.yueji.PageTransitions;
import com.elteren.yueji.R;
import com.elteren.yueji.entitlement.EntitlementManager;
import com.elteren.yueji.entitlement.MembershipDisplay;
import com.elteren.yueji.entitlement.QuotaOperation;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One activity holds every account sub-page; the flags below pick which page render draws, and
 * onSaveInstanceState keeps them across recreation.
 */
public final class AccountActivity extends Activity {
    /**
     * Recreated at the start of every render; dp and all styling helpers go through it, so nothing
     * that measures or styles may run before the first render.
     */
    private AccountUi ui;
    /**
     * A single thread, so background tasks run strictly in the order they are queued. A later
     * request never overtakes an earlier one. Shut down in onDestroy.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Points to the status label from the latest render; run, copyId and several dialogs write
     * here, so it must not be null when they fire.
     */
    private TextView status;
    /**
     * Only assigned while the main page renders; redeem writes the refreshed tier name into it
     * directly.
     */
    private TextView tier;
    /**
     * Page flags; render checks them in the order membership, devices, invitation, security and
     * falls back to the main page when none is set.
     */
    private boolean invitationPage;
    private boolean membershipPage;
    private boolean securityPage;
    private boolean devicesPage;
    /**
     * In-flight guards so a second tap or resume does not queue a duplicate request; each is
     * cleared on the UI thread when its response or error arrives.
     */
    private boolean invitationLoading;
    private boolean devicesLoading;
    /**
     * Last successful invitations response; a later failed refresh leaves it in place, so the old
     * data keeps showing with the error text under it.
     */
    private JSONObject invitationData;
    private JSONObject deviceData;
    /**
     * Created once on the first membership render and reused by later renders so its own state
     * survives the rebuilds; closed in onDestroy.
     */
    private MembershipPage membershipContent;
    /**
     * Created lazily by the poster button; onActivityResult offers every result to it before the
     * avatar handling.
     */
    private InvitationPoster invitationPoster;
    /**
     * Shown in the devices page status line in the danger colour; an empty string means no error.
     */
    private String devicesError = "";
    private String invitationError = "";
    /**
     * Rebuilt on each main-page render; the crop dialog sets its bitmap directly so the new photo
     * appears before the save finishes.
     */
    private ImageView accountAvatar;
    /**
     * Request code passed to ImagePicker and matched in onActivityResult to recognise the gallery
     * result.
     */
    private static final int PICK_AVATAR = 91;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no active user the activity hands over to AuthActivity and returns, so none of the
        // account rendering or requests below run.
        if (AccountState.activeUser(this).isEmpty()) {
            startActivity(new Intent(this, AuthActivity.class));
            finish();
            return;
        }
        // A saved state wins over the launch intent, so returning after recreation keeps the page
        // the user was on instead of re-reading the extras.
        invitationPage = savedInstanceState != null
                ? savedInstanceState.getBoolean("invitation_page", false)
                : getIntent().getBooleanExtra("show_invitations", false);
        membershipPage = savedInstanceState != null
                ? savedInstanceState.getBoolean("membership_page", false)
                : getIntent().getBooleanExtra("membership", false);
        // Without a saved state, the security and devices flags follow the device_review extra,
        // so a review launch opens the device list with the security page as its back target.
        securityPage = savedInstanceState != null
                ? savedInstanceState.getBoolean("security_page", false)
                : getIntent().getBooleanExtra("device_review", false);
        devicesPage = savedInstanceState != null
                ? savedInstanceState.getBoolean("devices_page", false)
                : getIntent().getBooleanExtra("device_review", false);
        // render must come before refreshEntitlements because run writes the waiting text into
        // status, which render creates.
        render();
        refreshEntitlements();
        // The extra is removed from the current intent after use, so later getIntent reads in this
        // instance do not reopen the password dialog.
        if (getIntent().getBooleanExtra("show_password_setup", false)) {
            getIntent().removeExtra("show_password_setup");
            changePassword();
        }
        // Fetches sessions without switching page; loadDevices still forces the devices page if
        // the response shows the device limit is exceeded.
        loadDevices(false);
        if (invitationPage) {
            loadInvitations();
        }
        // Queued last on the single worker, so the profile fetch runs after the entitlement,
        // session and invitation requests; any failure is swallowed and the cached profile stays
        // on screen.
        worker.execute(() -> {
            try {
                JSONObject account = ApiClient.call(this, "GET", "/v1/me", null, true);
                AccountState.saveProfile(this, account);
                AvatarStorage.sync(this);
                runOnUiThread(this::render);
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Delegates to ui, which render assigns, so it is only valid once render has started.
     */
    private int dp(int value) {
        return ui.dp(value);
    }
    /**
     * Picks the icon by exact label match; any other label gets "logout", which icon has no case
     * for, so it draws the default rounded-square glyph. Only the deletion label gets the danger
     * colour.
     */
    private void add(LinearLayout parent, String label, Runnable action) {
        String icon = label.equals("注销账号") ? "trash"
                : label.equals("兑换激活码") ? "key"
                : label.equals("切换账号") ? "switch" : "logout";
        int color = label.equals("注销账号") ? ui.danger : ui.accent;
        accountRow(parent, label, "", icon, color, action);
    }

    /**
     * Builds a custom view that strokes one named glyph. Each glyph is drawn in a 24×24 unit grid,
     * and the view scales that grid to fit its size.
     */
    private View icon(String kind, int color) {
        return new View(this) {
            final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override
            protected void onDraw(Canvas canvas) {
                canvas.save();
                // The grid is scaled to the smaller side and centred. Example: a 46×23 px view
                // gives scale 23/24 and an x offset of (46 − 23)/2 = 11.5 px, so the glyph stays
                // square.
                float scale = Math.min(getWidth(), getHeight()) / 24f;
                canvas.translate((getWidth() - 24f * scale) / 2f, (getHeight() - 24f * scale) / 2f);
                canvas.scale(scale, scale);
                p.setColor(color);
                // The stroke width is in grid units, so after canvas.scale it grows with the view:
                // a 48 px view draws 4 px lines.
                p.setStrokeWidth(2f);
                p.setStrokeCap(Paint.Cap.ROUND);
                p.setStrokeJoin(Paint.Join.ROUND);
                // Stroke style makes every glyph an outline; none of the paths below are filled.
                p.setStyle(Paint.Style.STROKE);
                Path path = new Path();
                switch (kind) {
                    case "crown":
                        path.moveTo(3, 7);
                        path.lineTo(8, 11);
                        path.lineTo(12, 4);
                        path.lineTo(16, 11);
                        path.lineTo(21, 7);
                        path.lineTo(18, 18);
                        path.lineTo(6, 18);
                        path.close();
                        canvas.drawPath(path, p);
                        canvas.drawLine(7, 21, 17, 21, p);
                        break;
                    case "sprout":
                        path.moveTo(12, 21);
                        path.lineTo(12, 12);
                        path.cubicTo(5, 13, 3, 9, 4, 4);
                        path.cubicTo(10, 4, 13, 7, 12, 12);
                        path.cubicTo(11, 7, 15, 4, 21, 4);
                        path.cubicTo(21, 10, 18, 13, 12, 12);
                        canvas.drawPath(path, p);
                        break;
                    case "book":
                        path.moveTo(12, 6);
                        path.quadTo(7, 3, 3, 5);
                        path.lineTo(3, 19);
                        path.quadTo(7, 17, 12, 20);
                        path.quadTo(17, 17, 21, 19);
                        path.lineTo(21, 5);
                        path.quadTo(17, 3, 12, 6);
                        path.lineTo(12, 20);
                        canvas.drawPath(path, p);
                        break;
                    case "key":
                        canvas.drawCircle(8, 8, 4, p);
                        canvas.drawLine(11, 11, 20, 20, p);
                        canvas.drawLine(17, 17, 20, 14, p);
                        break;
                    case "switch":
                        canvas.drawLine(3, 8, 20, 8, p);
                        canvas.drawLine(17, 5, 20, 8, p);
                        canvas.drawLine(20, 8, 17, 11, p);
                        canvas.drawLine(21, 16, 4, 16, p);
                        canvas.drawLine(7, 13, 4, 16, p);
                        canvas.drawLine(4, 16, 7, 19, p);
                        break;
                    case "trash":
                        canvas.drawLine(5, 7, 19, 7, p);
                        canvas.drawLine(9, 4, 15, 4, p);
                        path.moveTo(7, 9); path.lineTo(8, 21); path.lineTo(16, 21); path.lineTo(17, 9);
                        canvas.drawPath(path, p);
                        break;
                    case "phone":
                        canvas.drawRoundRect(6, 2, 18, 22, 2, 2, p);
                        canvas.drawLine(10, 18, 14, 18, p);
                        break;
                    case "mail":
                        canvas.drawRoundRect(3, 5, 21, 19, 2, 2, p);
                        path.moveTo(3, 7); path.lineTo(12, 13); path.lineTo(21, 7);
                        canvas.drawPath(path, p);
                        break;
                    case "devices":
                        canvas.drawRoundRect(4, 4, 20, 17, 2, 2, p);
                        canvas.drawLine(9, 21, 15, 21, p);
                        canvas.drawLine(12, 17, 12, 21, p);
                        break;
                    case "lock":
                        canvas.drawRoundRect(5, 10, 19, 21, 2, 2, p);
                        canvas.drawArc(8, 3, 16, 15, 180, 180, false, p);
                        break;
                    case "shield":
                        path.moveTo(12, 2); path.lineTo(20, 5); path.lineTo(19, 14);
                        path.quadTo(17, 19, 12, 22); path.quadTo(7, 19, 5, 14); path.lineTo(4, 5); path.close();
                        canvas.drawPath(path, p); break;
                    case "copy":
                        canvas.drawRoundRect(7, 7, 20, 22, 2, 2, p);
                        canvas.drawLine(4, 17, 4, 4, p); canvas.drawLine(4, 4, 16, 4, p);
                        break;
                    case "edit":
                        path.moveTo(5, 17); path.lineTo(16, 6); path.lineTo(19, 9); path.lineTo(8, 20); path.close();
                        canvas.drawPath(path, p); canvas.drawLine(14, 8, 17, 11, p); break;
                    case "back":
                        path.moveTo(15, 3); path.lineTo(7, 12); path.lineTo(15, 21);
                        canvas.drawPath(path, p); break;
                    // Unknown kinds, including "logout", fall back to a rounded square with a
                    // centre dot.
                    default:
                        canvas.drawRoundRect(4, 4, 20, 20, 3, 3, p);
                        canvas.drawCircle(12, 12, 3, p);
                }
                // Pairs with the save at the start so the translate and scale do not leak into
                // later drawing on this canvas.
                canvas.restore();
            }
        };
    }

    /**
     * Appends one tappable row to a group: a round icon badge, a title, an optional summary line
     * and, when an action is given, a chevron.
     */
    private void accountRow(LinearLayout parent, String title, String summary,
            String iconKind, int color, Runnable action) {
        // A divider goes in only when the group already has children, so dividers fall between
        // rows and never above the first. Its 68dp left inset is 12 padding + 44 badge + 12 text
        // padding, so it starts under the title text.
        if (parent.getChildCount() > 0) {
            View divider = new View(this);
            divider.setBackgroundColor(ui.border);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(1));
            params.leftMargin = dp(68);
            params.rightMargin = dp(12);
            parent.addView(divider, params);
        }
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(12), 0, dp(12), 0);
        // Rows with a summary need room for two lines, so they get 76dp instead of 62dp.
        row.setMinimumHeight(dp(summary.isEmpty() ? 62 : 76));
        FrameLayout iconBox = new FrameLayout(this);
        GradientDrawable iconBg = ui.shape(ui.soft, 23);
        iconBg.setShape(GradientDrawable.OVAL);
        iconBox.setBackground(iconBg);
        iconBox.addView(icon(iconKind, color), new FrameLayout.LayoutParams(dp(23), dp(23), Gravity.CENTER));
        row.addView(iconBox, new LinearLayout.LayoutParams(dp(44), dp(44)));

        LinearLayout text = new LinearLayout(this);
        text.setOrientation(LinearLayout.VERTICAL);
        text.setPadding(dp(12), 0, 0, 0);
        TextView header = ui.text(title, 15, true);
        // The title turns red whenever the icon kind is "trash", regardless of the color argument,
        // which only tints the glyph.
        header.setTextColor(iconKind.equals("trash") ? ui.danger : ui.text);
        text.addView(header);
        if (!summary.isEmpty()) {
            TextView info = ui.text(summary, 12, false);
            info.setTextColor(ui.muted);
            text.addView(info);
        }
        row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Rows with a null action are display-only: no chevron, no click listener and no pressed
        // feedback.
        if (action != null) {
            TextView arrow = ui.text("›", 27, false);
            arrow.setTextColor(ui.muted);
            arrow.setGravity(Gravity.CENTER);
            row.addView(arrow, new LinearLayout.LayoutParams(dp(22), dp(44)));
            row.setOnClickListener(ignored -> action.run());
        }
        parent.addView(row, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Adds an optional muted heading, then an outlined card container, and returns the container
     * for the caller to fill.
     */
    private LinearLayout group(LinearLayout parent, String title) {
        if (!title.isEmpty()) {
            TextView label = ui.text(title, 14, true);
            label.setTextColor(ui.muted);
            parent.addView(label);
            gap(parent, 8);
        }
        LinearLayout group = new LinearLayout(this);
        group.setOrientation(LinearLayout.VERTICAL);
        group.setPadding(dp(4), dp(4), dp(4), dp(4));
        group.setBackground(ui.outlined(ui.surface, 18));
        parent.addView(group);
        // A 22dp spacer follows every card, so callers do not add their own gap after a group.
        gap(parent, 22);
        return group;
    }
    /**
     * Returns the new view so callers can chain a colour onto it.
     */
    private TextView text(LinearLayout parent, String value, int size) {
        TextView view = ui.text(value, size, false);
        parent.addView(view);
        return view;
    }

    /**
     * Adds an empty 1px-wide view whose height is the given dp, used as vertical spacing in
     * vertical layouts.
     */
    private void gap(LinearLayout parent, int dp) {
        parent.addView(new View(this),
                new LinearLayout.LayoutParams(1, dp(dp)));
    }
    /**
     * Rebuilds the whole screen from the current flags and cached state and replaces the content
     * view. Any view references held from an earlier render, including status, are detached
     * afterwards.
     */
    private void render() {
        // A fresh AccountUi on every render picks up the current colours; everything built below
        // depends on it.
        ui = new AccountUi(this);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(ui.background);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(16), dp(16), dp(16), dp(32));
        scroll.addView(page);

        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        View back = icon("back", ui.text);
        // Both the glyph and its frame get the same description and click handler, so a tap on
        // either goes back and screen readers read the same label.
        back.setContentDescription(securityPage || invitationPage || membershipPage
                ? "返回账号管理"
                : "返回设置");
        back.setOnClickListener(view -> goBack());
        FrameLayout backButton = new FrameLayout(this);
        backButton.addView(back, new FrameLayout.LayoutParams(dp(26), dp(26), Gravity.CENTER));
        backButton.setContentDescription(securityPage || invitationPage || membershipPage
                ? "返回账号管理"
                : "返回设置");
        backButton.setOnClickListener(view -> goBack());
        header.addView(backButton, new LinearLayout.LayoutParams(dp(44), dp(48)));
        // Title priority follows the same order as the page branches below: membership, devices,
        // invitation, security, then the main page.
        header.addView(ui.text(membershipPage ? "会员权益" : devicesPage ? "已登录设备"
                : invitationPage ? "邀请码" : securityPage ? "账号安全" : "账号管理", 22, true),
                new LinearLayout.LayoutParams(
                        0, dp(48), 1));
        if (membershipPage) {
            View notice = MembershipWidgets.button(
                    this, ui, "info", "会员须知",
                    () -> {
                        if (membershipContent != null) {
                            membershipContent.showNotice();
                        }
                    });
            header.addView(notice, new LinearLayout.LayoutParams(dp(48), dp(48)));
        }
        // The help icon shows only on the invitation page. The accessibility delegate reports it
        // as a Button so screen readers announce it as a control rather than plain text.
        if (invitationPage && !membershipPage && !devicesPage) {
            TextView info = ui.text("ⓘ", 19, true);
            info.setGravity(Gravity.CENTER);
            info.setTextColor(ui.accent);
            ui.clickable(info, Color.TRANSPARENT, 12);
            info.setFocusable(true);
            info.setContentDescription("邀请说明");
            info.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                @Override
                public void onInitializeAccessibilityNodeInfo(
                        View host, AccessibilityNodeInfo accessibilityInfo) {
                    super.onInitializeAccessibilityNodeInfo(host, accessibilityInfo);
                    accessibilityInfo.setClassName(Button.class.getName());
                }
            });
            info.setOnClickListener(view -> invitationHelp());
            header.addView(info, new LinearLayout.LayoutParams(dp(48), dp(48)));
        }
        // Profile editing is offered only on the main page; the sub-pages show no edit button in
        // the header.
        if (!securityPage && !invitationPage && !membershipPage) {
            FrameLayout editButton = new FrameLayout(this);
            ImageView editIcon = new ImageView(this);
            editIcon.setImageResource(R.drawable.ic_profile_edit);
            editIcon.setColorFilter(ui.accent);
            editIcon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            editButton.addView(editIcon, new FrameLayout.LayoutParams(
                    dp(22), dp(22), Gravity.CENTER));
            ui.clickable(editButton, Color.TRANSPARENT, 12);
            editButton.setFocusable(true);
            editButton.setContentDescription("编辑资料");
            editButton.setOnClickListener(view -> editProfile());
            header.addView(editButton, new LinearLayout.LayoutParams(dp(48), dp(48)));
        }
        page.addView(header);
        gap(page, 16);

        // Each sub-page branch adds its own status label, because run and other handlers write
        // into status, and then returns before the main-page code.
        if (membershipPage) {
            if (membershipContent == null) {
                membershipContent = new MembershipPage(this, worker);
            }
            page.addView(membershipContent.view());
            status = ui.text("", 13, false);
            page.addView(status);
            setContentView(scroll);
            return;
        }

        if (devicesPage) {
            renderDevices(page);
            // The devices page status starts with devicesError, so a failed fetch stays visible
            // after the re-render that loadDevices triggers.
            status = ui.text(devicesError, 13, false);
            status.setTextColor(ui.danger);
            page.addView(status);
            setContentView(scroll);
            return;
        }

        if (invitationPage) {
            renderInvitations(page);
            status = ui.text("", 13, false);
            status.setTextColor(ui.accent);
            page.addView(status);
            setContentView(scroll);
            return;
        }

        // Security page: phone, e-mail and WeChat rows have no action and are informational only;
        // the password, devices and deletion rows open flows.
        if (securityPage) {
            LinearLayout security = group(page, "");
            accountRow(security, "绑定手机号", AccountState.phone(this),
                    "phone", ui.accent, null);
            accountRow(security, "邮箱", "暂不可绑定", "mail", ui.accent, null);
            accountRow(security, "微信", "暂不可绑定", "mail", ui.accent, null);
            // Label and summary both follow hasPassword, so a user without a password sees the
            // set-up wording and a hint that password login becomes available.
            accountRow(security, AccountState.hasPassword(this)
                            ? "修改登录密码"
                            : "设置登录密码",
                    AccountState.hasPassword(this) ? ""
                            : "尚未设置，设置后可使用密码登录",
                    "lock", ui.accent, this::changePassword);
            accountRow(security, "已登录设备", "管理登录与撤销设备",
                    "devices", ui.accent, this::showDevices);
            accountRow(security, "注销账号", "", "trash",
                    ui.danger, this::confirmDeletion);
            status = ui.text("", 13, false);
            status.setTextColor(ui.accent);
            page.addView(status);
            setContentView(scroll);
            return;
        }

        LinearLayout profile = new LinearLayout(this);
        profile.setOrientation(LinearLayout.VERTICAL);
        profile.setPadding(dp(14), dp(18), dp(14), dp(14));
        // Each gradient stop is its base colour blended 4% toward the accent, giving a faint tint.
        GradientDrawable background = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[] {
                        ColorUtils.blendARGB(ui.surface, ui.accent, .04f),
                        ColorUtils.blendARGB(ui.soft, ui.accent, .04f),
                        ColorUtils.blendARGB(ui.background, ui.accent, .04f),
                });
        background.setCornerRadius(dp(20));
        profile.setBackground(background);
        page.addView(profile);

        LinearLayout identity = new LinearLayout(this);
        identity.setGravity(Gravity.CENTER_VERTICAL);
        FrameLayout avatarFrame = new FrameLayout(this);
        // A blank nickname falls back to the default display name, so the initial below is never
        // taken from an empty string.
        String displayName = AccountState.nickname(this).trim();
        if (displayName.isEmpty()) displayName = "阅友";
        // Cuts at the first code point rather than the first char, so a name starting with a
        // surrogate-pair character keeps both halves.
        String initial = displayName.substring(
                0, displayName.offsetByCodePoints(0, 1)
        );
        TextView avatar = ui.text(initial, 26, true);
        avatar.setTextColor(ui.accent);
        avatar.setGravity(Gravity.CENTER);
        GradientDrawable initialBackground = ui.shape(ui.soft, 28);
        initialBackground.setShape(GradientDrawable.OVAL);
        avatar.setBackground(initialBackground);
        avatarFrame.addView(avatar, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        // The photo view sits above the initial in the same frame. It is visible only when a saved
        // avatar loads; otherwise the initial shows through.
        accountAvatar = new ImageView(this);
        accountAvatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        GradientDrawable photoBackground = ui.shape(ui.soft, 28);
        photoBackground.setShape(GradientDrawable.OVAL);
        accountAvatar.setBackground(photoBackground);
        // Clipping to the outline makes the bitmap follow the oval background instead of drawing
        // square corners.
        accountAvatar.setClipToOutline(true);
        Bitmap savedAvatar = AvatarStorage.load(this);
        if (savedAvatar != null) {
            accountAvatar.setImageBitmap(savedAvatar);
        }
        accountAvatar.setVisibility(savedAvatar == null ? View.GONE : View.VISIBLE);
        avatarFrame.addView(accountAvatar, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        avatarFrame.setContentDescription("当前头像，可在右上角编辑资料中更换");
        identity.addView(avatarFrame, new LinearLayout.LayoutParams(dp(70), dp(70)));
        LinearLayout profileText = new LinearLayout(this);
        profileText.setOrientation(LinearLayout.VERTICAL);
        profileText.setPadding(dp(13), 0, 0, 0);
        profileText.addView(ui.text(displayName, 19, true));
        LinearLayout idLine = new LinearLayout(this);
        idLine.setGravity(Gravity.CENTER_VERTICAL);
        TextView id = ui.text(AccountState.publicId(this), 13, false);
        id.setTextColor(ui.muted);
        id.setSingleLine(true);
        id.setEllipsize(android.text.TextUtils.TruncateAt.END);
        id.setContentDescription(AccountState.publicId(this) + "，长按复制");
        id.setOnLongClickListener(ignored -> {
            copyId();
            return true;
        });
        idLine.addView(id, new LinearLayout.LayoutParams(0, dp(30), 1));
        FrameLayout copyButton = new FrameLayout(this);
        copyButton.addView(icon("copy", ui.muted), new FrameLayout.LayoutParams(dp(19), dp(19), Gravity.CENTER));
        copyButton.setContentDescription("复制阅记 ID");
        copyButton.setOnClickListener(ignored -> copyId());
        idLine.addView(copyButton, new LinearLayout.LayoutParams(dp(36), dp(36)));
        profileText.addView(idLine);
        identity.addView(profileText, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        identity.setMinimumHeight(dp(90));
        profile.addView(identity);
        gap(profile, 18);

        LinearLayout tierRow = new LinearLayout(this);
        tierRow.setGravity(Gravity.CENTER_VERTICAL);
        tierRow.setPadding(dp(14), dp(5), dp(14), dp(5));
        tierRow.setBackground(ui.shape(ui.surface, 17));
        // Pro reads its hint from the grants. A lifetime grant yields "永久", which upgrades the
        // label to "永久 Pro", and a dated grant yields a days-left hint. Free, Beta and any other
        // tier overwrite the hint with fixed text, and their label is the tier name.
        String entitlementTier = EntitlementManager.tier(this);
        String proHint = entitlementTier.equals("Pro") ? proValidityHint() : "";
        String tierLabel = proHint.equals("永久") ? "永久 Pro" : entitlementTier;
        if (entitlementTier.equals("Free")) {
            proHint = "开启更多阅读可能";
        } else if (entitlementTier.equals("Beta")) {
            proHint = "可升级 Pro";
        } else if (!entitlementTier.equals("Pro")) {
            proHint = "会员权益";
        }
        int tierColor = ui.accent;
        FrameLayout crownBox = new FrameLayout(this);
        GradientDrawable crownBg = ui.shape(ui.soft, 25);
        crownBg.setShape(GradientDrawable.OVAL);
        crownBox.setBackground(crownBg);
        // Pro and Cloud draw the crown, Beta the sprout, and everything else the book.
        crownBox.addView(icon(entitlementTier.equals("Pro") || entitlementTier.equals("Cloud")
                        ? "crown"
                        : entitlementTier.equals("Beta") ? "sprout" : "book", tierColor),
                new FrameLayout.LayoutParams(dp(25), dp(25), Gravity.CENTER));
        tierRow.addView(crownBox, new LinearLayout.LayoutParams(dp(46), dp(46)));
        LinearLayout tierText = new LinearLayout(this);
        tierText.setOrientation(LinearLayout.VERTICAL);
        tierText.setPadding(dp(10), 0, 0, 0);
        tier = ui.text(tierLabel, 20, true);
        tier.setTextColor(tierColor);
        tierText.addView(tier);
        TextView hint = ui.text(proHint, 11, false);
        hint.setTextColor(ui.muted);
        tierText.addView(hint);
        tierRow.addView(tierText,
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        View divider = new View(this);
        divider.setBackgroundColor(ui.border);
        tierRow.addView(divider,
                new LinearLayout.LayoutParams(dp(1), dp(30)));
        TextView usage = ui.text(AccountState.usageLabel(this), 13, false);
        usage.setTextColor(ui.muted);
        usage.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        LinearLayout.LayoutParams usageParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(48));
        usageParams.leftMargin = dp(12);
        tierRow.addView(usage, usageParams);
        profile.addView(tierRow);
        tierRow.setContentDescription("当前身份 " + tierLabel
                + "，" + proHint + "，查看会员权益");
        // Opening membership here only flips the flag and re-renders; no new activity is started,
        // so back returns via goBack.
        tierRow.setOnClickListener(ignored -> {
            membershipPage = true;
            render();
        });

        gap(page, 10);
        // The main page status sits between the profile card and the action groups.
        status = ui.text("", 13, false);
        status.setTextColor(ui.accent);
        page.addView(status);
        gap(page, 18);

        LinearLayout entitlement = group(page, "");
        accountRow(entitlement, "会员权益",
                entitlementTier.equals("Beta") ? "升级 Pro，解锁更多权益"
                        : "Free 与 Pro 对比", "shield", ui.accent, () -> {
                    membershipPage = true;
                    render();
                });
        accountRow(entitlement, "账号安全", "",
                "shield", ui.accent, () -> {
                    securityPage = true;
                    render();
                });
        // Unlike the other rows, this one calls loadInvitations instead of render, and
        // loadInvitations renders itself after setting the loading state.
        accountRow(entitlement, "邀请码", "分享app获得会员及返现激励", "key", ui.accent, () -> {
            invitationPage = true;
            loadInvitations();
        });
        add(entitlement, "兑换激活码", this::redeem);
        add(entitlement, "退出登录", this::logout);
        setContentView(scroll);
    }

    /**
     * Reads the cached entitlement grants and returns "永久" if any pro_ grant has no end date, a
     * days-left string for the latest future end, or a generic label when every Pro grant has
     * ended.
     */
    private String proValidityHint() {
        JSONObject current = EntitlementManager.cached(this);
        JSONArray grants = current == null ? null : current.optJSONArray("grants");
        long now = System.currentTimeMillis();
        long latestEnd = 0;
        boolean lifetime = false;
        if (grants != null) {
            for (int index = 0; index < grants.length(); index++) {
                JSONObject grant = grants.optJSONObject(index);
                // Only plan ids starting with "pro_" count; Beta, Free and other grants are
                // ignored here.
                if (grant == null || !grant.optString("plan_id").startsWith("pro_")) continue;
                String endsAt = grant.optString("ends_at", "");
                // A JSON null, a missing key or an empty string for ends_at all mean lifetime. The
                // isNull test catches the null before it could be read as text.
                if (grant.isNull("ends_at") || endsAt.isEmpty()) {
                    lifetime = true;
                    continue;
                }
                // Unparseable end dates are skipped without affecting the other grants.
                try {
                    latestEnd = Math.max(latestEnd, Instant.parse(endsAt).toEpochMilli());
                } catch (DateTimeParseException ignored) {
                }
            }
        }
        // A lifetime grant wins even when dated grants are also present.
        if (lifetime) return "永久";
        // latestEnd stays 0 when no dated grant parsed, so this also covers Pro with no usable
        // dates.
        if (latestEnd <= now) {
            return "会员权益";
        }
        // Integer ceiling of the remaining days. Examples: 1 ms left gives 0/86,400,000 + 1 = 1
        // day; exactly 86,400,000 ms gives 86,399,999/86,400,000 + 1 = 1 day; 86,400,001 ms gives
        // 2 days.
        return "还剩 " + ((latestEnd - now - 1) / 86_400_000 + 1) + " 天";
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // These four keys are read back in onCreate and take priority over the launch extras.
        outState.putBoolean("membership_page", membershipPage);
        outState.putBoolean("invitation_page", invitationPage);
        outState.putBoolean("security_page", securityPage);
        outState.putBoolean("devices_page", devicesPage);
        super.onSaveInstanceState(outState);
    }

    /**
     * Fetches the invitation summary for the user active at call time and re-renders around it;
     * errors go into invitationError and never clear existing invitationData.
     */
    private void loadInvitations() {
        // With a request already in flight, it only re-renders, for example after the invitation
        // flag was just set, and does not queue a second request.
        if (invitationLoading) {
            render();
            return;
        }
        invitationLoading = true;
        invitationError = "";
        render();
        // The user id is captured now so a response arriving after an account switch can be
        // recognised and dropped.
        String request = AccountState.activeUser(this);
        worker.execute(() -> {
            try {
                JSONObject invitation = ApiClient.callForUser(
                        this, request, "GET", "/v1/me/invitations", null);
                runOnUiThread(() -> {
                    // The loading flag is cleared even for a stale response; otherwise a later
                    // load for the new account would be blocked for good.
                    if (!request.equals(AccountState.activeUser(this))) {
                        invitationLoading = false;
                        return;
                    }
                    invitationData = invitation;
                    invitationLoading = false;
                    // The data is kept even when the user has left the invitation page; it then
                    // just waits for the next render.
                    if (invitationPage && !isFinishing()) render();
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    if (!request.equals(AccountState.activeUser(this))) {
                        invitationLoading = false;
                        return;
                    }
                    invitationLoading = false;
                    invitationError = error.getMessage() != null
                            ? error.getMessage() : "暂时无法加载邀请码";
                    if (invitationPage && !isFinishing()) render();
                });
            }
        });
    }

    /**
     * Adds a full-width 48dp button followed by a 10dp gap.
     */
    private void invitationAction(
            LinearLayout parent, String label, boolean filled, Runnable action
    ) {
        TextView button = ui.action(label, filled);
        parent.addView(button, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
        button.setOnClickListener(ignored -> action.run());
        gap(parent, 10);
    }

    /**
     * Draws the invitation page into the given layout: the own code with copy, share and poster
     * actions; reward and cashback statistics; recent withdrawals; and the claim-a-code section.
     */
    private void renderInvitations(LinearLayout page) {
        text(page, "把喜欢的记录方式分享给朋友", 15).setTextColor(ui.muted);
        gap(page, 22);
        // With no data yet, only a status line shows: loading text, the last error, or a generic
        // failure, plus a retry button hidden while a load is running.
        if (invitationData == null) {
            text(page, invitationLoading ? "正在加载邀请码…"
                    : invitationError.isEmpty() ? "暂时无法加载邀请码" : invitationError, 14);
            gap(page, 16);
            if (!invitationLoading) {
                invitationAction(page, "重新加载", false, this::loadInvitations);
            }
            return;
        }
        String code = invitationData.optString("code", "");
        boolean canFill = invitationData.optBoolean("can_fill");
        // The share block appears only when the server returned a non-empty code; statistics and
        // the claim section show either way.
        if (!code.isEmpty()) {
            LinearLayout front = group(page, "分享邀请码");
            front.setPadding(dp(16), dp(16), dp(16), dp(10));
            TextView codeView = ui.text(code, 30, true);
            codeView.setTypeface(android.graphics.Typeface.MONOSPACE);
            codeView.setTextColor(ui.accent);
            codeView.setGravity(Gravity.CENTER);
            codeView.setContentDescription("我的邀请码 " + code);
            front.addView(codeView);
            gap(front, 18);
            LinearLayout actions = new LinearLayout(this);
            TextView copy = ui.action("复制邀请码", false);
            TextView share = ui.action("分享邀请码", true);
            actions.addView(copy, new LinearLayout.LayoutParams(0, dp(48), 1));
            LinearLayout.LayoutParams gap = new LinearLayout.LayoutParams(0, dp(48), 1);
            gap.leftMargin = dp(12);
            actions.addView(share, gap);
            front.addView(actions);
            copy.setOnClickListener(ignored -> {
                ClipboardManager manager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // When the clipboard service is unavailable the copy is skipped, but the status
                // line still reports success.
                if (manager != null) manager.setPrimaryClip(ClipData.newPlainText("阅记邀请码", code));
                status.setText("邀请码已复制");
            });
            share.setOnClickListener(ignored -> {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, "一起来用阅记收藏喜欢的作品。我的邀请码："
                        + code + "，注册时或注册后24小时内填写，可获得14天 Pro 会员。");
                // If no app can take the share chooser, the failure is caught and the user is
                // pointed to copying instead.
                try {
                    startActivity(Intent.createChooser(intent, "分享阅记邀请码"));
                } catch (Exception ignoredError) {
                    status.setText("暂时无法分享，请复制邀请码");
                }
            });
            gap(front, 8);
            TextView poster = ui.action("生成邀请海报", false);
            front.addView(poster);
            poster.setOnClickListener(ignored -> {
                // The poster helper is created on first use and reused; it shares the single
                // worker thread.
                if (invitationPoster == null) invitationPoster = new InvitationPoster(this, worker);
                invitationPoster.show(code);
            });
        }
        LinearLayout stats = group(page, "我的邀请");
        stats.setPadding(dp(16), dp(14), dp(16), dp(14));
        text(stats, "已邀请 " + invitationData.optInt("invited_count") + " 人", 17);
        gap(stats, 6);
        text(stats, "其中 " + invitationData.optInt("qualified_count")
                + " 人已产生邀请奖励", 13).setTextColor(ui.muted);
        int pendingReward = invitationData.optInt("review_reward_count");
        gap(stats, 10);
        text(stats, "待管理端确认 " + pendingReward
                + " 笔 · 权益已发放 "
                + invitationData.optInt("granted_reward_count") + " 笔", 13)
                .setTextColor(ui.muted);
        // Cash amounts arrive as integer fen and are divided by 100.0 for display. Example: 660
        // fen shows as ¥6.60, and optInt gives 0 when a key is missing.
        int availableCash = invitationData.optInt("available_cashback_fen");
        int requestedCash = invitationData.optInt("withdrawal_cashback_fen");
        int paidCash = invitationData.optInt("paid_cashback_fen");
        gap(stats, 10);
        text(stats, String.format(Locale.CHINA, "已确认返现 ¥%.2f",
                invitationData.optInt("confirmed_cashback_fen") / 100.0), 16);
        gap(stats, 6);
        text(stats, String.format(Locale.CHINA,
                "可提现 ¥%.2f · 申请中 ¥%.2f · 已打款 ¥%.2f",
                availableCash / 100.0, requestedCash / 100.0, paidCash / 100.0), 13);
        // The withdrawal button is offered only when a positive amount is available.
        if (availableCash > 0) {
            gap(stats, 12);
            invitationAction(stats, "申请提现", true, this::invitationWithdrawal);
        }
        JSONArray withdrawals = invitationData.optJSONArray("withdrawals");
        if (withdrawals != null && withdrawals.length() > 0) {
            LinearLayout history = group(page, "最近提现记录");
            for (int index = 0; index < withdrawals.length(); index++) {
                JSONObject item = withdrawals.optJSONObject(index);
                if (item == null) continue;
                String requestStatus = item.optString("status");
                // Known statuses map to their own labels; any other status, including an empty
                // one, shows as waiting for manual payout.
                String label = requestStatus.equals("paid") ? "已打款"
                        : requestStatus.equals("cancelled") ? "奖励变更，申请已取消"
                        : requestStatus.equals("refund_review") ? "已打款，退款待核对"
                        : "等待人工支付宝打款";
                text(history, String.format(Locale.CHINA, "%s · ¥%.2f", label,
                        item.optInt("amount_fen") / 100.0), 15);
                text(history, "收款手机号 " + item.optString("phone"), 12).setTextColor(ui.muted);
                String paidAt = item.optString("paid_at", "");
                // Guards against a JSON null or empty paid_at; a value that does not parse as an
                // ISO instant simply omits the payment-time line.
                if (!item.isNull("paid_at") && !paidAt.isEmpty()) {
                    try {
                        text(history, "打款时间 " + Instant.parse(paidAt)
                                        .atZone(ZoneId.systemDefault())
                                        .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")),
                                12).setTextColor(ui.muted);
                    } catch (DateTimeParseException ignoredError) {
                    }
                }
                String reference = item.optString("reference", "");
                if (!item.isNull("reference") && !reference.isEmpty()) {
                    text(history, "打款凭证 " + reference, 12).setTextColor(ui.muted);
                }
                gap(history, 12);
            }
        }
        // The payout-help panel is added to the stats card after the history card, but stats is
        // already on the page, so it still appears at the end of the stats card.
        if (availableCash > 0) {
            invitationPayoutContact(stats);
        }
        LinearLayout fill = group(page, "填写邀请码");
        fill.setPadding(dp(16), dp(14), dp(16), dp(10));
        // can_fill decides between the claim button and a read-only explanation. The explanation's
        // wording depends on filled: reward granted, or the window has passed.
        if (canFill) {
            text(fill, "注册后24小时内可填写一次，领取14天 Pro。", 13).setTextColor(ui.muted);
            gap(fill, 12);
            invitationAction(fill, "填写邀请码", true, this::fillInvitation);
        } else {
            text(fill, invitationData.optBoolean("filled")
                    ? "已填写，Pro 会员奖励已发放" : "已超过注册24小时，不能再填写", 14);
            gap(fill, 6);
        }
        // After a failed refresh with data already loaded, the error shows under the old data
        // instead of replacing it.
        if (!invitationError.isEmpty()) {
            text(page, invitationError, 13).setTextColor(ui.danger);
            gap(page, 10);
        }
        // While loading, the label changes, and a tap only re-renders because loadInvitations
        // ignores repeat calls.
        invitationAction(page, invitationLoading ? "正在刷新…" : "刷新邀请信息", false, this::loadInvitations);
    }
    /**
     * Shows a static help dialog about invitation rewards.
     */
    private void invitationHelp() {
        Dialog dialog = new Dialog(this);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(22), dp(22), dp(22), dp(18));
        content.setBackground(ui.outlined(ui.surface, 18));
        text(content, "邀请说明", 20);
        gap(content, 12);
        ScrollView scroll = new ScrollView(this);
        TextView body = ui.text("注册后 24 小时内填写邀请码，可领取 14 天 Pro，仅限一次。\n\n朋友每次付费开通会员，你可获得：\n• 年 Pro：1 个月 Pro\n• 永久 Pro：2 个月 Pro\n\n奖励由管理端确认后发放，会员有效期自动顺延。若你已是永久 Pro，则分别获得 ¥6.60／¥12.80 返现，确认后可申请提现，由人工支付宝打款。\n\n赠送会员及兑换码不参与邀请奖励。", 14, false);
        body.setTextColor(ui.muted);
        body.setLineSpacing(dp(4), 1);
        scroll.addView(body);
        // Weight 1 lets the scroll view shrink within the dialog, so long text scrolls instead of
        // pushing the button off screen.
        content.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        gap(content, 18);
        TextView ok = ui.action("知道了", true);
        content.addView(ok, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
        ok.setOnClickListener(v -> dialog.dismiss());
        dialog.setContentView(content);
        Window window = dialog.getWindow();
        if (window != null) window.setBackgroundDrawableResource(android.R.color.transparent);
        dialog.show();
        // The window is sized after show to the screen width minus 40dp.
        if (window != null) {
            window.setLayout(getResources().getDisplayMetrics().widthPixels - dp(40),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
    /**
     * Opens the withdrawal form for the whole available cashback; it does nothing when there is no
     * data or nothing to withdraw.
     */
    private void invitationWithdrawal() {
        if (invitationData == null || invitationData.optInt("available_cashback_fen") <= 0) return;
        String request = AccountState.activeUser(this);
        // The amount is fixed when the dialog opens, so the request asks for exactly the balance
        // on screen then, not any later value.
        int requested = invitationData.optInt("available_cashback_fen");
        // One key per dialog: a retry after a failed submit in the same dialog sends the same key,
        // so the server can recognise the repeat.
        String idempotencyKey = UUID.randomUUID().toString();
        Dialog dialog = new Dialog(this);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(22), dp(22), dp(22), dp(18));
        content.setBackground(ui.outlined(ui.surface, 18));
        text(content, "邀请激励提现", 20);
        gap(content, 12);
        text(content, String.format(Locale.CHINA, "本次申请 ¥%.2f", requested / 100.0), 19);
        gap(content, 12);
        TextView info = text(content,
                "通过支付宝人工打款。请填写支付宝收款手机号，提交后等待人工处理，可在邀请码页面查看打款结果。", 13);
        info.setTextColor(ui.muted);
        info.setLineSpacing(dp(4), 1);
        gap(content, 12);
        EditText phone = new EditText(this);
        phone.setSingleLine(true);
        phone.setHint("支付宝收款手机号");
        phone.setInputType(InputType.TYPE_CLASS_PHONE);
        phone.setFilters(new InputFilter[] { new InputFilter.LengthFilter(16) });
        ui.field(phone);
        content.addView(phone, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(54)));
        gap(content, 10);
        TextView error = text(content, "", 13);
        error.setTextColor(ui.muted);
        invitationPayoutContact(content);
        gap(content, 14);
        LinearLayout actions = new LinearLayout(this);
        TextView cancel = ui.action("关闭", false);
        TextView confirm = ui.action("提交提现申请", true);
        actions.addView(cancel, new LinearLayout.LayoutParams(0, dp(48), 1));
        LinearLayout.LayoutParams confirmParams = new LinearLayout.LayoutParams(0, dp(48), 1);
        confirmParams.leftMargin = dp(10);
        actions.addView(confirm, confirmParams);
        content.addView(actions);
        cancel.setOnClickListener(ignored -> dialog.dismiss());
        confirm.setOnClickListener(ignored -> {
            // Spaces and hyphens are stripped before validation, so formatted input such as groups
            // of digits separated by dashes still passes.
            String value = phone.getText().toString().trim()
                    .replace(" ", "").replace("-", "");
            // Accepts an optional "+86" or "86" prefix, then an 11-digit number starting with 1
            // and a second digit from 3 to 9.
            if (!value.matches("(?:\\+?86)?1[3-9][0-9]{9}")) {
                phone.setError("请输入有效的支付宝收款手机号");
                return;
            }
            // Inputs are locked while the request runs so a second tap cannot send a duplicate.
            confirm.setEnabled(false);
            phone.setEnabled(false);
            error.setText("正在提交提现申请…");
            worker.execute(() -> {
                try {
                    ApiClient.callForUser(this, request, "POST",
                            "/v1/me/invitations/withdrawals",
                            new JSONObject().put("phone", value)
                                    .put("amount_fen", requested)
                                    .put("idempotency_key", idempotencyKey));
                    runOnUiThread(() -> {
                        // Results are ignored once the activity is finishing or destroyed, or when
                        // another account became active meanwhile.
                        if (isFinishing() || isDestroyed()
                                || !request.equals(AccountState.activeUser(this))) return;
                        // Success closes the dialog and reloads the invitation data, so the new
                        // balance and withdrawal record appear.
                        dialog.dismiss();
                        loadInvitations();
                    });
                } catch (Exception exception) {
                    runOnUiThread(() -> {
                        if (isFinishing() || isDestroyed()
                                || !request.equals(AccountState.activeUser(this))) return;
                        error.setText(exception.getMessage());
                        // On failure the server message shows and the inputs unlock, so the user
                        // can correct the number and resubmit with the same key.
                        confirm.setEnabled(true);
                        phone.setEnabled(true);
                    });
                }
            });
        });
        // Wrapped in a scroll view so the form stays reachable on short screens or with the
        // keyboard up.
        ScrollView scroll = new ScrollView(this);
        scroll.addView(content);
        dialog.setContentView(scroll);
        Window window = dialog.getWindow();
        if (window != null) window.setBackgroundDrawableResource(android.R.color.transparent);
        dialog.show();
        if (window != null) {
            window.setLayout(getResources().getDisplayMetrics().widthPixels - dp(32),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Adds a toggle link with a hidden contact panel that shows the account ID to quote and a
     * long-press-to-copy contact handle.
     */
    private void invitationPayoutContact(LinearLayout parent) {
        TextView toggle = ui.text("无法接收支付宝打款？", 12, false);
        toggle.setTextColor(ui.accent);
        toggle.setPadding(0, dp(10), 0, dp(10));
        toggle.setMinimumHeight(dp(44));
        parent.addView(toggle);
        LinearLayout details = new LinearLayout(this);
        details.setOrientation(LinearLayout.VERTICAL);
        details.setVisibility(View.GONE);
        parent.addView(details);
        // When the public ID is empty, the raw active-user value is shown instead, so the line is
        // never left without an identifier.
        String accountId = AccountState.publicId(this);
        text(details, "添加开发者微信时，请备注账号 ID："
                + (accountId.isEmpty() ? AccountState.activeUser(this) : accountId), 13)
                .setTextColor(ui.muted);
        gap(details, 8);
        TextView wechat = text(details, "微信号 wx_sample_dev（长按复制）", 14);
        wechat.setTextColor(ui.accent);
        wechat.setMinimumHeight(dp(44));
        wechat.setFocusable(true);
        wechat.setContentDescription("开发者微信号 wx_sample_dev，长按复制");
        // Returns false when there is no clipboard, so the long press is not consumed and no toast
        // appears.
        wechat.setOnLongClickListener(ignored -> {
            ClipboardManager manager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (manager == null) return false;
            manager.setPrimaryClip(ClipData.newPlainText("开发者微信号", "wx_sample_dev"));
            Toast.makeText(this, "微信号已复制", Toast.LENGTH_SHORT).show();
            return true;
        });
        // Each tap flips the panel between visible and gone.
        toggle.setOnClickListener(ignored -> details.setVisibility(
                details.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
    }

    /**
     * Asks for a six-character code and claims it; the response replaces invitationData.
     */
    private void fillInvitation() {
        EditText input = new EditText(this);
        input.setHint("输入6位邀请码");
        input.setSingleLine(true);
        // AllCaps upper-cases letters as they are typed and LengthFilter stops at six characters,
        // so a correctly typed code already matches the check below.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        input.setFilters(new InputFilter[] {
                new InputFilter.AllCaps(), new InputFilter.LengthFilter(6)
        });
        dialog("填写邀请码",
                "注册后24小时内仅可填写一次，不能填写自己的邀请码。", input,
                "取消", "领取14天 Pro", false, () -> {
                    // The shared dialog helper has already closed the dialog when this runs, so an
                    // invalid code is reported on the page status line.
                    String value = input.getText().toString().trim();
                    if (!value.matches("[A-Z0-9]{6}")) {
                        status.setText("请输入6位邀请码");
                        return;
                    }
                    run(() -> {
                        JSONObject result = ApiClient.call(this, "POST",
                                "/v1/me/invitations/claim",
                                new JSONObject().put("code", value), true);
                        // A failed entitlement refresh is swallowed, so a successful claim is
                        // still reported as success.
                        try { EntitlementManager.refresh(this); } catch (Exception ignored) {}
                        runOnUiThread(() -> {
                            invitationData = result;
                            // render runs first so the message is written to the new status label
                            // rather than the detached one.
                            if (invitationPage && !isFinishing()) {
                                render();
                                status.setText("已领取14天 Pro，请在账号页查看会员权益");
                            }
                        });
                        return "已领取14天 Pro";
                    });
                });
    }

    /**
     * Opens the system picker for one image; result handling continues in onActivityResult.
     */
    private void pickAvatar() {
        try {
            ImagePicker.open(this, PICK_AVATAR, 1);
        } catch (Exception error) {
            status.setText("无法打开相册");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The poster helper gets the first chance at every result; if it claims one, avatar
        // handling is skipped.
        if (invitationPoster != null
                && invitationPoster.handleResult(requestCode, resultCode, data)) {
            return;
        }
        // Only a successful gallery pick with data continues; cancels and other request codes stop
        // here.
        if (requestCode != PICK_AVATAR
                || resultCode != Activity.RESULT_OK
                || data == null) {
            return;
        }
        Uri source = data.getData();
        if (source == null) return;
        // Decoding runs on the worker and the crop dialog opens on the UI thread. The empty return
        // replaces the waiting text with nothing.
        run(() -> {
            Bitmap source_bitmap = AvatarStorage.decode(this, source);
            runOnUiThread(() -> showAvatarCrop(source_bitmap));
            return "";
        });
    }

    /**
     * Shows a square crop dialog for the picked bitmap, sized to the screen width minus 48dp but
     * at most 340dp.
     */
    private void showAvatarCrop(Bitmap source) {
        AvatarCropView cropView = new AvatarCropView(this, source);
        int size = Math.min(
                getResources().getDisplayMetrics().widthPixels - dp(48),
                dp(340)
        );
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(12), dp(12), dp(12), dp(8));
        body.setBackground(ui.shape(ui.surface, 18));
        TextView hint = ui.text("拖动调整头像，双指缩放", 14, false);
        hint.setTextColor(ui.muted);
        body.addView(hint);
        gap(body, 8);
        body.addView(cropView, new LinearLayout.LayoutParams(size, size));
        Dialog dialog = new Dialog(this);
        dialog.setContentView(body);
        // The source bitmap is recycled when the dialog closes by any route. The save handler
        // therefore crops before calling dismiss.
        dialog.setOnDismissListener(ignored -> source.recycle());
        LinearLayout actions = new LinearLayout(this);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        TextView cancel = ui.action("取消", false);
        TextView save = ui.action("使用头像", true);
        actions.addView(cancel, new LinearLayout.LayoutParams(0, dp(48), 1));
        actions.addView(save, new LinearLayout.LayoutParams(0, dp(48), 1));
        body.addView(actions);
        cancel.setOnClickListener(ignored -> dialog.dismiss());
        save.setOnClickListener(ignored -> {
            // crop must run before dismiss below, because dismiss triggers the listener that
            // recycles the source bitmap.
            Bitmap avatar = cropView.crop();
            accountAvatar.setImageBitmap(avatar);
            accountAvatar.setVisibility(View.VISIBLE);
            dialog.dismiss();
            // The save runs in the background. On failure, the view returns to whatever
            // AvatarStorage still holds and the error is rethrown so run shows its message.
            run(() -> {
                try {
                    AvatarStorage.save(this, avatar);
                    runOnUiThread(this::render);
                    return "头像已保存到账号";
                } catch (Exception error) {
                    runOnUiThread(() -> {
                        Bitmap saved = AvatarStorage.load(this);
                        accountAvatar.setImageBitmap(saved);
                        accountAvatar.setVisibility(saved == null
                                ? View.GONE : View.VISIBLE);
                    });
                    throw error;
                }
            });
        });
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            // Width is the crop size plus 24dp, which matches the body's 12dp side padding.
            window.setLayout(size + dp(24), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Shared background runner: shows a waiting message, runs the work on the worker, then shows
     * its returned text or the exception message in status.
     */
    private void run(Work work) {
        status.setText("请稍候…");
        worker.execute(() -> {
            try {
                String message = work.run();
                // The message goes to whichever status view is current when the post runs, so a
                // render inside the work still gets the result text.
                runOnUiThread(() -> status.setText(message));
            } catch (Exception error) {
                runOnUiThread(() -> {
                    // Any failure while the device limit is exceeded sends the user to the devices
                    // page, since that page is where the restriction can be cleared.
                    if (DeviceSessions.restricted(this) && !devicesPage) {
                        showDevices();
                    }
                    status.setText(error.getMessage());
                });
            }
        });
    }

    /**
     * Refreshes entitlements, runs QuotaOperation.retry in the same background task afterwards,
     * and re-renders with the new tier.
     */
    private void refreshEntitlements() {
        run(() -> {
            EntitlementManager.refresh(this);
            QuotaOperation.retry(this);
            runOnUiThread(this::render);
            return "会员权益已更新";
        });
    }

    /**
     * Builds a multi-line text: null data gives a Free-tier sentence; otherwise a fixed first line
     * plus one line per non-free grant, with its display name and expiry when known.
     */
    private String summary(JSONObject data) {
        if (data == null) return "当前使用 Free 权益；联网后可刷新会员身份。";
        StringBuilder result = new StringBuilder("Beta 与 Pro 可叠加，到期保留原有 Beta 资格。");
        JSONArray grants = data.optJSONArray("grants");
        if (grants != null) {
            for (int index = 0; index < grants.length(); index++) {
                JSONObject grant = grants.optJSONObject(index);
                if (grant == null) continue;
                String planId = grant.optString("plan_id", "");
                if (planId.equals("free")) continue;
                // Only beta, pro_lifetime and pro_monthly have their own names; any other plan id
                // shows a generic label.
                String name = planId.equals("beta") ? "内测权益" :
                        planId.equals("pro_lifetime") ? "永久 Pro" :
                                planId.equals("pro_monthly") ? "Pro 月度" : "会员权益";
                result.append("\n").append(name);
                String endsAt = grant.optString("ends_at", "");
                // A grant with no end date gets its name only, with no expiry suffix.
                if (grant.isNull("ends_at") || endsAt.isEmpty()) continue;
                try {
                    long end = Instant.parse(endsAt).toEpochMilli();
                    result.append(" · 有效期至 ")
                            .append(MembershipDisplay.expiry(end));
                } catch (Exception error) {
                    // A malformed end date adds a prompt to refresh instead of failing the whole
                    // text.
                    result.append(" · 请刷新有效期");
                }
            }
        }
        return result.toString();
    }

    /**
     * Shared confirm dialog: title, optional message and input, and cancel and confirm buttons.
     * danger colours the confirm button red.
     */
    private void dialog(
            String title, String message, EditText input, String cancelLabel,
            String confirmLabel, boolean danger, Runnable action
    ) {
        Dialog dialog = new Dialog(this);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(22), dp(22), dp(22), dp(18));
        content.setBackground(ui.outlined(ui.surface, 18));
        content.addView(ui.text(title, 19, true));
        if (!message.isEmpty()) {
            gap(content, 12);
            TextView body = ui.text(message, 14, false);
            body.setTextColor(ui.muted);
            body.setLineSpacing(dp(4), 1);
            content.addView(body);
        }
        // When an input is passed, the caller keeps its reference and reads the text in the
        // action, after the dialog is closed.
        if (input != null) {
            gap(content, 18);
            ui.field(input);
            content.addView(input, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(54)));
        }
        gap(content, 22);
        LinearLayout actions = new LinearLayout(this);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        TextView cancel = ui.action(cancelLabel, false);
        actions.addView(cancel, new LinearLayout.LayoutParams(0, dp(48), 1));
        LinearLayout.LayoutParams confirmParams =
                new LinearLayout.LayoutParams(0, dp(48), 1);
        confirmParams.leftMargin = dp(10);
        TextView confirm = ui.action(confirmLabel, true);
        if (danger) {
            confirm.setTextColor(ui.surface);
            ui.clickable(confirm, ui.danger, 14);
        }
        actions.addView(confirm, confirmParams);
        content.addView(actions);
        dialog.setContentView(content);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }
        cancel.setOnClickListener(ignored -> dialog.dismiss());
        // Confirm closes the dialog before running the action on the UI thread, so actions that
        // open another dialog, as in the deletion flow, stack cleanly.
        confirm.setOnClickListener(ignored -> {
            dialog.dismiss();
            action.run();
        });
        dialog.show();
        // The window is sized after show to the screen width minus 40dp.
        if (window != null) {
            window.setLayout(
                    getResources().getDisplayMetrics().widthPixels - dp(40),
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
        }
    }

    /**
     * Redeems a code: the trimmed input is posted, entitlements are refreshed, and the tier label
     * is updated in place without a full render.
     */
    private void redeem() {
        EditText input = new EditText(this);
        input.setHint("输入激活码");
        input.setSingleLine(true);
        dialog("兑换激活码",
                "输入收到的激活码，即可兑换对应权益。", input,
                "取消", "兑换", false, () -> run(() -> {
                    ApiClient.call(this, "POST", "/v1/codes/redeem",
                            new JSONObject().put("code", input.getText().toString().trim()), true);
                    EntitlementManager.refresh(this);
                    // tier is only assigned on the main page; this updates the label drawn by the
                    // latest main-page render.
                    runOnUiThread(() -> tier.setText(EntitlementManager.tier(this)));
                    return "兑换成功";
                }));
    }

    /**
     * Copies the public ID; the status line reports success even when the clipboard service is
     * missing.
     */
    private void copyId() {
        ClipboardManager clipboard =
                (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(
                    ClipData.newPlainText("阅记 ID", AccountState.publicId(this)));
        }
        status.setText("阅记 ID 已复制");
    }

    /**
     * Budget passed to NicknamePolicy.prefixEnd, counted in the units NicknamePolicy.length
     * returns.
     */
    private static final int MAX_NICKNAME_UNITS = 16;

    /**
     * Dialog for changing the nickname and avatar. Avatar choices close it immediately; the
     * nickname is validated on save and sent to the server.
     */
    private void editProfile() {
        Dialog dialog = new Dialog(this);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(22), dp(22), dp(22), dp(18));
        content.setBackground(ui.outlined(ui.surface, 18));
        content.addView(ui.text("编辑资料", 19, true));
        gap(content, 16);
        EditText nickname = new EditText(this);
        nickname.setSingleLine(true);
        nickname.setHint("昵称");
        nickname.setContentDescription("昵称，最多 8 个中文或 16 个英文字符");
        nickname.setText(AccountState.nickname(this));
        // Cuts typed text so the nickname stays within the length budget.
        nickname.setFilters(new InputFilter[] {
                (source, start, end, destination, destinationStart, destinationEnd) -> {
                    // occupied is the length of the text that stays, meaning the whole field minus
                    // the range being replaced. Example: a 10-unit nickname with 2 units selected
                    // and retyped gives occupied 8, leaving 16 − 8 = 8 units for the new input.
                    int occupied = NicknamePolicy.length(
                            destination, 0, destination.length()
                    ) - NicknamePolicy.length(
                            destination, destinationStart, destinationEnd
                    );
                    int acceptedEnd = NicknamePolicy.prefixEnd(
                            source, start, end,
                            MAX_NICKNAME_UNITS - occupied
                    );
                    // Returning null accepts the input unchanged; otherwise only the prefix that
                    // fits is inserted, so pasting long text truncates instead of being rejected.
                    return acceptedEnd == end
                            ? null : source.subSequence(start, acceptedEnd);
                },
        });
        ui.field(nickname);
        content.addView(nickname, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(54)));
        gap(content, 6);
        TextView policy = ui.text("最多 8 个中文或 16 个英文字符", 12, false);
        policy.setTextColor(ui.muted);
        content.addView(policy);
        gap(content, 12);
        TextView chooseAvatar = ui.action("从相册选择头像", false);
        content.addView(chooseAvatar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
        gap(content, 8);
        TextView useDefault = ui.action("恢复默认头像（昵称首字）", false);
        content.addView(useDefault, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
        gap(content, 16);
        LinearLayout actions = new LinearLayout(this);
        TextView cancel = ui.action("取消", false);
        TextView save = ui.action("保存", true);
        LinearLayout.LayoutParams cancelParams =
                new LinearLayout.LayoutParams(0, dp(48), 1);
        cancelParams.rightMargin = dp(12);
        actions.addView(cancel, cancelParams);
        actions.addView(save, new LinearLayout.LayoutParams(0, dp(48), 1));
        content.addView(actions);
        dialog.setContentView(content);
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setLayout(
                    getResources().getDisplayMetrics().widthPixels - dp(40),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        cancel.setOnClickListener(ignored -> dialog.dismiss());
        chooseAvatar.setOnClickListener(ignored -> {
            dialog.dismiss();
            pickAvatar();
        });
        // Removes the stored avatar in the background, then re-renders so the initial shows again.
        useDefault.setOnClickListener(ignored -> {
            dialog.dismiss();
            run(() -> {
                AvatarStorage.remove(this);
                runOnUiThread(this::render);
                return "已恢复默认头像";
            });
        });
        save.setOnClickListener(ignored -> {
            String value = nickname.getText().toString().trim();
            // An empty or whitespace-only name is rejected first; the length policy check runs
            // only on a non-empty value.
            if (value.isEmpty()) {
                nickname.setError("请输入昵称");
                return;
            }
            if (!NicknamePolicy.fits(value)) {
                nickname.setError("最多 8 个中文或 16 个英文字符");
                return;
            }
            dialog.dismiss();
            // The server response is saved as the new profile before re-rendering, so the main
            // page shows the server's version of the nickname.
            run(() -> {
                JSONObject account = ApiClient.call(
                        this, "PUT", "/v1/me/profile",
                        new JSONObject().put("nickname", value), true);
                AccountState.saveProfile(this, account);
                runOnUiThread(this::render);
                return "资料已保存";
            });
        });
    }
    /**
     * Back navigation. While the device limit is exceeded, leaving is blocked and the user is held
     * on the devices page with a message quoting the current limit.
     */
    private void goBack() {
        if (DeviceSessions.restricted(this)) {
            if (!devicesPage) showDevices();
            status.setText("请先撤销多余设备，保留至 "
                    + DeviceSessions.limit(this) + " 台以内");
            return;
        }
        // Unwinds one level: membership returns to the page beneath it, devices to security,
        // invitation and security to the main page with a transition, and the main page finishes
        // the activity.
        if (membershipPage) {
            membershipPage = false;
            render();
        } else if (devicesPage) {
            devicesPage = false;
            securityPage = true;
            render();
        } else if (invitationPage) {
            PageTransitions.back(this, () -> {
                invitationPage = false;
                render();
            });
        } else if (securityPage) {
            PageTransitions.back(this, () -> {
                securityPage = false;
                render();
            });
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    /**
     * Sets or changes the login password. Without an existing password only the new and repeat
     * fields are shown, and an empty old password is sent.
     */
    private void changePassword() {
        boolean initialSetup = !AccountState.hasPassword(this);
        Dialog dialog = new Dialog(this);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(22), dp(22), dp(22), dp(18));
        content.setBackground(ui.outlined(ui.surface, 18));
        content.addView(ui.text(initialSetup ? "设置登录密码" : "修改登录密码", 19, true));
        gap(content, 14);
        EditText oldPassword = new EditText(this);
        EditText newPassword = new EditText(this);
        EditText repeatPassword = new EditText(this);
        // fields and hints are parallel arrays; the loop below pairs each field with the hint at
        // the same index.
        EditText[] fields = initialSetup
                ? new EditText[] { newPassword, repeatPassword }
                : new EditText[] { oldPassword, newPassword, repeatPassword };
        String[] hints = initialSetup
                ? new String[] { "新密码", "再次输入新密码" }
                : new String[] { "原密码", "新密码", "再次输入新密码" };
        for (int index = 0; index < fields.length; index++) {
            fields[index].setHint(hints[index]);
            fields[index].setContentDescription(hints[index]);
            fields[index].setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            ui.field(fields[index]);
            content.addView(fields[index], new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
            gap(content, 8);
        }
        TextView hint = ui.text("至少 8 位，含大写、小写、数字、符号中的至少三种"
                + (initialSetup ? "。设置后可使用手机号和密码登录。" : "。修改后保留本机登录，其他设备需重新登录。"),
                12, false);
        hint.setTextColor(ui.muted);
        content.addView(hint);
        gap(content, 14);
        LinearLayout actions = new LinearLayout(this);
        TextView cancel = ui.action("取消", false);
        TextView save = ui.action(initialSetup ? "确认设置" : "确认修改", true);
        actions.addView(cancel, new LinearLayout.LayoutParams(0, dp(48), 1));
        LinearLayout.LayoutParams saveParams = new LinearLayout.LayoutParams(0, dp(48), 1);
        saveParams.leftMargin = dp(8);
        actions.addView(save, saveParams);
        content.addView(actions);
        dialog.setContentView(content);
        dialog.show();
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setLayout(getResources().getDisplayMetrics().widthPixels - dp(40),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        cancel.setOnClickListener(ignored -> dialog.dismiss());
        save.setOnClickListener(ignored -> {
            String current = oldPassword.getText().toString();
            String replacement = newPassword.getText().toString();
            // The old password is required only when changing. On first setup the hidden old field
            // stays empty and is sent as an empty string.
            if (!initialSetup && current.isEmpty()) {
                oldPassword.setError("请输入原密码");
                return;
            }
            if (!PasswordPolicy.valid(replacement)) {
                newPassword.setError("至少 8 位，含大写、小写、数字、符号中的至少三种");
                return;
            }
            if (!replacement.equals(repeatPassword.getText().toString())) {
                repeatPassword.setError("两次输入的密码不一致");
                return;
            }
            // The save button is locked and relabelled while the request runs, which prevents
            // duplicate submits.
            save.setEnabled(false);
            save.setText(initialSetup ? "正在设置…" : "正在修改…");
            worker.execute(() -> {
                try {
                    JSONObject response = ApiClient.call(this, "POST", "/v1/me/password",
                            new JSONObject().put("old_password", current)
                                    .put("new_password", replacement), true);
                    // A missing requires_login flag counts as true, so unless the server says
                    // otherwise the local session is cleared and the user is sent to sign in with
                    // a fresh task.
                    if (response.optBoolean("requires_login", true)) {
                        AccountState.clear(this);
                        runOnUiThread(() -> {
                            dialog.dismiss();
                            Intent login = new Intent(this, AuthActivity.class);
                            login.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(login);
                            finish();
                        });
                    } else {
                        // Otherwise only has_password is recorded locally, so the security row
                        // switches to the change-password wording after the re-render.
                        AccountState.saveProfile(this,
                                new JSONObject().put("has_password", true));
                        runOnUiThread(() -> {
                            dialog.dismiss();
                            render();
                            status.setText(initialSetup ? "登录密码已设置" : "登录密码已修改");
                        });
                    }
                } catch (Exception error) {
                    runOnUiThread(() -> {
                        (initialSetup ? newPassword : oldPassword).setError(error.getMessage());
                        save.setEnabled(true);
                        save.setText(initialSetup ? "确认设置" : "确认修改");
                    });
                }
            });
        });
    }

    /**
     * Leaves membership and opens the device list, loading it fresh.
     */
    private void showDevices() {
        membershipPage = false;
        loadDevices(true);
    }

    /**
     * Fetches signed-in sessions. show switches to the devices page first; without it the fetch
     * runs quietly unless the response reveals the limit is exceeded.
     */
    private void loadDevices(boolean show) {
        if (show) {
            securityPage = true;
            devicesPage = true;
            invitationPage = false;
        }
        // A fetch already in flight is not repeated; when asked to show, the page is still
        // re-rendered so the loading state appears.
        if (devicesLoading) {
            if (show) render();
            return;
        }
        devicesLoading = true;
        devicesError = "";
        if (devicesPage) render();
        worker.execute(() -> {
            try {
                JSONObject data = ApiClient.call(this, "GET", "/v1/me/sessions", null, true);
                // Sessions are stored before the UI callback, so DeviceSessions.restricted and
                // count read the fresh data there and in renderDevices.
                DeviceSessions.save(this, data);
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    deviceData = data;
                    devicesLoading = false;
                    // An exceeded limit forces the devices page even if the user did not ask for
                    // it.
                    if (DeviceSessions.restricted(this)) {
                        securityPage = true;
                        devicesPage = true;
                        invitationPage = false;
                    }
                    render();
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    // When ApiClient reports the session expired and clears it, the activity
                    // restarts sign-in in a fresh task instead of showing an error.
                    if (ApiClient.clearExpiredSession(this, error)) {
                        startActivity(new Intent(this, AuthActivity.class)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                        finish();
                        return;
                    }
                    devicesLoading = false;
                    devicesError = "读取设备失败：" + error.getMessage();
                    if (devicesPage && !isFinishing()) render();
                });
            }
        });
    }

    /**
     * Draws the device page: count and limit summary, policy text, one card per session with a
     * revoke button, then refresh, an optional done button and logout.
     */
    private void renderDevices(LinearLayout page) {
        int count = DeviceSessions.count(this);
        int limit = DeviceSessions.limit(this);
        TextView summary = text(page, "已登录 " + count + " 台 · 当前上限 "
                + limit + " 台", 17);
        summary.setTextColor(DeviceSessions.restricted(this) ? ui.danger : ui.text);
        gap(page, 8);
        text(page, "同省最多 4 台；检测到不同省份的登录 IP 时最多 3 台。超出后请撤销多余设备，限制解除前无法继续使用阅记。", 13).setTextColor(ui.muted);
        gap(page, 12);
        if (DeviceSessions.restricted(this)) {
            text(page, "当前设备数超出限制，请保留至 " + limit + " 台以内。", 14)
                    .setTextColor(ui.danger);
            gap(page, 12);
        }
        // Shown only when the response's device_policy object exists and flags unknown_region.
        if (deviceData != null && deviceData.optJSONObject("device_policy") != null
                && deviceData.optJSONObject("device_policy").optBoolean("unknown_region")) {
            text(page, "部分 IP 归属地暂未识别，上限按已确认的归属地判断。", 12)
                    .setTextColor(ui.muted);
            gap(page, 10);
        }

        JSONArray items = deviceData == null ? null : deviceData.optJSONArray("items");
        if (items != null) {
            for (int index = 0; index < items.length(); index++) {
                JSONObject item = items.optJSONObject(index);
                if (item == null) continue;
                LinearLayout group = group(page, "");
                group.setPadding(dp(14), dp(14), dp(14), dp(10));
                text(group, (item.optBoolean("current") ? "当前设备" : "其他设备")
                        + " · " + item.optString("suffix"), 15);
                gap(group, 6);
                // login_at is preferred and created_at is the fallback. If the value does not
                // parse as an offset date-time, the raw string is shown unchanged.
                String loginAt = item.optString("login_at",
                        item.optString("created_at", ""));
                try {
                    loginAt = OffsetDateTime.parse(loginAt)
                            .atZoneSameInstant(ZoneId.systemDefault())
                            .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
                } catch (Exception ignored) {
                }
                text(group, "最近登录：" + loginAt, 12).setTextColor(ui.muted);
                text(group, "IP：" + item.optString("ip", "暂无记录"), 12)
                        .setTextColor(ui.muted);
                String region = item.optString("province", "");
                if (!region.isEmpty()) {
                    text(group, "归属地：" + region, 12).setTextColor(ui.muted);
                }
                gap(group, 10);
                TextView revoke = ui.action(item.optBoolean("current") ? "退出此设备" : "撤销登录", false);
                group.addView(revoke);
                // Revocation always goes through a danger-styled confirm dialog first.
                revoke.setOnClickListener(v -> dialog("撤销设备登录？",
                        "该设备的登录状态将失效，本地记录不会删除。", null,
                        "取消", "撤销登录", true, () -> revokeDevice(item)));
            }
        }
        TextView refresh = ui.action(devicesLoading ? "正在读取…" : "刷新设备列表", false);
        page.addView(refresh);
        refresh.setOnClickListener(v -> loadDevices(true));
        gap(page, 10);
        // The done button appears only for a device_review launch, once loading has finished and
        // the limit is no longer exceeded.
        if (!devicesLoading && !DeviceSessions.restricted(this)
                && getIntent().getBooleanExtra("device_review", false)) {
            TextView done = ui.action("完成，返回阅记", true);
            page.addView(done);
            done.setOnClickListener(v -> finish());
            gap(page, 10);
        }
        TextView currentLogout = ui.action("退出当前账号", false);
        page.addView(currentLogout);
        currentLogout.setOnClickListener(v -> logout());
    }

    /**
     * Revokes one session. getString throws when the item has no id, and run then shows that
     * error.
     */
    private void revokeDevice(JSONObject item) {
        run(() -> {
            JSONObject result = ApiClient.call(this, "DELETE",
                    "/v1/me/sessions/" + item.getString("id"), null, true);
            DeviceSessions.save(this, result);
            runOnUiThread(() -> {
                // Revoking the current device clears local account state and restarts at
                // MainActivity; any other revocation reloads the list.
                if (result.optBoolean("revoked_current")) {
                    AccountState.clear(this);
                    Intent home = new Intent(this, MainActivity.class);
                    home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(home);
                    finish();
                } else {
                    loadDevices(true);
                }
            });
            return "设备登录已撤销";
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent reads, such as the device_review check in renderDevices,
        // see the new extras.
        setIntent(intent);
        if (intent.getBooleanExtra("device_review", false)) {
            showDevices();
        }
        if (intent.getBooleanExtra("show_password_setup", false)) {
            intent.removeExtra("show_password_setup");
            changePassword();
        }
    }

    private void logout() {
        logout(false);
    }

    /**
     * Logs out on the server best-effort, then always clears local state and restarts in a fresh
     * task, at sign-in when switching accounts or at MainActivity otherwise.
     */
    private void logout(boolean switchAccount) {
        run(() -> {
            try {
                // A failed server logout is ignored, so the local sign-out happens even offline.
                ApiClient.call(this, "POST", "/v1/auth/logout", new JSONObject(), true);
            } catch (Exception ignored) {
            }
            AccountState.clear(this);
            runOnUiThread(() -> {
                Intent target = new Intent(this, switchAccount
                        ? AuthActivity.class : MainActivity.class);
                target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(target);
                finish();
            });
            return switchAccount ? "正在切换账号" : "已退出登录";
        });
    }

    /**
     * First of three deletion steps: a warning about losing memberships and about backups, which
     * leads on to sending an SMS code.
     */
    private void confirmDeletion() {
        dialog("注销账号",
                "注销后服务器账号无法恢复。该账号尚未到期的 Pro 会员和 Beta 内测资格也将失效，无法恢复或转移到新账号。\n\n本机数据不会删除，但该账号无法再在 App 内打开。请先分别导出记录备份和 TXT 书籍备份。",
                null, "取消", "我已备份", true, this::sendDeletionCode);
    }

    /**
     * Requests a deletion SMS for the stored phone and device; a response without a challenge id
     * is turned into an error shown by run.
     */
    private void sendDeletionCode() {
        run(() -> {
            JSONObject challenge = ApiClient.call(this, "POST", "/v1/auth/sms/send",
                    new JSONObject()
                            .put("phone", AccountState.phone(this))
                            .put("purpose", "delete")
                            .put("device_id", AccountState.deviceId(this)), true);
            String id = challenge.optString("challenge_id", "");
            if (id.isEmpty()) throw new Exception("无法获取注销验证码");
            runOnUiThread(() -> askDeletionCode(id));
            return "注销验证码已发送";
        });
    }

    /**
     * Second step: collects the SMS code, then asks for a final confirmation before the DELETE
     * request, which sends the phone, the challenge id and the code.
     */
    private void askDeletionCode(String challengeId) {
        EditText input = new EditText(this);
        input.setHint("短信验证码");
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        dialog("再次确认注销",
                "请确认备份文件已保存到 App 外。注销不会删除本机文件，但旧账号将无法再登录。",
                input, "保留账号", "下一步", true, () -> {
                    String code = input.getText().toString().trim();
                    // Accepts 5 to 8 digits. Because the dialog is already closed, a bad code ends
                    // the flow with a status message and the user must restart deletion.
                    if (!code.matches("[0-9]{5,8}")) {
                        status.setText("请输入短信中的注销验证码");
                        return;
                    }
                    dialog("最后确认注销",
                            "确认永久注销此账号？注销后账号及其会员权益立即失效，包括尚未到期的 Pro 会员和 Beta 内测资格，且无法恢复。",
                            null, "保留账号", "永久注销", true,
                            () -> run(() -> {
                                ApiClient.call(this, "DELETE", "/v1/me",
                                        new JSONObject()
                                                .put("phone", AccountState.phone(this))
                                                .put("challenge_id", challengeId)
                                                .put("code", code), true);
                                // Local state is cleared only after the server call succeeds; a
                                // failure leaves the account signed in and shows the error.
                                AccountState.clear(this);
                                runOnUiThread(() -> {
                                    Intent target = new Intent(this, AuthActivity.class);
                                    target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(target);
                                    finish();
                                });
                                return "账号已注销";
                            }));
                });
    }
    @Override
    protected void onResume() {
        super.onResume();
        // The membership page gets a resume call each time the activity comes back to the
        // foreground.
        if (membershipPage && membershipContent != null) {
            membershipContent.resume();
        }
        // The invitation data reloads on every resume while that page is shown, picking up changes
        // made elsewhere.
        if (invitationPage) {
            loadInvitations();
        }
    }

    @Override
    protected void onDestroy() {
        // Helpers are closed before the worker is stopped.
        if (invitationPoster != null) invitationPoster.close();
        if (membershipContent != null) membershipContent.close();
        // shutdownNow drops queued tasks and interrupts the running one; callbacks already posted
        // may still run, which is why several check isFinishing or isDestroyed.
        worker.shutdownNow();
        super.onDestroy();
    }

    /**
     * Background task for run: its returned text becomes the status message, and a thrown
     * exception's message is shown instead.
     */
    private interface Work {
        String run() throws Exception;
    }
}
