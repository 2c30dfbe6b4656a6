/*
 * Checks guest mode at the Store level. GuestMode.enter followed by AppStorage.prepare gives a
 * Store holding a sample shelf that refuses writes. The first test reads the sample works,
 * footprints and quotes, then checks that a save, the writable database and requirePersonal are
 * each refused. The second test saves an account through AccountState and checks that the open
 * guest Store then refuses reads, while clearing the account brings guest mode back.
 */
package com.elteren.yueji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.elteren.yueji.account.AccountState;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class GuestModeTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Enters guest mode and prepares storage before the Store opens, so the Store opens on the
     * guest data.
     */
    private Store guestStore() throws Exception {
        GuestMode.enter(context);
        AppStorage.prepare(context);
        return new Store(context);
    }

    @Test
    public void guestSeesTheSampleShelfAndCannotWrite() throws Exception {
        try (Store store = guestStore()) {
            Set<String> types = new HashSet<>();
            for (Store.Work work : store.works()) {
                types.add(work.type);
                assertFalse(store.footprints(work.id).isEmpty());
            }
            // The sample shelf covers every type in Store.TYPES and no other type, and each work
            // carries footprints.
            assertEquals(new HashSet<>(Arrays.asList(Store.TYPES)), types);
            assertFalse(store.quotes(0).isEmpty());
            Store.Work added = new Store.Work();
            added.title = "新作品";
            // A refused save returns id 0. Its toast is posted to the main looper, so the looper
            // is idled before the toast is read.
            assertEquals(0, store.saveWork(added));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("游客预览仅供浏览，登录后即可记录", ShadowToast.getTextOfLatestToast());
            assertThrows(IllegalStateException.class, store::getWritableDatabase);
            assertThrows(IllegalStateException.class, () -> GuestMode.requirePersonal(context));
        }
        // A freshly opened Store still sees ten works, so the refused save left the sample shelf
        // unchanged.
        try (Store again = new Store(context)) {
            assertEquals(10, again.works().size());
        }
    }

    @Test
    public void signingInEndsThePreview() throws Exception {
        try (Store store = guestStore()) {
            AccountState.saveAuth(context, new JSONObject(
                    "{\"user\":{\"id\":\"u1\"},\"access_token\":\"a\",\"refresh_token\":\"r\"}"));
            assertFalse(GuestMode.active(context));
            // A Store opened as a guest goes stale once an account is saved, and even its reads
            // throw with the switch message.
            IllegalStateException stale = assertThrows(IllegalStateException.class, store::getReadableDatabase);
            assertEquals("账号已切换，请重新打开页面", stale.getMessage());
        }
        // GuestMode.active is true again after the account is cleared, without a second call to
        // enter.
        AccountState.clear(context);
        assertTrue(GuestMode.active(context));
    }
}
