/*
 * The starter of the README's start command, a stand-in for the phone's launcher and for the
 * page's sign-in. It starts the stand-in server (ShumServer) on 127.0.0.1 and points shum.origin at
 * it, then, under Robolectric, does the host's part: launches MainActivity as the launcher does,
 * signs the users named on the command line in through api/login, hands the first one's session to
 * the app as the page does (the cookie into CookieManager, ShumNative.enable on the bridge), allows
 * the notification prompt and runs the alert service that the app asks for, as a person and Android
 * would, has the second user write to the first and prints the notification, then starts
 * NativeActivity and prints what the screens show.
 */
package local.shum.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import javax.net.ssl.SSLContext;

import local.shum.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public final class Start {
  private static String[] names = {"Анна", "Борис"};

  public static void main(String[] args) throws Exception {
    if (args.length > 0) names = args;
    ShumServer server = ShumServer.start(0, null, 64L * 1024 * 1024);
    System.setProperty("shum.origin", server.origin());
    System.out.println("Сервер: " + server.origin());
    // Sets up the JDK's TLS tables now: once Robolectric puts Conscrypt first among the
    // providers, the server's first handshake could not build them.
    SSLContext.getDefault().createSSLEngine();
    Result result = JUnitCore.runClasses(Start.class);
    server.stop();
    result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  /** Signs name in through api/login; the answer gains "cookie", the session as Set-Cookie gave it. */
  public static JSONObject login(String origin, String name) throws Exception {
    var connection = (HttpURLConnection) new URL(origin + "api/login").openConnection();
    connection.setRequestMethod("POST");
    connection.setDoOutput(true);
    connection.setRequestProperty("Content-Type", "application/json");
    try (OutputStream output = connection.getOutputStream()) {
      output.write(new JSONObject().put("name", name).toString().getBytes(StandardCharsets.UTF_8));
    }
    var body = new ByteArrayOutputStream();
    try (InputStream input = connection.getInputStream()) {
      input.transferTo(body);
    }
    String cookie = connection.getHeaderField("Set-Cookie").split(";", 2)[0];
    return new JSONObject(body.toString(StandardCharsets.UTF_8)).put("cookie", cookie);
  }

  /** The id of the one-to-one chat of user with peer. */
  public static String chat(String origin, JSONObject user, JSONObject peer) throws Exception {
    var chats = api(origin, user, "chats", null).getJSONArray("chats");
    for (int index = 0; index < chats.length(); index++) {
      if (chats.getJSONObject(index).getString("peer").equals(peer.getString("user"))) {
        return chats.getJSONObject(index).getString("id");
      }
    }
    throw new IllegalStateException("no chat");
  }

  /** GET path under api/, or POST body when it is given, as the user whose login answer user is. */
  public static JSONObject api(String origin, JSONObject user, String path, JSONObject body) throws Exception {
    var connection = (HttpURLConnection) new URL(origin + "api/" + path).openConnection();
    connection.setRequestProperty("Cookie", user.getString("cookie"));
    if (body != null) {
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json");
      try (OutputStream output = connection.getOutputStream()) {
        output.write(body.toString().getBytes(StandardCharsets.UTF_8));
      }
    }
    var answer = new ByteArrayOutputStream();
    try (InputStream input = connection.getInputStream()) {
      input.transferTo(answer);
    }
    return new JSONObject(answer.toString(StandardCharsets.UTF_8));
  }

  @Test
  public void start() throws Exception {
    String origin = System.getProperty("shum.origin");
    JSONObject user = null;
    JSONObject peer = null;
    for (String name : names) {
      JSONObject signed = login(origin, name);
      if (user == null) user = signed;
      else if (peer == null) peer = signed;
    }
    ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
        new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
    WebView web = find(main.get().getWindow().getDecorView(), WebView.class);
    System.out.println("MainActivity: " + shadowOf(web).getLastLoadedUrl());
    CookieManager.getInstance().setCookie(origin, user.getString("cookie"));
    Object bridge = shadowOf(web).getJavascriptInterface("ShumNative");
    Method enable = bridge.getClass().getDeclaredMethod("enable", String.class, long.class);
    enable.setAccessible(true);
    enable.invoke(bridge, user.getString("token"), user.getLong("cursor"));
    settle();
    // The notification prompt, answered as a person who allows it.
    var asked = shadowOf(main.get()).getLastRequestedPermission();
    if (asked != null) {
      shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
      main.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
          new int[asked.requestedPermissions.length]);
    }
    // The service that the app asked the system to start runs, as Android would run it.
    Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    ServiceController<? extends Service> alerts = started == null ? null : Robolectric.buildService(
        Class.forName(started.getComponent().getClassName()).asSubclass(Service.class), started)
        .create().startCommand(0, 1);
    Method enabled = bridge.getClass().getDeclaredMethod("enabled");
    enabled.setAccessible(true);
    System.out.println("Пользователь: " + names[0] + ", оповещения "
        + (Boolean.TRUE.equals(enabled.invoke(bridge)) ? "включены" : "выключены"));
    if (peer != null) {
      api(origin, peer, "messages", new JSONObject().put("chat", chat(origin, peer, user))
          .put("text", "Привет от " + names[1]));
      var manager = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
      for (int step = 0; step < 100 && manager.getAllNotifications().stream()
          .noneMatch(posted -> Notification.CATEGORY_MESSAGE.equals(posted.category)); step++) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Thread.sleep(100);
      }
      for (Notification notification : manager.getAllNotifications()) {
        System.out.println("Уведомление: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
            + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
      }
    }
    ActivityController<?> chats = Robolectric.buildActivity(
        Class.forName("local.shum.NativeActivity").asSubclass(android.app.Activity.class)).setup();
    settle();
    System.out.println("NativeActivity:");
    print(chats.get().getWindow().getDecorView(), "  ");
    chats.pause().stop().destroy();
    main.pause().stop().destroy();
    if (alerts != null) alerts.destroy();
  }

  /** Lets the app's background requests answer and their callbacks run on the main thread. */
  private static void settle() throws InterruptedException {
    for (int step = 0; step < 30; step++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      Thread.sleep(100);
    }
  }

  /** The first view of type in the tree under view, depth first; null if there is none. */
  public static <T extends View> T find(View view, Class<T> type) {
    if (type.isInstance(view)) return type.cast(view);
    if (view instanceof ViewGroup group) {
      for (int index = 0; index < group.getChildCount(); index++) {
        T found = find(group.getChildAt(index), type);
        if (found != null) return found;
      }
    }
    return null;
  }

  private static void print(View view, String indent) {
    if (view.getVisibility() != View.VISIBLE) return;
    if (view instanceof Button button) System.out.println(indent + "[" + button.getText() + "]");
    else if (view instanceof TextView text && text.length() > 0) System.out.println(indent + text.getText());
    if (view instanceof ViewGroup group) {
      for (int index = 0; index < group.getChildCount(); index++) {
        print(group.getChildAt(index), indent);
      }
    }
  }
}
