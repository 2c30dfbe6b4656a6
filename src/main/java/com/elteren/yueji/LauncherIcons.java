/*
 * Switches the app's launcher icon by enabling one of four activity aliases and disabling the
 * rest, and ties any non-default choice to the launcher-icon entitlement. select checks
 * membership, applies the change, and then calls reconcile. reconcile reverts to the default icon
 * once the entitlement is gone, or schedules an alarm for its expiry. When that alarm fires,
 * LauncherIconExpiryReceiver calls reconcile again.
 */
package com.elteren.yueji;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.elteren.yueji.entitlement.EntitlementManager;
import com.elteren.yueji.entitlement.EntitlementRule;

import java.util.ArrayList;
import java.util.List;

// 图标切换通过启用对应的 Activity 别名实现；API 33 起批量提交，低版本逐条提交，失败时恢复原有启用状态。
public final class LauncherIcons {
    /**
     * NAMES, IMAGES and ALIASES are parallel arrays: one icon index picks the display name,
     * preview image and alias class, and index 0 is the default.
     */
    static final String[] NAMES = {"默认图标", "雾蓝樱粉", "鼠尾草橘", "简约蓝白"};
    static final int[] IMAGES = {
            R.mipmap.ic_launcher, R.mipmap.ic_launcher_mist_rose,
            R.mipmap.ic_launcher_sage_apricot, R.mipmap.ic_launcher_blue_white
    };
    private static final String[] ALIASES = {
            "LauncherDefault", "LauncherMistRose",
            "LauncherSageApricot", "LauncherBlueWhite"
    };
    static ComponentName component(Context context, int index) {
        return new ComponentName(context.getPackageName(), "com.elteren.yueji." + ALIASES[index]);
    }

    /**
     * Only aliases 1–3 are checked, and only for an explicit ENABLED state; any other outcome,
     * including none enabled, reports the default index 0.
     */
    static int selected(Context context) {
        for (int i = 1; i < ALIASES.length; i++)
            if (context.getPackageManager().getComponentEnabledSetting(component(context, i))
                    == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) return i;
        return 0;
    }

    static void select(Context context, int index) {
        if (index != 0) Membership.require(context, "appearance.launcher_icon");
        apply(context, index);
        reconcile(context);
    }

    // 权益失效时恢复默认图标，否则在到期时刻安排闹钟再次检查；同步执行，避免并发修正。
    public static synchronized void reconcile(Context context) {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The same request code and intent give the same PendingIntent, so cancelling it first
        // leaves at most one expiry alarm pending.
        PendingIntent alarm = PendingIntent.getBroadcast(context, 0,
                new Intent(context, LauncherIconExpiryReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (alarms != null) alarms.cancel(alarm);
        if (selected(context) == 0) return;
        EntitlementRule rule = EntitlementManager.rule(context, "appearance.launcher_icon");
        if (!rule.allowed) { apply(context, 0); return; }
        // A negative expiresAt schedules nothing, so the icon is only rechecked on a later
        // reconcile call.
        if (rule.expiresAt >= 0 && alarms != null)
            alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, rule.expiresAt, alarm);
    }

    private static void apply(Context context, int index) {
        if (index < 0 || index >= ALIASES.length) throw new IllegalArgumentException("未知图标");
        PackageManager packages = context.getPackageManager();
        List<ComponentName> components = new ArrayList<>();
        int[] original = new int[ALIASES.length];
        for (int i = 0; i < ALIASES.length; i++) {
            ComponentName item = component(context, i);
            // All four aliases are looked up before anything changes, so a package missing one
            // fails without touching any enabled state.
            try { packages.getActivityInfo(item, PackageManager.GET_DISABLED_COMPONENTS); }
            catch (PackageManager.NameNotFoundException missing) {
                throw new IllegalStateException("当前安装包暂不支持切换图标", missing);
            }
            components.add(item);
            original[i] = packages.getComponentEnabledSetting(item);
        }
        if (Build.VERSION.SDK_INT >= 33) {
            List<PackageManager.ComponentEnabledSetting> updates = new ArrayList<>();
            for (int i = 0; i < components.size(); i++) updates.add(new PackageManager.ComponentEnabledSetting(
                    components.get(i), i == index ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                    : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP));
            // On API 33 and later all four settings go out in one call, and the per-alias rollback
            // path below is not used.
            packages.setComponentEnabledSettings(updates);
            return;
        }
        try {
            // The chosen alias is enabled before the others are disabled, so a failure partway
            // through leaves it already enabled rather than every alias disabled.
            packages.setComponentEnabledSetting(components.get(index),
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            for (int i = 0; i < components.size(); i++) if (i != index)
                packages.setComponentEnabledSetting(components.get(i),
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        } catch (RuntimeException failure) {
            // Each alias is set back to its recorded original state; errors during this rollback
            // are swallowed so the original failure is the one rethrown.
            for (int i = 0; i < components.size(); i++) try {
                packages.setComponentEnabledSetting(components.get(i), original[i], PackageManager.DONT_KILL_APP);
            } catch (RuntimeException ignored) {}
            throw failure;
        }
    }
}
