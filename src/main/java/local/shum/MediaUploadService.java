/*
 * Uploads gallery media or a recorded voice clip to a server from a foreground service, and
 * publishes progress as a static JSON status string. Callers use start or startVoice, which both
 * go through startTransfer to set the static busy flag before the system starts the service.
 * onStartCommand then runs transfer on a worker thread. transfer checks and sizes every item,
 * copying any item of unknown size into a cache file, then streams all items back to back in one
 * fixed-length POST and maps the response code to a message. busy is the only guard against
 * overlapping uploads.
 */
package local.shum;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MediaUploadService extends Service {
    /**
     * Combined byte ceiling for non-voice uploads: 1 GiB (1,073,741,824 bytes). Voice uploads use
     * 64 MiB instead.
     */
    private static final long LIMIT = 1024L * 1024 * 1024;

    private static final String CHANNEL = "shum-uploads";
    private static final int NOTICE = 102;
    /**
     * Latest progress snapshot, written by report and read through status(). It is volatile so
     * readers on other threads see each new string.
     */
    private static volatile String status = "";
    /**
     * Set by startTransfer and cleared in transfer's finally, or when onStartCommand gets a null
     * intent. New uploads are refused while it is set.
     */
    private static volatile boolean busy;
    /**
     * Held so onDestroy can interrupt the worker thread and disconnect the open connection from
     * the main thread.
     */
    private volatile Thread worker;
    private volatile HttpURLConnection connection;

    static String status() { return status; }
    static boolean busy() { return busy; }

    /**
     * Returns silently while another upload runs. Without a cookie it records an error status
     * instead of starting.
     */
    static void start(Context context, String chat, Uri[] files, String cookie) {
        if (busy) return;
        if (cookie == null || cookie.isEmpty()) {
            report("error", 0, 0, "Сессия истекла");
            return;
        }
        Intent intent = new Intent(context, MediaUploadService.class)
            .putExtra("chat", chat).putExtra("files", files)
            .putExtra("cookie", cookie);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The first URI seeds the clip and the loop appends the rest, so the read-permission flag
        // covers every selected URI, not only the extra.
        ClipData clip = ClipData.newRawUri("Медиа SHUM", files[0]);
        for (int index = 1; index < files.length; index++) {
            clip.addItem(new ClipData.Item(files[index]));
        }
        intent.setClipData(clip);
        startTransfer(context, intent);
    }

    /**
     * Returns false unless the file is a recording placed directly in getCacheDir() whose name
     * matches the voice pattern. A same-named file in another folder is refused. Only the name is
     * passed on, and transfer rebuilds the path.
     */
    static boolean startVoice(Context context, String chat, File source, String cookie, int seconds) {
        if (busy || cookie == null || cookie.isEmpty() || source == null || seconds < 1) return false;
        String name = source.getName();
        if (!name.matches("shum-voice-[a-f0-9-]+[.]m4a") || !source.equals(new File(context.getCacheDir(), name))) {
            return false;
        }
        Intent intent = new Intent(context, MediaUploadService.class)
            .putExtra("chat", chat).putExtra("cookie", cookie)
            .putExtra("voice", name).putExtra("seconds", seconds);
        return startTransfer(context, intent);
    }

    /**
     * busy and an initial sending status are set before the service starts, so a caller polling
     * status() sees progress at once. If startForegroundService throws, busy is reset and an error
     * status replaces it.
     */
    private static boolean startTransfer(Context context, Intent intent) {
        if (busy) return false;
        busy = true;
        report("sending", 0, 0, null);
        try {
            context.startForegroundService(intent);
            return true;
        } catch (RuntimeException ignored) {
            busy = false;
            report("error", 0, 0, "Не удалось начать отправку. Выберите вложение ещё раз.");
            return false;
        }
    }

    /**
     * Builds JSON with state, sent, total and an elapsedRealtime timestamp, adding error only when
     * one is given. A JSONException is rethrown unchecked.
     */
    private static void report(String state, long sent, long total, String error) {
        try {
            JSONObject object = new JSONObject()
                .put("status", state).put("sent", sent).put("total", total)
                .put("updatedAt", SystemClock.elapsedRealtime());
            if (error != null) object.put("error", error);
            status = object.toString();
        } catch (JSONException err) {
            throw new IllegalStateException(err);
        }
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(
            CHANNEL, "Загрузка вложений SHUM", NotificationManager.IMPORTANCE_LOW));
        // startForeground runs before the null-intent check, so the foreground-start requirement
        // is met even when the service stops at once.
        startForeground(NOTICE, notice(0, 0));
        // Nothing to send, so busy is cleared here because transfer, which normally clears it,
        // will not run.
        if (intent == null) {
            busy = false;
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // File and network work runs off the main thread. transfer stops the service itself with
        // this startId.
        worker = new Thread(() -> transfer(intent, startId, manager), "shum-media-upload");
        worker.start();
        return START_NOT_STICKY;
    }

    /**
     * Progress is a percentage: 50 MB sent of 200 MB gives 25. With a total of 0 the bar is
     * indeterminate, which also avoids dividing by zero.
     */
    private Notification notice(long sent, long total) {
        return new Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.shum_notification)
            .setContentTitle("SHUM").setContentText("Отправка вложения")
            .setOngoing(true).setOnlyAlertOnce(true)
            .setProgress(100, total == 0 ? 0 : (int) (sent * 100 / total), total == 0)
            .build();
    }

    private void transfer(Intent intent, int startId, NotificationManager manager) {
        List<File> temporary = new ArrayList<>();
        long sent = 0;
        long total = 0;
        String voiceFile = intent.getStringExtra("voice");
        // The extra is checked against the same pattern again, so only a recording-shaped name
        // switches to voice mode.
        boolean voice = voiceFile != null && voiceFile.matches("shum-voice-[a-f0-9-]+[.]m4a");
        // Voice recordings are capped at 64 MiB (67,108,864 bytes).
        long limit = voice ? 64L * 1024 * 1024 : LIMIT;
        PowerManager power = getSystemService(PowerManager.class);
        PowerManager.WakeLock wake = power.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK, "SHUM:MediaUpload");
        try {
            // The four-hour timeout (14,400,000 ms) makes the lock lapse on its own. finally
            // releases it only if it is still held.
            wake.acquire(4 * 60 * 60 * 1000L);
            Parcelable[] files = intent.getParcelableArrayExtra("files");
            if (voice) {
                File file = new File(getCacheDir(), voiceFile);
                // Listing the recording in temporary means it is deleted after the upload, whether
                // the upload succeeds or fails.
                temporary.add(file);
                files = new Uri[] { Uri.fromFile(file) };
            }
            // Accepts one to ten items. A voice upload is always exactly one.
            if (files == null || files.length == 0 || files.length > 10) {
                throw new IOException("Выберите до 10 фотографий");
            }
            // With several items, each must be an image and their layout is described in the
            // photos query parameter.
            boolean batch = files.length > 1;
            List<Uri> uris = new ArrayList<>();
            List<Long> sizes = new ArrayList<>();
            JSONArray metadata = new JSONArray();
            String mime = "";
            byte[] buffer = new byte[32 * 1024];
            for (Parcelable file : files) {
                if (!(file instanceof Uri)) throw new IOException("Не удалось открыть выбранное вложение");
                Uri uri = (Uri) file;
                // Non-voice items must be content URIs. The voice URI uses the file scheme, which
                // openMedia reads by path.
                if (!voice && !"content".equals(uri.getScheme())) {
                    throw new IOException("Выберите вложение из галереи");
                }
                mime = voice ? "audio/mp4" : getContentResolver().getType(uri);
                // A null type is always rejected. mime ends up holding the last item's type, which
                // becomes the Content-Type for a single upload.
                if (mime == null || batch && !mime.startsWith("image/")) {
                    throw new IOException("Выберите до 10 фотографий или одно видео");
                }
                // mediaSize returns -1 when the provider reports no size, which triggers staging
                // below.
                long size = voice ? temporary.get(0).length() : mediaSize(uri);
                if (size < 0) {
                    // Size unknown: copy to a cache file to learn it.
                    File staged = File.createTempFile("shum-upload-", ".part", getCacheDir());
                    temporary.add(staged);
                    try (InputStream input = openMedia(uri); OutputStream output = new FileOutputStream(staged)) {
                        int read;
                        size = 0;
                        while ((read = input.read(buffer)) != -1) {
                            size += read;
                            // The check counts earlier items plus bytes copied so far, so an
                            // oversized stream stops early. For example, with 900 MiB already
                            // counted, an unknown-size file fails once it passes 124 MiB.
                            if (total + size > limit) {
                                throw new IOException(batch ? "Максимальный размер — 1 ГБ" : voice
                                    ? "Максимальный размер — 64 МБ" : "Максимальный размер — 1 ГБ");
                            }
                            output.write(buffer, 0, read);
                        }
                    }
                    // Later reads use the staged copy, so the bytes sent match the measured size.
                    uri = Uri.fromFile(staged);
                }
                // Empty items are rejected, whether the size came from the provider or from
                // staging.
                if (size == 0) throw new IOException("Файл пуст");
                // This form cannot overflow when a provider reports a size near Long.MAX_VALUE,
                // where total + size could wrap.
                if (size > limit - total) {
                    throw new IOException(batch ? "Максимальный размер — 1 ГБ" : voice
                        ? "Максимальный размер — 64 МБ" : "Максимальный размер — 1 ГБ");
                }
                total += size;
                uris.add(uri); sizes.add(size);
                // Each entry is a type-and-size pair, e.g. ["image/jpeg",2048], giving the order
                // and length of each part in the concatenated body.
                metadata.put(new JSONArray().put(mime).put(size));
            }

            // The chat value is percent-encoded. Batch metadata and the voice duration go in
            // further query parameters, so the body carries only raw bytes.
            String url = BuildConfig.ORIGIN + "api/media?chat="
                + Uri.encode(intent.getStringExtra("chat"));
            if (batch) url += "&photos=" + Uri.encode(metadata.toString());
            if (voice) {
                // Duration is clamped to at least one second.
                url += "&seconds="
                    + Math.max(1, intent.getIntExtra("seconds", 1));
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Redirects are not followed, so any 3xx response falls into the non-201 branch as a
            // generic server error.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(60000);
            connection.setRequestProperty("Cookie", intent.getStringExtra("cookie"));
            connection.setRequestProperty("Content-Type",
                batch ? "application/octet-stream" : mime);
            connection.setDoOutput(true);
            // Fixed-length streaming sends the body without buffering it, so the bytes written
            // must equal total exactly. The per-item checks below enforce this.
            connection.setFixedLengthStreamingMode(total);
            long lastReport = 0;
            report("sending", 0, total, null);
            try (OutputStream output = connection.getOutputStream()) {
                for (int index = 0; index < uris.size(); index++) {
                    long remaining = sizes.get(index);
                    try (InputStream input = openMedia(uris.get(index))) {
                        int read;
                        while ((read = input.read(buffer)) != -1) {
                            // A stream yielding more bytes than were measured would overrun the
                            // fixed length. A shortfall is caught after the stream ends.
                            if (read > remaining) throw new IOException("Размер вложения изменился");
                            output.write(buffer, 0, read);
                            remaining -= read;
                            sent += read;
                            long now = SystemClock.elapsedRealtime();
                            // Reports at most every 250 ms, plus once when every byte is written,
                            // rather than for every 32 KiB chunk.
                            if (now - lastReport >= 250 || sent == total) {
                                report("sending", sent, total, null);
                                lastReport = now;
                                manager.notify(NOTICE, notice(sent, total));
                            }
                        }
                    }
                    if (remaining != 0) throw new IOException("Файл прочитан не полностью");
                }
            }

            // Only 201 Created counts as success. 413, 401 and 400 map to specific messages, 422
            // does so only for voice, and any other code gives a generic failure.
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_CREATED) {
                String message;
                if (status == 413) {
                    message = voice ? "Максимальный размер — 64 МБ" : "Максимальный размер — 1 ГБ";
                }
                else if (status == 422 && voice) {
                    message = "Не удалось обработать запись. Запишите ещё раз.";
                }
                else if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    message = "Сессия истекла";
                } else if (status == HttpURLConnection.HTTP_BAD_REQUEST) {
                    message = "Формат вложения не поддерживается";
                } else {
                    message = "Сервер не сохранил вложение";
                }
                throw new IOException(message);
            }
            report("done", total, total, null);
        } catch (IOException err) {
            String message = err.getMessage();
            // Messages containing Cyrillic letters are this service's own user-facing texts and
            // are kept. Others, such as library I/O messages, become a generic connection hint.
            if (message == null || !message.matches(".*[А-Яа-яЁё].*")) {
                message = "Не удалось отправить вложение. Проверьте подключение.";
            }
            report("error", sent, total, message);
        } catch (Exception err) {
            report("error", sent, total, "Не удалось отправить вложение");
        } finally {
            // Runs on every outcome. It closes the connection, deletes staged and voice files,
            // releases the wake lock, clears busy so a new upload can start, and stops the service
            // for this startId.
            if (connection != null) {
                connection.disconnect();
            }
            connection = null;
            for (File file : temporary) {
                file.delete();
            }
            if (wake.isHeld()) wake.release();
            busy = false;
            stopSelf(startId);
        }
    }

    /**
     * A null cursor, no row, a null value or any provider exception yields -1, meaning the size is
     * unknown.
     */
    private long mediaSize(Uri uri) {
        try (Cursor cursor = getContentResolver().query(uri,
            new String[] { OpenableColumns.SIZE }, null, null, null)) {
            return cursor != null && cursor.moveToFirst() && !cursor.isNull(0)
                ? cursor.getLong(0) : -1;
        } catch (RuntimeException err) {
            return -1;
        }
    }

    /**
     * File URIs, which here are the recording and staged copies, open from their path. Others go
     * through the content resolver, whose null result becomes an IOException.
     */
    private InputStream openMedia(Uri uri) throws IOException {
        InputStream input = "file".equals(uri.getScheme())
            ? new FileInputStream(uri.getPath())
            : getContentResolver().openInputStream(uri);
        if (input == null) throw new IOException("Не удалось открыть выбранное вложение");
        return input;
    }

    @Override
    public void onDestroy() {
        if (connection != null) {
            connection.disconnect();
        }
        if (worker != null) {
            worker.interrupt();
        }
        super.onDestroy();
    }
}
