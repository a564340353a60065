/*
 * Builds the in-call screen in code as a full-screen dialog over the host activity, and switches
 * it between two layouts. One layout serves ringing and voice calls, with the avatar and name
 * centered and large accept and end tiles. The other is a "local" layout with a small name badge,
 * and the end tile moved into the control rail. The caller drives the screen through setButtons
 * and setStatus. Video renderers appear only after attachVideo, and showVideo only toggles them.
 * close releases the renderers before dismissing the dialog.
 */
package local.shum;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

final class NativeCallView {
    private static final int PAPER = 0xff101114;
    private static final int RAIL = 0xd9222327;
    private static final int IDLE = 0x10ffffff;
    private static final int ACTIVE = 0x3affffff;

    /**
     * Both stay null until attachVideo, so showVideo and close check them before use.
     */
    SurfaceViewRenderer remote, preview;
    /**
     * Each is the inner button of the matching Tile, so visibility is changed on the tiles, while
     * backgrounds and descriptions are changed on these buttons.
     */
    final Button mic, speaker, camera, flip, accept, end;

    private final NativeActivity host;
    private final Dialog dialog;
    private final FrameLayout root;
    private final TextView wordmark, audioStatus, videoStatus;
    private final LinearLayout identity, badge, dock, controls, actions;
    private final Tile microphone, output, cameraTile, flipTile, acceptTile, endTile;
    /**
     * setButtons packs its flags into 0..127, so the starting value of -1 never matches and the
     * first call always applies the layout.
     */
    private int flags = -1;

