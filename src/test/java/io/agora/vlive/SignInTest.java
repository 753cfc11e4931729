/*
 * Drives sign-in and sign-out as a user would under Robolectric. setUp starts the app-server
 * replacement, opens LiveRoomListActivity and waits until the worker's EngineConfig has a nonzero
 * uid and that uid is also stored in UserInfoData. Each test then feeds in a third-party result: a
 * QQ activity result through qqResult, or a WeChat reply activity through wxReply. It then polls
 * the shown account name and EngineConfig's account and uid until they change. install must run
 * before the avatar tap, because an avatar tapped with no sign-in app installed only toasts the
 * current name.
 */
package io.agora.vlive;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.ListView;

import io.agora.ShadowNativeAgoraAPI;
import io.agora.vlive.model.EngineConfig;
import io.agora.vlive.model.UserInfoData;
import io.agora.vlive.model.WXUserInfo;
import io.agora.vlive.server.WXAuthServer;
import io.agora.vlive.ui.LiveRoomListActivity;
import io.agora.vlive.wxapi.WXEntryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static io.agora.vlive.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sign-in through the QQ and WeChat services from the avatar on the room list, and sign-out.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * Static, so the port-443 server is built and started once per process and reused by later
     * tests; wxServer creates it under the class lock.
     */
    private static WXAuthServer sWxServer;
    private LiveRoomListActivity list;

    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        TestSupport.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        list = TestSupport.open(LiveRoomListActivity.class, null);
        // A nonzero uid in the live EngineConfig marks the room list's first signaling login as
        // done.
        await("signaling login", () -> config().mUid != 0);
        // Waiting for the stored uid as well keeps a test from reading or saving UserInfoData
        // while that first login is still rewriting it; badQqResultClearsTheStoredData relies on
        // its own save not being overwritten.
        storedLogin();
    }

    /** Sign-in and sign-out leave a re-login timer running: its events end with the test. */
    @After
    public void tearDown() {
        ShadowNativeAgoraAPI.reset();
    }

    /**
     * Returns the worker's live config object, so the await lambdas that call it on every poll see
     * its uid and account change.
     */
    private static EngineConfig config() {
        return ((MyApplication) RuntimeEnvironment.getApplication()).getWorkerThread().getEngineConfig();
    }

    /**
     * Only packageName is set, which is enough for the shadow package manager to report the
     * package installed.
     */
    private static void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * What the next start logs in with, read once the login has stored its uid: the login sets
     * the uid before it rewrites the file, and a read during that write finds nothing.
     */
    private static UserInfoData storedLogin() throws Exception {
        await("login stored", () -> new UserInfoData(RuntimeEnvironment.getApplication()).mUid == config().mUid);
        return new UserInfoData(RuntimeEnvironment.getApplication());
    }

    /** Taps the avatar and returns the menu it opens. */
    private ListView avatarMenu(String tag) {
        // The view argument is passed as null.
        list.onClickLocalAvatar(null);
        // Runs main-looper work due now, so the dialog fragment is committed before the tag
        // lookup; without it findFragmentByTag gives null and the next line throws.
        TestSupport.idleFor(0);
        DialogFragment menu = (DialogFragment) list.getFragmentManager().findFragmentByTag(tag);
        return menu.getDialog().findViewById(R.id.simple_menu_list_view);
    }

    /**
     * Delivers the JSON to the room list's onActivityResult with request code 11101 and RESULT_OK,
     * under the extra key_response.
     */
    private void qqResult(String json) {
        shadowOf(list).callOnActivityResult(11101, Activity.RESULT_OK,
                new Intent().putExtra("key_response", json));
    }

    @Test
    public void signsInWithQqAndOut() throws Exception {
        String firstName = TestSupport.text(list, R.id.account_name);
        list.onClickLocalAvatar(null);
        // With no sign-in app installed, the avatar tap only toasts the account name instead of
        // opening a menu.
        assertEquals(firstName, TestSupport.lastToast());

        install("com.tencent.mobileqq");
        ListView menu = avatarMenu("d0lLsPLOGIN_VIA_THIRDPARTY");
        // With QQ installed the menu has two rows, and row 1 is the QQ sign-in label.
        assertEquals(2, menu.getAdapter().getCount());
        assertEquals(list.getString(R.string.msg_login_via, list.getString(R.string.label_qq)),
                menu.getAdapter().getItem(1));
        menu.performItemClick(null, 1, 1);

        // Taken before the result, so the next await can demand a different uid, that is, a fresh
        // signaling login rather than the first one.
        int oldUid = config().mUid;
        // The nickname "Sunny Day" is expected back as "Sunny-Day", both on screen and as the
        // prefix of the account "Sunny-Day::…".
        qqResult("{\"ret\":0,\"openid\":\"OPEN1\",\"access_token\":\"TOKEN1\",\"expires_in\":7776000,"
                + "\"nickname\":\"Sunny Day\",\"figureurl_qq_2\":\"\"}");
        await("new name", () -> "Sunny-Day".equals(TestSupport.text(list, R.id.account_name)));
        await("signaling login as the new account", () -> config().mAccount.startsWith("Sunny-Day::")
                && config().mUid != 0 && config().mUid != oldUid);
        UserInfoData stored = storedLogin();
        // The stored data must carry the QQ authorization and the same account the worker is now
        // logged in with.
        assertTrue(stored.hasAuth());
        assertEquals(config().mAccount, stored.mAccount); // what the next start logs in with

        // The menu found under this tag lists sign-out at row 0.
        avatarMenu("d0lLslogoutARTY").performItemClick(null, 0, 0);
        // After sign-out the worker logs in again with an account without the QQ name prefix, and
        // the stored authorization is gone.
        await("new random account", () -> config().mAccount != null
                && !config().mAccount.startsWith("Sunny-Day::") && config().mUid != 0);
        assertFalse(new UserInfoData(RuntimeEnvironment.getApplication()).hasAuth());
    }

    @Test
    public void signsInWithWeChat() throws Exception {
        // The code CODE1 is registered on the auth server before the reply that carries it.
        wxServer().addAccount("CODE1", "Rainy Night", "");
        install("com.tencent.mm");
        // With only WeChat installed, its sign-in is row 0.
        avatarMenu("d0lLsPLOGIN_VIA_THIRDPARTY").performItemClick(null, 0, 0);

        String firstName = TestSupport.text(list, R.id.account_name);
        // A reply with errCode -2 and no code still finishes the entry activity. After 500 ms of
        // delayed UI work the name is unchanged, so that reply signs nobody in.
        assertTrue(wxReply(-2, null).isFinishing());
        TestSupport.idleFor(500);
        assertEquals(firstName, TestSupport.text(list, R.id.account_name));

        int oldUid = config().mUid;
        // errCode 0 with CODE1 completes sign-in; "Rainy Night" is expected as "Rainy-Night".
        assertTrue(wxReply(0, "CODE1").isFinishing());
        await("new name", () -> "Rainy-Night".equals(TestSupport.text(list, R.id.account_name)));
        await("signaling login as the new account", () -> config().mAccount.startsWith("Rainy-Night::")
                && config().mUid != 0 && config().mUid != oldUid);
        UserInfoData stored = storedLogin();
        assertEquals(config().mAccount, stored.mAccount); // what the next start logs in with
        // The stored profile is a WXUserInfo carrying the rewritten nickname.
        assertEquals("Rainy-Night", ((WXUserInfo) stored.mUserInfo).nickname);
    }

    /** The WeChat app's reply to the sign-in request. */
    private static WXEntryActivity wxReply(int errCode, String code) {
        // Opens the entry activity directly with the reply as extras; every call uses the same
        // state value.
        return TestSupport.open(WXEntryActivity.class, new Intent()
                .putExtra("errCode", errCode).putExtra("code", code).putExtra("state", "AgoraLive_wx_login"));
    }

    private static synchronized WXAuthServer wxServer() throws Exception {
        if (sWxServer == null) {
            // The trust-store path and password come from system properties and are passed on as
            // read, null if unset.
            sWxServer = new WXAuthServer(443, System.getProperty("javax.net.ssl.trustStore"),
                    System.getProperty("javax.net.ssl.trustStorePassword"));
            sWxServer.start();
        }
        return sWxServer;
    }

    @Test
    public void badQqResultClearsTheStoredData() throws Exception {
        // Seeds stored data with the current account, so the test can observe it being cleared.
        UserInfoData data = new UserInfoData(RuntimeEnvironment.getApplication());
        data.mAccount = config().mAccount;
        data.save();
        // Text that is not JSON must leave the stored account null, read back through a fresh
        // UserInfoData.
        qqResult("not json");
        assertNull(new UserInfoData(RuntimeEnvironment.getApplication()).mAccount);
    }
}
