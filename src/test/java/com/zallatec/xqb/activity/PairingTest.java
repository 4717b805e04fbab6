/*
 * Drives the app's pairing and couple's-space screens for both partners under Robolectric. The
 * partner who is not on screen acts through PairRoutes calls on the Backend, and results are read
 * back from Backend's call log and routes. Each test first sets up backend state: a waiting
 * request, an accepted pair, or a refusal aged by some hours. It then launches from a saved
 * session, waits on the main screen until the version check has gone out, and clicks real views by
 * id. Asserts cover shown text, toasts, dialogs and the current screen. Two helpers count page
 * loop threads and time main-thread turns, to check that loops end with their screen and never
 * block the phone.
 */
package com.zallatec.xqb.activity;

import android.Manifest;
import android.content.Intent;
import android.widget.GridView;

import com.google.gson.JsonObject;
import com.netease.nimlib.sdk.NimFarSide;
import com.zallatec.xqb.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

import standin.AccountRoutes;
import standin.Backend;
import standin.Host;
import standin.PairRoutes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static standin.Host.text;

/**
 * Pairing and the couple's space: jobs C1-C8, as the man (9002, 13900009002) and as the woman with her device
 * XQB00101 bound (9001, 13900009001); the partner's side is played through the stand-in backend.
 */
@RunWith(RobolectricTestRunner.class)
public class PairingTest {

    /**
     * Member ids of the two partners as the backend knows them. Tests pass them to PairRoutes and
     * compare them with partnerOf, where they expect 0 once no pair exists.
     */
    private static final long HER = 9001, HIM = 9002;
    /**
     * Her device code. The app shows it split after four characters, so the tests expect XQB0-0101
     * on screen.
     */
    private static final String CODE = "XQB00101";

    /**
     * Backend for this test instance; its calls list records each path the app requested, and many
     * asserts search it.
     */
    private final Backend backend = Backend.start();

    @Before
    public void standIns() {
        // Runs before every test, so each test starts from what resetStandIns leaves rather than
        // from the previous test's Host state.
        Host.resetStandIns();
    }

    // ---- the phone and the far side ----

    private Host as(String phone, String mobile) {
        // The session is saved before launch so the app starts as this member and not as an
        // unknown device; no test here reads the token value.
        Host.savedSession(phone, mobile, "token");
        Host host = Host.launch();
        host.waitForScreen(MainActivity.class, 8000);
        // The getversion request is the last of the start-up calls. The extra 300 ms lets the
        // screen its reply opens settle before a test clicks anything.
        host.waitFor(() -> backend.calls.contains("/api/member/getversion"), 5000);
        host.run(300);
        return host;
    }

    private Host man() {
        // The man lands on the pairing page, whose btnMimi and rlBing buttons the tests click.
        return as("phone-b", "13900009002");
    }

    /** The woman on I-space, having tapped its tile 1 ("me and my partner"). */
    private Host womanOpensHerPartnerTile() {
        Host host = as("phone-a", "13900009001");
        GridView menu = host.find(R.id.gvMenu);
        // Tile 1 of the menu grid takes the click on its image view. What opens next depends on
        // the backend: the no-request screen, a waiting request, or the couple's space.
        host.click(menu.getChildAt(1).findViewById(R.id.ivScheme));
        host.run(300);
        return host;
    }

    private void couple() {
        // He requests her device code, then her waiting request is accepted. The assert stops the
        // test early if acceptance fails, before any screen is involved.
        PairRoutes.requestBind(backend, HIM, CODE);
        assertTrue(PairRoutes.answerRequest(backend, PairRoutes.waitingRequestFor(backend, HER), true));
    }

