package local.shum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 5: installUpdate downloads android-update.apk, checks it and hands it to the installer. */
@RunWith(RobolectricTestRunner.class)
public class SelfUpdateTest {
  private MainActivity activity;
  private WebView web;

  /**
   * The install permission is set on the shadow package manager before any bridge call, and the
   * WebView is kept for calls and for reading evaluated scripts.
   */
  private void open(boolean allowed) {
    activity = WebShellTest.launch(new Intent()).get();
    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(allowed);
    web = WebShellTest.web(activity);
  }

  /**
   * Only the last evaluated script is checked, so a status counts only while nothing later has
   * been evaluated.
   */
  private boolean reported(String status) throws InterruptedException {
    return Served.settle(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript())
        .contains("shumUpdateStatus('" + status + "')"));
  }

  /**
   * Hex SHA-256 of the exact bytes served as android-update.apk, so with Served.APK.length() it
   * describes the download truly.
   */
  private static String sha256() throws Exception {
    return HexFormat.of().formatHex(
        MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(Served.APK.toPath())));
  }

  @Test
  public void aMatchingApkIsCommittedToThePackageInstaller() throws Exception {
    open(true);
    var installer = activity.getPackageManager().getPackageInstaller();
    // Ids of sessions whose onFinished reports success, filled on the main looper through the
    // handler passed below.
    List<Integer> committed = new ArrayList<>();
    installer.registerSessionCallback(new PackageInstaller.SessionCallback() {
      @Override public void onCreated(int id) {}
      @Override public void onBadgingChanged(int id) {}
      @Override public void onActiveChanged(int id, boolean active) {}
      @Override public void onProgressChanged(int id, float progress) {}
      @Override public void onFinished(int id, boolean success) {
        if (success) committed.add(id);
      }
    }, new Handler(Looper.getMainLooper()));
    BridgeTest.call(web, "installUpdate", 50, sha256(), Served.APK.length(), false);
    assertTrue(Served.settle(() -> committed.size() == 1));
    // The session names the app's own package, so this is an update of the app itself.
    assertEquals(activity.getPackageName(), installer.getAllSessions().get(0).getAppPackageName());
    // Robolectric commits at once and sends a result without a status, which counts as a
    // failure; the result ends the update, so the next one downloads again.
    assertTrue(reported("failed"));
    BridgeTest.call(web, "installUpdate", 50, sha256(), Served.APK.length(), false);
    assertTrue(Served.settle(() -> committed.size() == 2));
  }

  @Test
  public void aWrongHashSizeOrBuildIsRefused() throws Exception {
    open(true);
    // Digest-shaped, 64 hex characters, but not the served file's hash.
    String other = "0".repeat(64);
    BridgeTest.call(web, "installUpdate", 50, other, Served.APK.length(), false);
    assertTrue(reported("failed"));
    // Right hash, one byte short of the real 40,000-byte size.
    BridgeTest.call(web, "installUpdate", 50, sha256(), Served.APK.length() - 1, false);
    assertTrue(reported("failed"));
    // 17 × 1024 × 1024 = 17,825,792 bytes declared against the 40,000 served.
    BridgeTest.call(web, "installUpdate", 50, sha256(), 17L * 1024 * 1024, false);
    assertTrue(reported("failed"));
    // None of the three refusals left a committed session behind.
    assertTrue(activity.getPackageManager().getPackageInstaller().getAllSessions().stream()
        .noneMatch(session -> session.isCommitted()));
    // Marks the last evaluated script, so any status reported for build 49 would replace it.
    web.evaluateJavascript("idle", null);
    BridgeTest.call(web, "installUpdate", 49, sha256(), Served.APK.length(), false);
    // Build 49 is dropped silently, without the 'failed' report the other refusals give.
    assertEquals("idle", shadowOf(web).getLastEvaluatedJavascript());
  }

  @Test
  public void withoutInstallPermissionThePageIsToldAndSettingsOpen() throws Exception {
    open(false);
    BridgeTest.call(web, "installUpdate", 50, sha256(), Served.APK.length(), true);
    // With installs not allowed, the page is told 'permission' and the system screen for unknown
    // app sources is started.
    assertTrue(reported("permission"));
    assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
        shadowOf(activity).getNextStartedActivity().getAction());
  }
}
