/*
 * Checks AccountState's storage rules on the application context. Saving a profile merges into the
 * saved user, and signed-in values still show through a context whose preferences file names are
 * redirected. Saving another user's auth drops the previous nickname. Clearing removes the user
 * and tokens but keeps the device id.
 */
package com.elteren.yueji.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountStateTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void profileMergesAndSignOutKeepsTheDevice() throws Exception {
        // The device id is read before any auth is saved so it can be compared after clear.
        String device = AccountState.deviceId(context);
        AccountState.saveAuth(context, new JSONObject("{\"user\":{\"id\":\"u1\",\"nickname\":\"阅友甲\","
                + "\"has_password\":false},\"access_token\":\"a1\",\"refresh_token\":\"r1\"}"));
        // The profile update carries only has_password; the nickname saved with the user must
        // survive the merge.
        AccountState.saveProfile(context, new JSONObject().put("has_password", true));
        assertEquals("阅友甲", AccountState.nickname(context));
        assertTrue(AccountState.hasPassword(context));
        // A restore stage re-roots preferences; the signed-in state must still show through it.
        Context staged = new ContextWrapper(context) {
            @Override public SharedPreferences getSharedPreferences(String name, int mode) {
                // Every preferences file opened through staged gets this suffix, so a lookup by
                // the same name reaches a different file than the one saveAuth wrote through
                // context.
                return context.getSharedPreferences(name + ".restore-x", mode);
            }
        };
        assertEquals("u1", AccountState.activeUser(staged));
        assertEquals("a1", AccountState.accessToken(staged));
        // The new user u2 has no nickname, and the nickname saved for u1 must not carry over to
        // it.
        AccountState.saveAuth(context, new JSONObject("{\"user\":{\"id\":\"u2\"},"
                + "\"access_token\":\"a2\",\"refresh_token\":\"r2\"}"));
        assertEquals("", AccountState.nickname(context));
        AccountState.clear(context);
        assertEquals("", AccountState.activeUser(context));
        assertEquals("", AccountState.refreshToken(context));
        assertEquals(device, AccountState.deviceId(context));
    }
}
