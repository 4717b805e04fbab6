/*
 * Runs the app under Robolectric through account and device binding: choosing a sex, binding or
 * logging in by SMS code, entering or scanning a device code, unbinding, and an account bound on
 * another phone. Each test saves or seeds a session, launches through Host, then clicks and types
 * into views. It then checks three things: the app's own state through the xingqubangApp getters,
 * the toasts shown, and the member as the Backend records it. SMS codes are read back from
 * AccountRoutes once the server has made them, so a test can type the right code or a deliberately
 * wrong one.
 */
package com.zallatec.xqb.activity;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zallatec.xqb.R;
import com.zallatec.xqb.config.IntentKeys;
import com.zallatec.xqb.util.PrefsUtil;
import com.zallatec.xqb.xingqubangApp;
import com.zallatec.xqb.zxing.zxing.activity.CaptureActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import me.yokeyword.fragmentation.SupportFragment;
import standin.AccountRoutes;
import standin.Backend;
import standin.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static standin.Host.text;

/** Account and device binding: jobs B1-B10, from the launcher icon. */
@RunWith(RobolectricTestRunner.class)
public class BindingTest {

    /**
     * JUnit makes a new instance for each test method, so Backend.start runs once per test and the
     * calls and requests it records belong to that test only.
     */
    private final Backend backend = Backend.start();

    @Before
    public void standIns() {
        // Runs before each test, ahead of any session or device id the test itself saves.
        Host.resetStandIns();
    }

    // ---- helpers ----

    private static xingqubangApp app() {
        // The cast gives access to the session getters the assertions use: sex, member id, mobile,
        // token and product code.
        return (xingqubangApp) RuntimeEnvironment.getApplication();
    }

    /**
     * Waits in order: MainActivity first, then the getversion call, then 300 ms more so the screen
     * reacts to what follows. The two waitFor results are ignored, so a slow version check does
     * not fail the test here.
     */
    private Host toMainScreen() {
        Host host = Host.launch();
        host.waitForScreen(MainActivity.class, 8000);
        host.waitFor(() -> backend.calls.contains("/api/member/getversion"), 5000);
        host.run(300);
        return host;
    }

    private static <T extends SupportFragment> T child(Class<T> type) {
        // Looks through the parent fragment of the static MainActivity.instance, so a MainActivity
        // must already exist. It returns null when that fragment is not loaded, which is why tests
        // compare it with null.
        return MainActivity.instance.parentFragment.findChildFragment(type);
    }

    private static boolean toasted(Host host, int id) {
        // Polls for up to 5 s and returns true as soon as the latest toast equals the resource
        // text. A later toast replaces the one being waited for.
        return host.waitFor(() -> text(id).equals(ShadowToast.getTextOfLatestToast()), 5000);
    }

    /** Taps "get code", waits for the server to make it and types it into the code field. */
    private static void smsCode(Host host, int button, String mobile, int field) {
        host.click(button);
        // Fails the test if the server has not made a code for this mobile within 5 s of the tap.
        // The code is then read again for typing.
        assertTrue(host.waitFor(() -> AccountRoutes.lastSmsCode(mobile) != null, 5000));
        host.type(field, AccountRoutes.lastSmsCode(mobile));
    }

    /** The code made for the mobile with its last digit changed. */
    private static String wrongCode(Host host, String mobile) {
        assertTrue(host.waitFor(() -> AccountRoutes.lastSmsCode(mobile) != null, 5000));
        String code = AccountRoutes.lastSmsCode(mobile);
        // Raises the last digit by one, wrapping at 9, so the result always differs from the real
        // code in exactly that place. For example, "4827" becomes "4828" and "4829" becomes
        // "4820". The code is assumed to end in a digit.
        return code.substring(0, code.length() - 1) + (char) ('0' + (code.charAt(code.length() - 1) - '0' + 1) % 10);
    }

