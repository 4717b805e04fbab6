/*
 * Launches the app from the launcher icon under Robolectric and checks start-up. Covered are
 * first-run permissions and the guide, the order of the start-up requests (geturls, member lookup,
 * version), and which main-screen page each kind of member gets. Further tests cover fallbacks
 * when the server is unreachable or replies badly, the update popups, double back, and the
 * language switch. Each test sets saved state through Host or reroutes a Backend path before
 * launch. toMainScreen waits until the version check is requested, the last step of that chain,
 * before returning.
 */
package com.zallatec.xqb.activity;

import android.Manifest;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zallatec.xqb.R;
import com.zallatec.xqb.util.PrefsUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import standin.AccountRoutes;
import standin.Backend;
import standin.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.Host.text;

/** Start and main screen: jobs A1-A6 of the app, from the launcher icon. */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    private final Backend backend = Backend.start();

    @Before
    public void standIns() {
        Host.resetStandIns();
    }

    /**
     * Static, so it reaches the backend through backend() rather than the instance field.
     */
    private static Host toMainScreen() {
        Host host = Host.launch();
        host.waitForScreen(MainActivity.class, 8000);
        host.waitFor(() -> backend().calls.contains("/api/member/getversion"), 5000);
        host.run(300);
        return host;
    }

    private static Backend backend() {
        // Gives static helpers a Backend through Backend.start(), since an instance field cannot
        // be read from a static method.
        return Backend.start();
    }

    /** A1, A2: permissions asked in turn, then the guide once; its dots follow the pages; finish opens the main screen. */
    @Test
    public void firstRunAsksPermissionsThenShowsTheGuideOnce() {
        // No guideSeen call here, so this is a first run.
        Host host = Host.launch();
        BootPageActivity guide = host.waitForScreen(BootPageActivity.class, 8000);
        // The three permissions must be asked in exactly this order.
        assertEquals(Arrays.asList(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE), host.permissionsAsked);

        host.run(1000);
        ViewPager pager = (ViewPager) guide.findViewById(R.id.viewpager_launcher);
        android.view.ViewGroup dots = (android.view.ViewGroup) guide.findViewById(R.id.viewGroup);
        // Moving to page 1 must give its dot gunlun2 and return dot 0 to gunlun1.
        pager.setCurrentItem(1);
        host.run(300);
        assertEquals(R.drawable.gunlun2, shadowOf(dots.getChildAt(1).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.gunlun1, shadowOf(dots.getChildAt(0).getBackground()).getCreatedFromResId());
        pager.setCurrentItem(2);
        host.run(300);
        host.click(R.id.finish);
        host.waitForScreen(MainActivity.class, 3000);
        // Finish must also close the guide, not only open the main screen on top.
        assertTrue(guide.isFinishing());

        // a later start goes straight to the main screen
        Host again = Host.launch();
        // A second launch must skip the guide and reach the main screen.
        again.waitForScreen(MainActivity.class, 8000);
    }

    /** A3: geturls, then the member by device id, then the version; a new member chooses a sex. */
    @Test
    public void newMemberSeesTheSexChooser() {
        // Marks the guide as seen so the launch goes straight to the main screen.
        Host.guideSeen();
        Host host = toMainScreen();
        // The exact list, so no other call may be made and the order must hold.
        assertEquals(Arrays.asList("/api/Common/geturls", "/api/member/getmemberid", "/api/member/getversion"),
                backend.calls);
        assertNotNull(host.find(R.id.man));
        assertNotNull(host.find(R.id.women));
        // apiUrl must be taken from the geturls reply.
        assertEquals(backend.baseUrl(), MainActivity.apiUrl);
    }

    /** A3: a woman with a device sees I-space, a man the pairing page, a sex without a login the SMS login. */
    @Test
    public void memberWithASexSeesTheirSpace() {
        Host.savedSession("phone-a", "13900009001", "token");
        Host host = toMainScreen();
        // A saved mobile makes the app look the member up by mobile. For her, the main screen
        // holds IspaceFragment and no PairingFragment.
        assertTrue(backend.calls.contains("/api/member/getmemberidbymobile"));
        assertNotNull(MainActivity.instance.parentFragment.findChildFragment(IspaceFragment.class));
        assertNull(MainActivity.instance.parentFragment.findChildFragment(PairingFragment.class));
    }

    @Test
    public void manSeesThePairingPage() {
        Host.savedSession("phone-b", "13900009002", "token");
        toMainScreen();
        assertNotNull(MainActivity.instance.parentFragment.findChildFragment(PairingFragment.class));
    }

    @Test
    public void sexWithoutLoginOpensSmsLogin() {
        Host.guideSeen();
        // A device id with no saved session: the test expects this member to have a sex but no
        // login, so SMS login opens with type 2.
        PrefsUtil.putString(org.robolectric.RuntimeEnvironment.getApplication(), "DEVICE_ID", "seed-phone-9003");
        Host host = Host.launch();
        manBindMobileActivity login = host.waitForScreen(manBindMobileActivity.class, 8000);
        assertEquals("2", login.getIntent().getStringExtra("type"));
    }

    /** A3: with the server unreachable, the cached geturls and member replies are used. */
    @Test
    public void unreachableServerFallsBackToTheCachedReplies() {
        Host.guideSeen();
        toMainScreen();
        // The first start fills the cache. Going offline and clearing apiUrl means the value can
        // only come back from the cached replies.
        backend.offline = true;
        MainActivity.apiUrl = "";
        Host again = toMainScreen();
        again.run(1000);
        assertEquals(backend.baseUrl(), MainActivity.apiUrl);
        assertNotNull(again.find(R.id.man));
        // The network_error toast still shows, even though the screen fills from the cache.
        assertEquals(text(R.string.network_error), ShadowToast.getTextOfLatestToast());
    }

    /** A3: a geturls reply without its fields counts as none: the cached one is used. */
    @Test
    public void urlsReplyWithoutItsFieldsFallsBackToTheCachedOne() {
        Host.guideSeen();
        toMainScreen();
        // The reply has status 1 but empty data; the app must treat it as missing and fall back to
        // the cache.
        backend.route("/api/Common/geturls", request -> Backend.reply(1, new JsonObject()));
        MainActivity.apiUrl = "";
        Host again = toMainScreen();
        assertTrue(again.waitFor(() -> again.find(R.id.man) != null, 5000));
        assertEquals(backend.baseUrl(), MainActivity.apiUrl);
    }

    @Test
    public void unreachableServerWithoutCacheLeavesTheMainScreenEmpty() {
        Host.guideSeen();
        // Offline from the first launch with nothing cached: no sex chooser, only the
        // network_error toast.
        backend.offline = true;
        Host host = Host.launch();
        host.waitForScreen(MainActivity.class, 8000);
        host.run(2000);
        assertNull(host.find(R.id.man));
        assertTrue(ShadowToast.showedToast(text(R.string.network_error)));
    }

    @Test
    public void memberReplyThatFailsToParseShowsServerError() {
        Host.guideSeen();
        // Status 0 with a string where the member object is expected. The app must show
        // server_error and no chooser.
        backend.route("/api/member/getmemberid", request -> Backend.reply(0, "no member"));
        Host host = Host.launch();
        host.waitForScreen(MainActivity.class, 8000);
        host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 5000);
        assertEquals(text(R.string.server_error), ShadowToast.getTextOfLatestToast());
        assertNull(host.find(R.id.man));
    }

    /** A4: an optional update: "next" closes the popup, "update" starts the background download. */
    @Test
    public void optionalUpdateOffersNextOrBackgroundDownload() {
        Host.guideSeen();
        // Publishes an optional version labelled 2.0, which the popup shows as V2.0 with a next
        // button and no forced button.
        AccountRoutes.publishVersion(backend, 99, false, "2.0", "new models");
        Host host = toMainScreen();
        host.waitFor(() -> host.find(R.id.new_apk_pop_code) != null, 3000);
        assertEquals("V2.0", ((TextView) host.find(R.id.new_apk_pop_code)).getText().toString());
        assertNull(host.find(R.id.new_apk_pop_bottom_fource_update));
        host.click(R.id.new_apk_pop_bottom_next);
        assertNull(host.find(R.id.new_apk_pop_code));

        // A new start shows the popup again. Update must start UpdateService, matched by class
        // name, and request the apk path.
        Host again = toMainScreen();
        again.waitFor(() -> again.find(R.id.new_apk_pop_bottom_update) != null, 3000);
        again.click(R.id.new_apk_pop_bottom_update);
        assertEquals("me.shenfan.updateapp.UpdateService", again.servicesStarted.get(0).getComponent().getClassName());
        assertTrue(again.waitFor(() -> backend.calls.contains("/download/xqb-2.0.apk"), 10000));
    }

    /** A4: a forced update downloads in the app with progress (a failed download offers its button again), then opens the installer. */
    @Test
    public void forcedUpdateDownloadsThenInstalls() {
        Host.guideSeen();
        // A forced version has only the forced button, with no next.
        AccountRoutes.publishVersion(backend, 99, true, "3.0", "");
        Host host = toMainScreen();
        host.waitFor(() -> host.find(R.id.new_apk_pop_bottom_fource_update) != null, 3000);
        assertNull(host.find(R.id.new_apk_pop_bottom_next));
        // The first download fails while offline and must toast network_error, leaving the button
        // to try again.
        backend.offline = true;
        host.click(R.id.new_apk_pop_bottom_fource_update);
        assertTrue(host.waitFor(() -> ShadowToast.showedToast(text(R.string.network_error)), 10000));
        backend.offline = false;
        SecurityManager before = System.getSecurityManager();
        final int[] exit = {-1};
        // Catches System.exit: records the status and throws, while checkPermission allows
        // everything else. The old manager is restored in finally.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exit[0] = status;
                throw new SecurityException("exit");
            }
        });
        try {
            host.click(R.id.new_apk_pop_bottom_fource_update);
            host.waitFor(() -> !host.external.isEmpty(), 10000);
        } catch (SecurityException expected) {
            // the app ends itself once the installer is open
        } finally {
            System.setSecurityManager(before);
        }
        // After the installer intent is recorded, it must view the apk MIME type. The exit status
        // must go from -1 to 0, proving exit(0) was called.
        host.step();
        Intent install = host.external.get(0);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(0, exit[0]);
    }

    /** A5: back once shows the hint, twice within 2 s sends the app to the background. */
    @Test
    public void backTwiceSendsTheAppToTheBackground() {
        Host.guideSeen();
        Host host = toMainScreen();
        // The first back only shows the hint; the second within 2 s moves the task to the
        // background.
        host.back();
        assertEquals(text(R.string.click_more_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(host.current()).isTaskMovedToBack());
        host.back();
        assertTrue(shadowOf(host.current()).isTaskMovedToBack());
    }

    /** A6: logo, info page, language popup: "china" is saved, the app restarts in Chinese with two tabs; English after it. */
    @Test
    public void chineseLanguageRestartsWithTwoTabs() {
        Host.guideSeen();
        Host host = toMainScreen();
        // Before a language is chosen, the tab layout has no tabs and page 0 has no title.
        assertEquals(0, ((TabLayout) host.find(R.id.tab_layout)).getTabCount());
        assertNull(((ViewPager) host.find(R.id.viewPager)).getAdapter().getPageTitle(0));
        host.chooseLanguage(R.id.language_chinese);
        // Choosing Chinese saves china under islanguse before the screen restarts.
        assertEquals("china", PrefsUtil.getString(host.app, "islanguse", ""));
        host.waitForScreen(MainActivity.class, 8000);
        host.waitFor(() -> host.find(R.id.tab_layout) != null && ((TabLayout) host.find(R.id.tab_layout)).getTabCount() == 2, 5000);
        // After the restart there are two tabs, and the second one's text is matched as written.
        assertEquals("WO空间", ((TabLayout) host.find(R.id.tab_layout)).getTabAt(1).getText().toString());

        // English after it: the restarted screen reads res/values-en
        host.chooseLanguage(R.id.language_english);
        host.waitForScreen(MainActivity.class, 8000);
        // After switching to English, the logo opens BannerActivity, whose language label must
        // read Language.
        host.click(R.id.logo);
        host.waitForScreen(BannerActivity.class, 2000);
        assertEquals("Language", host.shown(R.id.txLanguse));
    }
}
