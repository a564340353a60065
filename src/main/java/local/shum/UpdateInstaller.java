/*
 * Performs an in-app self update. start either reopens a stored install confirmation or, if no
 * update is running, launches a background download. The download checks its inputs, then streams
 * the APK from a fixed HTTPS address into a PackageInstaller session while hashing it. It commits
 * only if the byte count and the lowercase hex SHA-256 match. Result receives the session outcome.
 * The static busy flag and the confirmation intent hold state between these steps, and progress
 * reaches the activity as "download", "install", "confirm" or "failed".
 */
package local.shum;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downloads the update APK, checks its size and SHA-256 hash and installs it
 * through the platform package installer.
 */
public final class UpdateInstaller {
    /**
     * Result ignores broadcasts that do not carry this action.
     */
    private static final String ACTION = "local.shum.apk-install";
    /**
     * 16 MiB, that is 16,777,216 bytes, is the largest size accepted.
     */
    private static final long MAX_BYTES = 16L * 1024 * 1024;
    /**
     * Set from the start of a download until a failure or a final session result, so a second
     * start call does nothing meanwhile.
     */
    private static final AtomicBoolean busy = new AtomicBoolean();
    /**
     * Set by Result when the installer asks for user action and read by start. It is cleared on
     * any other outcome.
     */
    private static volatile Intent confirmation;

    static boolean canInstall(Context context) {
        return context.getPackageManager().canRequestPackageInstalls();
    }

    static void start(MainActivity activity, int versionCode, String sha256, long size) {
        Intent pending = confirmation;
        if (pending != null) {
            try {
                // A copy is started so the stored intent stays untouched for later retries.
                activity.startActivity(new Intent(pending));
            } catch (RuntimeException ignored) {
                confirmation = null;
                busy.set(false);
                activity.reportUpdate("failed");
            }
            return;
        }
        // Only the caller that flips busy from false to true starts a thread.
        if (!busy.compareAndSet(false, true)) return;
        activity.reportUpdate("download");
        new Thread(() -> download(activity, versionCode, sha256, size), "shum-apk-update")
                .start();
    }

    private static void download(MainActivity activity, int versionCode, String sha256, long size) {
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        int sessionId = -1;
        HttpURLConnection connection = null;
        try {
            // These checks reject a size outside 1..MAX_BYTES and a versionCode not above
            // this build's.
            // The throw lands in the catch, which clears busy and reports "failed".
            if (size <= 0 || size > MAX_BYTES || versionCode <= BuildConfig.VERSION_CODE) {
                throw new IllegalArgumentException();
            }
            URL url = new URL(BuildConfig.ORIGIN + "android-update.apk");
            if (!"https".equals(url.getProtocol())) throw new IllegalStateException("Updates require HTTPS");
            connection = (HttpURLConnection) url.openConnection();
            // Redirects are not followed, so a 3xx reply fails the HTTP_OK check below.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(15_000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("Download failed");
            }
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL
            );
            params.setAppPackageName(activity.getPackageName());
            params.setSize(size);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // On API 31 and later this asks to install without a prompt. The installer may
                // still answer with pending user action, and Result handles that case.
                params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
            }
            // Recorded before any further step so the catch block can abandon a half-written
            // session.
            sessionId = installer.createSession(params);
            try (PackageInstaller.Session session = installer.openSession(sessionId);
                    InputStream input = connection.getInputStream()) {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                long downloaded = 0;
                // The write stream must be closed before the session is committed.
                try (OutputStream output = session.openWrite("base.apk", 0, size)) {
                    byte[] buffer = new byte[16 * 1024];
                    for (int count; (count = input.read(buffer)) != -1; ) {
                        downloaded += count;
                        // Stops at the first read that would exceed the declared size, before
                        // those bytes are hashed or written.
                        if (downloaded > size) throw new IllegalStateException("APK size differs");
                        digest.update(buffer, 0, count);
                        output.write(buffer, 0, count);
                    }
                    // Flushes the written APK to disk before the stream closes.
                    session.fsync(output);
                }
                StringBuilder hash = new StringBuilder();
                // Masking maps each byte to 0..255, so each one yields exactly two digits; for
                // example, -1 becomes "ff". The expected sha256 must therefore be lowercase to
                // match.
                for (byte value : digest.digest()) hash.append(String.format(Locale.ROOT, "%02x", value & 0xff));
                // The count check catches a download that ended early.
                if (downloaded != size || !sha256.contentEquals(hash)) {
                    throw new IllegalStateException("APK hash differs");
                }
                int flags = PendingIntent.FLAG_UPDATE_CURRENT
                        | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
                PendingIntent callback = PendingIntent.getBroadcast(
                        activity,
                        sessionId,
                        new Intent(activity, Result.class).setAction(ACTION),
                        flags
                );
                activity.reportUpdate("install");
                // busy stays set after commit until Result reports the outcome.
                session.commit(callback.getIntentSender());
            }
        } catch (Exception ignored) {
            if (sessionId >= 0) {
                try {
                    // A failure to abandon is ignored so that busy is still cleared and "failed"
                    // is still reported.
                    installer.abandonSession(sessionId);
                } catch (RuntimeException ignored2) {
                }
            }
            busy.set(false);
            activity.reportUpdate("failed");
        } finally {
            // Runs on every path, including success.
            if (connection != null) connection.disconnect();
        }
    }

    /** Receives the installer session result. */
    public static final class Result extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!ACTION.equals(intent.getAction())) return;
            // A missing status extra is treated as a failure.
            int status = intent.getIntExtra(
                    PackageInstaller.EXTRA_STATUS,
                    PackageInstaller.STATUS_FAILURE
            );
            // May be null. In that case state is still updated, but nothing is reported or
            // launched.
            MainActivity activity = MainActivity.currentActivity();
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                // Stored so a later start call can reopen the prompt; busy stays set.
                confirmation = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                if (confirmation != null && activity != null) {
                    activity.reportUpdate("confirm");
                    try {
                        activity.startActivity(new Intent(confirmation));
                    } catch (RuntimeException ignored) {
                    }
                }
                return;
            }
            // Any final status ends the update. Success is not reported here, and only failures
            // reach the activity.
            confirmation = null;
            busy.set(false);
            if (status != PackageInstaller.STATUS_SUCCESS && activity != null) {
                activity.reportUpdate("failed");
            }
        }
    }
}