    /**
     * Makes a refused request and back-dates its answer time, so the 72-hour lock can be tested
     * without waiting. Example: 25.5 hours subtracts 91,800,000 ms from now.
     */
    private long refusedHoursAgo(double hours) {
        PairRoutes.requestBind(backend, HIM, CODE);
        long id = PairRoutes.waitingRequestFor(backend, HER);
        PairRoutes.answerRequest(backend, id, false);
        // The time is written as local time in yyyy-MM-dd HH:mm:ss, and the long cast drops any
        // fractional millisecond.
        PairRoutes.setAnswerTime(backend, id, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                .format(new Date(System.currentTimeMillis() - (long) (hours * 3600 * 1000))));
        return id;
    }

    private JsonObject call(String path, long asMember, String... kv) throws Exception {
        // Calls a route directly as the given member with key/value pairs and keeps only the
        // reply's data object. This lets tests check what the app saved without going through a
        // screen.
        return backend.call(path, asMember, kv).getAsJsonObject("data");
    }

    /** How many threads are running this app's loop (e.g. a page's ticker) right now. */
    private static long running(Class<? extends Runnable> loop) {
        // Counts live threads that have a frame of the loop class in their stack. Tests take this
        // count before opening a page and wait for it to return, so loops left from other tests
        // don't skew the result.
        return Thread.getAllStackTraces().values().stream().filter(trace -> java.util.Arrays.stream(trace)
                .anyMatch(frame -> frame.getClassName().equals(loop.getName()))).count();
    }

