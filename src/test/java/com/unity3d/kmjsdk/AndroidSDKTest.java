/*
 * Exercises the static bridge classes AndroidSDK, DevicezInfoTools and SDKOkSpin from a plain
 * Robolectric Activity, registered in setUp as the game's activity under package com.example.game.
 * Results reach the game through an SdkListen that records code:message strings and asserts it
 * runs on the main thread. Tests therefore idle the main looper before reading calls. Device
 * checks are steered by writing Settings values and shadow state, sign-in and sharing are checked
 * through the intents started on the activity, and the last test initialises the SDK through the
 * bridge and follows the pages it starts.
 */
package com.unity3d.kmjsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.accessibility.AccessibilityManager;
import android.widget.Toast;

import com.dorrezo.space.ApiMngr;
import com.dorrezo.space.CoreTestBase;
import com.dorrezo.space.backend.BackendStub;
import com.dorrezo.space.component.GWebActivity;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.api.Status;
import com.unity3d.kmjsdk.DeviceInfo.AccessibilityChecker;
import com.unity3d.kmjsdk.DeviceInfo.AdbChecker;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The Unity bridge as a Unity game calls it, from an Activity standing where Unity's is. */
@RunWith(RobolectricTestRunner.class)
public class AndroidSDKTest extends CoreTestBase {
    private Activity activity;
    private final List<String> calls = new ArrayList<>();
    /**
     * If the main-thread assert fails, it throws inside whatever runs the callback, so an
     * off-thread delivery fails the test.
     */
    private final SdkListen listen = (code, msg) -> {
        assertTrue(Looper.myLooper() == Looper.getMainLooper());
        calls.add(code + ":" + msg);
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AndroidSDK.SetUnityActivity(activity, "com.example.game");
        DevicezInfoTools.SetUnityActivity(activity);
        // mGoogle is static and would otherwise carry over from an earlier test, so it is cleared
        // here.
        AndroidSDK.mGoogle = null;
    }

    private static void idle() {
        // Runs the main-looper tasks that fall due within 10 ms, enough for the posted callbacks
        // these tests wait on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    @Test
    public void deviceinfoReportsFiveFieldsAndFollowsSettings() throws Exception {
        // Exactly five fields: vpn and assist are the strings 0 or 1, while dev is a JSON boolean,
        // so each comparison uses the matching type.
        JSONObject info = new JSONObject(AndroidSDK.Deviceinfo());
        assertEquals(5, info.length());
        assertTrue(info.get("root") instanceof String);
        assertEquals("0", info.get("vpn"));
        assertEquals("0", info.get("assist"));
        assertEquals(Boolean.FALSE, info.get("dev"));
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), info.get("os_version"));

        // After developer settings are enabled and an accessibility service of com.example.game
        // appears in the enabled list, dev reads true and assist reads 1.
        Settings.Global.putInt(activity.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1);
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.other/.Svc:com.example.game/com.example.game.Helper");
        info = new JSONObject(AndroidSDK.Deviceinfo());
        assertEquals(Boolean.TRUE, info.get("dev"));
        assertEquals("1", info.get("assist"));
        // A prefix of the enabled package does not match, so com.example finds no service even
        // though com.example.game has one.
        assertFalse(AccessibilityChecker.isAccessibilityServiceEnabled(activity, "com.example"));

        assertFalse(AdbChecker.isAdbEnabled(activity));
        // The ADB check reads Settings.Global.ADB_ENABLED, which is unset at first here and reads
        // as off.
        Settings.Global.putInt(activity.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        assertTrue(AdbChecker.isAdbEnabled(activity));
    }

    @Test
    public void googleLoginStartsSignInAndReportsOnlySuccess() throws Exception {
        // Sign-in starts the hub activity for result with request code 1001. The test feeds
        // results back through onActivityResult itself, as intents carrying the status and account
        // extras.
        AndroidSDK.GoogleLogin("web-client-id", listen);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1001, started.requestCode);
        assertEquals(SignInHubActivity.class.getName(), started.intent.getComponent().getClassName());

        // A cancelled status produces no callback at all, so only success is reported.
        Intent failed = new Intent().putExtra("googleSignInStatus", Status.RESULT_CANCELED);
        AndroidSDK.onActivityResult(1001, failed);
        idle();
        assertTrue(calls.isEmpty());

