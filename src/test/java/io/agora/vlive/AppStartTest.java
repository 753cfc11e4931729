/*
 * Drives the first start end to end under Robolectric. A peer host first creates two rooms. The
 * launch intent then opens the terms screen: accepting leads to the splash, and granting storage
 * leads to the room list. The list must show both rooms in creation order, with the version and
 * account name. Launching the terms screen again must go straight to the splash, which shows that
 * the acceptance was remembered.
 */
package io.agora.vlive;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;

import io.agora.vlive.ui.LiveRoomListActivity;
import io.agora.vlive.ui.SplashActivity;
import io.agora.vlive.ui.UsageTermsActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static io.agora.vlive.TestSupport.await;
import static io.agora.vlive.TestSupport.next;
import static io.agora.vlive.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start as a user makes it (the README's start command): terms, splash, room list.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startsFromTheTermsToTheRoomList() throws Exception {
        TestSupport.server();
        Peer host = new Peer(RuntimeEnvironment.getApplication(), "Alice::1");
        // Waiting for a non-zero uid makes sure the peer has logged in before the rooms are
        // created.
        TestSupport.await("peer login", () -> host.uid != 0);
        host.createRoom("Morning show", null);
        // The second room is created with a password, the first without.
        host.createRoom("Private chat", "secret");

        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("io.agora.vlive");
        UsageTermsActivity terms = Robolectric.buildActivity(UsageTermsActivity.class, launch).setup().get();
        System.out.println("Terms screen: " + shadowOf((WebView) terms.findViewById(R.id.tos_content))
                .getLastLoadedUrl() + " [" + text(terms, R.id.tos_refuse) + "] [" + text(terms, R.id.tos_accept) + "]");
        terms.findViewById(R.id.tos_accept).performClick();

        SplashActivity splash = next(terms, SplashActivity.class);
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        // The splash asks for storage with request code 4, and the result below is replayed under
        // that same code.
        assertEquals(4, request.requestCode);
        // The grant is made in the shadow first so later permission checks pass; the callback is
        // then delivered by hand, since no system dialog runs.
        TestSupport.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        splash.onRequestPermissionsResult(4, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Advances the clock by 2000 ms so timed work on the splash can run before the next
        // activity is looked up.
        TestSupport.idleFor(2000);

        LiveRoomListActivity list = next(splash, LiveRoomListActivity.class);
        RecyclerView rooms = list.findViewById(R.id.live_room_list);
        // The room list fills asynchronously, so the test waits until exactly the two rooms
        // created above are shown.
        await("rooms shown", () -> rooms.getAdapter() != null && rooms.getAdapter().getItemCount() == 2);

        List<String> rows = TestSupport.rows(rooms);
        System.out.println("Room list screen: account " + text(list, R.id.account_name)
                + ", version " + text(list, R.id.app_version));
        for (String row : rows) {
            System.out.println("  room: " + row);
        }
        // The row text is the assertion message, so a failure shows what the row held.
        assertTrue(rows.get(0), rows.get(0).contains("Morning show"));
        assertTrue(rows.get(1), rows.get(1).contains("Private chat"));
        // The version label must read exactly 2.8.1.
        assertEquals("2.8.1", text(list, R.id.app_version));
        assertTrue(text(list, R.id.account_name).length() > 0);

        // a later start skips the terms
        UsageTermsActivity again = Robolectric.buildActivity(UsageTermsActivity.class, launch).setup().get();
        // The same launch intent is reused; reaching the splash directly shows the terms were not
        // asked again.
        next(again, SplashActivity.class);
    }
}