    /** The longest single turn of the main thread while the app runs for about ms milliseconds. */
    private static long longestTurn(Host host, long ms) {
        long longest = 0;
        // Runs the app in 20 ms slices until the time is up. A slice that returns late means one
        // main-thread task ran that long, so the maximum exposes blocking work; a 2 s blocking
        // call would make one slice about 2000 ms.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            long start = System.currentTimeMillis();
            host.run(20);
            longest = Math.max(longest, System.currentTimeMillis() - start);
        }
        return longest;
    }

    private static void waitForToast(Host host, String text) {
        // Polls because the toast only appears after the backend replies; on failure the assert
        // message names the missing toast.
        assertTrue(text, host.waitFor(() -> ShadowToast.showedToast(text), 4000));
    }

    /** On the apply screen: device code, SMS code asked and typed, apply, confirm the code in the popup. */
    private static void apply(Host host, String productCode, boolean rightSmsCode) {
        host.type(R.id.etEqcode, productCode);
        host.click(R.id.btnGetCode);
        // The sent code is read back from AccountRoutes for the man's number; the wait gives the
        // request time to reach it.
        host.waitFor(() -> AccountRoutes.lastSmsCode("13900009002") != null, 3000);
        String sms = AccountRoutes.lastSmsCode("13900009002");
        // Prefixing 1 makes the code one digit longer, so it can never equal the code that was
        // sent.
        host.type(R.id.etCheckcode, rightSmsCode ? sms : "1" + sms);
        host.click(R.id.btnApplyBind);
        // The confirm popup must show the device code split as XQB0-0101 before btnBind confirms
        // it.
        assertEquals("XQB0-0101", host.shown(R.id.tvContext));
        host.click(R.id.btnBind);
    }

    // ---- C1 pairing page ----

    /** C1: the counters move; "my secret space" with no request opens the apply screen, own mobile filled in. */
    @Test
    public void pairingPageCountsLiveAndOpensTheApplyScreen() {
        Host host = man();
        // Joins both counters' text, then waits up to 10 s for either to change, which shows the
        // page updates them on its own.
        String before = host.shown(R.id.tvquesttitle) + host.shown(R.id.tvQuestsum);
        assertTrue(host.waitFor(() -> !before.equals(host.shown(R.id.tvquesttitle) + host.shown(R.id.tvQuestsum)), 10000));
        host.click(R.id.btnMimi);
        host.waitForScreen(manWoAndsSheSecrectActivity.class, 3000);
        // The apply screen must fill in the member's own mobile.
        assertEquals("13900009002", host.shown(R.id.etMobile));
    }

    /** C1: when the main screen restarts (here for the language), the old page's counter thread ends with its view. */
    @Test
    public void pairingPageCounterEndsWithItsView() {
        Host host = man();
        // One ticker runs before the restart, and the new page starts its own. If the old page's
        // thread outlived its view, the count would stay one higher.
        long tickers = running(PairingFragment.TickRunnable.class);
        host.chooseLanguage(R.id.language_chinese);
        host.waitForScreen(MainActivity.class, 8000);
        assertTrue(host.waitFor(() -> host.find(R.id.tvquesttitle) != null, 5000));
        assertTrue(host.waitFor(() -> running(PairingFragment.TickRunnable.class) == tickers, 3000));
    }

    // ---- C2 random pairing ----

    /** C2: the pairing button, audio permission, IM login, matched with the waiting woman and calling her; leaving frees the pair. */
    @Test
    public void randomPairingCallsTheMatchedWomanAndLeavingRemovesThePair() {
        // She enters the pool first, so his pairing request has someone to match.
        PairRoutes.enterPool(backend, HER);
        Host host = man();
        host.click(R.id.rlBing);
        host.waitForScreen(manPairActivity.class, 3000);
        host.click(R.id.main_bind);
        // An outgoing call only starts after the audio permission and IM login. The peer account
        // and partnerOf then show the match was with her.
        assertTrue(host.waitFor(() -> NimFarSide.getCallState() == NimFarSide.CallState.OUTGOING, 6000));
        assertTrue(host.permissionsAsked.contains(Manifest.permission.RECORD_AUDIO));
        assertEquals(AccountRoutes.accidOf(backend, HER), NimFarSide.getPeerAccount());
        assertEquals(HER, PairRoutes.partnerOf(backend, HIM));
        assertEquals(text(R.string.waiting_for_interested), host.shown(R.id.tv_pair_star));
        // The start button must be gone once the pair is made.
        assertNull(host.find(R.id.main_bind));

        host.click(R.id.title_layout_back);
        waitForToast(host, text(R.string.exit_pair_success));
        // After leaving, partnerOf returning 0 shows the backend pair was removed.
        assertEquals(0, PairRoutes.partnerOf(backend, HIM));
    }

    /** C2: with nobody waiting, the screen retries without holding up the phone; leaving stops its counter and bubbles. */
    @Test
    public void pairingRetriesWithoutFreezingAndLeavingStopsTheScreensLoops() {
        Host host = man();
        // Ticker count before the pair screen opens, used later to show its counter thread ended.
        long tickers = running(manPairActivity.NumberTickRunnable.class);
        host.click(R.id.rlBing);
        manPairActivity pair = host.waitForScreen(manPairActivity.class, 3000);
        pair.onWindowFocusChanged(true);                     // the window's focus, which Host does not give
        host.click(R.id.main_bind);
        // With nobody in the pool, the first request finds no match, and the screen keeps asking.
        assertTrue(host.waitFor(() -> backend.calls.contains("/api/member/member_request_pair"), 4000));
        // Over 3 s of retries, no main-thread turn may reach 1.5 s. At least two pair requests
        // must have gone out, so the retry repeats without blocking the phone.
        assertTrue(longestTurn(host, 3000) < 1500);
        assertTrue(backend.calls.stream().filter("/api/member/member_request_pair"::equals).count() >= 2);

        // The bubble animation runs while pairing. After leaving and 4.5 s more, it must be
        // cleared and the ticker count must be back where it started.
        assertNotNull(pair.findViewById(R.id.ivMaoyou1).getAnimation());
        host.click(R.id.title_layout_back);
        host.waitForScreen(MainActivity.class, 3000);
        host.run(4500);
        assertNull(pair.findViewById(R.id.ivMaoyou1).getAnimation());
        assertTrue(host.waitFor(() -> running(manPairActivity.NumberTickRunnable.class) == tickers, 3000));
    }

    // ---- C3 apply ----

    /** C3: SMS code and her device code make a request; the waiting screen shows the code and no cancel yet. */
    @Test
    public void applyWithSmsAndDeviceCodeOpensTheWaitingScreen() {
        Host host = man();
        host.click(R.id.btnMimi);
        host.waitForScreen(manWoAndsSheSecrectActivity.class, 3000);
        apply(host, CODE, true);
        // The success dialog's first button closes it and opens the waiting screen.
        assertEquals(text(R.string.application_successful), host.dialogMessage());
        host.click(android.R.id.button1);
        host.waitForScreen(manWaitingForApplyPairActivity.class, 3000);
        assertEquals("XQB0-0101", host.shown(R.id.tv2));
        assertNotNull(host.find(R.id.tv4));
        // Right after applying, the waiting screen shows no cancel button even though a request
        // exists.
        assertNull(host.find(R.id.cancel_bind));
        // A non-zero id means the backend now holds a request waiting for her.
        assertNotEquals(0, PairRoutes.waitingRequestFor(backend, HER));
    }

    @Test
    public void wrongSmsCodeIsRefusedAndNoRequestIsMade() {
        Host host = man();
        host.click(R.id.btnMimi);
        host.waitForScreen(manWoAndsSheSecrectActivity.class, 3000);
        apply(host, CODE, false);
        waitForToast(host, text(R.string.sms_code_error));
        // No requestbindproduct call and no loading view show the app stopped at the SMS check;
        // the apply screen stays current.
        assertFalse(backend.calls.contains("/api/member/requestbindproduct"));
        assertNull(host.find(R.id.aviWoHeTaMM));
        assertEquals(0, PairRoutes.waitingRequestFor(backend, HER));
        host.current(manWoAndsSheSecrectActivity.class);
    }

    // ---- C4 waiting screen and the 72-hour lock ----

    /** C4: a waiting request shows her device code; cancel removes it and opens the apply screen. */
    @Test
    public void waitingScreenCancelsTheRequest() {
        // The request exists before launch, so btnMimi opens the waiting screen instead of the
        // apply screen.
        PairRoutes.requestBind(backend, HIM, CODE);
        Host host = man();
        host.click(R.id.btnMimi);
        host.waitForScreen(manWaitingForApplyPairActivity.class, 3000);
        assertEquals("XQB0-0101", host.shown(R.id.tv2));
        host.click(R.id.cancel_bind);
        host.waitForScreen(manWoAndsSheSecrectActivity.class, 3000);
        assertTrue(ShadowToast.showedToast(text(R.string.cancel_unbinding_success)));
        assertEquals(0, PairRoutes.waitingRequestFor(backend, HER));
    }

    /** C4: refused 25 h 30 min ago: the lock counts down the rest of 72 h; applying again is refused until then. */
    @Test
    public void refusalLocksForSeventyTwoHoursWithACountdown() {
        // 72 − 25.5 leaves 46.5 hours, which the screen must show as 1 day, 22 hours and 30
        // minutes.
        refusedHoursAgo(25.5);
        Host host = man();
        host.click(R.id.btnMimi);
        host.waitForScreen(manWaitingForApplyPairActivity.class, 3000);
        assertEquals(text(R.string.request_refused), host.shown(R.id.tv1));
        assertEquals(text(R.string.is_have) + 1 + text(R.string.day) + 22 + text(R.string.hours) + 30
                + text(R.string.minutes) + text(R.string.left_unlocked), host.shown(R.id.tv2));
        // No cancel button while locked.
        assertNull(host.find(R.id.cancel_bind));

        host.click(R.id.bind_other);
        host.waitForScreen(manWoAndsSheSecrectActivity.class, 3000);
        // Applying again within the lock gets the within-days dialog from the backend, and its OK
        // leaves him on the apply screen.
        apply(host, CODE, true);
        assertEquals(text(R.string.no_application_is_allowed_within_days), host.dialogMessage());
        host.click(android.R.id.button1);
        host.current(manWoAndsSheSecrectActivity.class);
    }

    /** C4: once 72 h have passed since the refusal, "my secret space" goes straight to the apply screen. */
    @Test
    public void afterTheLockTheApplyScreenOpens() {
        // 73 hours is past the 72-hour lock, so the old refusal no longer routes him to the
        // waiting screen.
        refusedHoursAgo(73);
        Host host = man();
        host.click(R.id.btnMimi);
        host.waitForScreen(manWoAndsSheSecrectActivity.class, 3000);
    }

    // ---- C5 her answer ----

    /** C5: she sees his mobile and accepts: the couple's space opens and the pair is made. */
    @Test
    public void sheAcceptsTheRequest() {
        PairRoutes.requestBind(backend, HIM, CODE);
        Host host = womanOpensHerPartnerTile();
        host.waitForScreen(ReceiveRequestActivity.class, 3000);
        // The receive screen shows the requester's mobile.
        assertEquals("13900009002", host.shown(R.id.tvFromMobile));
        host.click(R.id.btnAgree);
        host.waitForScreen(MyHimSpaceActivity.class, 3000);
        assertTrue(ShadowToast.showedToast(text(R.string.binding_success)));
        // From her side, partnerOf now returns his id.
        assertEquals(HIM, PairRoutes.partnerOf(backend, HER));
    }

    /** C5: refusing asks first; cancel keeps the request, OK refuses it and he sees the refusal. */
    @Test
    public void sheRefusesAfterConfirming() throws Exception {
        PairRoutes.requestBind(backend, HIM, CODE);
        Host host = womanOpensHerPartnerTile();
        host.waitForScreen(ReceiveRequestActivity.class, 3000);
        host.click(R.id.btnRefuse);
        // Refusing first asks for confirmation; nothing is sent until the OK slot is clicked.
        assertEquals(text(R.string.deny_binding_request), host.shown(android.R.id.message));
        host.click(android.R.id.button1);                    // the cancel slot
        host.current(ReceiveRequestActivity.class);
        host.click(R.id.btnRefuse);
        host.click(android.R.id.button2);                    // the OK slot
        waitForToast(host, text(R.string.refuse_binding_success));
        host.current(MainActivity.class);
        // After OK her waiting request is gone, and his bindstatus reply must carry apply_status
        // 2, the state the test expects after a refusal.
        assertEquals(0, PairRoutes.waitingRequestFor(backend, HER));
        assertEquals("2", call("/api/member/bindstatus", HIM, "memberid", "9002", "type", "1", "flag", "--")
                .get("apply_status").getAsString());
    }

    // ---- C6 no request yet ----

    /** C6: checking with no request stays; with his request opens it; once accepted opens the couple's space. */
    @Test
    public void noRequestScreenChecksAgainAndOpensTheMatchingScreen() {
        Host host = womanOpensHerPartnerTile();
        host.waitForScreen(IAndHimNoRequestActivity.class, 3000);
        host.click(R.id.btnReceiveRequest);
        // Waits for a second bindstatus call, so the tap made its own check; the screen must stay
        // where it is.
        host.waitFor(() -> backend.calls.stream().filter("/api/member/bindstatus"::equals).count() == 2, 3000);
        host.run(500);
        host.current(IAndHimNoRequestActivity.class);

        // Once his request exists, the same button opens it, and back returns to the no-request
        // screen.
        PairRoutes.requestBind(backend, HIM, CODE);
        host.click(R.id.btnReceiveRequest);
        host.waitForScreen(ReceiveRequestActivity.class, 3000);
        host.click(R.id.title_layout_back);
        host.waitForScreen(IAndHimNoRequestActivity.class, 3000);

        // Accepting on the backend makes the third tap open the couple's space.
        PairRoutes.answerRequest(backend, PairRoutes.waitingRequestFor(backend, HER), true);
        host.click(R.id.btnReceiveRequest);
        host.waitForScreen(MyHimSpaceActivity.class, 3000);
    }

    // ---- C7 the couple's space ----

    /** C7, man: her name and latest message; mark read, send, rename her, unbind after typing the word. */
    @Test
    public void manInTheCouplesSpace() throws Exception {
        couple();
        PairRoutes.sendMessage(backend, HER, HIM, "hello");
        Host host = man();
        host.click(R.id.btnMimi);
        host.waitForScreen(MyHimSpaceActivity.class, 3000);
        // Matched with startsWith because the message view can carry more text after the message;
        // C8 expects a suffix.
        assertTrue(host.waitFor(() -> host.find(R.id.tvMsg) != null && host.shown(R.id.tvMsg).startsWith("hello"), 4000));
        assertEquals(text(R.string.my_caty), host.shown(R.id.tvFriendname));
        assertEquals("@" + text(R.string.the_secret_of_us), host.shown(R.id.tvTitle));
        // The man's space has no call button; the woman's test expects one.
        assertNull(host.find(R.id.my_him_call));

        host.click(R.id.tvReadflag);
        // Marking read hides the message row, and the backend then returns an empty result for her
        // messages to him.
        assertTrue(host.waitFor(() -> host.find(R.id.rlMsg) == null, 4000));
        assertEquals("", call("/api/mehimmsg/getmsg", HIM, "receive_id", "9002", "send_id", "9001").get("result").getAsString());

        host.type(R.id.etMsg, "hi there");
        host.click(R.id.btnSend);
        waitForToast(host, text(R.string.send_mess_success));
        // Sending clears the box, and her side of getmsg returns the new text.
        assertEquals("", host.shown(R.id.etMsg));
        assertEquals("hi there", call("/api/mehimmsg/getmsg", HER, "receive_id", "9001", "send_id", "9002")
                .getAsJsonObject("result").get("content").getAsString());

        // A rename by the man is stored as my_nickname; the woman's test reads hers from
        // request_nickname.
        host.type(R.id.tvFriendname, "Lili");
        host.click(R.id.ivModifyName);
        waitForToast(host, text(R.string.modify_name_success));
        assertEquals("Lili", call("/api/member/getheinfo", HIM, "member_id", "9002")
                .getAsJsonObject("result").get("my_nickname").getAsString());

        host.click(R.id.btnMore);
        // The typed word must equal the unbind_low string; the confirm dialog then goes through
        // its OK slot.
        host.type(R.id.etCheckCode, text(R.string.unbind_low));
        host.click(R.id.btnOk);
        host.click(android.R.id.button2);                    // the OK slot
        waitForToast(host, text(R.string.unbinding_success));
        host.waitForScreen(MainActivity.class, 3000);
        assertEquals(0, PairRoutes.partnerOf(backend, HIM));
    }

    /** C7, woman: his latest message, the call button, and renaming him. */
    @Test
    public void womanInTheCouplesSpace() throws Exception {
        couple();
        PairRoutes.sendMessage(backend, HIM, HER, "miss you");
        Host host = womanOpensHerPartnerTile();
        host.waitForScreen(MyHimSpaceActivity.class, 3000);
        assertTrue(host.waitFor(() -> host.find(R.id.tvMsg) != null && host.shown(R.id.tvMsg).startsWith("miss you"), 4000));
        assertEquals("@" + text(R.string.ispace_menu_gentle), host.shown(R.id.tvTitle));
        assertNotNull(host.find(R.id.my_him_call));

        host.type(R.id.tvFriendname, "Lei");
        host.click(R.id.ivModifyName);
        waitForToast(host, text(R.string.modify_name_success));
        assertEquals("Lei", call("/api/member/getheinfo", HER, "member_id", "9001")
                .getAsJsonObject("result").get("request_nickname").getAsString());
    }

    /**
     * C7 rules: an empty message has no send button; text typed mid-message past 140 characters is cut back to 140
     * at the cursor; a wrong unbind word is refused and nothing is sent.
     */
    @Test
    public void messageBoxLimitsAndWrongUnbindWord() {
        couple();
        Host host = man();
        host.click(R.id.btnMimi);
        host.waitForScreen(MyHimSpaceActivity.class, 3000);
        // Waits for the message load, so the send button is checked after the screen has filled.
        host.waitFor(() -> backend.calls.contains("/api/mehimmsg/getmsg"), 3000);
        // The send button exists only while the box has text: absent when empty, shown after one
        // character, gone again when cleared.
        assertNull(host.find(R.id.btnSend));
        host.type(R.id.etMsg, "x");
        assertNotNull(host.find(R.id.btnSend));
        host.type(R.id.etMsg, "");
        assertNull(host.find(R.id.btnSend));
        // 139 characters leave room for exactly one more.
        String text = new String(new char[139]).replace('\0', 'a');
        host.type(R.id.etMsg, text);
        android.widget.EditText box = host.find(R.id.etMsg);
        box.setSelection(50);
        // Inserting bc at 50 makes 141 characters. The app must cut back to 140 at the cursor,
        // keeping b, dropping c, leaving the cursor at 51, and toasting max_comments.
        box.getText().insert(50, "bc");
        host.step();
        assertEquals(text.substring(0, 50) + "b" + text.substring(50), box.getText().toString());
        assertEquals(51, box.getSelectionEnd());
        assertTrue(ShadowToast.showedToast(text(R.string.max_comments)));

        host.click(R.id.btnMore);
        // A misspelt word gets the input_unbinding toast and no confirm dialog. No unbindhim call
        // is made, and the pair remains.
        host.type(R.id.etCheckCode, "unbnd");
        host.click(R.id.btnOk);
        assertTrue(ShadowToast.showedToast(text(R.string.input_unbinding)));
        assertNull(host.find(android.R.id.button2));
        assertFalse(backend.calls.contains("/api/member/unbindhim"));
        assertEquals(HER, PairRoutes.partnerOf(backend, HIM));
    }

    // ---- C8 ----

    /** C8: started directly, the page shows the partner and her message, sends, marks read, and opens the unbind panel. */
    @Test
    public void mySheModelPageWorksWhenStarted() throws Exception {
        couple();
        PairRoutes.sendMessage(backend, HER, HIM, "hello");
        Host host = man();
        // Started from the application context, which Android only allows with
        // FLAG_ACTIVITY_NEW_TASK.
        host.app.startActivity(new Intent(host.app, manMySheModelActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.waitForScreen(manMySheModelActivity.class, 3000);
        // This page shows the message followed by the markread_and_cleared text, compared exactly.
        assertTrue(host.waitFor(() -> ("hello" + text(R.string.markread_and_cleared)).equals(host.shown(R.id.tvMsg)), 4000));
        assertEquals(text(R.string.my_caty), host.shown(R.id.tvFriendname));

        host.type(R.id.etMsg, "hi");
        host.click(R.id.btnSend);
        waitForToast(host, text(R.string.send_mess_success));
        assertEquals("hi", call("/api/mehimmsg/getmsg", HER, "receive_id", "9001", "send_id", "9002")
                .getAsJsonObject("result").get("content").getAsString());

        host.click(R.id.tvReadflag);
        // This page's toast and dialog are matched against literal Chinese text, not resource
        // strings.
        waitForToast(host, "焚毁成功");
        assertEquals("", host.shown(R.id.tvMsg));

        host.click(R.id.btnMore);
        host.type(R.id.etCheckCode, "解除绑定");
        host.click(R.id.btnOk);
        assertEquals("您确定解除绑定？", host.shown(android.R.id.message));
        host.click(android.R.id.button2);
        // Confirming must close the unbind panel; only the field's disappearance is checked here.
        assertTrue(host.waitFor(() -> host.find(R.id.etCheckCode) == null, 3000));
    }
}
