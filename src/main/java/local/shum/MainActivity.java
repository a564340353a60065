/*
 * Hosts one WebView page from a fixed origin and connects it to the device in both directions: the
 * page calls native methods through a JavaScript interface, and the activity answers by evaluating
 * optional global window callbacks. Navigation is limited to the origin's scheme, host, port and
 * path prefix, and web capture requests are limited to its scheme, host and port. Bridge calls are
 * moved to the UI thread and most re-check the loaded URL before acting. Fields hold at most one
 * outstanding file chooser, capture request, alert token and upload chat at a time. Call audio
 * state (mode, route, user speaker choice) drives a proximity wake lock, which is re-evaluated on
 * visibility changes, route changes and call updates.
 */
package local.shum;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public final class MainActivity extends Activity {
  /**
   * Every picker launch uses PICK_MEDIA, so onActivityResult tells the page chooser apart from a
   * chat upload by pendingUploadChat, not by request code.
   */
  private static final int PICK_MEDIA = 1;
  private static final int CAPTURE_PERMISSION = 2;
  private static final int ALERT_PERMISSION = 3;
  private static final int ACCESS_PERMISSION = 4;
  /**
   * Compared field by field rather than as a string; Uri.getPort returns -1 when no port is
   * written, so a URL with an explicit :443 does not match this origin.
   */
  private static final Uri ORIGIN = Uri.parse(BuildConfig.ORIGIN);
  // Страница ждёт сигнала после возврата из настроек установки.
  private boolean returnFromInstallSettings;
  /**
   * Weak and static so currentActivity can reach the live instance without keeping a destroyed one
   * in memory; onDestroy clears it only if a newer instance has not replaced it.
   */
  private static WeakReference<MainActivity> current = new WeakReference<>(null);
  /**
   * True between onStart and onStop; volatile so a write here is seen by reads on other threads.
   */
  static volatile boolean isVisible;
  /**
   * Blocks a second requestMediaPermission prompt until the ACCESS_PERMISSION result arrives.
   */
  private boolean accessRequested;

  private WebView web;
  /**
   * Page file-chooser callback; finishPicker answers it once and nulls it first.
   */
  private ValueCallback<Uri[]> pendingChooser;
  /**
   * When set, the next PICK_MEDIA result goes to MediaUploadService instead of the page; saved in
   * instance state so it survives recreation while the picker is open.
   */
  private String pendingUploadChat;
  private PermissionRequest pendingCapture;
  /**
   * Token and cursor are held here while the notification permission dialog is open, then written
   * by activateAlerts.
   */
  private String pendingAlertToken;
  private long pendingAlertCursor;
  private View fullscreenView;
  private WebChromeClient.CustomViewCallback fullscreenCallback;
  /**
   * Restored by exitFullscreen; applyWindowTheme edits it while fullscreen is active.
   */
  private int systemUiBeforeFullscreen;
  private boolean callAudioActive;
  /**
   * True only while a voice call is active; updateCallAudio compares against it to detect the
   * start of a call.
   */
  private boolean voiceCallForProximity;
  // Пользователь сам выбрал громкую связь во время вызова.
  private boolean speakerRequested;
  private PowerManager.WakeLock proximityLock;
  private AudioManager.OnCommunicationDeviceChangedListener communicationListener;

  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    // Restores the upload target so a result delivered after recreation still reaches the chat.
    if (saved != null) pendingUploadChat = saved.getString("pendingUploadChat");
    current = new WeakReference<>(this);
    PowerManager power=getSystemService(PowerManager.class);
    // proximityLock stays null on devices without the proximity wake lock; updateProximity returns
    // early in that case.
    if (power.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK))
      proximityLock=power.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,"SHUM:CallProximity");
    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.S) {
      // On API 31+ a route change, such as a headset being connected, re-evaluates the proximity
      // lock and tells the page the new speaker state.
      communicationListener=device->{updateProximity();reportSpeakerRoute();};
      getSystemService(AudioManager.class).addOnCommunicationDeviceChangedListener(
        getMainExecutor(),communicationListener);
    }

    web = new WebView(this);
    // Applied before content is set so the window, bars and WebView share the saved background
    // colour from the first frame.
    applyWindowTheme(getPreferences(MODE_PRIVATE).getBoolean("darkTheme",false));
    web.getSettings().setJavaScriptEnabled(true);
    web.getSettings().setMediaPlaybackRequiresUserGesture(false);
    web.getSettings().setDomStorageEnabled(true);
    web.getSettings().setSupportZoom(false);
    web.getSettings().setBuiltInZoomControls(false);
    web.getSettings().setAllowFileAccess(false);
    web.setWebViewClient(new WebViewClient() {
      @Override public void onPageStarted(WebView view,String url,Bitmap icon) {
        // Перезапуск страницы завершает контекст вызова внутри JavaScript.
        updateCallAudio(false,false);
      }
      @Override public boolean shouldOverrideUrlLoading(WebView view,WebResourceRequest request) {
        Uri url=request.getUrl();
        // Returning true cancels the load, so any URL outside the origin path, even on the same
        // host, is neither loaded nor handed to another app.
        return !(ORIGIN.getScheme().equals(url.getScheme())
          && ORIGIN.getHost().equals(url.getHost())
          && ORIGIN.getPort()==url.getPort()
          && url.getPath()!=null && url.getPath().startsWith(ORIGIN.getPath()));
      }
    });
    web.setWebChromeClient(new WebChromeClient() {
      @Override public void onShowCustomView(View view,CustomViewCallback callback) {
        enterFullscreen(view,callback);
      }
      @Override public void onHideCustomView() { exitFullscreen(); }
      @Override public Bitmap getDefaultVideoPoster() {
        // Пустой постер 1×1 вместо стандартного.
        return Bitmap.createBitmap(1,1,Bitmap.Config.ARGB_8888);
      }
      @Override public void onPermissionRequest(PermissionRequest request) {
        Uri origin=request.getOrigin();
        // No path check here: a permission origin carries scheme, host and port only.
        if (!(ORIGIN.getScheme().equals(origin.getScheme())
          && ORIGIN.getHost().equals(origin.getHost())
          && ORIGIN.getPort()==origin.getPort()) || pendingCapture != null) {
          // Чужой origin или уже ожидающий запрос — отказ.
          request.deny();
          return;
        }
        // Collects only Android permissions still missing; resources with no mapped permission add
        // nothing.
        List<String> needed=new ArrayList<>();
        for (String resource:request.getResources()) {
          String required=resourcePermission(resource);
          if (required!=null && checkSelfPermission(required)!=PackageManager.PERMISSION_GRANTED) needed.add(required);
        }
        // grantCapture then grants only resources whose permission is held, so unmapped resources
        // are never granted.
        if (needed.isEmpty()) grantCapture(request);
        else {
          pendingCapture=request;
          // The request waits in pendingCapture for the CAPTURE_PERMISSION result.
          requestAccess(needed.toArray(new String[0]),CAPTURE_PERMISSION);
        }
      }
      @Override public void onPermissionRequestCanceled(PermissionRequest request) {
        if (pendingCapture==request) pendingCapture=null;
      }
      @Override public boolean onShowFileChooser(WebView view,ValueCallback<Uri[]> callback,FileChooserParams chooser) {
        // An earlier chooser is answered with null so it is not left waiting.
        if (pendingChooser != null) pendingChooser.onReceiveValue(null);
        pendingChooser = callback;
        String[] types=Arrays.stream(chooser.getAcceptTypes()).flatMap(type->Arrays.stream(type.split(",")))
          .map(String::trim).filter(type->!type.isEmpty()).toArray(String[]::new);
        if (Arrays.equals(types,new String[]{"image/*"})) openGallery("image/*");
        else if (types.length==2 && Arrays.asList(types).containsAll(Arrays.asList("image/*","video/*"))) {
          // Без системного выбора фото и видео спрашиваем тип вручную.
          if (!launchPicker(new Intent(MediaStore.ACTION_PICK_IMAGES)))
            new AlertDialog.Builder(MainActivity.this).setTitle("Что прикрепить?")
              .setItems(new String[]{"Фото","Видео"},
                (dialog,item)->openGallery(item==0?"image/*":"video/*"))
              .setOnCancelListener(dialog->finishPicker(null)).show();
        } else {
          Intent picker=new Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE);
          picker.setType(types.length==1?types[0]:"*/*");
          if (types.length>1) picker.putExtra(Intent.EXTRA_MIME_TYPES,types);
          if (!launchPicker(picker)) finishPicker(null);
        }
        // Returning true tells WebView this code owns the callback and will answer it.
        return true;
      }
    });
    // Exposed to the page as window.ShumNative; WebView calls these methods off the UI thread,
    // hence the runOnUiThread wrappers inside.
    web.addJavascriptInterface(new Bridge(), "ShumNative");
    setContentView(web);
    // A launch intent with a chat extra opens that chat instead of the root page.
    if (getIntent().hasExtra("shum-chat")) openChat(getIntent()); else web.loadUrl(ORIGIN.toString());
  }

  /**
   * Posts to the UI thread so it can be called from any thread; the page handler is optional and
   * checked before the call.
   */
  void reportUpdate(String status) {
    runOnUiThread(() -> web.evaluateJavascript(
      "window.shumUpdateStatus && window.shumUpdateStatus('" + status + "')",null));
  }

  private void applyWindowTheme(boolean dark) {
    Window window=getWindow();
    int color=dark?0xff141517:0xfffafafa;
    window.setStatusBarColor(color);
    window.setNavigationBarColor(color);
    window.setBackgroundDrawable(new ColorDrawable(color));
    web.setBackgroundColor(color);
    int lightBars=View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR|View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
    // В полноэкранном режиме флаги применятся при выходе из него.
    if (fullscreenView==null) {
      View root=window.getDecorView();int flags=root.getSystemUiVisibility();
      // Dark clears the light-bar flags so bar icons draw light on the dark colour; light sets
      // them.
      flags=dark?flags&~lightBars:flags|lightBars;
      root.setSystemUiVisibility(flags);
    } else {
      // While fullscreen, only the saved flags change, so exitFullscreen restores bars that match
      // the new theme.
      systemUiBeforeFullscreen=dark?
        systemUiBeforeFullscreen&~lightBars:
        systemUiBeforeFullscreen|lightBars;
    }
  }

  private void openChatGallery() {
    // The system photo picker allows up to 10 items; if it cannot start, a dialog offers photo,
    // video or several photos.
    if (launchPicker(new Intent(MediaStore.ACTION_PICK_IMAGES)
      .putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX,10))) return;
    new AlertDialog.Builder(MainActivity.this).setTitle("Что прикрепить?")
      .setItems(new String[]{"Фото","Видео","Несколько фото"},(dialog,item)->{
        // Several photos tries a multi-select document picker; if none resolves, it falls through
        // to openGallery with images.
        if (item==2 && launchPicker(new Intent(Intent.ACTION_OPEN_DOCUMENT)
          .setType("image/*").addCategory(Intent.CATEGORY_OPENABLE)
          .putExtra(Intent.EXTRA_ALLOW_MULTIPLE,true))) return;
        openGallery(item==1?"video/*":"image/*");
      }).setOnCancelListener(dialog->pendingUploadChat=null).show();
  }

  private void openGallery(String type) {
    // Tries the photo picker, then ACTION_PICK, then the document picker, stopping at the first
    // that launches.
    if (launchPicker(new Intent(MediaStore.ACTION_PICK_IMAGES).setType(type))) return;
    if (launchPicker(new Intent(Intent.ACTION_PICK).setType(type))) return;
    if (launchPicker(new Intent(Intent.ACTION_OPEN_DOCUMENT)
      .addCategory(Intent.CATEGORY_OPENABLE).setType(type))) return;
    // Nothing could launch, so both the chat upload and any page chooser are ended.
    pendingUploadChat=null;
    finishPicker(null);
  }

  private boolean launchPicker(Intent intent) {
    // A missing handler returns false; the catch covers a handler that disappears between
    // resolving and starting.
    if (intent.resolveActivity(getPackageManager())==null) return false;
    try { startActivityForResult(intent,PICK_MEDIA); return true; }
    catch (ActivityNotFoundException e) { return false; }
  }

  private void finishPicker(Uri[] files) {
    // Cleared before the callback runs so a re-entrant chooser call does not see the old one.
    ValueCallback<Uri[]> callback=pendingChooser;pendingChooser=null;
    if (callback!=null) callback.onReceiveValue(files);
  }

  private void enterFullscreen(View view,WebChromeClient.CustomViewCallback callback) {
    // A second custom view while one is shown is dismissed at once.
    if (fullscreenView!=null) { callback.onCustomViewHidden(); return; }
    fullscreenView=view; fullscreenCallback=callback;
    View root=getWindow().getDecorView();
    systemUiBeforeFullscreen=root.getSystemUiVisibility();
    web.setVisibility(View.INVISIBLE);
    // The video fills the window above the hidden WebView.
    addContentView(view,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT));
    root.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
      | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
      | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
  }

  private void exitFullscreen() {
    if (fullscreenView==null) return;
    // Cleared first, so later calls from onHideCustomView, back or onDestroy do nothing.
    View view=fullscreenView; fullscreenView=null;
    if (view.getParent() instanceof ViewGroup)
      ((ViewGroup)view.getParent()).removeView(view);
    getWindow().getDecorView().setSystemUiVisibility(systemUiBeforeFullscreen);
    web.setVisibility(View.VISIBLE);
    WebChromeClient.CustomViewCallback callback=fullscreenCallback;fullscreenCallback=null;
    if (callback!=null) callback.onCustomViewHidden();
  }

  private void openChat(Intent source) {
    String chat=source.getStringExtra("shum-chat");
    // Chat ids over 80 chars are ignored; appendQueryParameter encodes the value.
    if (chat==null || chat.length()>80) return;
    web.loadUrl(ORIGIN.buildUpon().appendQueryParameter("chat",chat).build().toString());
  }

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Keeps getIntent in step with the latest intent delivered to this instance.
    setIntent(intent);
    openChat(intent);
  }

  @Override protected void onStart() {
    super.onStart();
    isVisible=true;
    updateProximity();
    // Без разрешения на уведомления сервис оповещений не запускаем.
    if (!AlertService.running && AlertService.settings(this).contains("token")
      && (Build.VERSION.SDK_INT<Build.VERSION_CODES.TIRAMISU
        || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)==PackageManager.PERMISSION_GRANTED)) {
      // A refused start throws a RuntimeException; it is ignored and tried again on the next
      // onStart.
      try {
        startForegroundService(new Intent(this,AlertService.class));
      } catch (RuntimeException ignored) {}
    }
  }

  /**
   * isVisible is cleared before updateProximity so the lock is released when the activity is
   * hidden.
   */
  @Override protected void onStop() { isVisible=false;updateProximity();super.onStop(); }

  private static String resourcePermission(String resource) {
    if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource))
      return Manifest.permission.RECORD_AUDIO;
    if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource))
      return Manifest.permission.CAMERA;
    return null;
  }

  private void grantCapture(PermissionRequest request) {
    List<String> granted=new ArrayList<>();
    for (String resource:request.getResources()) {
      String permission=resourcePermission(resource);
      if (permission!=null && checkSelfPermission(permission)==PackageManager.PERMISSION_GRANTED)
        granted.add(resource);
    }
    if (granted.isEmpty()) request.deny();
    else request.grant(granted.toArray(new String[0]));
  }

  /**
   * Checks the URL currently loaded in the WebView, not the calling frame; before any load getUrl
   * is null and this returns false.
   */
  private boolean trustedPage() {
    String url=web.getUrl();
    if (url==null) return false;
    Uri uri=Uri.parse(url);
    return ORIGIN.getScheme().equals(uri.getScheme())
      && ORIGIN.getHost().equals(uri.getHost()) && ORIGIN.getPort()==uri.getPort()
      && uri.getPath()!=null && uri.getPath().startsWith(ORIGIN.getPath());
  }

  private void reportAccess() {
    // Optional chaining makes this a no-op when the page defines no handler.
    web.evaluateJavascript("window.shumRefreshAccess?.()",null);
  }

  // Отмечаем, что разрешение уже запрашивали: иначе нельзя отличить
  // «ещё не спрашивали» от «запрещено навсегда».
  private void requestAccess(String[] permissions,int request) {
    // Stores a flag per permission name; accessState reads it to tell "never asked" from "denied
    // for good".
    SharedPreferences.Editor editor=getPreferences(MODE_PRIVATE).edit();
    for (String permission:permissions) editor.putBoolean(permission,true);
    editor.apply();
    requestPermissions(permissions,request);
  }

  private String accessState(String permission) {
    // Notifications: enabled in settings gives "granted" on any API level; disabled while the
    // runtime permission is held, or below API 33, gives "blocked", since only settings can change
    // it.
    if (Manifest.permission.POST_NOTIFICATIONS.equals(permission)
      && getSystemService(NotificationManager.class).areNotificationsEnabled()) return "granted";
    if (Manifest.permission.POST_NOTIFICATIONS.equals(permission)
      && (Build.VERSION.SDK_INT<Build.VERSION_CODES.TIRAMISU
        || checkSelfPermission(permission)==PackageManager.PERMISSION_GRANTED)) return "blocked";
    if (checkSelfPermission(permission)==PackageManager.PERMISSION_GRANTED) return "granted";
    // Не запрошенное ранее разрешение или разрешение с объяснением ещё можно запросить.
    return getPreferences(MODE_PRIVATE).getBoolean(permission,false)
      && !shouldShowRequestPermissionRationale(permission) ? "blocked" : "prompt";
  }

  private void reportAlerts(boolean active) {
    web.evaluateJavascript("window.shumNativeAlertStatus && window.shumNativeAlertStatus("+active+")",null);
  }

  private void activateAlerts() {
    // Does nothing unless enable stored a token first.
    if (pendingAlertToken==null) return;
    AlertService.settings(this).edit().putString("token",pendingAlertToken)
      .putLong("cursor",pendingAlertCursor).apply();
    pendingAlertToken=null;
    // Если сервис не запустился, сбрасываем настройки и сообщаем странице.
    try {
      startForegroundService(new Intent(this,AlertService.class));
      reportAlerts(true);
    } catch (RuntimeException ignored) {
      AlertService.settings(this).edit().clear().apply();
      reportAlerts(false);
    }
  }

  @Override public void onRequestPermissionsResult(int request,String[] permissions,int[] results) {
    super.onRequestPermissionsResult(request,permissions,results);
    // Only resets the guard and refreshes; the page reads the new state through permissionStatus.
    if (request==ACCESS_PERMISSION) { accessRequested=false;reportAccess(); return; }
    if (request==ALERT_PERMISSION) {
      // One permission is requested here, so only the first result is checked; an empty result
      // means the dialog was interrupted.
      if (results.length==0 || results[0]!=PackageManager.PERMISSION_GRANTED) {
        pendingAlertToken=null;
        reportAlerts(false);
      } else activateAlerts();
      reportAccess();
      return;
    }
    // A capture result with no waiting request, for example after cancellation, is ignored.
    if (request!=CAPTURE_PERMISSION || pendingCapture==null) return;
    PermissionRequest toHandle=pendingCapture;pendingCapture=null;
    // grantCapture re-checks each permission, so microphone granted and camera denied grants only
    // audio.
    grantCapture(toHandle);
    reportAccess();
  }

  private final class Bridge {
    /**
     * Read straight from the bridge thread without switching threads.
     */
    @JavascriptInterface public boolean enabled() { return AlertService.running; }
    @JavascriptInterface public String permissionStatus(String feature) {
      switch (feature) {
        case "microphone": return accessState(Manifest.permission.RECORD_AUDIO);
        case "camera": return accessState(Manifest.permission.CAMERA);
        case "notifications": return accessState(Manifest.permission.POST_NOTIFICATIONS);
        default: return "unavailable";
      }
    }
    @JavascriptInterface public void requestMediaPermission(String kind) {
      final String permission;
      if ("microphone".equals(kind)) permission=Manifest.permission.RECORD_AUDIO;
      else if ("camera".equals(kind)) permission=Manifest.permission.CAMERA;
      else return;
      runOnUiThread(()->{
        // One system prompt at a time, and none while a capture or alert request is pending.
        if (!trustedPage() || accessRequested || pendingCapture!=null || pendingAlertToken!=null) return;
        // The dialog opens only in the "prompt" state; otherwise the page just re-reads the state.
        if ("prompt".equals(accessState(permission))) {
          accessRequested=true;
          requestAccess(new String[]{permission},ACCESS_PERMISSION);
        } else reportAccess();
      });
    }
    @JavascriptInterface public void openPermissionSettings() {
      runOnUiThread(()->{
        if (trustedPage()) startActivity(new Intent(
          Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
          Uri.fromParts("package",getPackageName(),null)));
      });
    }
    @JavascriptInterface public void enable(String token,long cursor) {
      // Validated before switching threads: exactly 48 lowercase hex chars and a non-negative
      // cursor.
      if (token==null || !token.matches("[a-f0-9]{48}") || cursor<0) return;
      runOnUiThread(()->{
        if (!trustedPage()) return;
        pendingAlertToken=token;pendingAlertCursor=cursor;
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU
          && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED)
          requestAccess(new String[]{Manifest.permission.POST_NOTIFICATIONS},ALERT_PERMISSION);
        else activateAlerts();
      });
    }
    @JavascriptInterface public void disable() {
      runOnUiThread(()->{
        if (!trustedPage()) return;
        // Clearing settings removes the token so onStart does not start the service again.
        AlertService.settings(MainActivity.this).edit().clear().apply();
        stopService(new Intent(MainActivity.this,AlertService.class));
        reportAlerts(false);
      });
    }
    @JavascriptInterface public void setDarkTheme(boolean enabled) {
      runOnUiThread(()->{
        if (!trustedPage()) return;
        getPreferences(MODE_PRIVATE).edit().putBoolean("darkTheme",enabled).apply();
        applyWindowTheme(enabled);
      });
    }
    /**
     * installUpdate accepts only builds greater than this value.
     */
    @JavascriptInterface public int versionCode() { return BuildConfig.VERSION_CODE; }
    @JavascriptInterface public boolean canInstallUpdate() { return UpdateInstaller.canInstall(MainActivity.this); }
    @JavascriptInterface public void installUpdate(int build,String sha256,long size,boolean settings) {
      // Requires a build above versionCode and a 64-char lowercase hex SHA-256.
      if (build<=BuildConfig.VERSION_CODE || sha256==null || !sha256.matches("[a-f0-9]{64}")) return;
      runOnUiThread(()->{
        // Also refuses unless the origin scheme is https.
        if (!trustedPage() || !"https".equals(ORIGIN.getScheme())) return;
        if (!UpdateInstaller.canInstall(MainActivity.this)) {
          reportUpdate("permission");
          if (settings) {
            // Makes onResume call shumUpdateResume when the user comes back from the settings
            // screen.
            returnFromInstallSettings=true;
            try {
              startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:"+getPackageName())));
            } catch (ActivityNotFoundException ignored) {
              reportUpdate("failed");
            }
          }
          return;
        }
        UpdateInstaller.start(MainActivity.this,build,sha256,size);
      });
    }
    @JavascriptInterface public void callAudio(boolean active,boolean voiceCall) {
      runOnUiThread(()->{
        if (trustedPage()) updateCallAudio(active,voiceCall);
      });
    }
    @JavascriptInterface public void speaker(boolean enabled) {
      runOnUiThread(()->{
        // Route changes are ignored unless call audio is active.
        if (!trustedPage() || !callAudioActive) return;
        AudioManager audio=getSystemService(AudioManager.class);
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.S) {
          if (enabled) {
            for (AudioDeviceInfo device:audio.getAvailableCommunicationDevices()) {
              if (device.getType()==AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                // speakerRequested takes the result of setCommunicationDevice; if no built-in
                // speaker is listed, it keeps its previous value.
                speakerRequested=audio.setCommunicationDevice(device);
                break;
              }
            }
          } else {
            audio.clearCommunicationDevice();speakerRequested=false;
            // Turning the speaker off during a voice call moves audio back to the earpiece.
            if (voiceCallForProximity) preferHandset(audio);
          }
        } else {
          audio.setSpeakerphoneOn(enabled);speakerRequested=enabled;
        }
        // Speaker state changes whether the proximity lock applies, so it and the page are
        // updated.
        updateProximity();
        reportSpeakerRoute();
      });
    }
    @JavascriptInterface public String uploadStatus() { return MediaUploadService.status(); }
    @JavascriptInterface public void pickMediaForChat(String chat) {
      // "dm:" plus 48 hex chars is 51 chars; any chat id over 54 chars is rejected, which leaves
      // group ids at most 48 chars after "group:".
      if (chat==null || chat.length()>54 || (!chat.matches("dm:[a-f0-9]{48}")
        && !chat.startsWith("group:"))) return;
      runOnUiThread(()->{
        // Refused while an upload or page chooser is pending, or while MediaUploadService.busy()
        // is true.
        if (!trustedPage() || pendingUploadChat!=null || pendingChooser!=null
          || MediaUploadService.busy()) return;
        pendingUploadChat=chat;openChatGallery();
      });
    }
  }

  private void updateCallAudio(boolean active,boolean voiceCall) {
    AudioManager audio=getSystemService(AudioManager.class);
    // Mode and volume stream change only on transitions, so repeated calls with the same flag
    // leave them alone.
    if (active!=callAudioActive) {
      callAudioActive=active;
      if (active) {
        audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
        getWindow().setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
      } else {
        // On API 31+ the chosen device is cleared; older versions turn the speakerphone off only
        // if it was requested.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.S) audio.clearCommunicationDevice();
        else if (speakerRequested) audio.setSpeakerphoneOn(false);
        speakerRequested=false;
        audio.setMode(AudioManager.MODE_NORMAL);
        getWindow().setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
      }
    }
    // True only on the call where a voice call starts: callAudio(true,true) twice gives true then
    // false, so a later update does not override the user's route.
    boolean prefer=active && voiceCall && !voiceCallForProximity;
    voiceCallForProximity=active && voiceCall;
    // В начале голосового вызова звук идёт в динамик у уха,
    // если пользователь не выбрал громкую связь.
    if (prefer && !speakerRequested) preferHandset(audio);
    updateProximity();
  }

  private void preferHandset(AudioManager audio) {
    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.S) {
      AudioDeviceInfo current=audio.getCommunicationDevice();
      // An active non-speaker device, such as a headset, is kept; only no device or the speaker is
      // moved to the earpiece.
      if (current!=null && current.getType()!=AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) return;
      for (AudioDeviceInfo device:audio.getAvailableCommunicationDevices())
        if (device.getType()==AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) {
          audio.setCommunicationDevice(device);break;
        }
    } else audio.setSpeakerphoneOn(false);
  }

  private void reportSpeakerRoute() {
    if (!callAudioActive || !trustedPage()) return;
    AudioManager audio=getSystemService(AudioManager.class);
    boolean speaker=audio.isSpeakerphoneOn();
    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.S) {
      AudioDeviceInfo device=audio.getCommunicationDevice();
      // On API 31+ the communication device decides the reported value instead of
      // isSpeakerphoneOn.
      speaker=device!=null && device.getType()==AudioDeviceInfo.TYPE_BUILTIN_SPEAKER;
    }
    web.evaluateJavascript("window.shumSpeakerRoute?.("+speaker+")",null);
  }

  private void updateProximity() {
    if (proximityLock==null) return;
    AudioManager audio=getSystemService(AudioManager.class);
    // The lock applies only while visible, in a voice call, and with no speaker chosen.
    boolean shouldLock=isVisible&&voiceCallForProximity&&!speakerRequested;
    if (shouldLock) {
      if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.S) {
        AudioDeviceInfo device=audio.getCommunicationDevice();
        // It also needs the earpiece as the active route; before API 31 any speaker, wired, SCO or
        // A2DP route disables it.
        shouldLock=device!=null&&device.getType()==AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
      } else shouldLock=!(audio.isSpeakerphoneOn()||audio.isWiredHeadsetOn()
        ||audio.isBluetoothScoOn()||audio.isBluetoothA2dpOn());
    }
    // isHeld checks keep acquire and release balanced across repeated calls.
    if (shouldLock&&!proximityLock.isHeld()) proximityLock.acquire();
    else if (!shouldLock&&proximityLock.isHeld()) proximityLock.release();
  }

  static MainActivity currentActivity() { return current.get(); }

  @Override protected void onResume() {
    super.onResume();
    // Lets the page re-read permissions after returning from settings or a system dialog.
    reportAccess();
    if (returnFromInstallSettings) {
      returnFromInstallSettings=false;
      web.evaluateJavascript("window.shumUpdateResume && window.shumUpdateResume()",null);
    }
  }

  @Override protected void onActivityResult(int request,int result,Intent data) {
    super.onActivityResult(request,result,data);
    if (request != PICK_MEDIA) return;
    // Page chooser path: parseResult returns null on cancel, which finishPicker passes on.
    if (pendingUploadChat==null) { finishPicker(WebChromeClient.FileChooserParams.parseResult(result,data)); return; }
    String chat=pendingUploadChat;pendingUploadChat=null;
    // The chat target is consumed even when the pick is cancelled or the page has changed.
    if (result!=RESULT_OK || data==null || !trustedPage()) return;
    List<Uri> uris=new ArrayList<>();
    ClipData clip=data.getClipData();
    // Multi-select results come as ClipData; a single pick comes as getData.
    if (clip!=null) for (int i=0;i<clip.getItemCount();i++) {
      Uri uri=clip.getItemAt(i).getUri();if (uri!=null) uris.add(uri);
    } else if (data.getData()!=null) uris.add(data.getData());
    if (uris.isEmpty()) return;
    // Passes the WebView cookie to the upload service.
    MediaUploadService.start(this,chat,uris.toArray(new Uri[0]),
      CookieManager.getInstance().getCookie(BuildConfig.ORIGIN));
  }

  @Override protected void onSaveInstanceState(Bundle out) {
    super.onSaveInstanceState(out);
    out.putString("pendingUploadChat",pendingUploadChat);
  }

  @Override public void onBackPressed() {
    // Back first leaves fullscreen video.
    if (fullscreenView!=null) { exitFullscreen(); return; }
    // Сначала «назад» обрабатывает страница; если нет — системное поведение.
    web.evaluateJavascript("typeof window.shumBack === 'function' && window.shumBack()", value -> {
      // The result is JSON text, so only "true" from shumBack counts as handled; a missing handler
      // gives "false".
      if (!"true".equals(value)) super.onBackPressed();
    });
  }

  @Override protected void onDestroy() {
    // Restores normal audio mode and releases the proximity lock before teardown.
    updateCallAudio(false,false);
    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.S && communicationListener!=null)
      getSystemService(AudioManager.class).removeOnCommunicationDeviceChangedListener(communicationListener);
    if (current.get() == this) current.clear();
    exitFullscreen();
    // A capture request still waiting on a permission result is denied so the page gets an answer.
    if (pendingCapture != null) pendingCapture.deny();
    finishPicker(null);
    super.onDestroy();
  }
}
