/*
 * Runs a foreground service that polls the server for new chat and call events and posts them as
 * system notifications. onStartCommand registers the notification channels, shows the persistent
 * foreground notification and starts a single worker thread, which repeatedly calls poll. On each
 * pass, poll fetches the events after the saved cursor, hands each one to post and saves the new
 * cursor. The "shum-alerts" preferences hold the shared state: the bearer token and the cursor.
 * onDestroy ends the loop by clearing the worker field and interrupting the thread.
 */
package local.shum;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.IBinder;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class AlertService extends Service {
  private static final int SERVICE_ID = 101;
  private static final String KEEP = "shum-connected";
  private static final String MAIL = "shum-messages";
  private static final String CALL = "shum-calls";
  static volatile boolean running;
  /**
   * Read by the worker for each event; while true, events are not posted but the cursor still
   * advances, so those events are never shown later.
   */
  static volatile boolean nativeVisible;
  /**
   * Identifies the live polling thread; poll exits once this no longer refers to itself, so
   * clearing or replacing it stops the old loop.
   */
  private volatile Thread worker;

  static SharedPreferences settings(Context context) {
    return context.getSharedPreferences("shum-alerts", Context.MODE_PRIVATE);
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    var alerts = settings(this);
    // Without a token there is nothing to poll, so the service stops and is not restarted.
    if (!alerts.contains("token")) {
      stopSelf();
      return START_NOT_STICKY;
    }
    var manager = getSystemService(NotificationManager.class);
    var silent = new NotificationChannel(KEEP, "Фоновый режим SHUM", NotificationManager.IMPORTANCE_LOW);
    silent.setShowBadge(false);
    manager.createNotificationChannel(silent);
    manager.createNotificationChannel(new NotificationChannel(MAIL, "Сообщения SHUM", NotificationManager.IMPORTANCE_HIGH));
    var ring = new NotificationChannel(CALL, "Звонки SHUM", NotificationManager.IMPORTANCE_HIGH);
    ring.setSound(
        Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.shum_ringtone),
        new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .build());
    manager.createNotificationChannel(ring);
    startForeground(SERVICE_ID, new Notification.Builder(this, KEEP)
        .setSmallIcon(R.drawable.shum_notification)
        .setContentTitle("SHUM")
        .setContentText("Фоновые уведомления включены")
        .setOngoing(true)
        .setContentIntent(open("", 0))
        .build());
    running = true;
    // Repeated start commands reuse the running worker instead of starting a second poller.
    if (worker == null) {
      worker = new Thread(() -> poll(alerts, manager), "shum-alerts");
      worker.start();
    }
    return START_STICKY;
  }

  private PendingIntent open(String chat, int request) {
    var intent = new Intent()
        .setClassName(getPackageName(), "local.shum.NativeActivity")
        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // An empty chat adds no extra, so the activity just opens without a chat.
    if (!chat.isEmpty()) intent.putExtra("shum-chat", chat);
    // The request code keeps each notification's PendingIntent distinct; with one shared code,
    // FLAG_UPDATE_CURRENT would overwrite the chat extra of earlier notifications.
    return PendingIntent.getActivity(this, request, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  private void poll(SharedPreferences alerts, NotificationManager manager) {
    var current = Thread.currentThread();
    while (worker == current && !current.isInterrupted()) {
      // The token is re-read on every pass, so a new login takes effect without restarting the
      // service.
      var token = alerts.getString("token", "");
      if (token.isEmpty()) return;
      HttpURLConnection request = null;
      try {
        var cursor = alerts.getLong("cursor", 0L);
        request = (HttpURLConnection) new URL(BuildConfig.ORIGIN + "api/native/events?after=" + cursor).openConnection();
        request.setRequestProperty("Authorization", "Bearer " + token);
        request.setConnectTimeout(6000);
        request.setReadTimeout(6000);
        request.setInstanceFollowRedirects(false);
        var status = request.getResponseCode();
        // Checked again after the blocking call, because onDestroy may have run meanwhile.
        if (worker != current) return;
        if (status == 401) {
          // Only drop the session if the token was not replaced in the meantime.
          if (token.equals(alerts.getString("token", ""))) {
            alerts.edit().clear().apply();
            stopSelf();
            return;
          }
        } else if (status == 200) {
          try (var input = request.getInputStream()) {
            var body = new ByteArrayOutputStream();
            var chunk = new byte[4096];
            var read = 0;
            while ((read = input.read(chunk)) != -1) {
              // Reading stops with an exception once the body would pass 200,000 bytes; the catch
              // below swallows it and the cursor stays put.
              if (body.size() + read > 200_000) throw new IllegalStateException("Response too large");
              body.write(chunk, 0, read);
            }
            // The response is dropped without saving the cursor if the service was stopped or the
            // token changed during the read.
            if (worker != current || !token.equals(alerts.getString("token", ""))) continue;
            var payload = new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8));
            var rows = payload.getJSONArray("events");
            for (var index = 0; index < rows.length(); index++) {
              // An entry that is not an object is passed over, so it cannot hold the cursor back
              // and have the events before it posted again on every pass.
              var event = rows.optJSONObject(index);
              if (event != null && !nativeVisible) post(manager, event);
            }
            alerts.edit().putLong("cursor", payload.getLong("cursor")).apply();
          }
        }
      } catch (Exception ignored) {
      } finally {
        if (request != null) request.disconnect();
      }
      try {
        Thread.sleep(3500);
      } catch (InterruptedException interrupted) {
        // Restores the interrupt flag so the loop condition sees it and exits.
        current.interrupt();
      }
    }
  }

  private void post(NotificationManager manager, JSONObject event) {
    var kind = event.optString("kind");
    var call = "call".equals(kind);
    // Keeps IDs above the 1000 range and within int, e.g. id 1,000,000,005 gives 1000 + 5 = 1005;
    // it also serves as the PendingIntent request code.
    var notificationId = (int) (1000 + (event.optLong("id") % 1_000_000_000L));
    // An expired or missing expiry (optLong gives 0) drops a call alert entirely.
    if (call && event.optLong("expires") <= System.currentTimeMillis()) return;
    var builder = new Notification.Builder(this, call ? CALL : MAIL)
        .setSmallIcon(R.drawable.shum_notification)
        .setContentTitle(event.optString("title", "SHUM"))
        .setContentText(event.optString("body"))
        .setCategory(call ? Notification.CATEGORY_CALL : Notification.CATEGORY_MESSAGE)
        .setAutoCancel(true)
        .setVisibility(Notification.VISIBILITY_PRIVATE)
        .setContentIntent(open(event.optString("chat"), notificationId));
    // The call notification removes itself when the call expires, e.g. expires 30 s from now gives
    // a 30,000 ms timeout.
    if (call) builder.setTimeoutAfter(event.optLong("expires") - System.currentTimeMillis());
    manager.notify(notificationId, builder.build());
  }

  @Override
  public void onDestroy() {
    running = false;
    var current = worker;
    // Cleared before interrupting so the loop's identity check fails even if the interrupt is
    // swallowed.
    worker = null;
    if (current != null) current.interrupt();
    super.onDestroy();
  }
}