    NativeCallView(NativeActivity context, String peerId, String displayName, boolean incoming, boolean video) {
        host = context;
        dialog = new Dialog(host);
        // Only outside touches are blocked; the back key still cancels the dialog and reaches the
        // listener set by setOnCancel.
        dialog.setCanceledOnTouchOutside(false);
        // Must run before setContentView, because window features cannot be requested after
        // content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        root = new FrameLayout(host);
        root.setBackgroundColor(PAPER);
        wordmark = text("SHUM", 13);
        wordmark.setTypeface(null, Typeface.BOLD);
        wordmark.setLetterSpacing(0.12f);
        FrameLayout.LayoutParams brand = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP);
        brand.topMargin = dp(28);
        root.addView(wordmark, brand);
        identity = vertical();
        View avatar = host.callAvatar(peerId, displayName, 112);
        identity.addView(avatar, new LinearLayout.LayoutParams(dp(112), dp(112)));
        TextView name = contactName(displayName, 31, 280);
        addBelow(identity, name, dp(20));
        audioStatus = text("", 14);
        audioStatus.setTextColor(0xffabadb4);
        // Replaces the size of 14 passed to text() with a scaled size of 16.
        audioStatus.setTextSize(host.scaledSp(16));
        addBelow(identity, audioStatus, dp(5));
        FrameLayout.LayoutParams identityParams = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER);
        // With CENTER gravity, this bottom margin lifts the identity block above the vertical
        // middle, clear of the dock.
        identityParams.bottomMargin = dp(65);
        root.addView(identity, identityParams);
        // The compact name and status badge replaces the identity block and wordmark when
        // setButtons is given local = true.
        badge = vertical();
        badge.setPadding(dp(13), dp(5), dp(13), dp(5));
        badge.setBackground(shape(0xd418191b, 19));
        TextView badgeName = contactName(displayName, 17, 128);
        badge.addView(badgeName);
        videoStatus = text("", 12);
        videoStatus.setTextColor(0xffabadb4);
        badge.addView(videoStatus);
        FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        badgeParams.topMargin = dp(15);
        root.addView(badge, badgeParams);
        // The dock stacks the rounded control rail above the accept and end row, pinned to the
        // bottom center.
        dock = vertical();
        controls = new LinearLayout(host);
        controls.setGravity(Gravity.CENTER);
        controls.setPadding(dp(8), dp(8), dp(8), dp(8));
        controls.setBackground(shape(RAIL, 25));
        dock.addView(controls, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        actions = new LinearLayout(host);
        actions.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams actionsParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        actionsParams.topMargin = dp(10);
        dock.addView(actions, actionsParams);
        FrameLayout.LayoutParams dockParams = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        dockParams.bottomMargin = dp(30);
        root.addView(dock, dockParams);
        // These descriptions are only initial values; setButtons overwrites the mic, speaker,
        // camera and end descriptions on every applied change.
        microphone = new Tile("mic", "Выключить микрофон", "Микрофон", IDLE);
        output = new Tile("speaker", "Включить громкую связь", "Громкая связь", IDLE);
        cameraTile = new Tile("camera", "Включить камеру", "Камера", IDLE);
        flipTile = new Tile("flip", "Переключить камеру", "Повернуть", IDLE);
        // The accept wording depends on the video argument only here; setButtons never changes it.
        acceptTile = new Tile("answer", video ? "Принять видеозвонок" : "Принять звонок", "Принять", 0xff349c70);
        endTile = new Tile(
                "hangup",
                incoming ? "Отклонить звонок" : "Завершить звонок",
                incoming ? "Отклонить" : "Завершить",
                0xffd64e50
        );
        mic = microphone.button;
        speaker = output.button;
        camera = cameraTile.button;
        flip = flipTile.button;
        accept = acceptTile.button;
        end = endTile.button;

        controls.addView(microphone);
        controls.addView(output);
        controls.addView(cameraTile);
        controls.addView(flipTile);
        actions.addView(acceptTile);
        actions.addView(endTile);
        // Starts in the pre-connect state. For an incoming call, ringing is true, so accept is
        // shown and the control rail is hidden.
        setButtons(false, incoming, false, video, false, false, false);
        dialog.setContentView(root);
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setStatusBarColor(PAPER);
            window.setNavigationBarColor(PAPER);
            window.getDecorView().setSystemUiVisibility(0);
            window.setLayout(MATCH_PARENT, MATCH_PARENT);
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Example: a ringing incoming call gives next = 2, which shows accept and "Отклонить".
     * Answering gives next = 3, so ringing turns false, accept hides, and the rail appears with
     * mic and speaker. The camera tile shows only once cameraReady is also set, and the flip tile
     * only when cameraOn is set.
     */
    void setButtons(boolean connected, boolean incoming, boolean cameraReady, boolean cameraOn, boolean muted, boolean speaking, boolean local) {
        int next = (connected ? 1 : 0)
                | (incoming ? 2 : 0)
                | (cameraReady ? 4 : 0)
                | (cameraOn ? 8 : 0)
                | (muted ? 16 : 0)
                | (speaking ? 32 : 0)
                | (local ? 64 : 0);
        // Skips all work, including the new drawables made below, when nothing changed.
        if (flags == next) return;
        flags = next;
        boolean ringing = incoming && !connected;
        show(identity, !local);
        show(wordmark, !local);
        show(badge, local);
        // The rail is visible in local mode even before connection, because the end tile moves
        // into it.
        show(controls, connected || local);
        show(actions, !local);
        show(acceptTile, ringing);
        show(microphone, connected);
        show(output, connected);
        show(cameraTile, connected && cameraReady);
        show(flipTile, connected && cameraOn);

        LinearLayout activeDock = local ? controls : actions;
        // Moves the end tile into the rail in local mode and back to the action row otherwise. The
        // cast holds because the tile is only ever placed in one of these two LinearLayouts.
        if (endTile.getParent() != activeDock) {
            ((LinearLayout) endTile.getParent()).removeView(endTile);
            activeDock.addView(endTile);
        }
        // Sizes are reapplied on every change because the grid size used in local mode differs
        // from the row size.
        microphone.style(local, false);
        output.style(local, false);
        cameraTile.style(local, false);
        flipTile.style(local, false);
        acceptTile.style(false, true);
        endTile.style(local, true);
        endTile.caption.setText(ringing ? "Отклонить" : "Завершить");
        end.setContentDescription(ringing ? "Отклонить звонок" : "Завершить звонок");
        // These backgrounds replace the tint given to each tile in the constructor. The camera's
        // active look follows cameraOn, not cameraReady.
        mic.setBackground(shape(muted ? ACTIVE : IDLE, 18));
        mic.setContentDescription(muted ? "Включить микрофон" : "Выключить микрофон");
        speaker.setBackground(shape(speaking ? ACTIVE : IDLE, 18));
        speaker.setContentDescription(speaking ? "Выключить громкую связь" : "Включить громкую связь");
        camera.setBackground(shape(cameraOn ? ACTIVE : IDLE, 18));
        camera.setContentDescription(cameraOn ? "Выключить камеру" : "Включить камеру");
    }

    /**
     * value must be non-null. Only audioStatus is compared, which works because both labels are
     * always set together here.
     */
    void setStatus(String value) {
        if (!value.contentEquals(audioStatus.getText())) {
            audioStatus.setText(value);
            videoStatus.setText(value);
        }
    }

    void setOnCancel(Runnable callback) {
        // Each call replaces the previous listener; close clears it before dismissing.
        dialog.setOnCancelListener(ignored -> callback.run());
    }

    /**
     * Call once, before showVideo, with the EGL context the frames will be rendered with.
     */
    void attachVideo(EglBase.Context eglContext) {
        remote = new SurfaceViewRenderer(host);
        preview = new SurfaceViewRenderer(host);
        remote.init(eglContext, null);
        preview.init(eglContext, null);
        // Places the preview surface above the remote surface, since both are SurfaceViews and
        // their stacking would otherwise not follow view order.
        preview.setZOrderMediaOverlay(true);
        remote.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
        preview.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
        preview.setMirror(true);
        // Index 0 keeps the remote video behind all existing overlays, and index 1 places the
        // preview just above it.
        root.addView(remote, 0, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        FrameLayout.LayoutParams local = new FrameLayout.LayoutParams(dp(84), dp(112), Gravity.TOP | Gravity.END);
        local.topMargin = dp(20);
        local.rightMargin = dp(14);
        root.addView(preview, 1, local);
        // Both start hidden until showVideo reports that frames should be shown.
        show(remote, false);
        show(preview, false);
    }

    void showVideo(boolean remoteVisible, boolean previewVisible) {
        if (remote != null) show(remote, remoteVisible);
        if (preview != null) show(preview, previewVisible);
    }

    void close() {
        // The cancel listener is cleared before the renderers are released and the dialog is
        // dismissed.
        dialog.setOnCancelListener(null);
        if (preview != null) preview.release();
        if (remote != null) remote.release();
        dialog.dismiss();
    }

    private void show(View view, boolean visible) {
        // GONE rather than INVISIBLE lets hidden tiles give up their space in the rails. The
        // setter runs only when visibility actually changes.
        int next = visible ? View.VISIBLE : View.GONE;
        if (view.getVisibility() != next) view.setVisibility(next);
    }

    private LinearLayout vertical() {
        LinearLayout value = new LinearLayout(host);
        value.setGravity(Gravity.CENTER_HORIZONTAL);
        value.setOrientation(LinearLayout.VERTICAL);
        return value;
    }

    private void addBelow(LinearLayout parent, View child, int marginTop) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        params.topMargin = marginTop;
        parent.addView(child, params);
    }

    private TextView contactName(String value, int sp, int width) {
        TextView text = text(value, sp);
        text.setTypeface(null, Typeface.BOLD);
        // width is in dp; longer names are cut to one line with an ending ellipsis.
        text.setMaxWidth(dp(width));
        text.setSingleLine(true);
        text.setEllipsize(TextUtils.TruncateAt.END);
        return text;
    }

    private TextView text(String value, int sp) {
        TextView text = new TextView(host);
        text.setText(value);
        text.setTextColor(Color.WHITE);
        // The size given as sp is passed through host.scaledSp before use.
        text.setTextSize(host.scaledSp(sp));
        text.setGravity(Gravity.CENTER);
        return text;
    }

    private GradientDrawable shape(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        // radius is in dp, converted the same way as the other sizes.
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    private int dp(int value) {
        return host.dp(value);
    }

    private final class Tile extends LinearLayout {
        final Button button;
        final TextView caption;

        Tile(String icon, String description, String label, int tint) {
            super(host);
            setOrientation(VERTICAL);
            setGravity(Gravity.CENTER_HORIZONTAL);
            button = host.callIcon(icon, description);
            // A tint of 0 falls back to the IDLE fill.
            button.setBackground(shape(tint == 0 ? IDLE : tint, 18));
            addView(button, new LinearLayout.LayoutParams(dp(48), dp(48)));
            caption = text(label, 11);
            caption.setTypeface(null, Typeface.BOLD);
            caption.setMaxLines(1);
            addView(caption, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        }

        /**
         * grid gives a 56 dp tile with a 54 dp button and no caption. Otherwise, primary gives 92
         * dp with a 65 dp button, and other tiles get 84 dp with a 54 dp button. For example, the
         * end tile in local mode uses 56/54 with its caption hidden.
         */
        void style(boolean grid, boolean primary) {
            setLayoutParams(new LinearLayout.LayoutParams(
                    dp(grid ? 56 : primary ? 92 : 84), -2
            ));
            button.getLayoutParams().width = dp(grid || !primary ? 54 : 65);
            button.getLayoutParams().height = dp(grid || !primary ? 54 : 65);
            caption.setVisibility(grid ? GONE : VISIBLE);
        }
    }
}
