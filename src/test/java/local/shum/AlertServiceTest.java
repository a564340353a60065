/*
 * Tests AlertService against the server that Served signs in to, with two fresh users sharing one
 * chat. Each test stores a token and a cursor in the service's settings, starts the service
 * through Robolectric and waits with Served.settle until a notification on a given channel appears
 * or the cursor moves. The tests cover message and call notifications, the silence kept while
 * NativeActivity is visible, and the stop on a bad or missing token.
 */
package local.shum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Job 3: AlertService polls the events after its cursor and posts them. */
@RunWith(RobolectricTestRunner.class)
public class AlertServiceTest {
  private final NotificationManager manager =
      RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
  /**
   * The same preferences the service reads, so the test can plant a session before a start and
   * check the token and cursor the service leaves behind.
   */
  private final SharedPreferences settings = AlertService.settings(RuntimeEnvironment.getApplication());
  private ServiceController<AlertService> service;
  private JSONObject user;
  private JSONObject peer;
  private String chat;

  @Before
  public void signIn() throws Exception {
    // The nanoTime suffix makes every run sign in new users, so earlier runs leave no events
    // behind the cursor.
    user = Served.login("Дина " + System.nanoTime());
    peer = Served.login("Егор " + System.nanoTime());
    chat = Served.chat(peer, user);
  }

  @After
  public void stop() {
    // nativeVisible is static and would otherwise carry into the next test, where it would silence
    // notifications.
    AlertService.nativeVisible = false;
    if (service != null) service.destroy();
  }

  private void start(String token, long cursor) {
    // The token and cursor are written before the service is built, so its first command already
    // sees them.
    settings.edit().putString("token", token).putLong("cursor", cursor).apply();
    service = Robolectric.buildService(AlertService.class).create().startCommand(0, 1);
  }

  private Notification posted(String channel) {
    return shadowOf(manager).getAllNotifications().stream()
        .filter(notification -> channel.equals(notification.getChannelId())).findFirst().orElse(null);
  }

  @Test
  public void aMessageBecomesANotificationThatOpensItsChat() throws Exception {
    Served.api(peer, "messages", new JSONObject().put("chat", chat).put("text", "Привет"));
    start(user.getString("token"), user.getLong("cursor"));
    assertTrue(Served.settle(() -> posted("shum-messages") != null));
    Notification message = posted("shum-messages");
    assertEquals("Привет", message.extras.getString(Notification.EXTRA_TEXT));
    // The saved intent shows where a tap leads: NativeActivity, with the chat id in the shum-chat
    // extra.
    var open = shadowOf(message.contentIntent).getSavedIntent();
    assertEquals("local.shum.NativeActivity", open.getComponent().getClassName());
    assertEquals(chat, open.getStringExtra("shum-chat"));
    assertTrue(settings.getLong("cursor", 0) > user.getLong("cursor"));
  }

  @Test
  public void aCallRingsUntilItExpires() throws Exception {
    Served.api(peer, "calls/start", new JSONObject().put("recipient", user.getString("user"))
        .put("mode", "audio").put("offer", new JSONObject().put("type", "offer").put("sdp", "v=0")));
    start(user.getString("token"), user.getLong("cursor"));
    assertTrue(Served.settle(() -> posted("shum-calls") != null));
    Notification call = posted("shum-calls");
    assertEquals(Notification.CATEGORY_CALL, call.category);
    // A ringing call must expire on its own, within 45 seconds, rather than stay posted.
    assertTrue(call.getTimeoutAfter() > 0 && call.getTimeoutAfter() <= 45_000);
  }

  @Test
  public void whileTheNativeScreenIsShownTheCursorMovesWithoutNotifications() throws Exception {
    AlertService.nativeVisible = true;
    Served.api(peer, "messages", new JSONObject().put("chat", chat).put("text", "Тихо"));
    long cursor = user.getLong("cursor");
    start(user.getString("token"), cursor);
    assertTrue(Served.settle(() -> settings.getLong("cursor", 0) > cursor));
    assertEquals(null, posted("shum-messages"));
  }

  @Test
  public void anUnknownTokenDropsTheSessionAndAMissingOneStartsNothing() throws Exception {
    // A well-formed token that no sign-in handed out, which the server refuses.
    start("ab".repeat(24), 0);
    assertTrue(Served.settle(() -> !settings.contains("token")));
    assertTrue(shadowOf(service.get()).isStoppedBySelf());
    service.destroy();
    // The token is gone by now, so this second start has no session and must stop at once.
    service = Robolectric.buildService(AlertService.class).create().startCommand(0, 2);
    assertTrue(shadowOf(service.get()).isStoppedBySelf());
    assertFalse(AlertService.running);
  }
}
