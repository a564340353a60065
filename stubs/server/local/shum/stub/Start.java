/*
 * The starter of the README's start command, a stand-in for the phone's launcher and for the
 * page's sign-in. It starts the stand-in server (ShumServer) on 127.0.0.1 and points shum.origin at
 * it, then, under Robolectric, does the host's part: launches MainActivity as the launcher does,
 * signs the users named on the command line in through api/login, hands the first one's session to
 * the app as the page does (the cookie into CookieManager, ShumNative.enable on the bridge), starts
 * NativeActivity and prints what the screens show.
 */
package local.shum.stub;

import static org.robolectric.Shadows.shadowOf;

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
import org.robolectric.android.controller.ActivityController;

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

  @Test
  public void start() throws Exception {
    String origin = System.getProperty("shum.origin");
    JSONObject user = null;
    for (String name : names) {
      JSONObject signed = login(origin, name);
      if (user == null) user = signed;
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
    System.out.println("Пользователь: " + names[0]);
    ActivityController<?> chats = Robolectric.buildActivity(
        Class.forName("local.shum.NativeActivity").asSubclass(android.app.Activity.class)).setup();
    settle();
    System.out.println("NativeActivity:");
    print(chats.get().getWindow().getDecorView(), "  ");
    chats.pause().stop().destroy();
    main.pause().stop().destroy();
  }

  /** Lets the app's background requests answer and their callbacks run on the main thread. */
  private static void settle() throws InterruptedException {
    for (int step = 0; step < 30; step++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      Thread.sleep(100);
    }
  }

  private static <T extends View> T find(View view, Class<T> type) {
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