        // The account is built through the library's own factory method, since no real sign-in
        // flow runs.
        GoogleSignInAccount account = GoogleSignInAccount.zaa("42", "id-token", "a@b.c", "Ann",
                "Ann", "Lee", Uri.parse("https://a/p.png"), Long.MAX_VALUE, "42", Collections.emptySet());
        Intent ok = new Intent().putExtra("googleSignInStatus", Status.RESULT_SUCCESS)
                .putExtra("googleSignInAccount", account);
        // The same successful intent under request code 1002 is ignored; only 1001 is handled.
        AndroidSDK.onActivityResult(1002, ok);
        idle();
        assertTrue(calls.isEmpty());
        AndroidSDK.onActivityResult(1001, ok);
        idle();
        // Success gives one call with code 1; substring(2) drops the 1: prefix to leave the JSON
        // of id, token, name and avatarUrl, with no autocode field.
        assertEquals(1, calls.size());
        assertTrue(calls.get(0).startsWith("1:"));
        JSONObject fields = new JSONObject(calls.get(0).substring(2));
        assertEquals("42", fields.optString("id"));
        assertEquals("id-token", fields.optString("token"));
        assertEquals("Ann", fields.optString("name"));
        assertEquals("https://a/p.png", fields.optString("avatarUrl"));
        assertFalse(fields.has("autocode"));
    }

    @Test
    public void shareTextStartsAShareOfTheText() {
        // The text travels as an ACTION_SEND text/plain intent wrapped in a chooser.
        AndroidSDK.ShareText("hello");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("hello", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void vibrationAndToast() {
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // safeVibrate takes milliseconds. AdvancedVibration plays a four-entry pattern once, since
        // a repeat index of -1 means no repeat.
        AndroidSDK.safeVibrate(250);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(250, shadowOf(vibrator).getMilliseconds());

        AndroidSDK.AdvancedVibration();
        assertEquals(4, shadowOf(vibrator).getPattern().length);
        assertEquals(-1, shadowOf(vibrator).getRepeat());

        // The second argument chooses the length: true gives LENGTH_SHORT and false gives
        // LENGTH_LONG.
        AndroidSDK.Toast("short", true);
        assertEquals("short", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
        AndroidSDK.Toast("long", false);
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void testCallbackArrivesLaterOnTheMainThread() {
        // The callback is posted rather than called inline, so nothing is recorded until the
        // looper idles; then code 10 arrives with kmjcallback.
        DevicezInfoTools.TestKmjTestKmjCallbackCallback(listen);
        assertTrue(calls.isEmpty());
        idle();
        assertEquals(Collections.singletonList("10:kmjcallback"), calls);
    }

    @Test
    public void devicezInfoToolsChecks() {
        // isAccessibilityEnabled follows the manager's enabled flag. isSpecificServiceEnabled
        // matches the short package/.Class form against the enabled service list, so another class
        // in the same package does not match.
        AccessibilityManager am = (AccessibilityManager) activity.getSystemService(Context.ACCESSIBILITY_SERVICE);
        assertFalse(DevicezInfoTools.isAccessibilityEnabled());
        shadowOf(am).setEnabled(true);
        assertTrue(DevicezInfoTools.isAccessibilityEnabled());

        AccessibilityServiceInfo service = new AccessibilityServiceInfo();
        service.setComponentName(new ComponentName("com.tool", "com.tool.Clicker"));
        shadowOf(am).setEnabledAccessibilityServiceList(Collections.singletonList(service));
        assertTrue(DevicezInfoTools.isSpecificServiceEnabled("com.tool/.Clicker"));
        assertFalse(DevicezInfoTools.isSpecificServiceEnabled("com.tool/.Other"));

        ShadowBuild.setTags("test-keys");
        // With test-keys build tags, IsRoot returns the string 1 rather than a boolean.
        assertEquals("1", DevicezInfoTools.IsRoot());
    }

    @Test
    public void okSpinCallsGoThroughTheSdk() {
        AndroidSDK.InitOkSpin(BackendStub.APP_KEY, true, "gspace-1");
        // Init finishes asynchronously, so the test polls for up to ten seconds for the
        // onInitSuccess line before checking ApiMngr.
        assertTrue(waitUntil(10_000L, () -> okSpinLog().contains("onInitSuccess: ")));
        assertTrue(ApiMngr.INSTANCE.isInit());

        assertTrue(AndroidSDK.OkSpinIsReady());
        // The show call opens the placement given at init, passed to GWebActivity as the
        // PlacementId extra.
        AndroidSDK.ShowOkSpin();
        assertEquals("gspace-1", nextPage().getStringExtra("PlacementId"));

        // The one id serves both kinds: a GSpace id is ready but opens no interstitial.
        assertTrue(AndroidSDK.OkSpinInterIsReady());
        // The failure is reported only as a logged onInterstitialOpenFailed line, which the test
        // reads after idling the looper.
        AndroidSDK.ShowOkSpinInterial();
        idle();
        assertNull(nextPage());
        assertTrue(okSpinLog().contains("onInterstitialOpenFailed: "));

        // A second InitOkSpin with an interactive id changes the placement the show calls use, and
        // the page opens at once without another wait.
        AndroidSDK.InitOkSpin(BackendStub.APP_KEY, false, "interactive-1");
        AndroidSDK.ShowOkSpinInterial();
        assertEquals("interactive-1", nextPage().getStringExtra("PlacementId"));

        SDKOkSpin.SetConfig("player-9");
        // SetConfig sets the user id that ApiMngr reports.
        assertEquals("player-9", ApiMngr.INSTANCE.getUserId());
    }

    private static Intent nextPage() {
        // The next recorded start may be null, and any start that is not null must be a
        // GWebActivity.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(intent == null || GWebActivity.class.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    private static List<String> okSpinLog() {
        List<String> messages = new ArrayList<>();
        // Messages logged under the bridge's tag, in the order they were logged.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("unity.sdk.okspin:")) {
            messages.add(item.msg);
        }
        return messages;
    }
}
