/*
 * Runs calls end to end under Robolectric, with two users in one chat, each on their own
 * NativeActivity. open launches a user's screen, and ring and connect then alternate turns between
 * the two screens until the callee sees the incoming call and both screens show a timer. finish
 * keeps running the main looper until it stays idle across several real-time checks, because work
 * can keep arriving after a single idle. callView and shows find the call dialog over a given
 * activity and search its text by regex. The tests check the offer's Opus lines, the proximity
 * wake lock with the camera on, a ringing call that the caller ends, and an unanswered call timing
 * out.
 */
package local.shum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.TextView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * Job 7: calls between two users, each on a NativeActivity whose NativeCalls signals through the
 * server. Both screens share this JVM's one CookieManager, so each has turns: its poll falls due
 * while the cookie is its own user's, and its requests finish before the other's turn.
 */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {
  private JSONObject caller;
  private JSONObject callee;
  private String chat;
  /**
   * Kept so that close can tear down whichever screens a test opened. Either one stays null when a
   * test opens only one side.
   */
  private ActivityController<NativeActivity> callerScreen;
  private ActivityController<NativeActivity> calleeScreen;

  @Before
  public void signIn() throws Exception {
    // Granted for every test before any screen starts a call.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    caller = Served.login("Ирина " + System.nanoTime());
    callee = Served.login("Кирилл " + System.nanoTime());
    chat = Served.chat(caller, callee);
  }

  @After
  public void close() {
    // Each screen that was opened is paused, stopped and destroyed so its polling ends. The
    // cookies are then cleared so the next test starts signed out.
    for (var screen : new ActivityController<?>[] {callerScreen, calleeScreen}) {
      if (screen != null) screen.pause().stop().destroy();
    }
    CookieManager.getInstance().removeAllCookies(null);
  }

  private ActivityController<NativeActivity> open(JSONObject user) throws Exception {
    // The cookie must be this user's while setup runs, because the screen's first requests go out
    // then. finish lets them complete before the cookie changes.
    CookieManager.getInstance().setCookie(Served.ORIGIN, user.getString("cookie"));
    var screen = Robolectric.buildActivity(NativeActivity.class, NativeActivityTest.opening(chat)).setup();
    finish();
    return screen;
  }

  /** Runs the main looper until it has had nothing to do for a while. */
  private static void finish() throws InterruptedException {
    // Eight idle checks in a row, 40 ms apart (about 320 ms of quiet), count as finished. Any
    // pending work resets the count to zero and is run. Real sleeps give other threads time to
    // post their results.
    for (int still = 0; still < 8; ) {
      Thread.sleep(40);
      if (shadowOf(Looper.getMainLooper()).isIdle()) still++;
      else {
        still = 0;
        shadowOf(Looper.getMainLooper()).idle();
      }
    }
  }

  /** Half a second of the user's screen: its poll falls due once a second. */
  private static void turn(JSONObject user) throws Exception {
    CookieManager.getInstance().setCookie(Served.ORIGIN, user.getString("cookie"));
    // idleFor moves the looper clock on by 500 ms, so two turns of the same user make that
    // screen's one-second poll fall due. finish then completes its requests while the cookie is
    // still this user's.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    finish();
  }

  /** The call screen shown over activity, or null. */
  private static Dialog callView(Activity activity) {
    // A dialog's context wraps its activity, so the base context is compared to pick this screen's
    // dialog when both screens show one.
    return ShadowDialog.getShownDialogs().stream()
        .filter(dialog -> ((ContextWrapper) dialog.getContext()).getBaseContext() == activity && dialog.isShowing())
        .findFirst().orElse(null);
  }

  private static boolean shows(Activity activity, String pattern) {
    Dialog view = callView(activity);
    return view != null && shows(view.getWindow().getDecorView(), pattern);
  }

  private static boolean shows(View view, String pattern) {
    // Only shown TextViews count, and String.matches needs the whole text to match. For example,
    // "\\d+:\\d\\d" matches "0:05" but not "Call 0:05".
    if (view instanceof TextView text && view.isShown() && text.getText().toString().matches(pattern)) return true;
    if (view instanceof ViewGroup group) {
      for (int index = 0; index < group.getChildCount(); index++) {
        if (shows(group.getChildAt(index), pattern)) return true;
      }
    }
    return false;
  }

  private void call() throws Exception {
    // The call button's requests go out with whatever cookie is set, so it is switched to the
    // caller's first.
    CookieManager.getInstance().setCookie(Served.ORIGIN, caller.getString("cookie"));
    NativeActivityTest.described(callerScreen.get().getWindow().getDecorView(), "Аудиозвонок").get(0).performClick();
    finish();
  }

  /** Opens both users' screens and has the caller ring the callee. */
  private void ring() throws Exception {
    // The caller's screen gets a turn before the callee's opens, so its first requests finish
    // under the caller's cookie.
    callerScreen = open(caller);
    turn(caller);
    calleeScreen = open(callee);
    call();
  }

  @Test
  public void twoScreensConnectAndTheOfferCarriesOpusSettingsOnItsOwnLine() throws Exception {
    ring();
    String offer = Served.api(callee, "calls/current", null).getJSONObject("offer").getString("sdp");
    // Needs an Opus rtpmap line for 48 kHz stereo, followed directly by an fmtp line for the same
    // payload type (backreference \1) that begins with minptime=10, both ending in CRLF. For
    // example, payload 111 needs "a=fmtp:111 minptime=10;…" on the next line. The check on the
    // following line rules out a doubled carriage return.
    assertTrue(offer, offer.matches("(?s).*\r\na=rtpmap:(\\d+) opus/48000/2\r\na=fmtp:\\1 minptime=10;[^\r\n]*\r\n.*"));
    assertFalse(offer.contains("\r\r"));
    connect();
    assertEquals("connected", Served.api(caller, "calls/current", null).getString("status"));
  }

  /** The callee answers the ringing call, and both screens run until each shows the call timer. */
  private void connect() throws Exception {
    // Up to 20 rounds of one turn each, about 20 seconds of looper time, for the callee's poll to
    // show the ringing call. The accept click that follows relies on the call dialog being
    // present.
    for (int step = 0; step < 20 && !shows(calleeScreen.get(), "Входящий звонок"); step++) {
      turn(caller);
      turn(callee);
    }
    NativeActivityTest.described(callView(calleeScreen.get()).getWindow().getDecorView(), "Принять звонок")
        .get(0).performClick();
    finish();
    // The loop stops once both screens show a minutes:seconds timer such as 0:07. If the 20 rounds
    // run out first, the asserts that follow fail.
    for (int step = 0; step < 20 && !(shows(callerScreen.get(), "\\d+:\\d\\d")
        && shows(calleeScreen.get(), "\\d+:\\d\\d")); step++) {
      turn(caller);
      turn(callee);
    }
    assertTrue(shows(callerScreen.get(), "\\d+:\\d\\d"));
    assertTrue(shows(calleeScreen.get(), "\\d+:\\d\\d"));
  }

  @Test
  public void hangingUpWithTheCameraOnLeavesTheProximityLockReleased() throws Exception {
    ring();
    connect();
    var application = RuntimeEnvironment.getApplication();
    // Proximity locks are reported as supported, so that the next turn can show the caller's
    // screen holding one during the audio call.
    shadowOf(application.getSystemService(PowerManager.class))
        .setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true);
    turn(caller);
    // The proximity lock is taken to be the most recently created wake lock.
    PowerManager.WakeLock proximity = ShadowPowerManager.getLatestWakeLock();
    assertTrue(proximity.isHeld());
    // A camera and the CAMERA grant let the camera button actually turn the camera on.
    shadowOf(application.getSystemService(CameraManager.class))
        .addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
    shadowOf(application).grantPermissions(Manifest.permission.CAMERA);
    View view = callView(callerScreen.get()).getWindow().getDecorView();
    NativeActivityTest.described(view, "Включить камеру").get(0).performClick();
    finish();
    // Turning the camera on releases the proximity lock, and ending the call afterwards must not
    // take it again.
    assertFalse(proximity.isHeld());
    NativeActivityTest.described(view, "Завершить звонок").get(0).performClick();
    finish();
    assertNull(callView(callerScreen.get()));
    assertFalse(proximity.isHeld());
  }

  @Test
  public void anIncomingCallRingsUntilTheCallerEndsIt() throws Exception {
    calleeScreen = open(callee);
    // The call is started directly through the API with a minimal offer, so only the callee's
    // screen runs and only its cookie needs to be set.
    JSONObject ringing = Served.api(caller, "calls/start", new JSONObject()
        .put("recipient", callee.getString("user")).put("mode", "video")
        .put("offer", new JSONObject().put("type", "offer").put("sdp", "v=0")));
    // Four turns give the callee's screen two seconds of looper time to pick up the call.
    for (int step = 0; step < 4; step++) turn(callee);
    assertTrue(shows(calleeScreen.get(), "Входящий видеозвонок"));
    Served.api(caller, "calls/update", new JSONObject().put("id", ringing.getString("id")).put("action", "end"));
    for (int step = 0; step < 4; step++) turn(callee);
    assertNull(callView(calleeScreen.get()));
  }

  @Test
  public void anUnansweredCallClosesAfterItsTimeout() throws Exception {
    callerScreen = open(caller);
    call();
    // Only the caller's screen runs here, so its polls may fall due together.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));
    finish();
    // The call is still ringing on the caller's screen after 45 seconds and gone three seconds
    // later, so the timeout falls between those two points.
    assertTrue(shows(callerScreen.get(), "Вызываем…"));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    finish();
    assertNull(callView(callerScreen.get()));
    // The callee can still read a call id from calls/current after the caller's screen has closed.
    assertNotNull(Served.api(callee, "calls/current", null).optString("id", null));
  }
}
