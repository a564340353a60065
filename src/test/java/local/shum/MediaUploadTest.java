/*
 * Tests MediaUploadService against the server. Media comes from Gallery, a ContentProvider backed
 * by a static map that picked fills and that is registered under local.shum.gallery before each
 * test. start and startVoice only request the service. finish runs whatever service was requested
 * by hand, waits until busy is false and parses status as JSON. The tests cover photos and a voice
 * note becoming messages, server refusals shown as their messages, and checks that refuse input
 * before anything is sent. Each test then confirms the chat's message count on the server.
 */
package local.shum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 4: MediaUploadService posts picked media and voice notes to the chat. */
@RunWith(RobolectricTestRunner.class)
public class MediaUploadTest {
  /** A gallery: each name has a type, bytes and, unless the name starts with "unsized", a size. */
  public static final class Gallery extends ContentProvider {
    /**
     * The map is static so that picked can fill it from the test while the provider instance
     * Robolectric creates reads it. Keys are the URI's last path segment, and each value is {type,
     * bytes}. Entries stay in the map across tests.
     */
    static final Map<String, Object[]> files = new HashMap<>();

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return (String) files.get(uri.getLastPathSegment())[0]; }
    @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
      // Only OpenableColumns.SIZE is offered, whatever columns were asked for. It is null for
      // "unsized" names, so the service also meets media of unknown length.
      var cursor = new MatrixCursor(new String[] {OpenableColumns.SIZE});
      byte[] bytes = (byte[]) files.get(uri.getLastPathSegment())[1];
      cursor.addRow(new Object[] {uri.getLastPathSegment().startsWith("unsized") ? null : bytes.length});
      return cursor;
    }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) {
      try {
        // The bytes are written to a temporary file because ParcelFileDescriptor.open needs a real
        // file. IOException is wrapped because openFile does not declare it.
        File copy = File.createTempFile("gallery", null);
        Files.write(copy.toPath(), (byte[]) files.get(uri.getLastPathSegment())[1]);
        return ParcelFileDescriptor.open(copy, ParcelFileDescriptor.MODE_READ_ONLY);
      } catch (java.io.IOException failure) {
        throw new IllegalStateException(failure);
      }
    }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
  }

  private final Application app = RuntimeEnvironment.getApplication();
  private JSONObject user;
  private String chat;

  @Before
  public void signIn() throws Exception {
    Robolectric.setupContentProvider(Gallery.class, "local.shum.gallery");
    user = Served.login("Вера " + System.nanoTime());
    JSONObject peer = Served.login("Глеб " + System.nanoTime());
    chat = Served.chat(user, peer);
  }

  static Uri picked(String name, String type, byte[] bytes) {
    Gallery.files.put(name, new Object[] {type, bytes});
    // The last path segment of this URI is the name, which is the same key Gallery looks up.
    return Uri.parse("content://local.shum.gallery/" + name);
  }

  /** Runs the service that start or startVoice asked for, as the host does, and gives the last status. */
  private JSONObject finish() throws Exception {
    // This is null when start or startVoice refused before requesting the service. In that case
    // the current status is read as it is.
    var intent = shadowOf(app).getNextStartedService();
    if (intent != null) Robolectric.buildService(MediaUploadService.class, intent).create().startCommand(0, 1);
    assertTrue(Served.settle(() -> !MediaUploadService.busy()));
    return new JSONObject(MediaUploadService.status());
  }

  private JSONArray messages() throws Exception {
    return Served.api(user, "messages?chat=" + Uri.encode(chat), null).getJSONArray("messages");
  }

  static byte[] png(int color) {
    // The bitmap is 3 by 2, so a width of 3 can be checked on the resulting photo message.
    var bitmap = android.graphics.Bitmap.createBitmap(3, 2, android.graphics.Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(color);
    var out = new java.io.ByteArrayOutputStream();
    bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
    return out.toByteArray();
  }

  static File voiceNote(Application app, byte[] bytes) throws Exception {
    // The file is created in the cache directory with a shum-voice- prefix and an .m4a suffix.
    // itemsAreCheckedBeforeAnythingIsSent shows that startVoice refuses files that are elsewhere
    // or named otherwise.
    File file = new File(app.getCacheDir(), "shum-voice-" + UUID.randomUUID() + ".m4a");
    Files.write(file.toPath(), bytes);
    return file;
  }

  /** The start of an MPEG-4 file: a box of 16 bytes whose type is ftyp, brand M4A. */
  static byte[] m4a() {
    // The first four bytes are the big-endian box size, 16. They cover the size and type fields,
    // the brand and a zero minor version.
    return new byte[] {0, 0, 0, 16, 'f', 't', 'y', 'p', 'M', '4', 'A', ' ', 0, 0, 0, 0};
  }

  @Test
  public void photosAndAVoiceNoteBecomeMessagesOfTheChat() throws Exception {
    // Both photos go in one request. The second has no size in Gallery's query, yet it still
    // arrives with a width of 3.
    MediaUploadService.start(app, chat, new Uri[] {
        picked("a.png", "image/png", png(0xff2e7d32)), picked("unsized.png", "image/png", png(0xffc62828))},
        user.getString("cookie"));
    assertEquals("done", finish().getString("status"));
    File voice = voiceNote(app, m4a());
    assertTrue(MediaUploadService.startVoice(app, chat, voice, user.getString("cookie"), 4));
    assertEquals("done", finish().getString("status"));
    assertFalse("the recording is deleted once sent", voice.exists());

    JSONArray messages = messages();
    // Three messages: the two photos, in the order they were picked, and then the voice note with
    // the 4 seconds given to startVoice.
    assertEquals(3, messages.length());
    assertEquals("photo", messages.getJSONObject(0).getString("kind"));
    assertEquals(3, messages.getJSONObject(1).getInt("width"));
    assertEquals("voice", messages.getJSONObject(2).getString("kind"));
    assertEquals(4, messages.getJSONObject(2).getInt("seconds"));
  }

  @Test
  public void theServersRefusalsBecomeTheirMessages() throws Exception {
    String cookie = user.getString("cookie");
    MediaUploadService.start(app, chat, new Uri[] {
        picked("big.mp4", "video/mp4", new byte[(int) Served.MEDIA_LIMIT + 1])}, cookie);
    assertEquals("Максимальный размер — 1 ГБ", finish().getString("error"));
    MediaUploadService.start(app, chat, new Uri[] {picked("notes.txt", "text/plain", new byte[] {1})}, cookie);
    assertEquals("Формат вложения не поддерживается", finish().getString("error"));
    // An unknown session cookie is reported as an expired session.
    MediaUploadService.start(app, chat, new Uri[] {picked("b.png", "image/png", png(0))}, "shum=gone");
    assertEquals("Сессия истекла", finish().getString("error"));
    // Three bytes that are not an M4A file pass startVoice's checks and fail later as a recording
    // that could not be processed.
    assertTrue(MediaUploadService.startVoice(app, chat, voiceNote(app, new byte[] {1, 2, 3}), cookie, 2));
    assertEquals("Не удалось обработать запись. Запишите ещё раз.", finish().getString("error"));
    // None of the refused uploads left a message in the chat.
    assertEquals(0, messages().length());
  }

  @Test
  public void itemsAreCheckedBeforeAnythingIsSent() throws Exception {
    String cookie = user.getString("cookie");
    // With a null cookie, start refuses at once. The status is read directly because no service
    // was requested.
    MediaUploadService.start(app, chat, new Uri[] {picked("c.png", "image/png", png(0))}, null);
    assertEquals("Сессия истекла", new JSONObject(MediaUploadService.status()).getString("error"));
    // A photo together with a video breaks the rule of up to ten photos or a single video.
    MediaUploadService.start(app, chat, new Uri[] {
        picked("d.png", "image/png", png(0)), picked("e.mp4", "video/mp4", new byte[] {1})}, cookie);
    assertEquals("Выберите до 10 фотографий или одно видео", finish().getString("error"));
    MediaUploadService.start(app, chat, new Uri[] {picked("empty.png", "image/png", new byte[0])}, cookie);
    assertEquals("Файл пуст", finish().getString("error"));
    // A file URI is refused as not coming from the gallery, even though it points to a valid M4A
    // file.
    MediaUploadService.start(app, chat, new Uri[] {Uri.fromFile(voiceNote(app, m4a()))}, cookie);
    assertEquals("Выберите вложение из галереи", finish().getString("error"));

    // A shum-voice- name in the files directory rather than the cache is refused. So is a cache
    // file without that prefix (next), and so is a duration of zero seconds.
    File elsewhere = new File(app.getFilesDir(), voiceNote(app, m4a()).getName());
    Files.write(elsewhere.toPath(), m4a());
    assertFalse(MediaUploadService.startVoice(app, chat, elsewhere, cookie, 3));
    File named = new File(app.getCacheDir(), "voice.m4a");
    Files.write(named.toPath(), m4a());
    assertFalse(MediaUploadService.startVoice(app, chat, named, cookie, 3));
    assertFalse(MediaUploadService.startVoice(app, chat, voiceNote(app, m4a()), cookie, 0));
    assertEquals(0, messages().length());
  }
}