    /** The member of a mobile as the server sees it (getmemberidbymobile), e.g. its "sex". */
    private JsonObject serverMember(String mobile) throws Exception {
        // Calls as member id 0, with uuid set to the mobile and a flag encoded from
        // "uuid=<mobile>". Only the "data" object of the reply is returned.
        return backend.call("/api/member/getmemberidbymobile", 0,
                "uuid", mobile, "flag", Backend.encode("uuid=" + mobile)).getAsJsonObject("data");
    }

    /** A phone with a mobile the server does not know yet: the sex chooser; "I'm female" confirmed. */
    private Host toDeviceCodeScreen(String mobile) {
        // The device id is "phone-" plus the mobile, and the last argument is empty. Because the
        // mobile is new to the server, the main screen shows the sex chooser.
        Host.savedSession("phone-" + mobile, mobile, "");
        Host host = toMainScreen();
        host.click(R.id.women);
        host.click(R.id.btnBind);
        host.waitForScreen(EquipmentCodeSetActivity.class, 5000);
        return host;
    }

    private static Bitmap qrFrame(String content) throws Exception {
        // Encodes the content into a 240 by 240 module matrix, the same size as the bitmap built
        // from it.
        BitMatrix m = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 240, 240);
        int[] px = new int[240 * 240];
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 240; x++) {
                // The pixel array is row-major, so pixel (x, y) sits at y * 240 + x. Set modules
                // are black and the rest white.
                px[y * 240 + x] = m.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(px, 240, 240, Bitmap.Config.ARGB_8888);
    }

    // ---- B1, B2: the sex chooser ----

    /** B1 with a mobile: confirm "I'm male", unlockProduct, the man's pairing page. */
    @Test
    public void maleWithMobileConfirmsAndGetsThePairingPage() throws Exception {
        Host.savedSession("phone-b1", "13900001001", "");
        Host host = toMainScreen();
        // The first tap only picks; the title shows the male text, and nothing is sent until
        // btnBind confirms.
        host.click(R.id.man);
        assertEquals(text(R.string.im_male), host.shown(R.id.tvTitle));
        host.click(R.id.btnBind);
        assertTrue(host.waitFor(() -> child(PairingFragment.class) != null, 5000));
        // Sex 1 must hold both in the app and on the server after unlockProduct.
        assertEquals(1, app().getSex());
        assertEquals(1, serverMember("13900001001").get("sex").getAsInt());
    }

    /** B2 with a mobile: confirm "I'm female", shebindmobile, the device-code screen for this mobile. */
    @Test
    public void femaleWithMobileConfirmsAndGetsTheDeviceCodeScreen() {
        Host host = toDeviceCodeScreen("13900001004");
        EquipmentCodeSetActivity codes = host.current(EquipmentCodeSetActivity.class);
        // Coming from the sex chooser gives type 2. A new woman who bound her mobile by SMS code
        // gets type 1 instead (see the test further down).
        assertEquals(2, codes.getIntent().getIntExtra("type", 0));
        assertEquals("13900001004", codes.getIntent().getStringExtra("mobile"));
        assertEquals(2, app().getSex());
        assertNotNull(child(IspaceFragment.class));
    }

    /** B1/B2: the mobile was bound meanwhile by a woman on another phone: as a man 4013, as a woman her account. */
    @Test
    public void sexChoiceWithAMobileBoundByAnotherMember() throws Exception {
        Host.savedSession("phone-b12", "13900001009", "");
        Host host = toMainScreen();
        // Registers a second phone, "other-phone", as a member and takes its id. shebindmobile
        // then binds this test's mobile to her, after the app has already reached the chooser.
        long her = backend.call("/api/member/getmemberid", 0, "uuid", "other-phone",
                "flag", Backend.encode("uuid=other-phone")).getAsJsonObject("data").get("id").getAsLong();
        backend.call("/api/member/shebindmobile", her,
                "params", Backend.encode("{\"mobile\":\"13900001009\",\"member_id\":\"" + her + "\",\"uuid\":\"other-phone\"}"));

        host.click(R.id.man);
        host.click(R.id.btnBind);
        // As a man, the bound mobile is refused with the binding_other toast, and the chooser
        // stays.
        assertTrue(toasted(host, R.string.binding_other));
        assertNotNull(child(SetSexFragment.class));

        host.click(R.id.women);
        host.click(R.id.btnBind);
        assertTrue(host.waitFor(() -> child(IspaceFragment.class) != null, 5000));
        // Choosing female takes over her account: the app's member id becomes the one made above.
        assertEquals(her, app().getMemberId());
        assertEquals(2, app().getSex());
    }

    /** B1: the main screen closes (a language switch) while "I'm male" is on its way; its answer finds no screen. */
    @Test
    public void sexChoiceAnsweredAfterTheMainScreenClosed() {
        Host.savedSession("phone-b13", "13900001010", "");
        Host host = toMainScreen();
        // Holds the unlockProduct reply until the language switch has closed the main screen. The
        // 5 s limit on await keeps the route from blocking forever.
        CountDownLatch held = new CountDownLatch(1);
        backend.route("/api/member/unlockProduct", q -> {
            held.await(5, TimeUnit.SECONDS);
            return Backend.reply(4013, null);
        });
        host.click(R.id.man);
        host.click(R.id.btnBind);
        host.chooseLanguage(R.id.language_english);
        // Releases the held 4013 reply only after the switch. The test then needs the recreated
        // main screen to show the chooser again.
        held.countDown();
        host.waitForScreen(MainActivity.class, 8000);
        assertTrue(host.waitFor(() -> host.find(R.id.man) != null, 5000));
    }

    // ---- B3: SMS binding and login ----

    /** B1 without a mobile, B3 type "1": code with its countdown, confirm, man_bind_mobile, the pairing page. */
    @Test
    public void newManBindsHisMobileBySmsCode() throws Exception {
        // Without a saved session the app has no mobile, so tapping "man" opens the SMS binding
        // screen rather than the confirm dialog.
        Host.guideSeen();
        Host host = toMainScreen();
        host.click(R.id.man);
        manBindMobileActivity bind = host.waitForScreen(manBindMobileActivity.class, 3000);
        assertEquals("1", bind.getIntent().getStringExtra("type"));
        host.type(R.id.etMobile, "13900001002");
        smsCode(host, R.id.btnGetCode, "13900001002", R.id.etCheckcode);
        // Right after the code is sent, the button shows a countdown between 50s and 59s, for
        // example "59s".
        assertTrue(host.waitFor(() -> host.shown(R.id.btnGetCode).matches("5\\ds"), 3000));
        host.click(R.id.btnBindMobile);
        // Confirming the code shows the male success text in a dialog; btnBind closes it and
        // returns to the main screen.
        assertEquals(text(R.string.male_success_after), host.shown(R.id.tvContext));
        host.click(R.id.btnBind);
        host.waitForScreen(MainActivity.class, 5000);
        assertNotNull(child(PairingFragment.class));
        assertEquals("13900001002", app().getMobile());
        assertEquals(1, serverMember("13900001002").get("sex").getAsInt());
    }

    /** B3 type "1" with a woman's mobile: 4013, the second popup clears her gender, the phone becomes her (a man). */
    @Test
    public void manBindingAWomansMobileAsksToClearHerGender() {
        Host.guideSeen();
        Host host = toMainScreen();
        host.click(R.id.man);
        host.waitForScreen(manBindMobileActivity.class, 3000);
        // This mobile belongs to member 9001, a woman. The following tests expect her member id
        // and sex 2 for it.
        host.type(R.id.etMobile, "13900009001");
        smsCode(host, R.id.btnGetCode, "13900009001", R.id.etCheckcode);
        host.click(R.id.btnBindMobile);
        // The first btnBind closes the success dialog. The second popup then names her former
        // gender, and the last btnBind accepts clearing it.
        host.click(R.id.btnBind);
        assertTrue(host.waitFor(() -> host.find(R.id.tvTitle) != null
                && text(R.string.gender_last_female).equals(host.shown(R.id.tvTitle)), 5000));
        host.click(R.id.btnBind);
        host.waitForScreen(MainActivity.class, 5000);
        assertEquals(9001, app().getMemberId());
        assertEquals(1, app().getSex());
        assertNotNull(child(PairingFragment.class));
    }

    /** B3 type "2": the phone of member 9003 without a login; SMS login, the member reloaded, I-space. */
    @Test
    public void smsLoginReloadsTheMember() {
        Host.guideSeen();
        // Seeds the device id of member 9003's phone without a token, so launching opens the SMS
        // login (type "2") instead of the main screen.
        PrefsUtil.putString(app(), IntentKeys.DEVICE_ID_KEY, "seed-phone-9003");
        Host host = Host.launch();
        host.waitForScreen(manBindMobileActivity.class, 8000);
        host.type(R.id.etMobile, "13900009003");
        smsCode(host, R.id.btnGetCode, "13900009003", R.id.etCheckcode);
        host.click(R.id.btnBindMobile);
        host.waitForScreen(MainActivity.class, 5000);
        assertTrue(toasted(host, R.string.check_login_success));
        assertFalse(app().getToken().isEmpty());
        assertEquals(9003, app().getMemberId());
        assertTrue(host.waitFor(() -> child(IspaceFragment.class) != null, 3000));
    }

    /** B3 type "2": empty fields, a wrong code, then an unregistered mobile (the account reset, the sex chooser). */
    @Test
    public void smsLoginRefusesEmptyFieldsWrongCodeAndUnregisteredMobile() {
        Host.guideSeen();
        PrefsUtil.putString(app(), IntentKeys.DEVICE_ID_KEY, "seed-phone-9003");
        Host host = Host.launch();
        host.waitForScreen(manBindMobileActivity.class, 8000);
        // Each refusal is checked at once, with no wait, so these checks happen before any request
        // is sent.
        host.type(R.id.etMobile, "");
        host.click(R.id.btnGetCode);
        assertEquals(text(R.string.input_mobile), ShadowToast.getTextOfLatestToast());
        host.type(R.id.etMobile, "13900001003");
        host.click(R.id.btnBindMobile);
        assertEquals(text(R.string.input_sms_code), ShadowToast.getTextOfLatestToast());

        host.click(R.id.btnGetCode);
        // wrongCode also waits until the server has made the code requested just before.
        host.type(R.id.etCheckcode, wrongCode(host, "13900001003"));
        host.click(R.id.btnBindMobile);
        assertTrue(toasted(host, R.string.sms_code_error));
        // The login screen must still be the current one after the refusal.
        host.current(manBindMobileActivity.class);

        // The right code for a mobile no member owns logs nobody in. The app keeps the mobile,
        // resets sex to 0 and shows the chooser.
        host.type(R.id.etCheckcode, AccountRoutes.lastSmsCode("13900001003"));
        host.click(R.id.btnBindMobile);
        host.waitForScreen(MainActivity.class, 5000);
        assertTrue(toasted(host, R.string.mobile_not_registered));
        assertEquals("13900001003", app().getMobile());
        assertEquals(0, app().getSex());
        assertTrue(host.waitFor(() -> child(SetSexFragment.class) != null, 3000));
    }

    // ---- B4, B5, B6: the woman's mobile and device code ----

    /** B2 without a mobile, B4, B5: mobile by SMS code, the device-code screen, a free code closes both screens. */
    @Test
    public void newWomanBindsHerMobileThenHerDevice() throws Exception {
        Host.guideSeen();
        Host host = toMainScreen();
        host.click(R.id.women);
        host.waitForScreen(BindEquipmentActivity.class, 3000);
        host.type(R.id.etMobile, "13900001006");
        host.click(R.id.btnGetCode);
        assertTrue(host.waitFor(() -> AccountRoutes.lastSmsCode("13900001006") != null, 5000));
        EditText code = host.find(R.id.etCheckcode);
        // Typing the code plus one extra digit, one key per step, tests when the check is sent.
        // The check goes out when the field first holds a whole code, not on each key.
        for (char c : (AccountRoutes.lastSmsCode("13900001006") + "7").toCharArray()) {
            code.append(String.valueOf(c));      // typed key by key, one too many: checked once, when the code is complete
            host.step();
        }
        EquipmentCodeSetActivity codes = host.waitForScreen(EquipmentCodeSetActivity.class, 5000);
        host.run(500);
        // Exactly one checksmscode call and no error toast show that the extra key did not send a
        // second check.
        assertEquals(1, Collections.frequency(backend.calls, "/api/Neteasyyx/checksmscode"));
        assertEquals(1, codes.getIntent().getIntExtra("type", 0));
        assertFalse(ShadowToast.showedToast(text(R.string.sms_code_error)));
        assertEquals(2, app().getSex());
        // A code nobody has bound yet binds the device. It is then stored in the app and in the
        // server's bindinfo.
        host.type(R.id.etEqcode, "XQB00103");
        host.click(R.id.btnNext);
        host.waitForScreen(MainActivity.class, 5000);
        assertEquals("XQB00103", app().getProductCode());
        assertEquals("XQB00103", serverMember("13900001006").getAsJsonObject("bindinfo").get("product_code").getAsString());
        assertNotNull(child(IspaceFragment.class));
    }

    /** B4: a wrong code is refused; a man's mobile asks to clear his gender, then that member comes back as a woman. */
    @Test
    public void womanBindingAMansMobileAsksToClearHisGender() {
        Host.guideSeen();
        Host host = toMainScreen();
        host.click(R.id.women);
        host.waitForScreen(BindEquipmentActivity.class, 3000);
        host.type(R.id.etMobile, "13900009002");
        host.click(R.id.btnGetCode);
        // There is no button tap here: a wrong code is checked as soon as it is typed in full.
        host.type(R.id.etCheckcode, wrongCode(host, "13900009002"));
        assertTrue(toasted(host, R.string.sms_code_error));
        host.current(BindEquipmentActivity.class);

        host.type(R.id.etCheckcode, AccountRoutes.lastSmsCode("13900009002"));
        // The right code for a man's mobile opens a popup whose title names his former gender.
        // btnBind then takes that member over as a woman.
        assertTrue(host.waitFor(() -> host.find(R.id.btnBind) != null, 5000));
        assertEquals(text(R.string.gender_last_male), host.shown(R.id.tvTitle));
        host.click(R.id.btnBind);
        host.waitForScreen(MainActivity.class, 5000);
        assertEquals(9002, app().getMemberId());
        assertEquals(2, app().getSex());
    }

    /** B5: empty code refused; each bindproduct answer shows its message; the screen stays until a code binds. */
    @Test
    public void deviceCodeRepliesShowTheirMessages() throws Exception {
        Host host = toDeviceCodeScreen("13900001005");
        host.click(R.id.btnNext);
        assertEquals(text(R.string.input_device_code_low), ShadowToast.getTextOfLatestToast());

        // the same member bound XQB00104 from another phone
        backend.call("/api/member/bindproduct", app().getMemberId(), "params", Backend.encode("{\"member_id\":\""
                + app().getMemberId() + "\",\"product_code\":\"XQB00104\",\"mobile\":\"13900001005\",\"sex\":2}"));

        // Each code is paired with the message at the same index: a malformed code, an unknown
        // code, a code held by another member, and this member's own code bound elsewhere.
        String[] codes = {"ab", "XQB09999", "XQB00101", "XQB00104"};
        int[] messages = {R.string.binding_code_error, R.string.search_binding_code_error,
                R.string.binding_code_already, R.string.myself_binding_code_already};
        for (int i = 0; i < codes.length; i++) {
            host.type(R.id.etEqcode, codes[i]);
            host.click(R.id.btnNext);
            assertTrue(codes[i], toasted(host, messages[i]));
            // After every refusal, btnNext is enabled again and the screen stays, so the next code
            // can be tried.
            assertTrue(host.find(R.id.btnNext).isEnabled());
        }
        host.current(EquipmentCodeSetActivity.class);
    }

    /** B6: the scanner asks for the camera, decodes a QR code in a frame, and the code lands in the field. */
    @Test
    public void scannedQrCodeLandsInTheCodeField() throws Exception {
        Host host = toDeviceCodeScreen("13900001007");
        host.click(R.id.btnScaneqcode);
        CaptureActivity capture = host.waitForScreen(CaptureActivity.class, 3000);
        // The last permission asked when the scanner opens must be the camera.
        assertEquals(Manifest.permission.CAMERA, host.permissionsAsked.get(host.permissionsAsked.size() - 1));

        Bitmap blank = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        // A blank white frame decodes to nothing and returns false. A frame holding a QR code
        // returns true and closes the scanner.
        assertFalse(capture.onFrame(blank));
        assertTrue(capture.onFrame(qrFrame("XQB00105")));
        host.waitForScreen(EquipmentCodeSetActivity.class, 3000);
        assertEquals("XQB00105", host.shown(R.id.etEqcode));
    }

    // ---- B7, B8, B9 ----

    /** B7: the agreement line of the SMS screen opens the licence page. */
    @Test
    public void agreementOpensTheLicencePage() {
        Host.guideSeen();
        Host host = toMainScreen();
        host.click(R.id.man);
        host.waitForScreen(manBindMobileActivity.class, 3000);
        // tvTs is the agreement line; it opens BannerActivity with the licence address.
        host.click(R.id.tvTs);
        BannerActivity page = host.waitForScreen(BannerActivity.class, 3000);
        assertEquals("https://m.appvendor.example/mob/license", page.getIntent().getStringExtra("imageurl"));
        // The extra defaults to true here, so a false result shows the screen set it to false on
        // purpose.
        assertFalse(page.getIntent().getBooleanExtra("isshowlanguage", true));
    }

    /** B8 from the pairing page: empty code refused, wrong code keeps the account, right code unbinds. */
    @Test
    public void manUnbindsFromThePairingPage() throws Exception {
        // The saved token and the mobile of member 9002, a man, open the pairing page, where
        // btnUNBind starts the unbind dialog.
        Host.savedSession("phone-b8", "13900009002", "token");
        Host host = toMainScreen();
        host.click(R.id.btnUNBind);
        assertEquals("13900009002", host.shown(R.id.etMobile));
        host.click(R.id.btnOk);
        assertEquals(text(R.string.input_sms_code), ShadowToast.getTextOfLatestToast());

        host.click(R.id.btnGetcode);
        host.type(R.id.etCheckCode, wrongCode(host, "13900009002"));
        host.click(R.id.btnOk);
        // The wrong code gets 1 s to be answered. The mobile must stay bound and the dialog open.
        host.run(1000);
        assertEquals("13900009002", app().getMobile());
        assertNotNull(host.find(R.id.btnOk));

        host.type(R.id.etCheckCode, AccountRoutes.lastSmsCode("13900009002"));
        host.click(R.id.btnOk);
        assertTrue(toasted(host, R.string.unbundling_success));
        assertNull(host.find(R.id.btnOk));
        assertEquals("", app().getToken());
        assertTrue(host.waitFor(() -> child(SetSexFragment.class) != null, 3000));
        // Once the right code is accepted, the server no longer maps the mobile to any member (0).
        assertEquals(0, AccountRoutes.memberIdByMobile(backend, "13900009002"));
    }

    /** B8 from I-space: the woman's device is freed on the server and the sex chooser shows. */
    @Test
    public void womanUnbindsFromISpace() throws Exception {
        Host.savedSession("phone-b8w", "13900009001", "token");
        Host host = toMainScreen();
        host.click(R.id.btnUNBind);
        smsCode(host, R.id.btnGetcode, "13900009001", R.id.etCheckCode);
        host.click(R.id.btnOk);
        assertTrue(toasted(host, R.string.unbundling_success));
        // Unbinding a woman also clears the product code in the app.
        assertNull(app().getProductCode());
        assertTrue(host.waitFor(() -> child(SetSexFragment.class) != null, 3000));
        assertEquals(0, AccountRoutes.memberIdByMobile(backend, "13900009001"));
    }

    /** B9: the hidden "男生点我" button: set_sex 1 on the server, then the SMS binding as a man. */
    @Test
    public void hiddenMaleButtonSetsSexOne() throws Exception {
        Host host = toDeviceCodeScreen("13900001008");
        EquipmentCodeSetActivity codes = host.current(EquipmentCodeSetActivity.class);
        // The top bar's right button is the hidden male switch; tapping it closes the device-code
        // screen for good.
        host.click(codes.topBar.rightButton);
        manBindMobileActivity bind = host.waitForScreen(manBindMobileActivity.class, 5000);
        assertEquals("1", bind.getIntent().getStringExtra("type"));
        assertTrue(codes.isDestroyed());
        assertEquals(1, app().getSex());
        assertEquals(1, serverMember("13900001008").get("sex").getAsInt());
    }

    // ---- B10: the account bound on another phone ----

    /** B10: errcode 4 on the SMS check resets the account, MemberSync re-identifies the phone, the dialog closes. */
    @Test
    public void accountBoundElsewhereResetsAndReidentifies() {
        Host.savedSession("phone-b10", "13900009002", "token");
        Host host = toMainScreen();
        host.click(R.id.btnUNBind);
        smsCode(host, R.id.btnGetcode, "13900009002", R.id.etCheckCode);
        // The account is moved to another phone after the code is made but before OK, so the SMS
        // check is what meets the errcode 4.
        AccountRoutes.bindElsewhere(9002);
        host.click(R.id.btnOk);
        assertTrue(toasted(host, R.string.binding_other_already));
        // Waits for MemberSync to give the phone a new member id.
        assertTrue(host.waitFor(() -> app().getMemberId() != 9002, 5000));
        Backend.Request sync = backend.lastRequests.get("/api/member/getmemberid");
        // The re-identify request still sends the old member id in its authorization header. Its
        // uuid is this phone's saved device id, and its flag is checked with flagMatches rather
        // than compared as a string.
        assertEquals("9002", sync.headers.get("authorization"));
        assertEquals("phone-b10", sync.param("uuid"));
        assertTrue(Backend.flagMatches(sync.param("flag"), "uuid=phone-b10"));
        assertNotEquals(0, app().getMemberId());
        assertEquals("", app().getMobile());
        assertNull(host.find(R.id.btnOk));
        assertNotNull(child(SetSexFragment.class));
    }

    /** B10 from I-space: errcode 4 on the SMS check resets the account, re-identifies the phone, closes the dialog. */
    @Test
    public void accountBoundElsewhereSeenFromISpace() {
        Host.savedSession("phone-b10w", "13900009001", "token");
        Host host = toMainScreen();
        host.click(R.id.btnUNBind);
        smsCode(host, R.id.btnGetcode, "13900009001", R.id.etCheckCode);
        AccountRoutes.bindElsewhere(9001);
        host.click(R.id.btnOk);
        assertTrue(toasted(host, R.string.binding_other_already));
        // Both conditions are needed, so a member id merely reset to 0 does not end the wait.
        assertTrue(host.waitFor(() -> app().getMemberId() != 9001 && app().getMemberId() != 0, 5000));
        assertEquals("phone-b10w", backend.lastRequests.get("/api/member/getmemberid").param("uuid"));
        assertNull(app().getProductCode());
        assertNull(host.find(R.id.btnOk));
        assertTrue(host.waitFor(() -> child(SetSexFragment.class) != null, 3000));
    }
}
