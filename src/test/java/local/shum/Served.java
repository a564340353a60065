package local.shum;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import local.shum.stub.ShumServer;
import local.shum.stub.Start;

import org.json.JSONObject;

/**
 * The stand-in server that all tests of one JVM share, started before the app reads
 * BuildConfig.ORIGIN, and the page's side of a session.
 */
final class Served {
  /** The stand-in refuses uploads past this many bytes with 413. */
  static final long MEDIA_LIMIT = 256 * 1024;
  static final File APK;
  static final String ORIGIN;

  static {
    try {
      APK = File.createTempFile("shum-update-", ".apk");
      APK.deleteOnExit();
      byte[] bytes = new byte[40_000];
      new java.util.Random(49).nextBytes(bytes);
      Files.write(APK.toPath(), bytes);
      String origin = System.getProperty("shum.server");
      if (origin == null) {
        origin = ShumServer.start(0, APK, MEDIA_LIMIT).origin();
        System.setProperty("shum.server", origin);
      }
      System.setProperty("shum.origin", origin);
      ORIGIN = origin;
    } catch (Exception failure) {
      throw new ExceptionInInitializerError(failure);
    }
  }

  private Served() {}

  static JSONObject login(String name) throws Exception {
    return Start.login(ORIGIN, name);
  }

  /** The id of the one-to-one chat of user with peer. */
  static String chat(JSONObject user, JSONObject peer) throws Exception {
    return Start.chat(ORIGIN, user, peer);
  }

  /** GET path under api/, or POST body when it is given, as user. */
  static JSONObject api(JSONObject user, String path, JSONObject body) throws Exception {
    return Start.api(ORIGIN, user, path, body);
  }

  /** Runs the main looper while the app's threads work, until done holds or 20 s pass. */
  static boolean settle(BooleanSupplier done) throws InterruptedException {
    for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; ) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      if (done.getAsBoolean()) return true;
      Thread.sleep(50);
    }
    return false;
  }
}
