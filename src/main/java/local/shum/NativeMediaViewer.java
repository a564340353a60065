/*
 * Builds and drives the media UI for a host activity. It loads preview thumbnails on a small
 * thread pool and shares them through an in-memory bitmap cache. It shows a fullscreen photo
 * gallery dialog with pinch zoom, pan and swipe paging, a fullscreen player dialog for video or
 * audio, and inline voice and video rows placed in the host's layouts. Every network load sends
 * the cookie that the WebView cookie store holds for its URL. The volatile request counter is
 * incremented by each photo load, by each gallery dismissal and by close(), and photo work
 * compares the value it captured against it so superseded results are dropped. Opening a
 * fullscreen dialog dismisses the previous one, and starting an inline player stops the one
 * recorded in inlineStop.
 */
package local.shum;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/** Controller for photo preview and fullscreen video/audio playback. */
final class NativeMediaViewer {
        private final NativeActivity host;
        /**
         * Full-size gallery photos load on one thread, so queued loads run one after another and a
         * superseded task can bail out on its request check before it downloads anything.
         */
        private final ExecutorService images = Executors.newSingleThreadExecutor();
        /**
         * Up to three preview loads (thumbnails, avatars, video posters) run at the same time.
         */
        private final ExecutorService previews = Executors.newFixedThreadPool(3);
        /**
         * Maps a preview key to the views waiting for it, and the presence of a key means a load
         * is in flight. A second request for the same key joins that list instead of starting
         * another download. The list's identity is what the completion checks, so removing the
         * entry makes the in-flight result be thrown away.
         */
        private final Map<String, List<WeakReference<ImageView>>> pendingPreviews =
                        new HashMap<>();
        /**
         * Preview bitmaps keyed by preview key ("avatar/…", "poster/…", or the thumbnail path),
         * limited to 12 MiB of allocated bytes.
         */
        private final android.util.LruCache<String, Bitmap> previewCache =
                        bitmapCache(12 * 1024 * 1024);
        /**
         * Decoded gallery photos keyed by gallery path, limited to 24 MiB. At four bytes per pixel
         * a 1600×1200 photo takes 7,680,000 bytes, so about three fit before older entries are
         * evicted.
         */
        private final android.util.LruCache<String, Bitmap> photoCache =
                        bitmapCache(24 * 1024 * 1024);
        /**
         * Generation number for gallery photo loads. It is volatile because the images worker
         * reads it mid-download to decide whether to cancel, while the UI thread increments it.
         */
        private volatile int request;
        /**
         * Paths of the open gallery, kept as the list passed in; position indexes into it.
         */
        private List<String> gallery;
        private int position;
        /**
         * Current zoom of the gallery image. The pinch handler keeps it between 1 and 5, and
         * loadPhoto resets it to 1.
         */
        private float scale = 1f;
        /**
         * Fullscreen dialog shown most recently; showDialog dismisses it before creating a
         * replacement.
         */
        private Dialog active;
        /**
         * Views of the open gallery, replaced each time photos() runs and used by paging, zoom and
         * loading.
         */
        private FrameLayout content;
        private ImageView image;
        private TextView status;
        private Button previous;
        private Button next;
        /**
         * Stop action of the inline voice or video player that currently owns playback; stopInline
         * clears it and then runs it.
         */
        private Runnable inlineStop;


        NativeMediaViewer(NativeActivity host) {
                this.host = host;
        }

        void avatar(String owner, ImageView view) {
                // Owner ids made of anything other than exactly 48 lowercase hex characters are
                // ignored, and the view keeps whatever it showed.
                if (owner.matches("[a-f0-9]{48}")) thumbnail("avatar/" + owner, view);
        }

        void thumbnail(String path, ImageView view) {
                // The path doubles as the cache key. Thumbnails are scaled to at most 240 px on
                // the longest edge, with a 32 MiB download cap, a 6 s read timeout and no
                // cancellation.
                queuePreview(path, view, () -> downloadBitmap(path, 240, 32 * 1024 * 1024,
                                6000, () -> false));
        }

