/*
 * Stand-in for the SHUM server, which is not part of this repository: a small working replacement
 * of the API in shared/DESIGN.md ("Server API"), served over HTTPS on 127.0.0.1 under /shum/ with
 * all state in memory. api/login stands in for the page's sign-in: it makes a user for a name and
 * gives one-to-one chats with every other user. Messages, uploaded media, alert events and call
 * signalling are kept per user; every answer is computed from the requests. The key comes from
 * the PKCS12 keystore named by the system properties shum.keystore and shum.storepass (alias
 * shum, made by keytool at build or start). It runs no STUN or TURN server, so calls/ice lists
 * none.
 */
package local.shum.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ShumServer {
  /** A ringing call that nobody answers ends after this long; its alert expires then. */
  private static final long RING_MILLIS = 45_000;
  /** A connected call ends once a side has sent no calls request for this long. */
  private static final long RECOVERY_MILLIS = 90_000;
  /** calls/current keeps showing an ended call for this long, so both sides see the end. */
  private static final long ENDED_MILLIS = 30_000;
  /** Events per events answer, which keeps it under AlertService's 200,000-byte cap. */
  private static final int EVENT_PAGE = 100;

  private final HttpsServer server;
  private final ExecutorService pool = Executors.newCachedThreadPool(work -> {
    var thread = new Thread(work, "shum-server");
    thread.setDaemon(true);
    return thread;
  });
  private final File apk;
  private final long mediaLimit;
  private final SecureRandom random = new SecureRandom();
  // All state below is guarded by this.
  private final Map<String, User> users = new LinkedHashMap<>();
  private final Map<String, User> sessions = new HashMap<>();
  private final Map<String, User> tokens = new HashMap<>();
  private final Map<String, Chat> chats = new LinkedHashMap<>();
  private final Map<String, Media> media = new HashMap<>();
  private final Map<String, Call> calls = new HashMap<>();
  private long lastId;

  private static final class User {
    final String id, name;
    final List<JSONObject> events = new ArrayList<>();
    Call call;
    User(String id, String name) { this.id = id; this.name = name; }
  }

  private static final class Chat {
    final String id;
    final List<User> members;
    final List<JSONObject> messages = new ArrayList<>();
    Chat(String id, List<User> members) { this.id = id; this.members = members; }
  }

  private record Media(Chat chat, String type, byte[] bytes) {}

  /** One call between a caller (side 0) and a recipient (side 1). */
  private static final class Call {
    final String id, mode;
    final User[] sides;
    final long created = System.currentTimeMillis();
    final boolean[] camera = new boolean[2], talking = new boolean[2];
    final long[] seen = {created, created};
    final List<List<JSONObject>> candidates = List.of(new ArrayList<>(), new ArrayList<>());
    JSONObject offer, answer, restartOffer, restartAnswer;
    String status = "ringing";
    int revision;
    boolean restartRequested;
    long connectedAt, endedAt;
    Call(String id, String mode, User caller, User recipient) {
      this.id = id; this.mode = mode; sides = new User[] {caller, recipient};
    }
  }

  private record Reply(int status, String type, byte[] body, String cookie) {}

  /** A request that is refused with status and a message. */
  private static final class Refusal extends RuntimeException {
    private static final long serialVersionUID = 1L;
    final int status;
    Refusal(int status, String message) { super(message); this.status = status; }
  }

  private ShumServer(HttpsServer server, File apk, long mediaLimit) {
    this.server = server;
    this.apk = apk;
    this.mediaLimit = mediaLimit;
  }

  /**
   * Starts the server on 127.0.0.1 at port (0 for any free one). apk is served as
   * android-update.apk (null: 404); uploads past mediaLimit bytes get 413.
   */
  public static ShumServer start(int port, File apk, long mediaLimit) throws Exception {
    var password = System.getProperty("shum.storepass", "").toCharArray();
    var store = KeyStore.getInstance("PKCS12");
    try (var input = new FileInputStream(System.getProperty("shum.keystore"))) {
      store.load(input, password);
    }
    var keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(store, password);
    var tls = SSLContext.getInstance("TLS");
    tls.init(keys.getKeyManagers(), null, null);
    var https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    https.setHttpsConfigurator(new HttpsConfigurator(tls));
    var shum = new ShumServer(https, apk, mediaLimit);
    https.createContext("/shum/", shum::handle);
    https.setExecutor(shum.pool);
    https.start();
    return shum;
  }

  public String origin() {
    return "https://127.0.0.1:" + server.getAddress().getPort() + "/shum/";
  }

  public void stop() {
    server.stop(0);
    pool.shutdownNow();
  }

  private void handle(HttpExchange exchange) throws IOException {
    try {
      var uri = exchange.getRequestURI();
      var path = uri.getPath().substring("/shum/".length());
      var query = new HashMap<String, String>();
      if (uri.getRawQuery() != null) {
        for (var pair : uri.getRawQuery().split("&")) {
          var parts = pair.split("=", 2);
          query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
              parts.length < 2 ? "" : URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
        }
      }
      // The body is read before the state is locked; an upload is taken whole or, past the
      // limit, drained so that the client gets to read the 413.
      var limit = path.equals("api/media") ? mediaLimit : Long.MAX_VALUE;
      var body = new ByteArrayOutputStream();
      var over = false;
      try (var input = exchange.getRequestBody()) {
        var chunk = new byte[64 * 1024];
        for (int count; (count = input.read(chunk)) != -1; ) {
          over |= body.size() + (long) count > limit;
          if (!over) body.write(chunk, 0, count);
        }
      }
      Reply reply;
      try {
        reply = answer(exchange, exchange.getRequestMethod() + " " + path, query,
            body.toByteArray(), over);
      } catch (Refusal refusal) {
        reply = json(refusal.status, new JSONObject().put("error", refusal.getMessage()));
      } catch (JSONException | NumberFormatException malformed) {
        reply = json(400, new JSONObject().put("error", "Неверный запрос"));
      }
      if (reply.cookie != null) {
        exchange.getResponseHeaders().add("Set-Cookie",
            "shum=" + reply.cookie + "; Path=/shum/; Secure; HttpOnly; SameSite=Lax");
      }
      exchange.getResponseHeaders().set("Content-Type", reply.type);
      exchange.sendResponseHeaders(reply.status, reply.body.length);
      exchange.getResponseBody().write(reply.body);
    } catch (JSONException impossible) {
      throw new IllegalStateException(impossible);
    } finally {
      exchange.close();
    }
  }

  private Reply answer(HttpExchange exchange, String route, Map<String, String> query,
      byte[] body, boolean over) throws IOException, JSONException {
    switch (route) {
      case "GET android-update.apk":
        if (apk == null || !apk.isFile()) throw new Refusal(404, "Обновления нет");
        return new Reply(200, "application/vnd.android.package-archive",
            Files.readAllBytes(apk.toPath()), null);
      case "POST api/media":
        return upload(exchange, query, body, over);
      default:
    }
    var request = route.startsWith("POST ") ? new JSONObject(new String(body, StandardCharsets.UTF_8)) : null;
    synchronized (this) {
      switch (route) {
        case "POST api/login": return login(request.getString("name").trim());
        case "GET api/native/events": return events(exchange, query);
        case "GET api/chats": return chats(session(exchange));
        case "GET api/messages": return json(200, new JSONObject()
            .put("messages", new JSONArray(chat(session(exchange), query.get("chat")).messages)));
        case "POST api/messages": {
          var user = session(exchange);
          var text = request.optString("text").trim();
          if (text.isEmpty()) throw new Refusal(400, "Пустое сообщение");
          return json(201, post(chat(user, request.optString("chat")), user, "text", text, "", 0, 0, 0));
        }
        case "GET api/calls/ice":
          session(exchange);
          return json(200, new JSONObject().put("iceServers", new JSONArray()));
        case "POST api/calls/start": return startCall(session(exchange), request);
        case "POST api/calls/update": return updateCall(session(exchange), request);
        case "GET api/calls/current": {
          var user = session(exchange);
          var call = user.call;
          if (call != null) expire(call);
          if (call == null || "ended".equals(call.status)
              && System.currentTimeMillis() - call.endedAt > ENDED_MILLIS) {
            return json(200, new JSONObject());
          }
          var side = call.sides[0] == user ? 0 : 1;
          call.seen[side] = System.currentTimeMillis();
          return json(200, snapshot(call, side));
        }
        default:
      }
      if (route.startsWith("GET api/media/")) {
        var user = session(exchange);
        var stored = media.get(route.substring("GET api/media/".length()));
        if (stored == null || !stored.chat.members.contains(user)) throw new Refusal(404, "Файл не найден");
        return new Reply(200, stored.type, stored.bytes, null);
      }
      if (route.startsWith("GET api/avatar/")) {
        session(exchange);
        var owner = users.get(route.substring("GET api/avatar/".length()));
        if (owner == null) throw new Refusal(404, "Пользователь не найден");
        return new Reply(200, "image/png", avatar(owner), null);
      }
    }
    throw new Refusal(404, "Не найдено");
  }

  private Reply login(String name) throws JSONException {
    if (name.isEmpty()) throw new Refusal(400, "Введите имя");
    var user = users.values().stream().filter(known -> known.name.equals(name)).findFirst().orElse(null);
    if (user == null) {
      user = new User(hex(24), name);
      for (var other : users.values()) {
        var chat = new Chat("dm:" + hex(24), List.of(other, user));
        chats.put(chat.id, chat);
      }
      users.put(user.id, user);
    }
    var session = hex(16);
    var token = hex(24);
    sessions.put(session, user);
    tokens.put(token, user);
    var cursor = user.events.isEmpty() ? 0 : user.events.get(user.events.size() - 1).getLong("id");
    return new Reply(200, "application/json",
        new JSONObject().put("user", user.id).put("token", token).put("cursor", cursor).toString()
            .getBytes(StandardCharsets.UTF_8), session);
  }

  private Reply events(HttpExchange exchange, Map<String, String> query) throws JSONException {
    var authorization = exchange.getRequestHeaders().getFirst("Authorization");
    var user = authorization == null || !authorization.startsWith("Bearer ") ? null
        : tokens.get(authorization.substring("Bearer ".length()));
    if (user == null) throw new Refusal(401, "Сессия истекла");
    var after = Long.parseLong(query.getOrDefault("after", "0"));
    var cursor = after;
    var rows = new JSONArray();
    for (var event : user.events) {
      if (event.getLong("id") <= after) continue;
      if (rows.length() == EVENT_PAGE) break;
      rows.put(event);
      cursor = event.getLong("id");
    }
    return json(200, new JSONObject().put("events", rows).put("cursor", cursor));
  }

  private Reply chats(User user) throws JSONException {
    var rows = new JSONArray();
    for (var chat : chats.values()) {
      if (!chat.members.contains(user)) continue;
      var peer = chat.members.get(chat.members.get(0) == user ? 1 : 0);
      rows.put(new JSONObject().put("id", chat.id).put("title", peer.name).put("peer", peer.id));
    }
    return json(200, new JSONObject().put("chats", rows));
  }

  /**
   * Takes the raw body whole (type from Content-Type, a voice note when seconds is given) or split
   * by the photos metadata, a JSON array of [type, size] pairs, and adds one message a part.
   */
  private Reply upload(HttpExchange exchange, Map<String, String> query, byte[] body, boolean over)
      throws JSONException {
    User user;
    Chat chat;
    synchronized (this) {
      user = session(exchange);
      chat = chat(user, query.get("chat"));
    }
    if (over) throw new Refusal(413, "Файл слишком большой");
    var types = new ArrayList<String>();
    var parts = new ArrayList<byte[]>();
    var photos = query.get("photos");
    if (photos == null) {
      var type = exchange.getRequestHeaders().getFirst("Content-Type");
      types.add(type == null ? "" : type);
      parts.add(body);
    } else {
      var metadata = new JSONArray(photos);
      var offset = 0;
      for (var index = 0; index < metadata.length(); index++) {
        var size = metadata.getJSONArray(index).getLong(1);
        if (size < 0 || size > body.length - offset) throw new Refusal(400, "Размер не совпадает");
        types.add(metadata.getJSONArray(index).getString(0));
        parts.add(java.util.Arrays.copyOfRange(body, offset, offset += (int) size));
      }
      if (offset != body.length) throw new Refusal(400, "Размер не совпадает");
    }
    var seconds = query.containsKey("seconds") ? Integer.parseInt(query.get("seconds")) : 0;
    if (query.containsKey("seconds") && (seconds < 1 || parts.size() != 1)) {
      throw new Refusal(400, "Неверная длительность");
    }
    var kinds = new ArrayList<String>();
    for (var index = 0; index < parts.size(); index++) {
      var type = types.get(index).split(";")[0].trim().toLowerCase(Locale.ROOT);
      types.set(index, type);
      var part = parts.get(index);
      var kind = seconds > 0 ? "voice" : type.startsWith("image/") ? "photo"
          : type.startsWith("video/") ? "video" : type.startsWith("audio/") ? "audio" : "";
      if (kind.isEmpty() || part.length == 0 || seconds > 0 && !type.startsWith("audio/")) {
        throw new Refusal(400, "Формат не поддерживается");
      }
      // A voice note must be an MP4 container ('ftyp' box at byte 4) or ADTS AAC (sync 0xFFF).
      if (seconds > 0 && !(part.length > 7 && "ftyp".equals(new String(part, 4, 4, StandardCharsets.ISO_8859_1))
          || part.length > 1 && (part[0] & 0xff) == 0xff && (part[1] & 0xf0) == 0xf0)) {
        throw new Refusal(422, "Запись не распознана");
      }
      kinds.add(kind);
    }
    var rows = new JSONArray();
    for (var index = 0; index < parts.size(); index++) {
      BufferedImage image = null;
      if ("photo".equals(kinds.get(index))) {
        try {
          image = ImageIO.read(new ByteArrayInputStream(parts.get(index)));
        } catch (IOException | RuntimeException undecodable) {
          image = null;
        }
      }
      synchronized (this) {
        var shard = hex(16);
        media.put(shard, new Media(chat, types.get(index), parts.get(index)));
        rows.put(post(chat, user, kinds.get(index), "", shard, seconds,
            image == null ? 0 : image.getWidth(), image == null ? 0 : image.getHeight()));
      }
    }
    return json(201, new JSONObject().put("messages", rows));
  }

  private Reply startCall(User user, JSONObject request) throws JSONException {
    var recipient = users.get(request.optString("recipient"));
    if (recipient == null || recipient == user) throw new Refusal(404, "Пользователь не найден");
    var mode = request.optString("mode");
    var offer = request.optJSONObject("offer");
    if (offer == null || !mode.equals("audio") && !mode.equals("video")) {
      throw new Refusal(400, "Неверный запрос");
    }
    for (var busy : new User[] {user, recipient}) {
      if (busy.call != null) expire(busy.call);
      if (busy.call != null && !"ended".equals(busy.call.status)) throw new Refusal(409, "Абонент занят");
    }
    var call = new Call(hex(16), mode, user, recipient);
    call.offer = offer;
    call.camera[0] = mode.equals("video");
    calls.put(call.id, call);
    user.call = call;
    recipient.call = call;
    var chat = chats.values().stream()
        .filter(known -> known.members.contains(user) && known.members.contains(recipient))
        .findFirst().orElseThrow();
    event(recipient, "call", user.name, mode.equals("video") ? "Входящий видеозвонок" : "Входящий звонок",
        chat.id, call.created + RING_MILLIS);
    return json(200, snapshot(call, 0));
  }

  private Reply updateCall(User user, JSONObject request) throws JSONException {
    var call = calls.get(request.optString("id"));
    var side = call == null ? -1 : call.sides[0] == user ? 0 : call.sides[1] == user ? 1 : -1;
    if (side < 0) throw new Refusal(404, "Звонок не найден");
    expire(call);
    var now = System.currentTimeMillis();
    call.seen[side] = now;
    // An ended call takes no more changes; every action then just shows its end.
    if ("ended".equals(call.status)) return json(200, snapshot(call, side));
    var revision = request.optInt("revision");
    switch (request.optString("action")) {
      case "end":
        call.status = "ended";
        call.endedAt = now;
        break;
      case "answer":
        if (side != 1 || !"ringing".equals(call.status)) throw new Refusal(409, "Звонок уже начат");
        call.answer = request.getJSONObject("answer");
        call.camera[1] = request.optBoolean("camera");
        call.status = "connected";
        call.connectedAt = now;
        break;
      case "camera":
        call.camera[side] = request.optBoolean("camera");
        break;
      case "ice":
        // Candidates belong to one negotiation; those of an older revision are refused.
        if (revision != call.revision) throw new Refusal(409, "Устаревший кандидат");
        call.candidates.get(side).add(request.getJSONObject("candidate"));
        break;
      case "restart-request":
        call.restartRequested = true;
        break;
      case "restart-offer":
        if (side != 0 || revision <= call.revision) throw new Refusal(409, "Устаревшее предложение");
        call.revision = revision;
        call.restartOffer = request.getJSONObject("offer");
        call.restartAnswer = null;
        call.restartRequested = false;
        call.candidates.forEach(List::clear);
        break;
      case "restart-answer":
        if (side != 1 || revision != call.revision) throw new Refusal(409, "Устаревший ответ");
        call.restartAnswer = request.getJSONObject("answer");
        break;
      case "ping":
        call.talking[side] = request.optBoolean("transmitting");
        break;
      default:
        throw new Refusal(400, "Неизвестное действие");
    }
    return json(200, snapshot(call, side));
  }

  /** Ends a call that rang unanswered too long, or that a side stopped following. */
  private static void expire(Call call) {
    var now = System.currentTimeMillis();
    if ("ringing".equals(call.status) && now - call.created > RING_MILLIS) {
      call.status = "ended";
      call.endedAt = call.created + RING_MILLIS;
    } else if ("connected".equals(call.status) && now - Math.min(call.seen[0], call.seen[1]) > RECOVERY_MILLIS) {
      call.status = "ended";
      call.endedAt = now;
    }
  }

  /** The call as the user on side sees it: the other side is the peer. */
  private static JSONObject snapshot(Call call, int side) throws JSONException {
    var peer = 1 - side;
    return new JSONObject().put("id", call.id).put("status", call.status).put("incoming", side == 1)
        .put("peerId", call.sides[peer].id).put("name", call.sides[peer].name).put("mode", call.mode)
        .put("muted", false).put("offer", call.offer).put("answer", call.answer)
        .put("restartOffer", call.restartOffer).put("restartAnswer", call.restartAnswer)
        .put("revision", call.revision).put("candidates", new JSONArray(call.candidates.get(peer)))
        .put("recoveryWindow", RECOVERY_MILLIS).put("connectedAt", call.connectedAt)
        .put("remoteCamera", call.camera[peer]).put("restartRequested", call.restartRequested)
        .put("peerTalking", call.talking[peer]);
  }

  private JSONObject post(Chat chat, User author, String kind, String text, String shard,
      int seconds, int width, int height) throws JSONException {
    var message = new JSONObject().put("id", ++lastId).put("author", author.id).put("name", author.name)
        .put("kind", kind).put("text", text).put("shard", shard).put("seconds", seconds)
        .put("width", width).put("height", height);
    chat.messages.add(message);
    var summary = switch (kind) {
      case "photo" -> "Фото";
      case "voice" -> "Голосовое сообщение";
      case "video" -> "Видео";
      case "audio" -> "Аудио";
      default -> text;
    };
    for (var member : chat.members) {
      if (member != author) event(member, "message", author.name, summary, chat.id, 0);
    }
    return message;
  }

  private void event(User user, String kind, String title, String body, String chat, long expires)
      throws JSONException {
    var event = new JSONObject().put("id", ++lastId).put("kind", kind).put("title", title)
        .put("body", body).put("chat", chat);
    if (expires > 0) event.put("expires", expires);
    user.events.add(event);
  }

  private User session(HttpExchange exchange) {
    for (var header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
      for (var cookie : header.split(";")) {
        var pair = cookie.trim().split("=", 2);
        if (pair.length == 2 && pair[0].equals("shum") && sessions.containsKey(pair[1])) {
          return sessions.get(pair[1]);
        }
      }
    }
    throw new Refusal(401, "Сессия истекла");
  }

  private Chat chat(User user, String id) {
    var chat = id == null ? null : chats.get(id);
    if (chat == null || !chat.members.contains(user)) throw new Refusal(404, "Чат не найден");
    return chat;
  }

  /** A solid square in a colour taken from the user's id. */
  private static byte[] avatar(User user) throws IOException {
    var image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
    var hue = Integer.parseInt(user.id.substring(0, 4), 16) / 65536f;
    var graphics = image.createGraphics();
    graphics.setColor(new Color(Color.HSBtoRGB(hue, 0.55f, 0.75f)));
    graphics.fillRect(0, 0, 96, 96);
    graphics.dispose();
    var output = new ByteArrayOutputStream();
    ImageIO.write(image, "png", output);
    return output.toByteArray();
  }

  private String hex(int bytes) {
    var value = new byte[bytes];
    random.nextBytes(value);
    return HexFormat.of().formatHex(value);
  }

  private static Reply json(int status, JSONObject value) {
    return new Reply(status, "application/json; charset=utf-8",
        value.toString().getBytes(StandardCharsets.UTF_8), null);
  }
}
