package local.shum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 2: window.ShumNative, as the page calls it. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
  private static final String TOKEN = "0f".repeat(24);

  static Object call(WebView web, String name, Object... args) throws Exception {
    Object bridge = shadowOf(web).getJavascriptInterface("ShumNative");
    for (Method method : bridge.getClass().getDeclaredMethods()) {
      if (method.getName().equals(name) && method.getParameterCount() == args.length) {
        method.setAccessible(true);
        Object result = method.invoke(bridge, args);
        shadowOf(Looper.getMainLooper()).idle();
        return result;
      }
    }
    throw new NoSuchMethodException(name);
  }

  @Test
  public void enableSavesTheSessionAndStartsAlerts() throws Exception {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    MainActivity activity = WebShellTest.launch(new Intent()).get();
    WebView web = WebShellTest.web(activity);
    call(web, "enable", TOKEN, 7L);
    var settings = AlertService.settings(activity);
    assertEquals(TOKEN, settings.getString("token", ""));
    assertEquals(7L, settings.getLong("cursor", 0));
    assertEquals(AlertService.class.getName(),
        shadowOf(activity).getNextStartedService().getComponent().getClassName());
    assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("shumNativeAlertStatus(true)"));
  }

  @Test
  public void enableRefusesBadTokensForeignPagesAndADeniedNotificationPrompt() throws Exception {
    MainActivity activity = WebShellTest.launch(new Intent()).get();
    WebView web = WebShellTest.web(activity);
    var settings = AlertService.settings(activity);
    call(web, "enable", TOKEN.toUpperCase(), 1L);
    call(web, "enable", TOKEN, -1L);
    assertNull(shadowOf(activity).getLastRequestedPermission());

    call(web, "enable", TOKEN, 1L);
    var asked = shadowOf(activity).getLastRequestedPermission();
    assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);
    activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {-1});
    assertFalse(settings.contains("token"));
    assertNull(shadowOf(activity).getNextStartedService());

    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    web.loadUrl("https://example.org/shum/");
    call(web, "enable", TOKEN, 1L);
    assertFalse(settings.contains("token"));
  }

  @Test
  public void pickMediaForChatHandsThePickToTheUploadService() throws Exception {
    var picker = new Intent(MediaStore.ACTION_PICK_IMAGES);
    var info = new ResolveInfo();
    info.activityInfo = new android.content.pm.ActivityInfo();
    info.activityInfo.packageName = "photos";
    info.activityInfo.name = "Picker";
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(picker, info);
    CookieManager.getInstance().setCookie(Served.ORIGIN, "shum=page");
    MainActivity activity = WebShellTest.launch(new Intent()).get();
    WebView web = WebShellTest.web(activity);
    call(web, "pickMediaForChat", "dm:xyz");
    assertNull(shadowOf(activity).getNextStartedActivityForResult());

    String chat = "dm:" + "ab".repeat(24);
    call(web, "pickMediaForChat", chat);
    var started = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(MediaStore.ACTION_PICK_IMAGES, started.intent.getAction());
    Uri photo = Uri.parse("content://media/photo/1");
    shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(photo));
    Intent upload = shadowOf(activity).getNextStartedService();
    assertEquals(MediaUploadService.class.getName(), upload.getComponent().getClassName());
    assertEquals(chat, upload.getStringExtra("chat"));
    assertEquals(photo, upload.getParcelableArrayExtra("files")[0]);
    assertTrue(upload.getStringExtra("cookie").contains("shum=page"));
    Robolectric.buildService(MediaUploadService.class, upload).create().startCommand(0, 1);
    assertTrue(Served.settle(() -> !MediaUploadService.busy()));
  }
}