        void videoCover(String shard, ImageView view) {
                // Takes a frame near the start of the remote video as a poster, cached under
                // "poster/" plus the shard.
                queuePreview("poster/" + shard, view, () -> {
                        android.media.MediaMetadataRetriever retriever = new android.media.MediaMetadataRetriever();
                        String url = BuildConfig.ORIGIN + "api/media/" + shard;
                        try {
                                // Sends the cookie header so the media request carries the same
                                // session as the WebView.
                                retriever.setDataSource(url, headers(url));
                                final int target = 300;
                                // From API 27 the retriever scales while extracting; older
                                // versions get the full frame, which is scaled below.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                                        return retriever.getScaledFrameAtTime(0,
                                                        android.media.MediaMetadataRetriever
                                                                        .OPTION_CLOSEST_SYNC,
                                                        target, target);
                                }
                                Bitmap frame = retriever.getFrameAtTime(0,
                                                android.media.MediaMetadataRetriever
                                                                .OPTION_CLOSEST_SYNC);
                                if (frame == null) return null;
                                // Example: a 1920×1080 frame gives scale 300/1920 = 0.15625 and is
                                // scaled to 300×169. A frame already within 300 px keeps scale 1
                                // and is returned unchanged.
                                float scale = Math.min(1f, target / (float) Math.max(
                                                frame.getWidth(), frame.getHeight()));
                                if (scale == 1f) return frame;
                                Bitmap scaled =
                                                Bitmap.createScaledBitmap(
                                                                frame,
                                                                Math.max(1,
                                                                                Math.round(frame
                                                                                                .getWidth()
                                                                                                * scale)),
                                                                Math.max(1,
                                                                                Math.round(frame
                                                                                                .getHeight()
                                                                                                * scale)),
                                                                true);
                                // createScaledBitmap can hand back the same instance when the size
                                // is unchanged, so the source is recycled only when a new bitmap
                                // was made.
                                if (scaled != frame) frame.recycle();
                                return scaled;
                        } finally {
                                // Released in finally so the retriever's native resources are
                                // freed even when extraction throws. The exception still reaches
                                // queuePreview, which counts it as no bitmap.
                                retriever.release();
                        }
                });
        }

        /**
         * Serves a preview from cache, joins a load already running for the key, or starts a new
         * one. pendingPreviews is a plain HashMap that the completion also touches on the UI
         * thread, so callers are expected to be on that thread.
         */
        private void queuePreview(String key, ImageView view, Callable<Bitmap> load) {
                Bitmap cached = previewCache.get(key);
                // Cache hit: the bitmap is set right away and no task is queued.
                if (cached != null) {
                        view.setImageBitmap(cached);
                        return;
                }
                List<WeakReference<ImageView>> waiting = pendingPreviews.get(key);
                // A load for this key is already running, so this view just waits for its result.
                if (waiting != null) {
                        waiting.add(new WeakReference<>(view));
                        return;
                }
                waiting = new ArrayList<>();
                waiting.add(new WeakReference<>(view));
                pendingPreviews.put(key, waiting);
                // This list's identity marks this particular load for the check in the completion.
                List<WeakReference<ImageView>> consumers = waiting;
                previews.execute(() -> {
                        Bitmap value = null;
                        try {
                                // Any exception from the loader is treated as no bitmap.
                                value = load.call();
                        } catch (Exception ignored) {
                        }
                        Bitmap loaded = value;
                        host.runOnUiThread(() -> {
                                // Drops the result if invalidateAvatar or close removed the entry,
                                // or a newer load replaced it. Neither the views nor the cache are
                                // touched in that case.
                                if (pendingPreviews.get(key) != consumers) return;
                                pendingPreviews.remove(key);
                                // A failed load is not cached, so the next request for the key
                                // tries again. The waiting views keep what they showed before.
                                if (host.isDestroyed() || loaded == null) return;
                                previewCache.put(key, loaded);
                                // Views that were garbage-collected while the load ran are
                                // skipped.
                                for (WeakReference<ImageView> reference : consumers) {
                                        ImageView target = reference.get();
                                        if (target != null) target.setImageBitmap(loaded);
                                }
                        });
                });
        }

        private static android.util.LruCache<String, Bitmap> bitmapCache(int maxBytes) {
                // Entries are measured by their allocated bytes, so the limit is a byte budget,
                // not an entry count.
                return new android.util.LruCache<String, Bitmap>(maxBytes) {
                        @Override
                        protected int sizeOf(String key, Bitmap value) {
                                return value.getAllocationByteCount();
                        }
                };
        }

        /**
         * Forgets the cached avatar and detaches any in-flight load so its result is ignored by
         * the identity check in queuePreview. The next avatar() call downloads it again.
         */
        void invalidateAvatar(String owner) {
                String key = "avatar/" + owner;
                pendingPreviews.remove(key);
                previewCache.remove(key);
                photoCache.remove(key);
        }

        /**
         * Fetches a path under the API base into a temporary file in the cache directory, then
         * decodes it scaled to at most largestEdge. It throws IOException on a non-200 status, a
         * body over maxBytes, or a cancellation during the read. It returns null if cancelled
         * after the read or if decoding fails. It blocks, so it runs only on the executor threads.
         */
        private Bitmap downloadBitmap(String path, int largestEdge, long maxBytes,
                        int readTimeoutMs, java.util.function.BooleanSupplier cancelled)
                        throws IOException {
                String urlText = BuildConfig.ORIGIN + "api/" + path;
                HttpURLConnection connection = null;
                File temporary = null;
                try {
                        URL url = new URL(urlText);
                        connection = (HttpURLConnection) url.openConnection();
                        // Redirects are not followed, so a 3xx response fails the status check
                        // below.
                        connection.setInstanceFollowRedirects(false);
                        connection.setConnectTimeout(5000);
                        connection.setReadTimeout(readTimeoutMs);
                        String cookie = CookieManager.getInstance().getCookie(url.toString());
                        if (cookie != null) connection.setRequestProperty("Cookie", cookie);
                        // getContentLengthLong returns -1 when no length is declared, which passes
                        // this check. In that case the read loop enforces the limit.
                        if (connection.getResponseCode() != 200
                                        || connection.getContentLengthLong() > maxBytes)
                                throw new IOException("Image unavailable");
                        // The body is spooled to disk because decoding takes two passes (bounds,
                        // then pixels) and a network stream cannot be rewound.
                        temporary = File.createTempFile("shum-image-", ".cache",
                                        host.getCacheDir());
                        try (java.io.InputStream input = connection.getInputStream();
                                        java.io.FileOutputStream output =
                                                        new java.io.FileOutputStream(temporary)) {
                                byte[] buffer = new byte[32 * 1024];
                                long total = 0;
                                int count;
                                while ((count = input.read(buffer)) != -1) {
                                        // Checked after every 32 KiB chunk. An interrupt from
                                        // shutdownNow, or a superseded gallery request, stops the
                                        // transfer partway.
                                        if (Thread.currentThread().isInterrupted()
                                                        || cancelled.getAsBoolean())
                                                throw new IOException("Canceled");
                                        total += count;
                                        // Example: with maxBytes at 32 MiB, a body that runs past
                                        // 33,554,432 bytes aborts even when no length was
                                        // declared.
                                        if (total > maxBytes) throw new IOException("Image too large");
                                        output.write(buffer, 0, count);
                                }
                        }
                        // A cancellation that arrives after the last chunk still skips the decode.
                        if (cancelled.getAsBoolean()) return null;
                        BitmapFactory.Options bounds = new BitmapFactory.Options();
                        bounds.inJustDecodeBounds = true;
                        // The first pass only fills outWidth and outHeight; configureSample then
                        // turns the same options into a real decode.
                        BitmapFactory.decodeFile(temporary.getPath(), bounds);
                        configureSample(bounds, largestEdge);
                        Bitmap decoded = BitmapFactory.decodeFile(temporary.getPath(), bounds);
                        if (decoded == null) return null;
                        // Sampling only gets within twice largestEdge, so an exact scale follows.
                        // Example: a sampled 2000×1500 with edge 1600 gives scale 0.8, which
                        // yields 1600×1200.
                        float scale = Math.min(1f, largestEdge / (float) Math.max(
                                        decoded.getWidth(), decoded.getHeight()));
                        if (scale == 1f) return decoded;
                        Bitmap scaled = Bitmap.createScaledBitmap(decoded,
                                        Math.max(1, Math.round(decoded.getWidth() * scale)),
                                        Math.max(1, Math.round(decoded.getHeight() * scale)),
                                        true);
                        if (scaled != decoded) decoded.recycle();
                        return scaled;
                } finally {
                        // Runs on every exit, including exceptions and the null returns, so the
                        // connection is closed and the temporary file removed.
                        if (connection != null) connection.disconnect();
                        if (temporary != null) temporary.delete();
                }
        }

        /**
         * Stops inline playback and dismisses the previous fullscreen dialog, whose dismiss
         * listener then runs, before creating the new one. It returns the dark full-window root
         * that callers fill, with the window stretched to match its parent after show().
         */
        private FrameLayout showDialog() {
                stopInline();
                if (active != null) active.dismiss();
                active = new Dialog(host,
                                android.R.style.Theme_Material_NoActionBar_Fullscreen);
                FrameLayout root = new FrameLayout(host);
                root.setBackgroundColor(0xFF101114);
                active.setContentView(root);
                active.show();
                active.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT);
                return root;
        }

        /**
         * Opens the gallery at index start and returns the dialog so callers can later pass it to
         * extendGallery. It returns null for an empty list. start is not range-checked, and
         * loadPhoto indexes the list with it, so it must be a valid index.
         */
        Dialog photos(List<String> sources, int start) {
                if (sources.isEmpty()) return null;
                content = showDialog();
                // Captured so the listeners act on this dialog even after active points to a newer
                // one.
                Dialog current = active;
                active.setOnDismissListener(ignored -> {
                        // Incrementing request on dismissal makes an in-flight photo load cancel
                        // its download and recycle its bitmap. The identity check keeps a late
                        // dismissal of an older dialog from cancelling a newer gallery's load.
                        if (active == current) request++;
                });
                // extendGallery later swaps in a different list; this one is used exactly as
                // passed.
                gallery = sources;
                position = start;
                image = new ImageView(host);
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                image.setContentDescription("Фотография");
                content.addView(image, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
                status = new TextView(host);
                status.setTextColor(0xFFFFFFFF);
                status.setTextSize(host.scaledSp(14));
                status.setGravity(Gravity.CENTER);
                status.setPadding(dp(9), 0, dp(9), 0);
                status.setBackground(overlayBackground(dp(14)));
                FrameLayout.LayoutParams statusParams = new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, dp(32),
                                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                statusParams.bottomMargin = dp(28);
                content.addView(status, statusParams);

                Button close = roundIcon("‹", "Закрыть фото");
                close.setOnClickListener(ignored -> current.dismiss());
                content.addView(close, overlayPosition(Gravity.START | Gravity.TOP, 10));
                previous = roundIcon("‹", "Предыдущее фото");
                previous.setOnClickListener(ignored -> step(-1));
                content.addView(previous, overlayPosition(Gravity.START | Gravity.CENTER_VERTICAL,
                                8));
                next = roundIcon("›", "Следующее фото");
                next.setOnClickListener(ignored -> step(1));
                content.addView(next, overlayPosition(Gravity.END | Gravity.CENTER_VERTICAL, 8));
                // Touch handling goes on the root container, so it receives gestures over both the
                // image and the empty background.
                bindTouch();
                // loadPhoto also sets arrow visibility and the status text, which is why neither
                // is set above.
                loadPhoto();
                return current;
        }

        /**
         * Replaces the gallery list while the same dialog is still showing, keeping the current
         * photo by finding its path in the new list. Example: viewing index 0 of [b, c], then
         * getting [a, b, c], moves position to 1, so "1 / 2" becomes "2 / 3". It does nothing if
         * the dialog changed or the current path is missing from the new list.
         */
        void extendGallery(Dialog owner, List<String> appended) {
                if (owner == null || active != owner || !owner.isShowing()) return;
                int newPosition = appended.indexOf(gallery.get(position));
                if (newPosition < 0) return;
                gallery = appended;
                position = newPosition;
                updatePhotoNavigation();
                // The counter is rewritten only while the status shows it. A loading or error
                // message is left for loadPhoto's callback to replace.
                if (status.getText().toString().contains(" / ")) status.setText(photoPosition());
        }

        private String photoPosition() {
                return (position + 1) + " / " + gallery.size();
        }

        private void updatePhotoNavigation() {
                // The arrow at each end is hidden, so a one-photo gallery shows neither.
                previous.setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
                next.setVisibility(position == gallery.size() - 1 ? View.INVISIBLE : View.VISIBLE);
        }

        /**
         * Pinch zooms between 1× and 5×, a one-finger drag pans while zoomed, and a mostly
         * horizontal swipe at 1× pages. The scale detector sees every event before the touch
         * listener acts on it, so it can track pointers across the whole gesture.
         */
        private void bindTouch() {
                final ScaleGestureDetector detector = new ScaleGestureDetector(host,
                                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                                        @Override
                                        public boolean onScale(ScaleGestureDetector gesture) {
                                                float previous = scale;
                                                scale = Math.max(1f, Math.min(5f,
                                                                scale * gesture.getScaleFactor()));
                                                // The focus is measured from the view centre because
                                                // setScaleX and setScaleY pivot there by default.
                                                float anchorX = gesture.getFocusX()
                                                                - image.getWidth() / 2f;
                                                float anchorY = gesture.getFocusY()
                                                                - image.getHeight() / 2f;
                                                image.setScaleX(scale);
                                                image.setScaleY(scale);
                                                // Rescales the translation around the focus so the
                                                // content under the fingers stays in place: new = a
                                                // − (a − t) × new/old. Example: anchor 100,
                                                // translation 0, zoom 1→2 gives 100 − 100 × 2 =
                                                // −100. pan then clamps the result to the image
                                                // edges.
                                                pan(anchorX - (anchorX
                                                                        - image.getTranslationX())
                                                                                * scale
                                                                                / previous,
                                                                anchorY - (anchorY
                                                                        - image.getTranslationY())
                                                                                * scale
                                                                                / previous);
                                                return true;
                                        }
                                });
                content.setOnTouchListener(new View.OnTouchListener() {
                        // lastX and lastY hold the previous pointer position for incremental
                        // panning. startX and startY hold where the gesture began, for swipe
                        // detection. multiTouch records that a second finger joined, which rules
                        // out a swipe.
                        private float lastX;
                        private float lastY;
                        private float startX;
                        private float startY;
                        private boolean multiTouch;

                        @Override
                        public boolean onTouch(View view, MotionEvent event) {
                                detector.onTouchEvent(event);
                                float x = event.getX();
                                float y = event.getY();
                                switch (event.getActionMasked()) {
                                case MotionEvent.ACTION_DOWN:
                                        lastX = startX = x;
                                        lastY = startY = y;
                                        multiTouch = false;
                                        // Consuming the down event is what makes the view receive
                                        // the rest of the gesture.
                                        return true;
                                case MotionEvent.ACTION_POINTER_DOWN:
                                        multiTouch = true;
                                        return true;
                                case MotionEvent.ACTION_MOVE:
                                        // Pans only with one pointer, outside a pinch, and while
                                        // zoomed. The last position is updated in every case so
                                        // the next pan does not jump.
                                        if (!detector.isInProgress()
                                                        && event.getPointerCount() == 1
                                                        && scale > 1f)
                                                pan(image.getTranslationX() + x - lastX,
                                                                image.getTranslationY() + y
                                                                                - lastY);
                                        lastX = x;
                                        lastY = y;
                                        return true;
                                case MotionEvent.ACTION_POINTER_UP:
                                        // The finger that stays down takes over the last
                                        // position, so the next pan does not jump by the gap.
                                        int staying = event.getActionIndex() == 0 ? 1 : 0;
                                        lastX = event.getX(staying);
                                        lastY = event.getY(staying);
                                        return true;
                                case MotionEvent.ACTION_UP:
                                        // A swipe needs 1× zoom, one finger, more than 48 dp of
                                        // horizontal travel, and horizontal travel over 1.4 times
                                        // the vertical. Example: dx −200, dy 100 passes, because
                                        // 200 exceeds 140 and 48 dp below 200 px. A leftward swipe
                                        // goes to the next photo.
                                        if (!multiTouch && scale == 1f
                                                        && Math.abs(x - startX) > dp(48)
                                                        && Math.abs(x - startX)
                                                                        > Math.abs(y - startY)
                                                                                        * 1.4)
                                                step(x < startX ? 1 : -1);
                                        // Reports a click so accessibility services see the tap.
                                        view.performClick();
                                        return true;
                                default:
                                        // Other actions (cancel) are consumed with no effect;
                                        // multiTouch stays set until the next down.
                                        return true;
                                }
                        }
                });
        }

        /**
         * Clamps a translation so the zoomed image cannot be dragged past its edges. Intrinsic
         * size times fitScale is the displayed size under FIT_CENTER, and times zoom the on-screen
         * size. Half the overflow beyond the view is the allowed shift each way. Example: a
         * 2000×1000 bitmap in a 1000×2000 view has fitScale 0.5; at zoom 2 it is 2000×1000 on
         * screen, so maxX is 500 and maxY is 0.
         */
        private void pan(float x, float y) {
                Drawable drawable = image.getDrawable();
                // With no drawable (no cached preview and the photo still loading) there is
                // nothing to pan.
                if (drawable == null) return;
                float width = drawable.getIntrinsicWidth();
                float height = drawable.getIntrinsicHeight();
                if (width <= 0 || height <= 0) return;
                float fitScale = Math.min(image.getWidth() / width, image.getHeight() / height);
                float maxX = Math.max(0, (width * fitScale * scale - image.getWidth()) / 2f);
                float maxY = Math.max(0, (height * fitScale * scale - image.getHeight()) / 2f);
                image.setTranslationX(Math.max(-maxX, Math.min(maxX, x)));
                image.setTranslationY(Math.max(-maxY, Math.min(maxY, y)));
        }

        private void step(int delta) {
                int next = position + delta;
                // Steps past either end are ignored, so swiping beyond the first or last photo
                // does nothing.
                if (next < 0 || next >= gallery.size()) return;
                position = next;
                loadPhoto();
        }

        /**
         * Shows gallery[position]. Each call takes a new request number, which supersedes any
         * earlier load, and resets zoom and pan. It uses photoCache when it can. Otherwise it
         * shows the cached preview as a placeholder and downloads on the single images thread.
         */
        private void loadPhoto() {
                int current = ++request;
                String path = gallery.get(position);
                updatePhotoNavigation();
                scale = 1f;
                image.setScaleX(1f);
                image.setScaleY(1f);
                image.setTranslationX(0);
                image.setTranslationY(0);
                Bitmap cached = photoCache.get(path);
                // A cache hit finishes synchronously, and the increment above has already
                // cancelled any older load.
                if (cached != null) {
                        image.setImageBitmap(cached);
                        status.setText(photoPosition());
                        return;
                }
                // Uses a preview cached under the same path by thumbnail(). With none, the null
                // clears the previous photo.
                image.setImageBitmap(previewCache.get(path));
                status.setText("Загружаем фото…");
                images.execute(() -> {
                        // A newer step that arrived before this task started skips the download
                        // entirely.
                        if (current != request) return;
                        Bitmap bitmap = null;
                        try {
                                // Decodes to at most 1600 px, with a 1 GiB download cap and a 15 s
                                // read timeout. The cancel check lets a newer request abort the
                                // transfer between chunks.
                                bitmap = downloadBitmap(path, 1600, 1024 * 1024 * 1024,
                                                15000, () -> current != request);
                        } catch (IOException | RuntimeException ignored) {
                        }
                        Bitmap loaded = bitmap;
                        host.runOnUiThread(() -> {
                                // Stale results, or results arriving after the dialog closed, are
                                // recycled because no view or cache will hold them.
                                if (current != request || active == null || !active.isShowing()) {
                                        if (loaded != null) loaded.recycle();
                                        return;
                                }
                                if (loaded != null) {
                                        photoCache.put(path, loaded);
                                        image.setImageBitmap(loaded);
                                }
                                // On failure any placeholder preview stays visible beneath the
                                // error text.
                                status.setText(loaded == null ? "Не удалось открыть фото"
                                                : photoPosition());
                        });
                });
        }

        /**
         * Performs the same two-pass, sample-then-scale decode as downloadBitmap for a content
         * URI. The URI is opened twice because the first stream is consumed reading the bounds. It
         * returns null when the data cannot be decoded, and touches no viewer state.
         */
        static Bitmap decodeUri(android.content.ContentResolver resolver, Uri uri,
                        int largestEdge) throws IOException {
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                try (java.io.InputStream input = resolver.openInputStream(uri)) {
                        BitmapFactory.decodeStream(input, null, bounds);
                }
                configureSample(bounds, largestEdge);
                try (java.io.InputStream input = resolver.openInputStream(uri)) {
                        Bitmap decoded = BitmapFactory.decodeStream(input, null, bounds);
                        if (decoded == null) return null;
                        float scale = Math.min(1f,
                                        largestEdge / (float) Math.max(decoded.getWidth(),
                                                        decoded.getHeight()));
                        if (scale == 1f) return decoded;
                        Bitmap scaled = Bitmap.createScaledBitmap(decoded,
                                        Math.max(1, Math.round(decoded.getWidth() * scale)),
                                        Math.max(1, Math.round(decoded.getHeight() * scale)),
                                        true);
                        if (scaled != decoded) decoded.recycle();
                        return scaled;
                }
        }

        /**
         * Picks the smallest power-of-two sample that brings the longest edge to at most twice
         * largestEdge, and clears inJustDecodeBounds so the same options do the real decode.
         * Example: a 6000 px edge with largestEdge 1600 stops at 2, because 3000 ≤ 3200. When
         * bounds decoding failed, outWidth and outHeight are negative and the sample stays 1.
         */
        private static void configureSample(BitmapFactory.Options bounds, int largestEdge) {
                bounds.inJustDecodeBounds = false;
                bounds.inSampleSize = 1;
                int largest = Math.max(bounds.outWidth, bounds.outHeight);
                while (largest / bounds.inSampleSize > largestEdge * 2)
                        bounds.inSampleSize *= 2;
        }

        void play(String path, boolean video) {
                play(path, video, 0);
        }

        /**
         * Opens the fullscreen player for a path under the API base (callers pass "media/" plus
         * the shard), seeking to startAt milliseconds once prepared. For video, the status label
         * hides on prepare, tapping toggles the controls, and a collapse button is added. For
         * audio the label stays visible.
         */
        private void play(String path, boolean video, int startAt) {
                FrameLayout root = showDialog();
                Dialog current = active;
                VideoView media = new VideoView(host);
                root.addView(media, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER));
                TextView status = new TextView(host);
                status.setTextColor(0xFFFFFFFF);
                status.setTextSize(18);
                status.setGravity(Gravity.CENTER);
                status.setText(video ? "Загружаем видео…" : "Голосовое сообщение");
                root.addView(status, new FrameLayout.LayoutParams(MATCH_PARENT, dp(64), Gravity.CENTER));

                LinearLayout controls = new LinearLayout(host);
                controls.setGravity(Gravity.CENTER_VERTICAL);
                controls.setPadding(dp(8), dp(3), dp(8), dp(3));
                controls.setBackground(overlayBackground(dp(25)));
                Button toggle = control("▶", "Воспроизвести");
                controls.addView(toggle, new LinearLayout.LayoutParams(dp(48), dp(48)));
                SeekBar seek = new SeekBar(host);
                // Placeholder maximum; the clock replaces it with the duration on its first tick.
                seek.setMax(1);
                android.content.res.ColorStateList white =
                                android.content.res.ColorStateList.valueOf(0xFFFFFFFF);
                seek.setThumbTintList(white);
                seek.setProgressTintList(white);
                seek.setProgressBackgroundTintList(android.content.res.ColorStateList
                                .valueOf(0x42FFFFFF));
                controls.addView(seek, new LinearLayout.LayoutParams(0, dp(44), 1));
                TextView time = new TextView(host);
                time.setTextColor(0xFFFFFFFF);
                time.setPadding(dp(5), 0, dp(5), 0);
                time.setText("0:00 / 0:00");
                time.setTextSize(host.scaledSp(12));
                controls.addView(time);
                if (video) {
                        Button back = roundIcon("collapse", "К диалогу");
                        back.setOnClickListener(ignored -> current.dismiss());
                        controls.addView(back, new LinearLayout.LayoutParams(dp(44), dp(44)));
                }
                FrameLayout.LayoutParams controlParams = new FrameLayout.LayoutParams(MATCH_PARENT,
                                dp(54), Gravity.BOTTOM);
                controlParams.setMargins(dp(14), 0, dp(14), dp(24));
                root.addView(controls, controlParams);

                Handler ui = new Handler(Looper.getMainLooper());
                // Every 350 ms while the dialog shows, refreshes the seek bar, time text and
                // toggle glyph. It stops rescheduling once the dialog is no longer showing, and
                // dismissal also removes it. An unknown duration of −1 is clamped to 0.
                Runnable clock = new Runnable() {
                        @Override
                        public void run() {
                                if (!current.isShowing()) return;
                                int total = Math.max(0, media.getDuration());
                                int position = Math.max(0, media.getCurrentPosition());
                                seek.setMax(Math.max(1, total));
                                seek.setProgress(position);
                                time.setText(mediaTime(position) + " / " + mediaTime(total));
                                toggle.setText(media.isPlaying() ? "Ⅱ" : "▶");
                                toggle.setContentDescription(media.isPlaying() ? "Пауза"
                                                : "Воспроизвести");
                                ui.postDelayed(this, 350);
                        }
                };
                toggle.setOnClickListener(ignored -> {
                        if (media.isPlaying()) media.pause();
                        else media.start();
                });
                seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar bar, int progress,
                                        boolean fromUser) {
                                // Only user drags seek. The clock's own setProgress calls arrive
                                // with fromUser false, so they do not feed back into seekTo.
                                if (fromUser) media.seekTo(progress);
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar ignored) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar ignored) {
                        }
                });
                media.setOnPreparedListener(player -> {
                        if (video) status.setVisibility(View.GONE);
                        // An inline video's expand button passes its current position here, so
                        // playback continues from that point.
                        if (startAt > 0) media.seekTo(startAt);
                        media.start();
                        // The clock starts only once the media is prepared.
                        ui.post(clock);
                });
                media.setOnClickListener(ignored -> {
                        if (video)
                                controls.setVisibility(controls.getVisibility() == View.VISIBLE
                                                ? View.GONE : View.VISIBLE);
                });
                media.setOnErrorListener((player, what, extra) -> {
                        status.setVisibility(View.VISIBLE);
                        status.setText("Не удалось воспроизвести вложение");
                        // Returning true marks the error handled, so VideoView shows no error
                        // dialog of its own and does not call a completion listener.
                        return true;
                });
                Button close = roundIcon("‹", "Закрыть плеер");
                close.setOnClickListener(ignored -> current.dismiss());
                root.addView(close, overlayPosition(Gravity.START | Gravity.TOP, 10));
                String url = BuildConfig.ORIGIN + "api/" + path;
                Map<String, String> headers = new HashMap<>();
                String cookie = CookieManager.getInstance().getCookie(url);
                if (cookie != null) headers.put("Cookie", cookie);
                media.setVideoURI(Uri.parse(url), headers);
                // Any dismissal (close button, back, or a newer dialog from showDialog) stops the
                // clock and ends playback.
                active.setOnDismissListener(ignored -> {
                        ui.removeCallbacks(clock);
                        media.stopPlayback();
                });
        }

        /**
         * The field is cleared before the action runs, so a nested call finds nothing to stop and
         * each action runs at most once.
         */
        void stopInline() {
                Runnable stop = inlineStop;
                inlineStop = null;
                if (stop != null) stop.run();
        }

        /**
         * Cookie header for the URL, or an empty map when the store has none.
         */
        private Map<String, String> headers(String url) {
                Map<String, String> headers = new HashMap<>();
                String cookie = CookieManager.getInstance().getCookie(url);
                if (cookie != null) headers.put("Cookie", cookie);
                return headers;
        }

        /**
         * Builds an inline voice row: round play button, seek bar and time label. The MediaPlayer
         * is created on first tap, prepared asynchronously, and released by stop[0]. That action
         * becomes inlineStop, so starting other inline media, opening a fullscreen dialog or
         * detaching the row ends it. seconds is the length shown before preparation, and accent
         * and inactive are colours.
         */
        LinearLayout voice(String shard, int seconds, int accent, int inactive) {
                LinearLayout row = new LinearLayout(host);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(dp(2), 0, dp(6), 0);
                Button play = control("▶", "Воспроизвести голосовое");
                play.setTextColor(host.onFillColor());
                play.setTextSize(13);
                play.setPadding(0, 0, 0, 0);
                android.graphics.drawable.GradientDrawable button =
                                new android.graphics.drawable.GradientDrawable();
                button.setShape(android.graphics.drawable.GradientDrawable.OVAL);
                button.setColor(host.fillColor());
                play.setBackground(button);
                LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(dp(38),
                                dp(38));
                buttonParams.rightMargin = dp(8);
                row.addView(play, buttonParams);
                SeekBar seek = new SeekBar(host);
                // Initial maximum from the given length; preparation replaces it with the player's
                // real duration.
                int duration = seconds * 1000;
                seek.setMax(Math.max(1, duration));
                seek.setProgressTintList(android.content.res.ColorStateList.valueOf(accent));
                seek.setProgressBackgroundTintList(android.content.res.ColorStateList
                                .valueOf(inactive));
                android.graphics.drawable.GradientDrawable thumb =
                                new android.graphics.drawable.GradientDrawable();
                thumb.setShape(android.graphics.drawable.GradientDrawable.OVAL);
                thumb.setSize(dp(10), dp(10));
                thumb.setColor(accent);
                seek.setThumb(thumb);
                row.addView(seek, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
                TextView time = new TextView(host);
                time.setTextColor(accent);
                time.setTextSize(host.scaledSp(11));
                time.setText(mediaTime(duration));
                row.addView(time, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
                // One-element arrays hold state that the lambdas must change but can only capture
                // as effectively final. voicePlayer holds the current player, and ready is true from
                // preparation until stop.
                android.media.MediaPlayer[] voicePlayer = new android.media.MediaPlayer[] {null};
                boolean[] ready = new boolean[] {false};
                Handler clock = new Handler(Looper.getMainLooper());
                Runnable poll = new Runnable() {
                        @Override
                        public void run() {
                                // While playing, updates time and progress every 250 ms. When
                                // paused it shows the total duration and stops rescheduling until
                                // the next start posts it again.
                                if (!ready[0] || voicePlayer[0] == null) return;
                                time.setText(mediaTime(voicePlayer[0].isPlaying()
                                                ? voicePlayer[0].getCurrentPosition()
                                                : voicePlayer[0].getDuration()));
                                seek.setProgress(voicePlayer[0].getCurrentPosition());
                                if (voicePlayer[0].isPlaying()) clock.postDelayed(this, 250);
                        }
                };
                // The stop action's identity is what stopOnDetach and other rows compare with
                // inlineStop to know whether this row still owns playback.
                Runnable[] stop = new Runnable[1];
                // Releases the player and returns the row to its initial look. A second run finds
                // voicePlayer[0] null and only resets the views.
                stop[0] = () -> {
                        clock.removeCallbacks(poll);
                        ready[0] = false;
                        if (voicePlayer[0] != null) {
                                voicePlayer[0].release();
                                voicePlayer[0] = null;
                        }
                        play.setEnabled(true);
                        voiceControl(play, false);
                        seek.setProgress(0);
                        time.setText(mediaTime(seconds * 1000));
                };
                play.setOnClickListener(ignored -> {
                        // Once prepared, the button only pauses or resumes the existing player.
                        if (ready[0]) {
                                if (voicePlayer[0].isPlaying()) {
                                        voicePlayer[0].pause();
                                        voiceControl(play, false);
                                } else {
                                        voicePlayer[0].start();
                                        voiceControl(play, true);
                                        clock.post(poll);
                                }
                                return;
                        }
                        // First tap: stops any other inline media and claims inlineStop before
                        // preparing, so the row can be stopped even while preparing.
                        stopInline();
                        inlineStop = stop[0];
                        // Disabled until prepared so repeated taps cannot create a second player.
                        play.setEnabled(false);
                        android.media.MediaPlayer player = new android.media.MediaPlayer();
                        voicePlayer[0] = player;
                        String url = BuildConfig.ORIGIN + "api/media/" + shard;
                        try {
                                player.setAudioAttributes(new android.media.AudioAttributes.Builder()
                                                .setUsage(
                                                                android.media.AudioAttributes.USAGE_MEDIA)
                                                .build());
                                player.setDataSource(host, Uri.parse(url), headers(url));
                                player.setOnPreparedListener(loaded -> {
                                        // Each callback checks voicePlayer[0] identity because stop may
                                        // have released this player and a later tap created
                                        // another; callbacks from the old player are ignored.
                                        if (voicePlayer[0] != loaded) return;
                                        ready[0] = true;
                                        seek.setMax(Math.max(1, loaded.getDuration()));
                                        play.setEnabled(true);
                                        loaded.start();
                                        voiceControl(play, true);
                                        clock.post(poll);
                                });
                                player.setOnCompletionListener(finished -> {
                                        if (voicePlayer[0] != finished) return;
                                        voiceControl(play, false);
                                        // After completion the player stays prepared and rewound,
                                        // so the next tap replays it without preparing again.
                                        finished.seekTo(0);
                                        seek.setProgress(0);
                                        time.setText(mediaTime(finished.getDuration()));
                                });
                                player.setOnErrorListener((failed, code, extra) -> {
                                        if (voicePlayer[0] != failed) return true;
                                        // This row is the owner here, so stopInline runs its stop,
                                        // releasing the player and resetting the views. The error
                                        // text is then written over the duration.
                                        stopInline();
                                        time.setText("Ошибка");
                                        return true;
                                });
                                player.prepareAsync();
                        } catch (IOException | RuntimeException error) {
                                stopInline();
                                time.setText("Ошибка");
                        }
                });
                seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar bar, int value, boolean user) {
                                // User drags seek only once a prepared player exists.
                                if (user && ready[0]) voicePlayer[0].seekTo(value);
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar bar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar bar) {
                        }
                });
                // Removing the row from the window stops its playback if it still owns inlineStop.
                stopOnDetach(row, stop[0]);
                return row;
        }

        /**
         * pause true means playback is running, so the pause glyph and label are shown.
         */
        private void voiceControl(Button button, boolean pause) {
                button.setText(pause ? "Ⅱ" : "▶");
                button.setContentDescription(pause ? "Приостановить голосовое"
                                : "Воспроизвести голосовое");
        }

        /**
         * Builds an inline video tile of width×height: a poster cover with a centred play button
         * and a fullscreen shortcut. The first play loads the stream into the embedded VideoView
         * and makes reset the inlineStop. Once frames render, the cover hides and a bottom control
         * bar appears; reset returns the tile to the poster state.
         */
        FrameLayout video(String shard, int width, int height) {
                FrameLayout holder = new FrameLayout(host);
                holder.setLayoutParams(new LinearLayout.LayoutParams(width, height));
                android.graphics.drawable.GradientDrawable frame =
                                new android.graphics.drawable.GradientDrawable();
                frame.setColor(0xFF191919);
                frame.setCornerRadius(dp(18));
                holder.setBackground(frame);
                // Clips the video and overlays to the rounded background.
                holder.setClipToOutline(true);

                VideoView media = new VideoView(host);
                holder.addView(media, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER));
                ImageView cover = new ImageView(host);
                cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
                holder.addView(cover, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
                videoCover(shard, cover);
                Button play = control("▶", "Воспроизвести видео");
                android.graphics.drawable.GradientDrawable playBackground =
                                new android.graphics.drawable.GradientDrawable();
                playBackground.setColor(0xB8232429);
                playBackground.setCornerRadius(dp(26));
                play.setBackground(playBackground);
                holder.addView(play, new FrameLayout.LayoutParams(dp(52), dp(52),
                                Gravity.CENTER));
                Button fullscreen = roundIcon("fullscreen", "Открыть видео на весь экран");
                android.graphics.drawable.GradientDrawable expandBackground =
                                new android.graphics.drawable.GradientDrawable();
                expandBackground.setColor(0x99141519);
                expandBackground.setCornerRadius(dp(12));
                fullscreen.setBackground(expandBackground);
                FrameLayout.LayoutParams expandPosition = new FrameLayout.LayoutParams(
                                dp(36), dp(36), Gravity.END | Gravity.BOTTOM);
                expandPosition.rightMargin = dp(6);
                expandPosition.bottomMargin = dp(6);
                holder.addView(fullscreen, expandPosition);
                // Before inline playback this opens fullscreen from the start; the button is
                // hidden once inline frames render.
                fullscreen.setOnClickListener(ignored -> play("media/" + shard, true));

                LinearLayout controls = new LinearLayout(host);
                controls.setGravity(Gravity.CENTER_VERTICAL);
                controls.setBackgroundColor(0xCC141519);
                Button toggle = control("▶", "Воспроизвести видео");
                toggle.setPadding(0, 0, 0, 0);
                toggle.setTextSize(16);
                toggle.setBackgroundColor(0x00000000);
                controls.addView(toggle, new LinearLayout.LayoutParams(dp(33), MATCH_PARENT));
                SeekBar seek = new SeekBar(host);
                controls.addView(seek, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
                TextView time = new TextView(host);
                time.setTextColor(0xFFFFFFFF);
                time.setTextSize(10);
                time.setText("0:00");
                controls.addView(time);
                Button expand = roundIcon("fullscreen", "На весь экран");
                expand.setBackgroundColor(0x00000000);
                controls.addView(expand, new LinearLayout.LayoutParams(dp(37), MATCH_PARENT));
                seek.setProgressTintList(android.content.res.ColorStateList.valueOf(0xFFFFFFFF));
                seek.setThumbTintList(android.content.res.ColorStateList.valueOf(0xFFFFFFFF));
                // The control bar stays hidden until the first video frame renders.
                controls.setVisibility(View.GONE);
                holder.addView(controls, new FrameLayout.LayoutParams(MATCH_PARENT, dp(36), Gravity.BOTTOM));

                Handler clock = new Handler(Looper.getMainLooper());
                boolean[] ready = new boolean[] {false};
                // While playing, updates time and progress every 250 ms, and stops rescheduling
                // when paused or finished.
                Runnable poll = new Runnable() {
                        @Override
                        public void run() {
                                if (!ready[0]) return;
                                time.setText(mediaTime(media.getCurrentPosition()));
                                seek.setProgress(media.getCurrentPosition());
                                if (media.isPlaying()) clock.postDelayed(this, 250);
                        }
                };
                Runnable[] reset = new Runnable[1];
                // Stops the stream and shows the poster, play button and fullscreen shortcut
                // again. ready goes false, so the next tap loads the stream anew.
                reset[0] = () -> {
                        clock.removeCallbacks(poll);
                        ready[0] = false;
                        media.stopPlayback();
                        play.setVisibility(View.VISIBLE);
                        cover.setVisibility(View.VISIBLE);
                        controls.setVisibility(View.GONE);
                        fullscreen.setVisibility(View.VISIBLE);
                        toggle.setText("▶");
                        seek.setProgress(0);
                        time.setText("0:00");
                };
                // Once prepared, this toggles pause and resume. Otherwise it stops other inline
                // media, claims ownership with reset and starts loading.
                Runnable toggleVideo = () -> {
                        if (ready[0]) {
                                if (media.isPlaying()) {
                                        media.pause();
                                        toggle.setText("▶");
                                        play.setVisibility(View.VISIBLE);
                                } else {
                                        media.start();
                                        toggle.setText("Ⅱ");
                                        play.setVisibility(View.GONE);
                                        clock.post(poll);
                                }
                                return;
                        }
                        stopInline();
                        inlineStop = reset[0];
                        String url = BuildConfig.ORIGIN + "api/media/" + shard;
                        play.setVisibility(View.GONE);
                        media.setVideoURI(Uri.parse(url), headers(url));
                        // Called before preparation, start only records that playback should begin
                        // once VideoView finishes preparing.
                        media.start();
                };
                media.setOnPreparedListener(player -> {
                        ready[0] = true;
                        toggle.setText("Ⅱ");
                        seek.setMax(Math.max(1, media.getDuration()));
                        clock.post(poll);
                });
                media.setOnInfoListener((player, what, extra) -> {
                        // The cover hides on the first rendered frame, not on prepare, so the
                        // poster stays up until video is actually drawn.
                        if (what == android.media.MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                                cover.setVisibility(View.GONE);
                                controls.setVisibility(View.VISIBLE);
                                fullscreen.setVisibility(View.GONE);
                        }
                        return false;
                });
                media.setOnErrorListener((player, what, extra) -> {
                        // Resets only if this tile still owns inline playback, so another row's
                        // playback is left alone; the toast is shown either way.
                        if (inlineStop == reset[0]) stopInline();
                        Toast.makeText(host, "Видео не воспроизводится",
                                        Toast.LENGTH_SHORT).show();
                        return true;
                });
                // ready stays true, so the next tap calls start on the finished stream instead of
                // reloading it.
                media.setOnCompletionListener(player -> {
                        toggle.setText("▶");
                        play.setVisibility(View.VISIBLE);
                });
                play.setOnClickListener(ignored -> toggleVideo.run());
                toggle.setOnClickListener(ignored -> toggleVideo.run());
                // Passes the current position when prepared, else 0. showDialog's stopInline then
                // resets this tile, since it owns playback.
                expand.setOnClickListener(ignored -> play("media/" + shard, true,
                                ready[0] ? media.getCurrentPosition() : 0));
                seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar bar, int value, boolean user) {
                                if (user && ready[0]) media.seekTo(value);
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar bar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar bar) {
                        }
                });
                stopOnDetach(holder, reset[0]);
                return holder;
        }

        /**
         * When the view leaves its window, stops playback only if that view's action is still
         * inlineStop. The identity check avoids stopping a different row that took over.
         */
        private void stopOnDetach(View target, Runnable stop) {
                target.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                        @Override
                        public void onViewAttachedToWindow(View attached) {
                        }

                        @Override
                        public void onViewDetachedFromWindow(View detached) {
                                if (inlineStop == stop) stopInline();
                        }
                });
        }

        /**
         * Formats minutes and seconds without wrapping the minutes: 125,000 ms gives "2:05" and
         * 3,725,000 ms gives "62:05".
         */
        private static String mediaTime(int milliseconds) {
                return String.format(java.util.Locale.ROOT, "%d:%02d",
                                milliseconds / 60000, (milliseconds / 1000) % 60);
        }

        /**
         * White glyph button with an accessibility label and a rounded translucent background.
         */
        private Button control(String text, String label) {
                Button button = new Button(host);
                button.setText(text);
                button.setTextSize(host.scaledSp(19));
                button.setTextColor(0xFFFFFFFF);
                button.setPadding(0, 0, 0, 0);
                button.setStateListAnimator(null);
                button.setContentDescription(label);
                button.setBackground(overlayBackground(dp(24)));
                return button;
        }

        /**
         * Takes the host's callIcon button and gives it this viewer's overlay background, without
         * the press animation.
         */
        private Button roundIcon(String text, String label) {
                Button button = host.callIcon(text, label);
                button.setStateListAnimator(null);
                button.setBackground(overlayBackground(dp(15)));
                return button;
        }

        private android.graphics.drawable.GradientDrawable overlayBackground(int radius) {
                android.graphics.drawable.GradientDrawable background =
                                new android.graphics.drawable.GradientDrawable();
                background.setColor(0xB8232429);
                background.setCornerRadius(radius);
                return background;
        }

        /**
         * 44 dp square at the given gravity. The margin applies to the top, left and right only.
         */
        private FrameLayout.LayoutParams overlayPosition(int gravity, int margin) {
                FrameLayout.LayoutParams parameters = new FrameLayout.LayoutParams(
                                dp(44), dp(44), gravity);
                parameters.topMargin = dp(margin);
                parameters.leftMargin = dp(margin);
                parameters.rightMargin = dp(margin);
                return parameters;
        }

        private int dp(int value) {
                return host.dp(value);
        }

        /**
         * Stops inline media, invalidates photo loads, dismisses the dialog, interrupts the
         * workers (the download loop sees the interrupt) and empties the caches. Preview callbacks
         * already posted find their entry gone and drop their bitmaps. After this the executors
         * reject new tasks, so the viewer cannot load again.
         */
        void close() {
                stopInline();
                request++;
                if (active != null) active.dismiss();
                images.shutdownNow();
                previews.shutdownNow();
                pendingPreviews.clear();
                previewCache.evictAll();
                photoCache.evictAll();
        }
}
