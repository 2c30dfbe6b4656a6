package com.elteren.yueji;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandIn;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * Drives the app from its launcher the way a phone's host does: it starts the activities the app
 * asks for, brings back the ones CLEAR_TOP names, hands results down and closes finished ones.
 * Views are found by their text, the topmost open dialog first.
 */
public final class AppDriver {
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Integer> requests = new ArrayList<>();
    /** What the app started for other apps (pickers, the share chooser), oldest first. */
    private final List<Intent> outside = new ArrayList<>();

    /**
     * Launches what the manifest's MAIN/LAUNCHER resolves to: the LauncherDefault alias. FileProvider
     * keeps each authority's folders for the process, and each test has folders of its own, so
     * they are forgotten first.
     */
    public static AppDriver launch() {
        try {
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException unknown) {
            throw new AssertionError(unknown);
        }
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(launcher, 0).activityInfo;
        AppDriver app = new AppDriver();
        app.open(launcher.setClassName(info.packageName, info.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), -1);
        app.settle();
        return app;
    }

    /** Launches signed out, leaves the sign-in screen and enters the guest preview. */
    public static AppDriver guest() {
        AppDriver app = launch();
        app.back();
        app.tap("游客预览");
        return app;
    }

    /**
     * Registers a fresh phone number through AuthActivity's screens with the SMS code from the
     * stand-in server's log, and ends on the shelf.
     */
    public static AppDriver signUp() throws Exception {
        StandIn.start();
        AppDriver app = launch();
        String phone = String.format("139%08d", new Random().nextInt(100_000_000));
        app.tap("注册");
        app.type("手机号", phone);
        app.type("设置密码", "Yueji-2024");
        app.type("再次输入密码", "Yueji-2024");
        app.tap("同意用户协议和隐私政策");
        app.tap("获取验证码");
        app.waitFor("验证码已发送，请查收短信");
        app.type("短信验证码", StandIn.lastSmsCode(phone));
        app.tap("注册并登录  →");
        app.waitFor("设置");
        return app;
    }

