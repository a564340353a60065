package local.shum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Job 1: the WebView shell keeps to the origin and answers the page's requests. */
@RunWith(RobolectricTestRunner.class)
public class WebShellTest {
  /**
   * Read from Served, whose static block starts or reuses the server and sets its origin before
   * the app reads it.
   */
  private static final String ORIGIN = Served.ORIGIN;

  /**
   * setup() takes the activity through create, start and resume, so the WebView exists and has had
   * its first load when this returns.
   */
  static ActivityController<MainActivity> launch(Intent intent) {
    return Robolectric.buildActivity(MainActivity.class, intent).setup();
  }

  static WebView web(MainActivity activity) {
    // Takes the first child of the content frame as the WebView; if the activity's layout nests it
    // elsewhere, this cast or lookup fails in every test.
    return (WebView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  /** Gives the system photo picker a handler, as a phone with a gallery has. */
  static void installPicker() {
    // Registers a made-up activity as a resolver for ACTION_PICK_IMAGES on the shadow package
    // manager; its package and class names are arbitrary.
    var info = new ResolveInfo();
    info.activityInfo = new ActivityInfo();
    info.activityInfo.packageName = "photos";
    info.activityInfo.name = "Picker";
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .addResolveInfoForIntent(new Intent(MediaStore.ACTION_PICK_IMAGES), info);
  }

  @Test
  public void launcherLoadsTheOriginAndBackAsksThePage() {
    MainActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
    WebView web = web(activity);
    // A launcher intent loads the bare origin, with no query.
    assertEquals(ORIGIN, shadowOf(web).getLastLoadedUrl());
    activity.onBackPressed();
    // Back is not handled natively here: the activity evaluates window.shumBack() and leaves the
    // decision to the page.
    assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("window.shumBack()"));
  }

  @Test
  public void chatExtraOpensThatChatAndLongIdsAreIgnored() {
    String chat = "dm:" + "a1".repeat(24);
    WebView web = web(launch(new Intent().putExtra("shum-chat", chat)).get());
    // The colon is sent percent-encoded as %3A in the chat query parameter.
    assertEquals(ORIGIN + "?chat=dm%3A" + "a1".repeat(24), shadowOf(web).getLastLoadedUrl());
    WebView other = web(launch(new Intent().putExtra("shum-chat", "x".repeat(81))).get());
    // An 81-character extra loads nothing at all, not even the bare origin.
    assertNull(shadowOf(other).getLastLoadedUrl());
  }

  @Test
  public void navigationStaysOnTheOriginPath() {
    WebView web = web(launch(new Intent()).get());
    var client = shadowOf(web).getWebViewClient();
    Uri origin = Uri.parse(ORIGIN);
    // Uses the origin's own port, so each case below changes only one of scheme, path, port or
    // host.
    String port = ":" + origin.getPort();
    // false keeps the load inside the WebView: a path under the origin.
    assertFalse(client.shouldOverrideUrlLoading(web, request(ORIGIN + "chat/1")));
    // Each of these is overridden: another path, plain http, another port, another host.
    assertTrue(client.shouldOverrideUrlLoading(web, request("https://127.0.0.1" + port + "/other/")));
    assertTrue(client.shouldOverrideUrlLoading(web, request("http://127.0.0.1" + port + "/shum/")));
    assertTrue(client.shouldOverrideUrlLoading(web, request("https://127.0.0.1:1/shum/")));
    assertTrue(client.shouldOverrideUrlLoading(web, request("https://example.org/shum/")));
  }

  @Test
  public void capturePermissionGoesOnlyToTheOriginAndOnlyForGrantedResources() {
    ActivityController<MainActivity> controller = launch(new Intent());
    MainActivity activity = controller.get();
    var chrome = shadowOf(web(activity)).getWebChromeClient();
    // Both capture resources, so what is granted can be checked per resource.
    String[] both = {PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE};

    Capture foreign = new Capture("https://example.org", both);
    chrome.onPermissionRequest(foreign);
    assertTrue(foreign.denied);

    Capture page = new Capture(ORIGIN.substring(0, ORIGIN.length() - "/shum/".length()), both);
    chrome.onPermissionRequest(page);
    var asked = shadowOf(activity).getLastRequestedPermission();
    // The page's request becomes a runtime permission request that includes CAMERA.
    assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.CAMERA));
    Capture second = new Capture(page.origin.toString(), both);
    chrome.onPermissionRequest(second);
    // While that request waits, a second one from the page is denied instead of queued.
    assertTrue("one request waits at a time", second.denied);

    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    // Only RECORD_AUDIO is granted and the results are {0, -1}, PERMISSION_GRANTED then
    // PERMISSION_DENIED; the page then receives audio capture alone.
    activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {0, -1});
    assertEquals(Arrays.asList(PermissionRequest.RESOURCE_AUDIO_CAPTURE), Arrays.asList(page.granted));
  }

  @Test
  public void thePagesChooserGetsThePickedPhotoThenNullOnACancel() throws Exception {
    installPicker();
    MainActivity activity = launch(new Intent()).get();
    WebView web = web(activity);
    var chrome = shadowOf(web).getWebChromeClient();
    List<Uri[]> answers = new ArrayList<>();
    assertTrue(chrome.onShowFileChooser(web, answers::add, new Chooser("image/*")));
    var started = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(MediaStore.ACTION_PICK_IMAGES, started.intent.getAction());
    Uri photo = Uri.parse("content://media/photo/7");
    // Delivers the result as if the picker returned; the picked URI reaches the page as a
    // one-element array.
    shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(photo));
    assertArrayEquals(new Uri[] {photo}, answers.get(0));

    chrome.onShowFileChooser(web, answers::add, new Chooser("image/*"));
    started = shadowOf(activity).getNextStartedActivityForResult();
    // A cancel still answers the callback, with null, so the second chooser is closed too.
    shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
    assertEquals(2, answers.size());
    assertNull(answers.get(1));

    // Names get System.nanoTime() because the shared server finds users by name and keeps them
    // across tests; a new name makes a new user and a chat with every earlier one.
    JSONObject user = Served.login("Кира " + System.nanoTime());
    String chat = Served.chat(user, Served.login("Лев " + System.nanoTime()));
    BridgeTest.call(web, "pickMediaForChat", chat);
    // Asking the bridge for media for a chat opens the same photo picker.
    assertEquals(MediaStore.ACTION_PICK_IMAGES, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
  }

  /**
   * A main-frame GET with a gesture and no redirect, so only the URL decides the outcome.
   */
  private static WebResourceRequest request(String url) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return true; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return true; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  /**
   * Open mode with the given accept types only; createIntent gives null, so the picker intent the
   * app starts is its own.
   */
  private static final class Chooser extends WebChromeClient.FileChooserParams {
    final String[] types;

    Chooser(String... types) { this.types = types; }

    @Override public int getMode() { return MODE_OPEN; }
    @Override public String[] getAcceptTypes() { return types; }
    @Override public boolean isCaptureEnabled() { return false; }
    @Override public CharSequence getTitle() { return null; }
    @Override public String getFilenameHint() { return null; }
    @Override public Intent createIntent() { return null; }
  }

  /**
   * Records grant and deny instead of acting on them; granted stays null and denied false until
   * the client answers.
   */
  private static final class Capture extends PermissionRequest {
    final Uri origin;
    final String[] resources;
    String[] granted;
    boolean denied;

    Capture(String origin, String[] resources) {
      this.origin = Uri.parse(origin);
      this.resources = resources;
    }

    @Override public Uri getOrigin() { return origin; }
    @Override public String[] getResources() { return resources; }
    @Override public void grant(String[] resources) { granted = resources; }
    @Override public void deny() { denied = true; }
  }
}
