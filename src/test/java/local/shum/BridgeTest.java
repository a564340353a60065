/*
 * Calls the JavaScript interface that MainActivity's WebView registers as ShumNative, the way page
 * script would, and then checks what the app does in response. The call helper finds each bridge
 * method by reflection and drains the main looper after invoking it, so the assertions see any
 * work the method posted back. The first test follows enable from a signed-in token to an
 * AlertService notification for a peer's message. The second checks that enable refuses a bad
 * token, a negative cursor, a denied permission prompt and a page loaded from another origin. The
 * third follows pickMediaForChat through the photo picker and MediaUploadService to a photo
 * message on the server.
 */
package local.shum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.lang.reflect.Method;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 2: window.ShumNative, as the page calls it. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
  /**
   * Methods are matched only by name and argument count, not by parameter types. A renamed or
   * missing bridge method ends in NoSuchMethodException, so the test fails loudly.
   */
  static Object call(WebView web, String name, Object... args) throws Exception {
    Object bridge = shadowOf(web).getJavascriptInterface("ShumNative");
    for (Method method : bridge.getClass().getDeclaredMethods()) {
      if (method.getName().equals(name) && method.getParameterCount() == args.length) {
        // getDeclaredMethods also returns non-public methods of the bridge class, so access is
        // opened before invoking.
        method.setAccessible(true);
        Object result = method.invoke(bridge, args);
        // Runs whatever the bridge method posted to the main thread, so the caller's assertions
        // see its effects.
        shadowOf(Looper.getMainLooper()).idle();
        return result;
      }
    }
    throw new NoSuchMethodException(name);
  }

  @Test
  public void enableWithTheSignedInTokenStartsAlertsOfThatUsersMessages() throws Exception {
    // The nanoTime suffix makes each run's user names unique, so these users are kept apart from
    // those made by other tests.
    JSONObject user = Served.login("Жанна " + System.nanoTime());
    JSONObject peer = Served.login("Захар " + System.nanoTime());
    // The permission is granted before launch, so enable goes straight to starting alerts and
    // shows no prompt.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    MainActivity activity = WebShellTest.launch(new Intent()).get();
    WebView web = WebShellTest.web(activity);
    call(web, "enable", user.getString("token"), user.getLong("cursor"));
    // The page learns the outcome through a callback script, and true means alerts were turned on.
    assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("shumNativeAlertStatus(true)"));
    Intent started = shadowOf(activity).getNextStartedService();
    assertEquals(AlertService.class.getName(), started.getComponent().getClassName());
    // Robolectric does not run started services by itself, so AlertService is built from the
    // captured intent and given one start command. The finally block destroys it so that its work
    // ends with the test.
    var service = Robolectric.buildService(AlertService.class, started).create().startCommand(0, 1);
    try {
      Served.api(peer, "messages", new JSONObject().put("chat", Served.chat(peer, user)).put("text", "Ответь"));
      var manager = shadowOf(activity.getSystemService(NotificationManager.class));
      // The notification is posted some time after the message is sent, so the check is passed to
      // Served.settle and its boolean result is asserted.
      assertTrue(Served.settle(() -> manager.getAllNotifications().stream().anyMatch(
          posted -> "Ответь".equals(posted.extras.getString(Notification.EXTRA_TEXT)))));
    } finally {
      service.destroy();
    }
  }

  @Test
  public void enableRefusesBadTokensForeignPagesAndADeniedNotificationPrompt() throws Exception {
    String token = Served.login("Зоя " + System.nanoTime()).getString("token");
    MainActivity activity = WebShellTest.launch(new Intent()).get();
    WebView web = WebShellTest.web(activity);
    var settings = AlertService.settings(activity);
    // A changed token and a negative cursor are both refused before any permission is asked for.
    // No POST_NOTIFICATIONS grant exists yet, so a request would have been recorded if either call
    // had got further.
    call(web, "enable", token.toUpperCase(), 1L);
    call(web, "enable", token, -1L);
    assertNull(shadowOf(activity).getLastRequestedPermission());

    // A valid token and cursor without the grant lead enable to ask for POST_NOTIFICATIONS.
    call(web, "enable", token, 1L);
    var asked = shadowOf(activity).getLastRequestedPermission();
    assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
    // -1 is the denied result. After a denial no token is stored and no service is started.
    activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {-1});
    assertFalse(settings.contains("token"));
    assertNull(shadowOf(activity).getNextStartedService());

    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    // With the permission now granted, enable is still refused once the WebView is on a page of
    // another origin.
    web.loadUrl("https://example.org/shum/");
    call(web, "enable", token, 1L);
    assertFalse(settings.contains("token"));
  }

  @Test
  public void pickMediaForChatPutsThePickedPhotoIntoThatChat() throws Exception {
    JSONObject user = Served.login("Ирина " + System.nanoTime());
    String chat = Served.chat(user, Served.login("Игорь " + System.nanoTime()));
    WebShellTest.installPicker();
    // The picked photo is served by MediaUploadTest's Gallery under this authority.
    Robolectric.setupContentProvider(MediaUploadTest.Gallery.class, "local.shum.gallery");
    // The upload signs in with the WebView's cookie for the server origin, so the cookie is set
    // before the activity starts.
    CookieManager.getInstance().setCookie(Served.ORIGIN, user.getString("cookie"));
    MainActivity activity = WebShellTest.launch(new Intent()).get();
    WebView web = WebShellTest.web(activity);
    // A made-up chat id opens no picker.
    call(web, "pickMediaForChat", "dm:xyz");
    assertNull(shadowOf(activity).getNextStartedActivityForResult());

    call(web, "pickMediaForChat", chat);
    var started = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(MediaStore.ACTION_PICK_IMAGES, started.intent.getAction());
    Uri photo = MediaUploadTest.picked("bridge.png", "image/png", MediaUploadTest.png(0xff1565c0));
    // Handing the picker result back makes the activity start MediaUploadService, which the test
    // then runs by hand.
    shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(photo));
    Intent upload = shadowOf(activity).getNextStartedService();
    Robolectric.buildService(MediaUploadService.class, upload).create().startCommand(0, 1);
    assertTrue(Served.settle(() -> !MediaUploadService.busy()));
    var messages = Served.api(user, "messages?chat=" + Uri.encode(chat), null).getJSONArray("messages");
    // Exactly one message reaches the chat: a photo whose author is the signed-in user.
    assertEquals(1, messages.length());
    assertEquals("photo", messages.getJSONObject(0).getString("kind"));
    assertEquals(user.getString("user"), messages.getJSONObject(0).getString("author"));
  }
}
