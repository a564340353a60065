/*
 * The native chat screen. It hosts NativeCalls and NativeMediaViewer and gives them the requests,
 * permissions, audio preparation, icons and sizes they ask for. Without a session cookie for the
 * origin, or with the native UI switched off, it hands its intent to MainActivity, where the page
 * signs in. Otherwise it shows the chat list, or one chat with its texts, photos, voice notes,
 * videos and audio files; a one-to-one chat also has audio and video call buttons. Attach picks
 * media for MediaUploadService, and holding the voice button records a voice note for it. All
 * network work runs on one executor and reports back on the UI thread. While the screen is started
 * a handler polls every second: the current call, the open chat and the upload status.
 */
package local.shum;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public final class NativeActivity extends Activity {
  private static final int PICK_MEDIA = 1;
  private static final int ACCESS_PERMISSION = 2;
  private static final int PAPER = 0xfffafafa;
  private static final int INK = 0xff1b1c1f;
  private static final int MUTED = 0xff6b6e76;
  private static final int FILL = 0xff2f6fde;
  private static final int INACTIVE = 0xffc9ccd3;

  /**
   * Every request of this screen and of NativeCalls runs here, one after another.
   */
  private final ExecutorService network = Executors.newSingleThreadExecutor();
  private final Handler ui = new Handler(Looper.getMainLooper());
  private NativeCalls calls;
  private NativeMediaViewer viewer;
  private Button back, audioCall, videoCall;
  private TextView title, status;
  private ImageView preview;
  private LinearLayout composer, content;
  private ScrollView scroll;
  /**
   * Id, title and peer of the open chat; chat is null while the list shows, and peer is empty in
   * a group.
   */
  private String chat, chatTitle = "", peer = "";
  /**
   * The messages last drawn, as JSON text; a reload that brings the same text draws nothing, so
   * inline players keep playing.
   */
  private String shown;
  /**
   * The photo gallery opened from this chat, handed the new photo list on each reload.
   */
  private Dialog gallery;
  /**
   * The last upload status seen; the status line follows MediaUploadService.status() only when it
   * changes.
   */
  private String upload = "";
  /**
   * Runs once the permissions asked for by ask() are granted.
   */
  private Runnable granted;
  private MediaRecorder recorder;
  private RandomAccessFile voiceOutput;
  private File voiceFile;
  private long voiceStarted;

  private final Runnable poll = new Runnable() {
    @Override public void run() {
      callRequest("calls/current", null, snapshot -> {
        calls.update(snapshot);
        calls.tick();
      }, error -> calls.tick());
      if (chat != null) loadMessages();
      refreshUpload();
      ui.postDelayed(this, 1000);
    }
  };

  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    String cookie = cookie();
    if (!BuildConfig.NATIVE_UI || cookie == null || cookie.isEmpty()) {
      // The page signs in; the same intent carries the chat extra and flags on to it.
      startActivity(new Intent(getIntent()).setClass(this, MainActivity.class));
      finish();
      return;
    }
    calls = new NativeCalls(this);
    viewer = new NativeMediaViewer(this);
    upload = MediaUploadService.status();
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setStatusBarColor(PAPER);
    getWindow().setNavigationBarColor(PAPER);
    getWindow().getDecorView().setSystemUiVisibility(
      View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);

    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(PAPER);
    LinearLayout header = new LinearLayout(this);
    header.setGravity(Gravity.CENTER_VERTICAL);
    header.setPadding(dp(8), dp(6), dp(8), dp(6));
    back = round(callIcon("‹", "Назад"));
    back.setOnClickListener(view -> showList());
    header.addView(back, square(40));
    title = text("", 19);
    title.setTypeface(null, Typeface.BOLD);
    title.setSingleLine(true);
    title.setPadding(dp(8), 0, dp(8), 0);
    header.addView(title, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    audioCall = round(callIcon("answer", "Аудиозвонок"));
    audioCall.setOnClickListener(view -> startCall(false));
    header.addView(audioCall, square(40));
    videoCall = round(callIcon("camera", "Видеозвонок"));
    videoCall.setOnClickListener(view -> startCall(true));
    LinearLayout.LayoutParams videoParams = square(40);
    videoParams.leftMargin = dp(8);
    header.addView(videoCall, videoParams);
    root.addView(header, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    status = text("", 13);
    status.setTextColor(MUTED);
    status.setGravity(Gravity.CENTER);
    status.setVisibility(View.GONE);
    root.addView(status, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    scroll = new ScrollView(this);
    content = new LinearLayout(this);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setPadding(dp(8), dp(4), dp(8), dp(8));
    scroll.addView(content, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
    composer = new LinearLayout(this);
    composer.setGravity(Gravity.CENTER_VERTICAL);
    composer.setPadding(dp(10), dp(6), dp(10), dp(10));
    Button attach = round(callIcon("📎", "Прикрепить"));
    attach.setOnClickListener(view -> pickMedia());
    composer.addView(attach, square(48));
    preview = new ImageView(this);
    preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
    preview.setContentDescription("Отправляемое фото");
    preview.setVisibility(View.GONE);
    LinearLayout.LayoutParams previewParams = square(48);
    previewParams.leftMargin = dp(10);
    composer.addView(preview, previewParams);
    composer.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
    Button voice = round(callIcon("mic", "Записать голосовое"));
    // Recording lasts while the button is held; lifting the finger sends, a cancelled gesture
    // drops the note.
    voice.setOnTouchListener((view, event) -> {
      if (event.getAction() == MotionEvent.ACTION_DOWN) startRecording();
      else if (event.getAction() == MotionEvent.ACTION_UP) stopRecording(true);
      else if (event.getAction() == MotionEvent.ACTION_CANCEL) stopRecording(false);
      return true;
    });
    composer.addView(voice, square(48));
    root.addView(composer, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    setContentView(root);

    // A recreated screen returns to the chat it showed; a fresh one opens the notification's chat.
    String open = saved != null ? saved.getString("chat") : getIntent().getStringExtra("shum-chat");
    if (open != null) openChat(open); else showList();
  }

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    String open = intent.getStringExtra("shum-chat");
    if (open != null && calls != null) openChat(open);
  }

  @Override protected void onStart() {
    super.onStart();
    if (calls == null) return;
    AlertService.nativeVisible = true;
    ui.postDelayed(poll, 1000);
  }

  @Override protected void onStop() {
    AlertService.nativeVisible = false;
    ui.removeCallbacks(poll);
    stopRecording(false);
    super.onStop();
  }

  @Override protected void onSaveInstanceState(Bundle out) {
    super.onSaveInstanceState(out);
    out.putString("chat", chat);
  }

  @Override public void onBackPressed() {
    // Back closes the chat first, then the screen.
    if (chat != null) showList(); else super.onBackPressed();
  }

  @Override protected void onDestroy() {
    if (calls != null) calls.release();
    if (viewer != null) viewer.close();
    network.shutdown();
    super.onDestroy();
  }

  /**
   * Posts body as JSON, or gets when body is null, to ORIGIN + "api/" + path with the WebView's
   * cookie. Either callback runs on the UI thread, and neither once the screen is destroyed.
   */
  void callRequest(String path, JSONObject body, Consumer<JSONObject> ok, Consumer<String> error) {
    String cookie = cookie();
    network.execute(() -> {
      JSONObject answer = null;
      String failure = null;
      HttpURLConnection connection = null;
      try {
        connection = (HttpURLConnection) new URL(BuildConfig.ORIGIN + "api/" + path).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(6000);
        connection.setReadTimeout(15000);
        if (cookie != null) connection.setRequestProperty("Cookie", cookie);
        if (body != null) {
          connection.setDoOutput(true);
          connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
          try (OutputStream output = connection.getOutputStream()) {
            output.write(body.toString().getBytes(StandardCharsets.UTF_8));
          }
        }
        int code = connection.getResponseCode();
        String text = read(code < 400 ? connection.getInputStream() : connection.getErrorStream());
        if (code == 401) failure = "Сессия истекла";
        else if (code / 100 != 2) {
          // The server's own Russian message is shown when it gives one.
          String message = text.startsWith("{") ? new JSONObject(text).optString("error") : "";
          failure = message.isEmpty() ? "Ошибка сервера (" + code + ")" : message;
        } else answer = new JSONObject(text.isEmpty() ? "{}" : text);
      } catch (IOException failed) {
        failure = "Нет связи с сервером";
      } catch (JSONException malformed) {
        failure = "Сервер прислал непонятный ответ";
      } finally {
        if (connection != null) connection.disconnect();
      }
      JSONObject result = answer;
      String message = failure;
      runOnUiThread(() -> {
        if (isDestroyed()) return;
        if (message == null) ok.accept(result); else error.accept(message);
      });
    });
  }

  void callPermission(boolean video, Runnable granted) {
    ask(video ? new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA}
      : new String[]{Manifest.permission.RECORD_AUDIO}, granted);
  }

  void cameraPermission(Runnable granted) {
    ask(new String[]{Manifest.permission.CAMERA}, granted);
  }

  /**
   * Readies the screen for call audio: inline media stops and the volume keys steer the call.
   */
  void prepareCallAudio() {
    viewer.stopInline();
    setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
  }

  void callError(String message) {
    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
  }

  /**
   * The name's initials in a filled circle, with the user's avatar drawn over them once it loads.
   */
  View callAvatar(String peerId, String name, int sizeDp) {
    FrameLayout frame = new FrameLayout(this);
    TextView initials = text(initials(name), Math.max(12, sizeDp * 2 / 5));
    initials.setTextColor(onFillColor());
    initials.setGravity(Gravity.CENTER);
    initials.setBackground(circle(fillColor()));
    frame.addView(initials, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    ImageView photo = new ImageView(this);
    photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
    photo.setOutlineProvider(new ViewOutlineProvider() {
      @Override public void getOutline(View view, Outline outline) {
        outline.setOval(0, 0, view.getWidth(), view.getHeight());
      }
    });
    photo.setClipToOutline(true);
    frame.addView(photo, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    frame.setContentDescription("Фото профиля: " + name);
    viewer.avatar(peerId, photo);
    return frame;
  }

  /**
   * A button showing the icon's glyph; anything that is not a known icon name is shown as given.
   */
  Button callIcon(String icon, String description) {
    String glyph;
    switch (icon) {
      case "mic": glyph = "🎙"; break;
      case "speaker": glyph = "🔊"; break;
      case "camera": glyph = "📷"; break;
      case "flip": glyph = "🔄"; break;
      case "answer": glyph = "📞"; break;
      case "hangup": glyph = "✕"; break;
      case "fullscreen": glyph = "⛶"; break;
      case "collapse": glyph = "↙"; break;
      default: glyph = icon;
    }
    Button button = new Button(this);
    button.setText(glyph);
    button.setAllCaps(false);
    button.setTextColor(onFillColor());
    button.setTextSize(scaledSp(20));
    button.setPadding(0, 0, 0, 0);
    button.setMinWidth(0);
    button.setMinimumWidth(0);
    button.setMinHeight(0);
    button.setMinimumHeight(0);
    button.setGravity(Gravity.CENTER);
    button.setContentDescription(description);
    return button;
  }

  /**
   * Text sizes are given in sp and passed to setTextSize, which scales them with the user's font
   * size.
   */
  float scaledSp(int sp) {
    return sp;
  }

  int dp(int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  int fillColor() {
    return FILL;
  }

  int onFillColor() {
    return 0xffffffff;
  }

  private void showList() {
    stopRecording(false);
    chat = null;
    peer = "";
    shown = null;
    gallery = null;
    title.setText("Чаты");
    back.setVisibility(View.GONE);
    audioCall.setVisibility(View.GONE);
    videoCall.setVisibility(View.GONE);
    composer.setVisibility(View.GONE);
    content.removeAllViews();
    loadChats();
  }

  private void openChat(String id) {
    chat = id;
    chatTitle = "";
    peer = "";
    shown = null;
    gallery = null;
    title.setText("Чат");
    back.setVisibility(View.VISIBLE);
    audioCall.setVisibility(View.GONE);
    videoCall.setVisibility(View.GONE);
    composer.setVisibility(View.VISIBLE);
    content.removeAllViews();
    // The chat list gives the title and peer of the chat for the header.
    loadChats();
    loadMessages();
  }

  private void loadChats() {
    callRequest("chats", null, answer -> {
      JSONArray rows = answer.optJSONArray("chats");
      if (rows == null) rows = new JSONArray();
      if (chat == null) { showChats(rows); return; }
      for (int index = 0; index < rows.length(); index++) {
        JSONObject row = rows.optJSONObject(index);
        if (row == null || !chat.equals(row.optString("id"))) continue;
        chatTitle = row.optString("title");
        peer = row.optString("peer");
        title.setText(chatTitle);
        audioCall.setVisibility(peer.isEmpty() ? View.GONE : View.VISIBLE);
        videoCall.setVisibility(peer.isEmpty() ? View.GONE : View.VISIBLE);
      }
    }, this::showStatus);
  }

  private void showChats(JSONArray rows) {
    content.removeAllViews();
    for (int index = 0; index < rows.length(); index++) {
      JSONObject row = rows.optJSONObject(index);
      if (row == null) continue;
      String id = row.optString("id"), name = row.optString("title"), owner = row.optString("peer");
      LinearLayout item = new LinearLayout(this);
      item.setGravity(Gravity.CENTER_VERTICAL);
      item.setPadding(dp(8), dp(8), dp(8), dp(8));
      item.setContentDescription(name);
      item.setOnClickListener(view -> openChat(id));
      // A reloaded list fetches each avatar again, so a changed photo shows.
      viewer.invalidateAvatar(owner);
      item.addView(avatar(owner, name, 44), square(44));
      TextView label = text(name, 17);
      label.setSingleLine(true);
      label.setPadding(dp(12), 0, 0, 0);
      item.addView(label, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
      content.addView(item, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    }
  }

  private void loadMessages() {
    String id = chat;
    callRequest("messages?chat=" + Uri.encode(id), null, answer -> {
      if (!id.equals(chat)) return;
      JSONArray messages = answer.optJSONArray("messages");
      if (messages == null) messages = new JSONArray();
      if (messages.toString().equals(shown)) return;
      shown = messages.toString();
      showMessages(messages);
    }, this::showStatus);
  }

  private void showMessages(JSONArray messages) {
    content.removeAllViews();
    List<String> photos = new ArrayList<>();
    for (int index = 0; index < messages.length(); index++) {
      JSONObject message = messages.optJSONObject(index);
      if (message != null && "photo".equals(message.optString("kind")))
        photos.add("media/" + message.optString("shard"));
    }
    int photo = 0;
    for (int index = 0; index < messages.length(); index++) {
      JSONObject message = messages.optJSONObject(index);
      if (message == null) continue;
      String author = message.optString("author"), name = message.optString("name");
      String kind = message.optString("kind"), shard = message.optString("shard");
      LinearLayout row = new LinearLayout(this);
      row.setPadding(0, dp(6), 0, dp(6));
      row.addView(avatar(author, name, 36), square(36));
      LinearLayout body = new LinearLayout(this);
      body.setOrientation(LinearLayout.VERTICAL);
      body.setPadding(dp(10), 0, 0, 0);
      TextView sender = text(name, 13);
      sender.setTextColor(MUTED);
      sender.setTypeface(null, Typeface.BOLD);
      body.addView(sender);
      if ("photo".equals(kind)) {
        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setBackgroundColor(INACTIVE);
        image.setContentDescription("Фото");
        viewer.thumbnail("media/" + shard, image);
        int start = photo++;
        image.setOnClickListener(view -> gallery = viewer.photos(photos, start));
        body.addView(image, new LinearLayout.LayoutParams(dp(220),
          fitted(message, 220, 165)));
      } else if ("voice".equals(kind)) {
        body.addView(viewer.voice(shard, message.optInt("seconds"), fillColor(), INACTIVE),
          new LinearLayout.LayoutParams(dp(240), WRAP_CONTENT));
      } else if ("video".equals(kind)) {
        body.addView(viewer.video(shard, dp(240), fitted(message, 240, 135)));
      } else if ("audio".equals(kind)) {
        Button play = new Button(this);
        play.setText("▶ Аудио");
        play.setAllCaps(false);
        play.setContentDescription("Воспроизвести аудио");
        play.setOnClickListener(view -> viewer.play("media/" + shard, false));
        body.addView(play, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
      } else {
        TextView text = text(message.optString("text"), 16);
        text.setTextIsSelectable(true);
        body.addView(text);
      }
      row.addView(body, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
      content.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    }
    // An open gallery keeps its photo and learns of the ones that came since.
    if (gallery != null) viewer.extendGallery(gallery, photos);
    scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN));
  }

  /**
   * The height in pixels for a tile widthDp wide that keeps the message's width:height, with the
   * fallback height when the size is unknown, and at most 1.5 times the width.
   */
  private int fitted(JSONObject message, int widthDp, int fallbackDp) {
    int width = message.optInt("width"), height = message.optInt("height");
    if (width <= 0 || height <= 0) return dp(fallbackDp);
    return Math.min(dp(widthDp) * 3 / 2, Math.round(dp(widthDp) * (float) height / width));
  }

  /**
   * A list or message avatar; a tap opens the full photo for users who have one.
   */
  private View avatar(String owner, String name, int sizeDp) {
    View view = callAvatar(owner, name, sizeDp);
    if (!owner.isEmpty())
      view.setOnClickListener(ignored -> viewer.photos(List.of("avatar/" + owner), 0));
    return view;
  }

  private void startCall(boolean video) {
    if (peer.isEmpty()) return;
    String callee = peer, name = chatTitle;
    callPermission(video, () -> {
      prepareCallAudio();
      calls.start(callee, name, video);
    });
  }

  private void ask(String[] permissions, Runnable then) {
    List<String> missing = new ArrayList<>();
    for (String permission : permissions)
      if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) missing.add(permission);
    if (missing.isEmpty()) { then.run(); return; }
    granted = then;
    requestPermissions(missing.toArray(new String[0]), ACCESS_PERMISSION);
  }

  @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
    super.onRequestPermissionsResult(request, permissions, results);
    if (request != ACCESS_PERMISSION || granted == null) return;
    Runnable then = granted;
    granted = null;
    // An empty result means the dialog was interrupted, which counts as a refusal.
    boolean all = results.length > 0;
    for (int result : results) all &= result == PackageManager.PERMISSION_GRANTED;
    if (all) then.run(); else callError("Нет доступа к микрофону или камере");
  }

  private void pickMedia() {
    // The system photo picker first; where it is missing, the document picker for photos and videos.
    Intent[] pickers = {
      new Intent(MediaStore.ACTION_PICK_IMAGES).putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 10),
      new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
        .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"})
        .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
    };
    for (Intent picker : pickers) {
      try { startActivityForResult(picker, PICK_MEDIA); return; }
      catch (ActivityNotFoundException next) { }
    }
    callError("Не удалось открыть галерею");
  }

  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    if (request != PICK_MEDIA || result != RESULT_OK || data == null || chat == null) return;
    List<Uri> uris = new ArrayList<>();
    ClipData clip = data.getClipData();
    // Several picks come as ClipData, a single one as getData.
    if (clip != null) for (int index = 0; index < clip.getItemCount(); index++) {
      Uri uri = clip.getItemAt(index).getUri();
      if (uri != null) uris.add(uri);
    } else if (data.getData() != null) uris.add(data.getData());
    if (uris.isEmpty()) return;
    MediaUploadService.start(this, chat, uris.toArray(new Uri[0]), cookie());
    refreshUpload();
    int edge = dp(48);
    network.execute(() -> {
      Bitmap first = null;
      for (Uri uri : uris) {
        String type = getContentResolver().getType(uri);
        if (type != null && !type.startsWith("image/")) continue;
        try { first = NativeMediaViewer.decodeUri(getContentResolver(), uri, edge); }
        catch (IOException | RuntimeException unreadable) { }
        if (first != null) break;
      }
      Bitmap shownPreview = first;
      runOnUiThread(() -> {
        if (shownPreview == null || isDestroyed() || !MediaUploadService.busy()) return;
        preview.setImageBitmap(shownPreview);
        preview.setVisibility(View.VISIBLE);
      });
    });
  }

  private void startRecording() {
    if (recorder != null || chat == null) return;
    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
      ask(new String[]{Manifest.permission.RECORD_AUDIO},
        () -> showStatus("Удерживайте кнопку, чтобы записать голосовое"));
      return;
    }
    voiceFile = new File(getCacheDir(), "shum-voice-" + UUID.randomUUID() + ".m4a");
    try {
      // The file is opened here and handed to the recorder, so it exists from the first moment.
      voiceOutput = new RandomAccessFile(voiceFile, "rw");
      recorder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? new MediaRecorder(this) : new MediaRecorder();
      recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
      recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
      recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
      recorder.setOutputFile(voiceOutput.getFD());
      recorder.prepare();
      recorder.start();
      voiceStarted = SystemClock.elapsedRealtime();
      showStatus("Запись… отпустите, чтобы отправить");
    } catch (IOException | RuntimeException failed) {
      stopRecording(false);
      callError("Не удалось начать запись");
    }
  }

  /**
   * Ends a recording; with send, the note goes to MediaUploadService with the whole seconds held,
   * and otherwise, or when it cannot go, the file is deleted.
   */
  private void stopRecording(boolean send) {
    if (voiceFile == null) return;
    File file = voiceFile;
    voiceFile = null;
    boolean recorded = recorder != null;
    if (recorder != null) {
      // stop throws when nothing was recorded yet, as after a very short press.
      try { recorder.stop(); } catch (RuntimeException empty) { recorded = false; }
      recorder.release();
      recorder = null;
    }
    try { if (voiceOutput != null) voiceOutput.close(); } catch (IOException ignored) { }
    voiceOutput = null;
    int seconds = (int) Math.round((SystemClock.elapsedRealtime() - voiceStarted) / 1000.0);
    if (send && recorded && MediaUploadService.startVoice(this, chat, file, cookie(), seconds)) {
      refreshUpload();
      return;
    }
    file.delete();
    showStatus(send ? "Голосовое не отправлено: запись слишком короткая" : "");
  }

  private void refreshUpload() {
    String now = MediaUploadService.status();
    if (now.equals(upload)) return;
    upload = now;
    JSONObject state;
    try { state = new JSONObject(now); } catch (JSONException empty) { return; }
    long sent = state.optLong("sent"), total = state.optLong("total");
    switch (state.optString("status")) {
      case "sending":
        showStatus(total > 0 ? "Отправка… " + sent * 100 / total + "%" : "Отправка…");
        break;
      case "done":
        preview.setVisibility(View.GONE);
        showStatus("Отправлено");
        if (chat != null) loadMessages();
        break;
      default:
        preview.setVisibility(View.GONE);
        showStatus(state.optString("error", "Не удалось отправить вложение"));
    }
  }

  private void showStatus(String message) {
    status.setText(message);
    status.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);
  }

  private TextView text(String value, int sp) {
    TextView text = new TextView(this);
    text.setText(value);
    text.setTextColor(INK);
    text.setTextSize(scaledSp(sp));
    return text;
  }

  private Button round(Button button) {
    button.setBackground(circle(fillColor()));
    return button;
  }

  private GradientDrawable circle(int color) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setShape(GradientDrawable.OVAL);
    drawable.setColor(color);
    return drawable;
  }

  private LinearLayout.LayoutParams square(int sizeDp) {
    return new LinearLayout.LayoutParams(dp(sizeDp), dp(sizeDp));
  }

  private static String initials(String name) {
    StringBuilder letters = new StringBuilder();
    for (String word : name.trim().split("\\s+"))
      if (!word.isEmpty() && letters.length() < 2) letters.appendCodePoint(word.codePointAt(0));
    return letters.length() == 0 ? "?" : letters.toString().toUpperCase();
  }

  private static String cookie() {
    return CookieManager.getInstance().getCookie(BuildConfig.ORIGIN);
  }

  private static String read(InputStream stream) throws IOException {
    if (stream == null) return "";
    try (InputStream input = stream) {
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      byte[] chunk = new byte[8192];
      for (int count; (count = input.read(chunk)) != -1; ) body.write(chunk, 0, count);
      return body.toString(StandardCharsets.UTF_8.name()).trim();
    }
  }
}