    public Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    /** Taps the view with this text or description once it shows, or its nearest clickable parent. */
    public void tap(String label) {
        waitFor(label);
        View view = find(label);
        for (View row = view; row.getParent() instanceof View; row = (View) row.getParent()) {
            if (row.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) row.getParent();
                int position = list.getPositionForView(row);
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                settle();
                return;
            }
        }
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        settle();
    }

    /** Types value into the shown input whose hint is hint. */
    public void type(String hint, String value) {
        input(hint).setText(value);
    }

    /** The shown input whose hint is hint. */
    public EditText input(String hint) {
        Predicate<View> match = view -> view instanceof EditText
                && hint.contentEquals(String.valueOf(((EditText) view).getHint()));
        until(() -> find(match) != null);
        View field = find(match);
        if (field == null) throw new AssertionError("no input \"" + hint + "\": " + texts());
        return (EditText) field;
    }

    /** The back key: it closes the latest open dialog, or goes to the top activity. */
    public void back() {
        Dialog latest = ShadowDialog.getLatestDialog();
        if (latest != null && latest.isShowing()) latest.onBackPressed();
        else top().onBackPressed();
        settle();
    }

    /** Runs the app until label is shown, at most 10 s; background threads run meanwhile. */
    public void waitFor(String label) {
        until(() -> find(label) != null);
        if (find(label) == null) throw new AssertionError("\"" + label + "\" never showed: " + texts());
    }

    /** Runs the app until done holds, at most about 10 s. */
    public void until(BooleanSupplier done) {
        for (int round = 0; round < 200 && !done.getAsBoolean(); round++) settle();
    }

    /** Lets the main looper and the clock run 100 ms, then plays the host for what happened. */
    public void settle() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException stop) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        follow();
    }

    /** The shown texts, the topmost window first; an empty input shows its hint in brackets. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (View view : shown()) {
            if (!(view instanceof TextView)) continue;
            TextView text = (TextView) view;
            if (text.length() > 0) texts.add(text.getText().toString());
            else if (view instanceof EditText && text.getHint() != null) texts.add("[" + text.getHint() + "]");
        }
        return texts;
    }

    public View find(String label) {
        return find(view -> view instanceof TextView && label.contentEquals(((TextView) view).getText())
                || label.contentEquals(String.valueOf(view.getContentDescription())));
    }

    /** The first match in the topmost window; inside one, the view drawn last wins. */
    private View find(Predicate<View> match) {
        for (View root : roots()) {
            List<View> window = new ArrayList<>();
            collect(root, window);
            for (int index = window.size() - 1; index >= 0; index--)
                if (match.test(window.get(index))) return window.get(index);
        }
        return null;
    }

    private List<View> shown() {
        List<View> views = new ArrayList<>();
        for (View root : roots()) collect(root, views);
        return views;
    }

    private static void collect(View view, List<View> views) {
        if (!view.isShown()) return;
        views.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int child = 0; child < group.getChildCount(); child++) collect(group.getChildAt(child), views);
        }
    }

    /** Open dialogs, latest first, then the top activity's window. */
    List<View> roots() {
        List<View> roots = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing()) roots.add(0, dialog.getWindow().getDecorView());
        roots.add(top().getWindow().getDecorView());
        return roots;
    }

    private void follow() {
        while (!stack.isEmpty()) {
            ShadowActivity.IntentForResult next = shadowOf(top()).getNextStartedActivityForResult();
            ComponentName component = next == null ? null : next.intent.getComponent();
            if (next != null && (component == null || !component.getPackageName().equals(top().getPackageName())))
                outside.add(next.intent);
            if (component != null && component.getPackageName().equals(top().getPackageName())) {
                open(next.intent, next.requestCode);
            } else if (top().isFinishing() && stack.size() > 1) {
                ActivityController<? extends Activity> done = stack.remove(stack.size() - 1);
                int request = requests.remove(requests.size() - 1);
                done.pause().stop().destroy();
                ShadowActivity finished = shadowOf(done.get());
                if (request >= 0) shadowOf(top()).receiveResult(done.getIntent(),
                        finished.getResultCode(), finished.getResultIntent());
                stack.get(stack.size() - 1).resume().windowFocusChanged(true);
            } else if (next == null) {
                return;
            }
        }
    }

    /**
     * Starts intent above the others. CLEAR_TASK closes them all first; CLEAR_TOP closes those
     * above an activity of its class and, with SINGLE_TOP, hands that one the intent.
     */
    private void open(Intent intent, int request) {
        Class<? extends Activity> type;
        try {
            ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                    .getActivityInfo(intent.getComponent(), 0);
            type = Class.forName(info.targetActivity != null ? info.targetActivity : info.name)
                    .asSubclass(Activity.class);
        } catch (Exception unknown) {
            throw new AssertionError("not in the manifest: " + intent.getComponent(), unknown);
        }
        int flags = intent.getFlags();
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) while (!stack.isEmpty()) close();
        for (int index = stack.size() - 1; index >= 0 && (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0; index--) {
            if (!type.isInstance(stack.get(index).get())) continue;
            while (stack.size() > index + 1) close();
            if ((flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                stack.get(index).newIntent(intent).resume().windowFocusChanged(true);
                return;
            }
            close();
            break;
        }
        if (!stack.isEmpty() && top().isFinishing()) close();
        if (!stack.isEmpty()) stack.get(stack.size() - 1).windowFocusChanged(false).pause();
        stack.add(Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true));
        requests.add(request);
    }

    private void close() {
        stack.remove(stack.size() - 1).pause().stop().destroy();
        requests.remove(requests.size() - 1);
    }

    /** The intents the app started for other apps, such as a picker or the share chooser, oldest first. */
    public List<Intent> sent() {
        return outside;
    }

    /** Another app answers the latest intent the app started for it, as a picker does. */
    public void answer(int resultCode, Intent data) {
        shadowOf(top()).receiveResult(outside.get(outside.size() - 1), resultCode, data);
        settle();
    }

    /** Answers the picker the app opened last with uri, as a user picking that file. */
    public void pick(Uri uri) {
        answer(Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** Runs the app until the latest toast says text, at most 10 s. */
    public void waitForToast(String text) {
        until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    /** Long-presses the view with this text once it shows, or its nearest long-clickable parent. */
    public void hold(String label) {
        waitFor(label);
        View view = find(label);
        while (!view.isLongClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performLongClick();
        settle();
    }
}
