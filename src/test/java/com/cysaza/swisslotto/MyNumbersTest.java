/*
 * Robolectric tests drive the MyNumbers Cordova plugin through a real MainActivity and its system
 * web view. Each test starts the activity and opens the JavaScript bridge. It then calls plugin
 * actions the way the page would and reads back the last JavaScript statement the plugin made the
 * web view run. Phone, account and package state is faked through Robolectric shadows before a
 * call. Add-on results are faked by sending the broadcast the plugin listens for, so
 * addEventListener must run before a broadcast for anything to reach the page.
 */
package com.cysaza.swisslotto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.webkit.JsPromptResult;

import java.util.ArrayList;
import java.util.Arrays;

import com.cysaza.swisslotto3.crosswalk.MainActivity;

import org.apache.cordova.engine.SystemWebView;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class MyNumbersTest
{
    /**
     * The add-on package name is both the installed package checked by isMyNumbersInstalled and
     * the prefix of the class the plugin starts.
     */
    private static final String ADDON = "com.cysaza.swisslotto.addon.mynumbers";
    /**
     * Argument array for the runAction-style calls: one object whose intent and rpc fields the
     * tests expect to become the started component (ADDON, ADDON + ".Rpc").
     */
    private static final String OPTIONS = "[{\"intent\":\"" + ADDON + "\",\"rpc\":\"" + ADDON + ".Rpc\"}]";

    private Application app;
    private ActivityController<MainActivity> controller;
    /**
     * Every helper reads its answer from this view's shadow, which records only the most recent
     * evaluated JavaScript.
     */
    private SystemWebView page;

    /** Starts the app and enables the bridge as cordova.js does. */
    @Before
    public void startApp()
    {
        app = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // After setup, the bridge init prompt comes from the bundled page URL. Its result handler
        // does nothing because only the bridge state matters. Plugin answers are then delivered as
        // evaluated statements that exec and broadcast can read.
        page = controller.get().findViewById(100);
        shadowOf(page).getWebChromeClient().onJsPrompt(page, "file:///android_asset/www/index.html", "",
                "gap_init:3", new JsPromptResult(r -> { }));
    }

    @After
    public void closeApp()
    {
        // Destroying the activity lets the plugin drop its listeners. closingTheAppDropsListeners
        // does this itself and then calls startApp, so this teardown acts on the second
        // controller.
        controller.pause().stop().destroy();
    }

    /** Calls the plugin as cordova.exec does; answers the statement the page then runs. */
    private String exec(String action, String args)
    {
        // The callback id "cb" is the one every expected callbackFromNative string names. Idling
        // the main looper runs the plugin's queued work before the result is read. A call that
        // evaluates nothing new returns the previous statement, which the listener tests rely on.
        page.getCordovaWebView().getPluginManager().exec("MyNumbers", action, "cb", args);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(page).getLastEvaluatedJavascript();
    }

    /** The JSON object that a statement hands to the page. */
    private static JSONObject payload(String js) throws Exception
    {
        // Cuts from the first '{' to the last '}' inclusive, so a fireEvent statement yields its
        // event object. A statement without braces makes substring throw.
        return new JSONObject(js.substring(js.indexOf('{'), js.lastIndexOf('}') + 1));
    }

    private JSONObject mobileInformations() throws Exception
    {
        return payload(exec("getMobileInformations", "[]"));
    }

    @Test
    public void getMobileInformationsReadsPhoneAccountsAndVersion() throws Exception
    {
        // The permission is granted before the phone fields are set, so the plugin can read them.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        phone.setDeviceId("356938035643809");
        phone.setLine1Number("+41791234567");
        phone.setSimSerialNumber("8941000000000000001");
        phone.setNetworkOperatorName("Swisscom");
        // A single account of type com.google supplies the email field.
        shadowOf(AccountManager.get(app)).addAccount(new Account("anna@gmail.com", "com.google"));

        JSONObject r = mobileInformations();
        assertEquals("356938035643809", r.getString("did"));
        assertEquals("+41791234567", r.getString("ln"));
        assertEquals("8941000000000000001", r.getString("sim"));
        assertEquals("Swisscom", r.getString("on"));
        assertEquals("anna@gmail.com", r.getString("email"));
        assertEquals("35", r.getString("sdk"));
        assertEquals("3.0.0", r.getString("vn"));
        assertEquals(30000, r.getInt("vc"));
    }

    @Test
    public void getMobileInformationsFallsBack() throws Exception
    {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        // No line number is set here, so ln is expected to come from the voicemail number. With no
        // account at all, email falls back to a fixed address.
        phone.setVoiceMailNumber("+41862345678");
        JSONObject r = mobileInformations();
        assertEquals("+41862345678", r.getString("ln"));
        assertEquals("noreply@android.google.com", r.getString("email"));

        phone.setVoiceMailNumber(null);
        // An account whose name is not a phone number gives no ln. Removing all accounts first
        // makes the next, number-shaped account name the only candidate, and it becomes ln.
        shadowOf(AccountManager.get(app)).addAccount(new Account("WhatsApp", "com.whatsapp"));
        assertTrue(mobileInformations().isNull("ln"));
        shadowOf(AccountManager.get(app)).removeAllAccounts();
        shadowOf(AccountManager.get(app)).addAccount(new Account("+41793334455", "com.whatsapp"));
        assertEquals("+41793334455", mobileInformations().getString("ln"));
    }

    @Test
    public void isMyNumbersInstalledAnswersByPackage()
    {
        // Before the package is installed the call fails with an empty message; once a PackageInfo
        // for ADDON exists it succeeds with "OK".
        assertEquals("cordova.callbackFromNative('cb',false,9,[\"\"],false);", exec("isMyNumbersInstalled", "[]"));

        PackageInfo addon = new PackageInfo();
        addon.packageName = ADDON;
        shadowOf(app.getPackageManager()).installPackage(addon);
        assertEquals("cordova.callbackFromNative('cb',true,1,[\"OK\"],false);", exec("isMyNumbersInstalled", "[]"));
    }

    @Test
    public void runActionStartsTheAddon()
    {
        String js = exec("runAction", OPTIONS);

        // The component comes from the intent and rpc fields of OPTIONS, and the action is the
        // generic RUN action.
        Intent started = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals("android.intent.action.RUN", started.getAction());
        assertEquals(new ComponentName(ADDON, ADDON + ".Rpc"), started.getComponent());
        assertEquals("cordova.callbackFromNative('cb',true,1,[\"Success\"],false);", js);
    }

    @Test
    public void runActionForResultAndGetResultsStartForAResult()
    {
        // Both actions must start the same component for a result. A non-negative request code
        // shows a result is expected back.
        for (String action : new String[] { "runActionForResult", "getResults" })
        {
            exec(action, OPTIONS);
            ShadowActivity.IntentForResult started = shadowOf(controller.get()).getNextStartedActivityForResult();
            assertEquals(new ComponentName(ADDON, ADDON + ".Rpc"), started.intent.getComponent());
            assertTrue(started.requestCode >= 0);
        }
    }

    /** Sends the add-on's result broadcast: one row a list of strings [id, numbers, plus, star]. */
    private String broadcast(String game, String[]... rows)
    {
        ArrayList<ArrayList<String>> extra = new ArrayList<>();
        for (String[] row : rows)
        {
            // Each row is copied into its own ArrayList so the extra is a serializable nested
            // list.
            extra.add(new ArrayList<>(Arrays.asList(row)));
        }
        // The action and extra key both derive from the game. For example, "trio" gives action
        // "com.cysaza.swisslotto.events.trio" and key "rftrio".
        app.sendBroadcast(new Intent("com.cysaza.swisslotto.events." + game).putExtra("rf" + game, extra));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(page).getLastEvaluatedJavascript();
    }

    @Test
    public void addEventListenerFiresResultsInThePage()
    {
        exec("addEventListener", "[\"results\"]");

        // Traced row: id "7" becomes 7 and "3;12;19;27;33;41" is split on ';' into ints. Plus "5"
        // becomes 5 and the empty star is omitted. The result is itself a JSON string nested in
        // the event object, and type is the broadcast action.
        assertEquals("window.mynumbers.fireEvent( \"results\", {\"result\":\"{\\\"numbers\\\":[{\\\"id\\\":7,"
                + "\\\"numbers\\\":[3,12,19,27,33,41],\\\"plus\\\":5}]}\","
                + "\"type\":\"com.cysaza.swisslotto.events.swisslotto\"} );",
                broadcast("swisslotto", new String[] { "7", "3;12;19;27;33;41", "5", "" }));
    }

    @Test
    public void starsAreAnArrayOrAnInt() throws Exception
    {
        exec("addEventListener", "[\"results\"]");
        // A star "2;9" becomes the array [2,9] while a single "3" becomes the plain int 3. Empty
        // plus values are left out.
        String js = broadcast("euromillion", new String[] { "1", "5;17;23;38;44", "", "2;9" },
                new String[] { "2", "4;8;15;16;23", "", "3" });

        assertEquals("{\"numbers\":[{\"id\":1,\"numbers\":[5,17,23,38,44],\"star\":[2,9]},"
                + "{\"id\":2,\"numbers\":[4,8,15,16,23],\"star\":3}]}", payload(js).getString("result"));
    }

    @Test
    public void removeEventListenerSilencesThatName()
    {
        exec("addEventListener", "[\"results\"]");
        String removed = exec("removeEventListener", "[\"results\"]");

        // With no listener left, the broadcast evaluates nothing, so the last statement is still
        // the removeEventListener answer.
        assertEquals(removed, broadcast("trio", new String[] { "3", "1;2;3", "", "" }));
    }

    @Test
    public void eventNamesMustNotBeEmpty()
    {
        // Both calls reject an empty name with the same error.
        String error = "cordova.callbackFromNative('cb',false,9,[\"Event name null or empty.\"],false);";
        assertEquals(error, exec("addEventListener", "[\"\"]"));
        assertEquals(error, exec("removeEventListener", "[\"\"]"));
    }

    @Test
    public void closingTheAppDropsListeners()
    {
        exec("addEventListener", "[\"results\"]");
        // If the destroyed activity's listener survived, this broadcast would evaluate a fireEvent
        // and differ from the remove answer.
        controller.pause().stop().destroy();

        startApp();
        exec("addEventListener", "[\"results\"]");
        String removed = exec("removeEventListener", "[\"results\"]");
        assertEquals(removed, broadcast("joker", new String[] { "4", "1;2;3;4;5;6", "", "" }));
    }
}
