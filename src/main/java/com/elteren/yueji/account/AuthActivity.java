/*
 * Runs the sign-in screen in three modes, login, register and password reset, kept in the mode
 * field, and rebuilds the whole view tree through render whenever the mode changes. Each render
 * replaces the shared view fields and sets to null those the new page lacks, so later handlers
 * test for null before touching them. Every network request goes through task, which runs it on
 * one background thread, blocks a second request and any mode switch until it ends, and posts the
 * result back to the UI thread. A successful login or registration saves the auth response and
 * ends in completeLogin, which either returns a result to the caller or opens MainActivity.
 */
package com.elteren.yueji.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elteren.yueji.AccountUi;
import com.elteren.yueji.MainActivity;
import com.elteren.yueji.PageTransitions;
import com.elteren.yueji.R;
import com.elteren.yueji.update.UpdateManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class AuthActivity extends Activity {
    /**
     * A single thread, so queued requests run one after another off the main thread; onDestroy
     * stops it with shutdownNow.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * mode holds "login", "register" or "reset". challengeId is filled by a successful SMS send
     * and must be non-empty before a register or reset submit; switchMode clears it, so a code
     * requested on one page is never sent from another.
     */
    private String mode = "login", challengeId = "";
    /**
     * The view fields point at the current page only. code, sendCode, confirmPassword, invitation,
     * passwordRules and agreementConsent are null on pages that do not show them, and
     * passwordInvalid drives the red password rules on the register page.
     */
    private EditText phone, password, code, confirmPassword, invitation; private TextView sendCode, primary, message, passwordRules; private boolean taskRunning, passwordInvalid; private CheckBox agreementConsent; private OneClickLogin oneClickLogin; private AccountUi ui;

    /**
     * The theme is set before super.onCreate so the window uses it. The saved bundle is not read
     * here, so a recreated activity starts again in login mode.
     */
    @Override public void onCreate(Bundle b) { setTheme(R.style.YuejiAuthTheme); super.onCreate(b); render(); }
    /**
     * Valid only after render has created ui.
     */
    private int dp(int v) { return ui.dp(v); }
    private void gap(LinearLayout p, int h) { View v = new View(this); p.addView(v, new LinearLayout.LayoutParams(1, dp(h))); }
    private TextView label(LinearLayout p, String s, int size, boolean bold, int color) { TextView t = ui.text(s, size, bold); t.setTextColor(color); p.addView(t); return t; }
    /**
     * Builds a labelled input: a 14sp bold label, 8dp gap, a full-width 52dp field (-1 is
     * MATCH_PARENT), then a 4dp gap.
     */
    private EditText field(LinearLayout p, String label, String hint, int type) { label(p, label, 14, true, ui.text); gap(p, 8); EditText e = new EditText(this); e.setHint(hint); e.setInputType(type); ui.field(e); p.addView(e, new LinearLayout.LayoutParams(-1, dp(52))); gap(p, 4); return e; }
    /**
     * Gravity 17 is CENTER; the 48dp minimum height keeps the link large enough to tap.
     */
    private void link(LinearLayout p, String s, Runnable r) { TextView t = ui.text(s, 14, true); t.setTextColor(ui.accent); t.setGravity(17); t.setMinHeight(dp(48)); p.addView(t); t.setOnClickListener(v -> r.run()); }
    /**
     * A centered accent-coloured text button with at least a 48 by 48dp touch area, used for tabs
     * and the smaller links.
     */
    private TextView textAction(String text, View.OnClickListener click) { TextView view = ui.text(text, 14, true); view.setTextColor(ui.accent); view.setGravity(17); view.setMinHeight(dp(48)); view.setMinWidth(dp(48)); ui.clickable(view, 0, 12); view.setFocusable(true); view.setOnClickListener(click); return view; }
    /**
     * Replaces the activity content with a fresh scrolling page and returns the inner vertical
     * container that the caller fills. The soft input mode makes the window resize when the
     * keyboard opens, so the scroll view can still reach the lower fields.
     */
    private LinearLayout authPage(String title, String detail) {
        // The container takes focus first so that no EditText is focused when a page opens. The
        // 240dp hero layers the brand mark at top start, the illustration at top end and the title
        // block along the bottom.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { ui.surface, ui.background, ui.background })); LinearLayout container = new LinearLayout(this); container.setOrientation(LinearLayout.VERTICAL); container.setPadding(dp(20), dp(22), dp(20), dp(8)); scroll.addView(container); container.setFocusableInTouchMode(true); container.requestFocus(); FrameLayout hero = new FrameLayout(this); container.addView(hero, new LinearLayout.LayoutParams(-1, dp(240))); ImageView brand = new ImageView(this); brand.setImageResource(R.drawable.brand_mark); brand.setContentDescription("阅记"); FrameLayout.LayoutParams mark = new FrameLayout.LayoutParams(dp(58), dp(58), Gravity.START | Gravity.TOP); mark.topMargin = dp(8); hero.addView(brand, mark); ImageView cat = new ImageView(this); cat.setImageResource(R.drawable.auth_cat_books); cat.setScaleType(ImageView.ScaleType.FIT_CENTER); cat.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); FrameLayout.LayoutParams catParams = new FrameLayout.LayoutParams(dp(206), dp(166), Gravity.END | Gravity.TOP); catParams.topMargin = dp(12); hero.addView(cat, catParams); LinearLayout intro = new LinearLayout(this); intro.setOrientation(LinearLayout.VERTICAL); FrameLayout.LayoutParams introParams = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM); introParams.bottomMargin = dp(15); hero.addView(intro, introParams); label(intro, title, 28, true, ui.text); if (detail != null) { gap(intro, 7); label(intro, detail, 14, false, ui.muted); }
        // Reset mode has no tabs; it leaves through the back link instead. Each tab gets weight 1
        // for equal widths, and tapping the active tab does nothing, so only the other tab calls
        // switchMode.
        gap(container, 18); if (!mode.equals("reset")) { LinearLayout tabs = new LinearLayout(this); tabs.setPadding(dp(4), dp(4), dp(4), dp(4)); tabs.setBackground(ui.outlined(ui.surface, 30)); for (String tab : new String[] { "login", "register" }) { boolean active = mode.equals(tab); String tabLabel = tab.equals("login") ? "登录" : "注册"; TextView option = textAction(tabLabel, v -> { if (!active) switchMode(tab); }); option.setTextSize(16); option.setTextColor(active ? ui.accent : ui.muted); option.setSelected(active); option.setContentDescription(tabLabel + (active ? "，当前页面" : "，点击切换")); if (active) option.setBackground(ui.shape(ui.soft, 26)); tabs.addView(option, new LinearLayout.LayoutParams(0, -2, 1)); } container.addView(tabs); gap(container, 10); } setContentView(scroll); return container;
    }
    /**
     * Builds the login or reset page; register is delegated to renderRegistration.
     */
    private void render() {
        // A new AccountUi is made on every render. The register-only references and the invalid
        // flag are reset first, so handlers left over from an earlier page never act on stale
        // views.
        ui = new AccountUi(this); agreementConsent = null; passwordRules = null; passwordInvalid = false; if (mode.equals("register")) { renderRegistration(); return; } confirmPassword = null; boolean login = mode.equals("login");
        LinearLayout p = authPage(login ? "欢迎回到阅记" : "找回密码", login ? null : "验证手机号后设置新密码。");
        // Login uses a compact 48dp phone field with only a hint, while reset uses a labelled 52dp
        // field from field().
        LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL); card.setPadding(dp(16), dp(login ? 8 : 10), dp(16), dp(login ? 8 : 10)); card.setBackground(ui.shape(ui.surface, 16)); p.addView(card); if (login) { phone = new EditText(this); phone.setHint("请输入中国大陆手机号"); phone.setContentDescription("手机号"); phone.setInputType(InputType.TYPE_CLASS_PHONE); ui.field(phone); card.addView(phone, new LinearLayout.LayoutParams(-1, dp(48))); gap(card, 6); } else { phone = field(card, "手机号", "请输入中国大陆手机号", InputType.TYPE_CLASS_PHONE);
        // Clipping to the outline keeps the field and its buttons inside the rounded border of the
        // row.
        label(card, "新密码", 14, true, ui.text); gap(card, 8); } LinearLayout passwordRow = new LinearLayout(this); passwordRow.setGravity(Gravity.CENTER_VERTICAL); passwordRow.setBackground(ui.outlined(ui.surface, 12)); passwordRow.setClipToOutline(true);
        // The password field has a transparent background because the row draws the border. The
        // forgot-password link sits inside the row on the login page only.
        password = new EditText(this); password.setHint(mode.equals("login") ? "请输入密码" : "请输入至少 8 位新密码"); password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); password.setSingleLine(true); password.setTextSize(16); password.setTextColor(ui.text); password.setHintTextColor(ui.muted); password.setPadding(dp(16), 0, 0, 0); password.setBackgroundColor(Color.TRANSPARENT); passwordRow.addView(password, new LinearLayout.LayoutParams(0, -1, 1)); passwordRow.addView(passwordVisibility(password), new LinearLayout.LayoutParams(dp(48), -1)); if (login) { TextView forgot = textAction("忘记密码？", v -> switchMode("reset")); forgot.setTextSize(12); forgot.setPadding(dp(2), 0, dp(8), 0); passwordRow.addView(forgot); } card.addView(passwordRow, new LinearLayout.LayoutParams(-1, dp(login ? 48 : 52))); gap(card, login ? 2 : 8);
        // The SMS row exists only in reset mode here; login sets code and sendCode to null, which
        // submit and task check. The agreement checkbox is added on login only, and addFeedback
        // runs last so that message exists before any click can reach submit or sendSms.
        if (!mode.equals("login")) { label(card, "短信验证码", 14, true, ui.text); gap(card, 8); LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL); code = new EditText(this); code.setHint("输入验证码"); code.setInputType(InputType.TYPE_CLASS_NUMBER); ui.field(code); row.addView(code, new LinearLayout.LayoutParams(0, dp(52), 1)); sendCode = ui.action("获取验证码", false); LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-2, dp(52)); sp.leftMargin = dp(8); row.addView(sendCode, sp); sendCode.setOnClickListener(v -> sendSms()); card.addView(row); gap(card, 20); } else { code = null; sendCode = null; } invitation = null; if (mode.equals("login")) addAgreementConsent(card); primary = ui.action(login ? "登录阅记  →" : "重设密码  →", true); card.addView(primary, new LinearLayout.LayoutParams(-1, dp(login ? 50 : 54))); primary.setOnClickListener(v -> submit()); addFeedback(card);
        // Login adds the one-click and update-check actions below the card. Reset instead adds a
        // back link that runs the page transition before switching to login.
        if (login) { LinearLayout actions = new LinearLayout(this); actions.setGravity(Gravity.CENTER_VERTICAL); TextView oneClick = textAction("本机号码一键登录 / 注册", v -> confirmOneClick()); oneClick.setTextSize(13); LinearLayout.LayoutParams oneClickParams = new LinearLayout.LayoutParams(0, -2, 2); oneClickParams.setMarginEnd(dp(8)); actions.addView(oneClick, oneClickParams); TextView update = textAction("检查应用更新", v -> UpdateManager.check(this, true)); update.setTextSize(13); actions.addView(update, new LinearLayout.LayoutParams(0, -2, 1)); p.addView(actions); } else
        link(p, "返回登录", () -> PageTransitions.back(this, () -> switchMode("login")));
    }

    /**
     * Returns a 48dp eye toggle bound to the given field. The field starts masked, which matches
     * visible starting false.
     */
    private View passwordVisibility(EditText password) {
        password.setTransformationMethod(PasswordTransformationMethod.getInstance()); return new View(this) { boolean visible; final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
            { setContentDescription("显示密码"); setFocusable(true); setClickable(true); setBackground(ui.shape(Color.TRANSPARENT, 12));
            // The caret and selection are saved and restored around the change of transformation
            // method; getSelectionStart returns -1 when there is no selection, so both ends are
            // clamped to 0.
            setOnClickListener(v -> { int start = password.getSelectionStart(), end = password.getSelectionEnd(); visible = !visible; password.setTransformationMethod(visible ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance()); password.setSelection(Math.max(0, start), Math.max(0, end)); setContentDescription(visible ? "隐藏密码" : "显示密码"); invalidate(); }); }
            // Eye icon on a 24-unit grid, crossed out while the password is hidden.
            @Override protected void onDraw(Canvas c) { super.onDraw(c); c.save(); c.translate((getWidth() - dp(20)) / 2f, (getHeight() - dp(20)) / 2f); c.scale(dp(20) / 24f, dp(20) / 24f); line.setColor(ui.muted); line.setAlpha(190); line.setStyle(Paint.Style.STROKE); line.setStrokeWidth(1.6f); line.setStrokeCap(Paint.Cap.ROUND); Path eye = new Path(); eye.moveTo(2, 12); eye.cubicTo(7, 4, 17, 4, 22, 12); eye.cubicTo(17, 20, 7, 20, 2, 12); c.drawPath(eye, line); c.drawCircle(12, 12, 3, line); if (!visible) c.drawLine(4, 3, 20, 21, line); c.restore(); }
        };
    }
    /**
     * The checkbox starts unchecked on every render, so consent must be given again after each
     * mode switch. LinkMovementMethod makes the two HTML links in the label tappable.
     */
    private void addAgreementConsent(LinearLayout p) { LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL); agreementConsent = new CheckBox(this); agreementConsent.setChecked(false); agreementConsent.setButtonTintList(ColorStateList.valueOf(ui.accent)); agreementConsent.setContentDescription("同意用户协议和隐私政策"); row.addView(agreementConsent, new LinearLayout.LayoutParams(dp(48), dp(48))); TextView text = ui.text("", 12, false); text.setTextColor(ui.muted); text.setLinkTextColor(ui.accent); text.setText(Html.fromHtml("我已阅读并同意<a href=\"https://app.example/notice\">《用户协议》</a>和<a href=\"https://app.example/privacy\">《隐私政策》</a>", Html.FROM_HTML_MODE_LEGACY)); text.setMovementMethod(LinkMovementMethod.getInstance()); row.addView(text, new LinearLayout.LayoutParams(0, -2, 1)); p.addView(row); gap(p, 6); }
    /**
     * Returns false on a page without the checkbox, so callers skip this check in reset mode. On
     * refusal it writes the prompt into message, which must already exist.
     */
    private boolean agreementsAccepted() { if (agreementConsent != null && agreementConsent.isChecked()) return true; message.setText("请先阅读并同意《用户协议》和《隐私政策》"); return false; }
    /**
     * message stays hidden while its text is empty; the watcher shows or hides it on every change,
     * so setText("") is how callers clear it.
     */
    private void addFeedback(LinearLayout p) { message = label(p, "", 13, false, ui.danger); message.setGravity(Gravity.CENTER); message.setPadding(0, dp(6), 0, 0); message.setVisibility(View.GONE); TextView feedback = message; onTextChanged(feedback, () -> feedback.setVisibility(feedback.length() == 0 ? View.GONE : View.VISIBLE)); }
    /**
     * Adapts a TextWatcher so the given action runs on every text change.
     */
    private void onTextChanged(TextView target, Runnable update) { target.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence s, int i, int c, int a) {} public void onTextChanged(CharSequence s, int i, int b, int c) { update.run(); } public void afterTextChanged(Editable s) {} }); }
    /**
     * The background is removed so the fields sit flat inside the shared rounded group and are
     * separated by registrationDivider.
     */
    private EditText registrationField(String hint, int type) { EditText input = new EditText(this); input.setHint(hint); input.setContentDescription(hint); input.setInputType(type); ui.field(input); input.setBackground(null); return input; }
    private void registrationDivider(LinearLayout p) { View divider = new View(this); divider.setBackgroundColor(ui.border); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(1)); params.setMargins(dp(14), 0, dp(14), 0); p.addView(divider, params); }
    /**
     * A 50dp row with the password field and its eye toggle.
     */
    private EditText registrationPassword(LinearLayout p, String hint) { LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL); EditText input = registrationField(hint, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); row.addView(input, new LinearLayout.LayoutParams(0, -1, 1)); row.addView(passwordVisibility(input), new LinearLayout.LayoutParams(dp(48), -1)); p.addView(row, new LinearLayout.LayoutParams(-1, dp(50))); return input; }
    /**
     * The rules stay visible while the password has focus or after it failed validation, and turn
     * red only in the failed state. A field of a page already replaced calls in with no label.
     */
    private void updatePasswordRules() { if (passwordRules == null) return; passwordRules.setVisibility(password.hasFocus() || passwordInvalid ? View.VISIBLE : View.GONE); passwordRules.setTextColor(passwordInvalid ? ui.danger : ui.muted); }
    /**
     * The optional invitation field starts hidden behind a toggle. Collapsing it moves focus to
     * the parent first, so the hidden field does not keep focus. The toggle uses the field's hint
     * colour and padding, and the gift icon is mutated before tinting so the tint does not reach
     * other users of that drawable.
     */
    private void addInvitation(LinearLayout p) { invitation = new EditText(this); invitation.setHint("输入邀请码"); invitation.setContentDescription("邀请码，选填"); invitation.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS); ui.field(invitation); invitation.setVisibility(View.GONE); TextView toggle = textAction("填写邀请码 · 领 14 天 Pro", clicked -> { boolean show = invitation.getVisibility() != View.VISIBLE; if (!show) p.requestFocus(); invitation.setVisibility(show ? View.VISIBLE : View.GONE); updateInvitationLabel((TextView) clicked); }); toggle.setGravity(Gravity.CENTER_VERTICAL | Gravity.START); int hintColor = invitation.getCurrentHintTextColor(); toggle.setTextColor(hintColor); toggle.setPaddingRelative(invitation.getPaddingStart(), 0, invitation.getPaddingEnd(), 0); Drawable giftIcon = getDrawable(R.drawable.ic_auth_gift).mutate(); giftIcon.setTint(hintColor); toggle.setCompoundDrawablesRelativeWithIntrinsicBounds(giftIcon, null, null, null); toggle.setCompoundDrawablePadding(dp(6)); p.addView(toggle); p.addView(invitation, new LinearLayout.LayoutParams(-1, dp(50))); updateInvitationLabel(toggle); onTextChanged(invitation, () -> updateInvitationLabel(toggle)); }
    /**
     * Three labels: expanded shows the collapse text; collapsed shows the fill prompt when empty,
     * or the filled text once anything is typed, for example a collapsed field holding a code.
     */
    private void updateInvitationLabel(TextView toggle) { boolean expanded = invitation.getVisibility() == View.VISIBLE; toggle.setText(expanded ? "收起邀请码" : invitation.length() == 0 ? "填写邀请码 · 领 14 天 Pro" : "已填写邀请码 · 领 14 天 Pro"); toggle.setContentDescription(toggle.getText() + (expanded ? "，已展开" : "，点击展开，选填")); }
    /**
     * Builds the registration page: phone, password, confirmation and SMS code in one rounded
     * group, then the invitation, consent, submit button and feedback.
     */
    private void renderRegistration() {
        // passwordInvalid is set only when the field loses focus while non-empty, or by submit,
        // and typing only ever clears it once the text passes PasswordPolicy. A user fixing the
        // password therefore sees the rules return to muted as soon as it becomes valid. Here
        // sendCode is a text action inside the code row.
        LinearLayout p = authPage("开始你的阅记", null); LinearLayout group = new LinearLayout(this); group.setOrientation(LinearLayout.VERTICAL); group.setBackground(ui.shape(ui.surface, 14)); p.addView(group); phone = registrationField("手机号", InputType.TYPE_CLASS_PHONE); phone.setContentDescription("中国大陆手机号"); group.addView(phone, new LinearLayout.LayoutParams(-1, dp(50))); registrationDivider(group); password = registrationPassword(group, "设置密码"); passwordRules = label(group, "至少 8 位，含大写、小写、数字、符号中的至少三种", 12, false, ui.muted); passwordRules.setPadding(dp(16), 0, dp(16), dp(8)); passwordRules.setVisibility(View.GONE); passwordRules.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); password.setOnFocusChangeListener((v, focused) -> { if (!focused && password.length() > 0) passwordInvalid = !PasswordPolicy.valid(password.getText().toString()); updatePasswordRules(); }); onTextChanged(password, () -> { if (passwordInvalid && PasswordPolicy.valid(password.getText().toString())) passwordInvalid = false; updatePasswordRules(); }); registrationDivider(group); confirmPassword = registrationPassword(group, "再次输入密码"); registrationDivider(group); LinearLayout codeRow = new LinearLayout(this); codeRow.setGravity(Gravity.CENTER_VERTICAL); code = registrationField("短信验证码", InputType.TYPE_CLASS_NUMBER); codeRow.addView(code, new LinearLayout.LayoutParams(0, dp(50), 1)); sendCode = textAction("获取验证码", v -> sendSms()); sendCode.setPadding(dp(8), 0, dp(16), 0); codeRow.addView(sendCode); group.addView(codeRow); gap(p, 6); addInvitation(p); addAgreementConsent(p); primary = ui.action("注册并登录  →", true); p.addView(primary, new LinearLayout.LayoutParams(-1, dp(50))); primary.setOnClickListener(v -> submit()); addFeedback(p);
    }
    /**
     * Ignored while a request runs, so its callbacks still find the views they started with.
     * Closes any one-click session, clears the challenge and rebuilds the page.
     */
    private void switchMode(String next) { if (taskRunning) return; if (oneClickLogin != null) oneClickLogin.close(); mode = next; challengeId = ""; render(); }
    /**
     * Shows a consent dialog first; only on agreement is OneClickLogin created (once, then reused)
     * and started. Its token is posted to the one-click endpoint with accept_registration true,
     * the response is saved, and completeLogin gets the response's registered flag, which defaults
     * to false. Failure text goes to message. The links are enabled after show because the
     * dialog's message view exists only then.
     */
    private void confirmOneClick() { if (taskRunning) return; Spanned content = Html.fromHtml("为验证本机号码，阅记将使用阿里云号码认证及运营商认证服务。请阅读<a href=\"https://app.example/privacy\">隐私政策</a>和<a href=\"https://app.example/notice\">用户协议</a>，同意后继续。未注册号码将自动注册阅记账号。", Html.FROM_HTML_MODE_LEGACY); AlertDialog dialog = new AlertDialog.Builder(this).setTitle("本机号码一键登录 / 注册").setMessage(content).setNegativeButton("取消", null).setPositiveButton("同意并继续", (d, w) -> { if (oneClickLogin == null) oneClickLogin = new OneClickLogin(this); oneClickLogin.start(token -> task(() -> { JSONObject auth = ApiClient.call(this, "POST", "/v1/auth/one-click", new JSONObject().put("login_token", token).put("device_id", AccountState.deviceId(this)).put("accept_registration", true), false); AccountState.saveAuth(this, auth); runOnUiThread(() -> completeLogin(auth.optBoolean("registered", false))); return "登录成功"; }), s -> message.setText(s)); }).create(); dialog.show(); TextView body = (TextView) dialog.findViewById(android.R.id.message); if (body != null) body.setMovementMethod(LinkMovementMethod.getInstance()); }
    /**
     * Captures the current button, SMS button and message, so completion updates the views that
     * started the request even if the page was rebuilt. Success shows the returned text unless it
     * is empty, an exception shows its message, and both paths clear taskRunning before the
     * finishing check and then enable the buttons again.
     */
    private void task(Callable action) { if (taskRunning || isFinishing() || isDestroyed()) return; taskRunning = true; TextView button = primary, smsButton = sendCode, text = message; button.setEnabled(false); button.setAlpha(.6f); if (smsButton != null) smsButton.setEnabled(false); text.setText("请稍候…"); worker.execute(() -> { try { String ok = action.call(); runOnUiThread(() -> { taskRunning = false; if (isFinishing() || isDestroyed()) return; if (!ok.isEmpty()) text.setText(ok); button.setEnabled(true); button.setAlpha(1f); if (smsButton != null) smsButton.setEnabled(true); }); } catch (Exception e) { runOnUiThread(() -> { taskRunning = false; if (isFinishing() || isDestroyed()) return; text.setText(e.getMessage()); button.setEnabled(true); button.setAlpha(1f); if (smsButton != null) smsButton.setEnabled(true); }); } }); }
    /**
     * Register needs consent before a code can be sent, while reset does not. The phone must be 11
     * digits: a 1, then 3 to 9, then nine digits, so 13800138000 passes and 12800138000 fails.
     * challengeId is written on the worker thread and becomes empty if the response lacks
     * challenge_id.
     */
    private void sendSms() { if (mode.equals("register") && !agreementsAccepted()) return; String value = phone.getText().toString().trim(); String purpose = mode.equals("register") ? "register" : "reset"; if (!value.matches("1[3-9][0-9]{9}")) { message.setText("请输入正确的中国大陆手机号"); return; } task(() -> { challengeId = ApiClient.call(this, "POST", "/v1/auth/sms/send", new JSONObject().put("phone", value).put("purpose", purpose).put("device_id", AccountState.deviceId(this)), false).optString("challenge_id", ""); return "验证码已发送，请查收短信"; }); }
    private void submit() {
        // All inputs are read here on the UI thread, so the worker uses this snapshot even if the
        // fields change or the page is replaced.
        if (!mode.equals("reset") && !agreementsAccepted()) return; String value = phone.getText().toString().trim(), pass = password.getText().toString(), sms = code == null ? "" : code.getText().toString().trim(), invite = invitation == null ? "" : invitation.getText().toString().trim(), currentMode = mode, challenge = challengeId;
        if (!value.matches("1[3-9][0-9]{9}")) { message.setText("请输入正确的中国大陆手机号"); return; }
        if (pass.isEmpty()) { message.setText("请输入密码"); return; }
        // Register and reset enforce PasswordPolicy, login does not. Register shows the inline
        // rules in red and focuses the field, while reset has no rules label and writes the rule
        // text into message.
        if (!currentMode.equals("login") && !PasswordPolicy.valid(pass)) { if (passwordRules != null) { passwordInvalid = true; message.setText(""); updatePasswordRules(); password.requestFocus(); } else message.setText("至少 8 位，含大写、小写、数字、符号中的至少三种"); return; }
        // confirmPassword is non-null only in register mode, which the mode test guards.
        if (currentMode.equals("register") && !pass.equals(confirmPassword.getText().toString())) { confirmPassword.setError("两次输入的密码不一致"); message.setText("两次输入的密码不一致"); return; }
        // The challenge is checked before the code, so a user who never requested an SMS is told
        // to request one first.
        if (!currentMode.equals("login") && challenge.isEmpty()) { message.setText("请先获取验证码"); return; }
        // Codes must be 5 to 8 digits, so 12345 passes and 1234 fails.
        if (!currentMode.equals("login") && !sms.matches("[0-9]{5,8}")) { message.setText("请输入短信中的验证码"); return; }
        // Reset returns an empty string so task leaves the message alone; it clears taskRunning
        // itself before switchMode, which would otherwise refuse, then sets the success text on
        // the new login page. Login and register save the auth response and pass registered as
        // true only for register.
        task(() -> { JSONObject request = new JSONObject().put("phone", value); JSONObject auth; if (currentMode.equals("login")) { request.put("password", pass).put("device_id", AccountState.deviceId(this)); auth = ApiClient.call(this, "POST", "/v1/auth/login", request, false); } else { request.put("challenge_id", challenge).put("code", sms); if (currentMode.equals("register")) { request.put("password", pass).put("device_id", AccountState.deviceId(this)); if (!invite.isEmpty()) request.put("invitation_code", invite); auth = ApiClient.call(this, "POST", "/v1/auth/register", request, false); } else { request.put("new_password", pass); ApiClient.call(this, "POST", "/v1/auth/password/reset", request, false); runOnUiThread(() -> { taskRunning = false; switchMode("login"); message.setText("密码已重设，请登录"); }); return ""; } } AccountState.saveAuth(this, auth); runOnUiThread(() -> completeLogin(currentMode.equals("register"))); return "登录成功"; });
    }

    /**
     * With return_result the result goes back to the caller with the registered flag. Otherwise a
     * pending_open intent is copied but its target is forced to MainActivity, so only MainActivity
     * can be opened from here.
     */
    private void completeLogin(boolean registered) { if (isFinishing() || isDestroyed()) return; if (getIntent().getBooleanExtra("return_result", false)) { setResult(Activity.RESULT_OK, new Intent().putExtra("registered", registered)); finish(); return; } Intent pending = getIntent().getParcelableExtra("pending_open"), open = pending == null ? new Intent(this, MainActivity.class) : new Intent(pending); open.setClass(this, MainActivity.class); startActivity(open); finish(); }

    /**
     * shutdownNow interrupts a running request; the callbacks in task check isDestroyed, so they
     * stop before touching the views.
     */
    @Override protected void onDestroy() { if (oneClickLogin != null) oneClickLogin.close(); worker.shutdownNow(); super.onDestroy(); }
    /**
     * Unlike Runnable it may throw checked exceptions, which task shows to the user, and it
     * returns the success text.
     */
    private interface Callable { String call() throws Exception; }
}
