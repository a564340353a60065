/*
 * Runs NativeActivity against the server under Robolectric, with a signed-in user whose cookie is
 * set before each test and a peer who shares one chat with them. Messages are created through
 * MediaUploadService, run by hand in upload, or through the API. The screen's views are then found
 * by content description with described or by text with shows. The tests open a chat from an
 * AlertService notification and play each media kind, send picked photos and a held voice note,
 * ring the peer from the call button, hand the chat to MainActivity when there is no cookie, and
 * watch a photo gallery dialog as new photos arrive. CallsTest reuses described and opening.
 */
package local.shum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import local.shum.stub.Start;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Job 6: NativeActivity shows a chat's messages of each kind, and sends attachments and voice notes. */
@RunWith(RobolectricTestRunner.class)
public class NativeActivityTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private JSONObject user;
  private JSONObject peer;
  /**
   * Kept so the tests can check the peer's name, and the description of the peer's avatar, on
   * screen.
   */
  private final String peerName = "Захар " + System.nanoTime();
  private String chat;
  private ActivityController<NativeActivity> screen;

  @Before
  public void signIn() throws Exception {
    Robolectric.setupContentProvider(MediaUploadTest.Gallery.class, "local.shum.gallery");
    user = Served.login("Жанна " + System.nanoTime());
    peer = Served.login(peerName);
    chat = Served.chat(user, peer);
    CookieManager.getInstance().setCookie(Served.ORIGIN, user.getString("cookie"));
  }

  @After
  public void close() {
    if (screen != null) screen.pause().stop().destroy();
    CookieManager.getInstance().removeAllCookies(null);
  }

  private View root() {
    return screen.get().getWindow().getDecorView();
  }

  /** The views under root, shown or not, whose content description is description. */
  static List<View> described(View root, String description) {
    var found = new ArrayList<View>();
    // String.valueOf turns a missing description into "null", so only views whose description
    // equals description exactly are found, hidden ones included.
    if (description.contentEquals(String.valueOf(root.getContentDescription()))) found.add(root);
    if (root instanceof ViewGroup group) {
      for (int index = 0; index < group.getChildCount(); index++) {
        found.addAll(described(group.getChildAt(index), description));
      }
    }
    return found;
  }

  static boolean shows(View root, String text) {
    var found = new ArrayList<View>();
    // findViewsWithText matches text containing the given string, ignoring case, so "Привет" is
    // also found inside a longer text.
    root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
    return !found.isEmpty();
  }

  /** The intent that opens chat on the native screen. */
  static Intent opening(String chat) {
    return new Intent(RuntimeEnvironment.getApplication(), NativeActivity.class).putExtra("shum-chat", chat);
  }

  private JSONArray messages() throws Exception {
    return Served.api(user, "messages?chat=" + Uri.encode(chat), null).getJSONArray("messages");
  }

  /** Runs the upload that start or startVoice asked for, as the host does. */
  private void upload() throws Exception {
    // Unlike MediaUploadTest's finish, this expects that a service was requested.
    var intent = shadowOf(app).getNextStartedService();
    Robolectric.buildService(MediaUploadService.class, intent).create().startCommand(0, 1);
    assertTrue(Served.settle(() -> !MediaUploadService.busy()));
  }

  /** The shard of the chat's last message of kind. */
  private String shard(String kind) throws Exception {
    JSONArray messages = messages();
    // Every match overwrites the last, so the final message of that kind wins. The result is null
    // if there is none.
    String shard = null;
    for (int index = 0; index < messages.length(); index++) {
      if (kind.equals(messages.getJSONObject(index).getString("kind"))) {
        shard = messages.getJSONObject(index).getString("shard");
      }
    }
    return shard;
  }

  private String playedInDialog() {
    VideoView media = Start.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), VideoView.class);
    // setVideoURI with headers, which the viewer calls, leaves the URI in the view's own field.
    return String.valueOf(ReflectionHelpers.<Uri>getField(media, "mUri"));
  }

  @Test
  public void aNotificationOpensItsChatWhoseMessagesOfEachKindLoadFromTheServer() throws Exception {
    // The media is uploaded as the peer, so it arrives from the other side of the chat.
    String cookie = peer.getString("cookie");
    for (Uri file : new Uri[] {MediaUploadTest.picked("n.png", "image/png", MediaUploadTest.png(0xff1565c0)),
        MediaUploadTest.picked("n.mp4", "video/mp4", new byte[] {1, 2, 3}),
        MediaUploadTest.picked("n.mp3", "audio/mpeg", new byte[] {4, 5, 6})}) {
      MediaUploadService.start(app, chat, new Uri[] {file}, cookie);
      upload();
    }
    MediaUploadService.startVoice(app, chat, MediaUploadTest.voiceNote(app, MediaUploadTest.m4a()), cookie, 2);
    upload();
    Served.api(peer, "messages", new JSONObject().put("chat", chat).put("text", "Привет"));
    // The user's token and cursor are written straight into AlertService's settings, so the
    // service watches for the user's messages without going through the bridge.
    AlertService.settings(app).edit().putString("token", user.getString("token"))
        .putLong("cursor", user.getLong("cursor")).apply();
    var alerts = Robolectric.buildService(AlertService.class).create().startCommand(0, 1);
    var manager = app.getSystemService(NotificationManager.class);
    Supplier<Notification> greeting = () -> shadowOf(manager).getAllNotifications().stream()
        .filter(posted -> "Привет".equals(posted.extras.getString(Notification.EXTRA_TEXT)))
        .findFirst().orElse(null);
    assertTrue(Served.settle(() -> greeting.get() != null));
    // The notification's content intent carries the Intent that opens the chat. The screen is
    // launched with that Intent below.
    Intent open = shadowOf(greeting.get().contentIntent).getSavedIntent();
    alerts.destroy();

    List<DataSource> played = new ArrayList<>();
    // Every data source handed to a MediaPlayer is recorded, and each is reported as 2000 ms long
    // with no preparation delay.
    ShadowMediaPlayer.setMediaInfoProvider(source -> {
      played.add(source);
      return new ShadowMediaPlayer.MediaInfo(2000, 0);
    });
    screen = Robolectric.buildActivity(NativeActivity.class, open).setup();
    // Waits for the text, a loaded photo and the peer's avatar image, which is child 1 of the view
    // described as the peer's profile photo.
    assertTrue(Served.settle(() -> shows(root(), "Привет")
        && !described(root(), "Фото").isEmpty()
        && ((ImageView) described(root(), "Фото").get(0)).getDrawable() != null
        && ((ImageView) ((ViewGroup) described(root(), "Фото профиля: " + peerName).get(0)).getChildAt(1))
            .getDrawable() != null));
    assertTrue(shows(root(), peerName));

    described(root(), "Воспроизвести голосовое").get(0).performClick();
    // The voice note plays in place through MediaPlayer from api/media/ followed by its shard.
    // Video and audio open a dialog whose VideoView gets the matching URL.
    assertEquals(List.of(DataSource.toDataSource(Served.ORIGIN + "api/media/" + shard("voice"))), played);
    described(root(), "Открыть видео на весь экран").get(0).performClick();
    assertEquals(Served.ORIGIN + "api/media/" + shard("video"), playedInDialog());
    described(root(), "Воспроизвести аудио").get(0).performClick();
    assertEquals(Served.ORIGIN + "api/media/" + shard("audio"), playedInDialog());
  }

  @Test
  public void attachedMediaAndAHeldVoiceNoteReachTheServer() throws Exception {
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    screen = Robolectric.buildActivity(NativeActivity.class,
        opening(chat)).setup();
    described(root(), "Прикрепить").get(0).performClick();
    var picker = shadowOf(screen.get()).getNextStartedActivityForResult();
    // Two photos arrive in one ClipData, the way a multi-select picker returns them.
    var clip = new ClipData("media", new String[] {"image/png"},
        new ClipData.Item(MediaUploadTest.picked("p.png", "image/png", MediaUploadTest.png(0xff6a1b9a))));
    clip.addItem(new ClipData.Item(MediaUploadTest.picked("q.png", "image/png", MediaUploadTest.png(0xff2e7d32))));
    var picked = new Intent();
    picked.setClipData(clip);
    shadowOf(screen.get()).receiveResult(picker.intent, Activity.RESULT_OK, picked);
    upload();

    View voice = described(root(), "Записать голосовое").get(0);
    // Pressing down starts a recording into one new shum-voice- file in the cache directory.
    voice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    File[] recording = app.getCacheDir().listFiles((folder, file) -> file.startsWith("shum-voice-"));
    assertEquals(1, recording.length);
    // The microphone's part: Robolectric's recorder writes nothing.
    Files.write(recording[0].toPath(), MediaUploadTest.m4a());
    // The button is held for three seconds of looper time and released at 3000 ms, which gives the
    // voice message its 3 seconds.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    voice.dispatchTouchEvent(MotionEvent.obtain(0, 3000, MotionEvent.ACTION_UP, 0, 0, 0));
    upload();

    // The recording is deleted once it has been sent.
    assertFalse(recording[0].exists());
    JSONArray messages = messages();
    assertEquals(3, messages.length());
    assertEquals("photo", messages.getJSONObject(0).getString("kind"));
    assertEquals("photo", messages.getJSONObject(1).getString("kind"));
    assertEquals(3, messages.getJSONObject(2).getInt("seconds"));
    // The screen then shows the sent state and exactly one voice-note play button.
    assertTrue(Served.settle(() -> shows(root(), "Отправлено")
        && described(root(), "Воспроизвести голосовое").size() == 1));
  }

  @Test
  public void theCallButtonOfAOneToOneChatRingsThePeer() throws Exception {
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    screen = Robolectric.buildActivity(NativeActivity.class,
        opening(chat)).setup();
    assertTrue(Served.settle(() -> described(root(), "Аудиозвонок").get(0).isShown()));
    described(root(), "Аудиозвонок").get(0).performClick();
    assertTrue(Served.settle(() -> {
      try {
        JSONObject call = Served.api(peer, "calls/current", null);
        // The peer sees a ringing, incoming call whose peerId is the user.
        return "ringing".equals(call.optString("status")) && call.optBoolean("incoming")
            && user.getString("user").equals(call.optString("peerId"));
      } catch (Exception failure) {
        throw new IllegalStateException(failure);
      }
    }));
  }

  @Test
  public void withoutACookieTheChatIsHandedToThePage() {
    CookieManager.getInstance().removeAllCookies(null);
    var started = Robolectric.buildActivity(NativeActivity.class,
        opening(chat)).create();
    Intent next = shadowOf(started.get()).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    assertEquals(chat, next.getStringExtra("shum-chat"));
    // With no cookie, the activity starts MainActivity with the same chat extra and finishes
    // itself.
    assertTrue(started.get().isFinishing());
  }

  @Test
  public void anOpenGalleryLearnsOfPhotosThatArriveAndAvatarsNeedAUserId() throws Exception {
    String cookie = peer.getString("cookie");
    MediaUploadService.start(app, chat, new Uri[] {
        MediaUploadTest.picked("g1.png", "image/png", MediaUploadTest.png(0xffef6c00))}, cookie);
    upload();
    screen = Robolectric.buildActivity(NativeActivity.class,
        opening(chat)).setup();
    assertTrue(Served.settle(() -> !described(root(), "Фото").isEmpty()));
    described(root(), "Фото").get(0).performClick();
    Dialog gallery = ShadowDialog.getLatestDialog();
    View next = described(gallery.getWindow().getDecorView(), "Следующее фото").get(0);
    assertTrue(Served.settle(() -> shows(gallery.getWindow().getDecorView(), "1 / 1")));
    // With one photo the counter reads 1 / 1 and the next button is invisible. When a second photo
    // arrives while the dialog is open, the counter becomes 1 / 2 and the button becomes visible.
    assertEquals(View.INVISIBLE, next.getVisibility());
    MediaUploadService.start(app, chat, new Uri[] {
        MediaUploadTest.picked("g2.png", "image/png", MediaUploadTest.png(0xff00838f))}, cookie);
    upload();
    assertTrue(Served.settle(() -> shows(gallery.getWindow().getDecorView(), "1 / 2")));
    assertEquals(View.VISIBLE, next.getVisibility());

    // The upper-cased user id gets no image, while the exact id loads one, so avatar ids are not
    // matched case-insensitively.
    var viewer = new NativeMediaViewer(screen.get());
    ImageView upper = new ImageView(app), lower = new ImageView(app);
    viewer.avatar(peer.getString("user").toUpperCase(), upper);
    viewer.avatar(peer.getString("user"), lower);
    assertTrue(Served.settle(() -> lower.getDrawable() != null));
    assertNull(upper.getDrawable());
  }
}
