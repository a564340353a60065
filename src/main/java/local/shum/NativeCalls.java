/*
 * Runs at most one WebRTC voice or video call at a time and keeps it in step with a server that
 * holds the call state, reached through host.callRequest. Outgoing calls go start, then prepare,
 * then preparePeer, then an offer posted to "calls/start". Incoming calls begin when update sees a
 * ringing snapshot; the accept button then leads through answer and the same prepare path. Every
 * later server snapshot passes through update, which drives answers, ICE restarts, candidate
 * exchange, stats sampling and the view. WebRTC callbacks are moved to the main thread by post and
 * dropped once current no longer points at their Session. close releases every resource and
 * remembers the call id so later snapshots for it are ignored.
 */
package local.shum;

import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;
import org.webrtc.RtpParameters;
import org.webrtc.RtpSender;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.audio.JavaAudioDeviceModule;

final class NativeCalls {
	private static final String TAG = "ShumCalls";
	private final NativeActivity host;
	private final Handler ui = new Handler(Looper.getMainLooper());
	/**
	 * The single live call. Each asynchronous callback compares its own Session with this field
	 * and skips its work when they differ, so a closed or replaced call never touches newer state.
	 */
	private Session current;
	/**
	 * Set after the first PeerConnectionFactory.initialize in preparePeer, so that global setup
	 * runs once per NativeCalls instance.
	 */
	private boolean initialized;
	/**
	 * Id of the last closed call. update drops snapshots carrying it, so a late ringing or
	 * connected state cannot reopen a call that was just ended.
	 */
	private String dismissed = "";

	NativeCalls(NativeActivity host) { this.host = host; }
	boolean active() { return current != null; }

	/**
	 * Applies three timeouts, all measured with elapsedRealtime. A call the server never reported
	 * as connected is closed silently after 47 s: created at 10_000, it closes at any tick after
	 * 57_000. A call the server reports as connected, but whose transport never reached CONNECTED,
	 * fails after 45 s. A call that lost transport fails once recoveryWindow has passed since the
	 * first loss.
	 */
	void tick() {
		Session call = current;
		if (call == null) return;
		long now = SystemClock.elapsedRealtime();
		if (call.connectedSince == 0 && now - call.createdAt > 47_000) close(call);
		else if (call.connectedSince > 0 && !call.everConnected && now - call.connectedSince > 45_000)
			fail(call, "Звонок не подключился");
		else if (call.disconnectedAt != 0 && now - call.disconnectedAt > call.recoveryWindow)
			fail(call, "Не удалось восстановить связь");
	}

	/**
	 * Does nothing while a call is active or when peerId is empty. The Session becomes current
	 * before any asynchronous work starts, so a hangup during the ICE fetch cancels every later
	 * step.
	 */
	void start(String peerId, String peerName, boolean video) {
		if (active() || peerId.isEmpty()) return;
		Session call = new Session(peerId, peerName, false, video);
		current = call;
		configureView(call);
		call.view.setStatus("Подключаемся…");
		prepare(call, () -> {
			// A video transceiver is added even for audio calls, because startCamera later needs
			// one to carry the camera track.
			call.pc.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO);
			if (video && !startCamera(call)) { close(call); return; }
			makeDescription(call, SessionDescription.Type.OFFER, offer -> {
				JSONObject body = json("recipient", peerId, "mode", video ? "video" : "audio",
						"offer", offer);
				host.callRequest("calls/start", body, response -> {
					// The call was closed or replaced while the request was in flight, so the
					// server-side call just created is ended by its id rather than adopted.
					if (current != call) { endRemote(response.optString("id")); return; }
					call.id = response.optString("id");
					// The call now has a server id, so candidates queued in pending can be sent;
					// the response then goes through update as a state snapshot.
					call.signalReady = true;
					flushCandidates(call);
					update(response);
				}, error -> fail(call, error));
			});
		});
	}

	/**
	 * Applies one server snapshot. With no current call, only an incoming ringing snapshot creates
	 * a Session. Snapshots for other ids are ignored, "ended" closes the call, "connected" drives
	 * negotiation and the view, and any other status only updates the caller's status text.
	 */
	void update(JSONObject snapshot) {
		if (snapshot == null) return;
		String id = snapshot.optString("id"), status = snapshot.optString("status");
		if (id.isEmpty() || id.equals(dismissed)) return;
		Session call = current;
		if (call == null) {
			if ("ringing".equals(status) && snapshot.optBoolean("incoming")) {
				Session ringing = new Session(snapshot.optString("peerId"), snapshot.optString("name"), true,
						"video".equals(snapshot.optString("mode")));
				current = ringing;
				ringing.id = id;
				ringing.snapshot = snapshot;
				configureView(ringing);
				ringing.view.setStatus(ringing.video ? "Входящий видеозвонок" : "Входящий звонок");
				// The ringtone plays unless the snapshot marks the call as muted.
				if (!snapshot.optBoolean("muted")) ring(ringing);
			}
			return;
		}
		if (!id.equals(call.id)) return;
		call.snapshot = snapshot;
		if ("ended".equals(status)) { close(call); return; }
		if ("connected".equals(status)) {
			// Recorded only at the first connected snapshot; tick's 45 s limit for the transport
			// counts from here.
			if (call.connectedSince == 0) call.connectedSince = SystemClock.elapsedRealtime();
			call.recoveryWindow = snapshot.optLong("recoveryWindow", 90_000);
			stopRingtone(call);
			// Revision 0 reads the first answer, and later revisions read restartAnswer. The
			// caller applies it once, guarded by remoteReady and negotiating, and only when the
			// snapshot's revision matches its own, so an answer to an earlier offer is skipped.
			JSONObject answer = snapshot.optJSONObject(call.revision == 0 ? "answer" : "restartAnswer");
			if (!call.incoming && !call.remoteReady && !call.negotiating && answer != null
					&& snapshot.optInt("revision") == call.revision) {
				call.negotiating = true;
				setRemote(call, answer, () -> {
					call.negotiating = false;
					applyCandidates(call);
				});
			}
			// Once a remote description is set, a restart is checked first. Remote candidates are
			// added only if no restart has just begun, because a new negotiation resets revision
			// and remoteReady.
			if (call.remoteReady && !call.negotiating) {
				processRestart(call);
				if (!call.negotiating) applyCandidates(call);
			}
			updateView(call);
			// sample throttles itself to one stats request per 2.3 s, so it is safe to call on
			// every connected snapshot.
			sample(call);
		} else if (!call.incoming) call.view.setStatus("Вызываем…");
	}

	/**
	 * Builds the view and binds its buttons. Each handler captures this Session; the accept button
	 * first asks the host for call permission, then prepares audio and answers.
	 */
	private void configureView(Session call) {
		call.view = new NativeCallView(host, call.peer, call.name, call.incoming, call.video);
		call.view.setOnCancel(this::hangup);
		call.view.end.setOnClickListener(view -> hangup());
		call.view.accept.setOnClickListener(view -> host.callPermission(false, () -> {
			host.prepareCallAudio();
			answer(call);
		}));
		call.view.mic.setOnClickListener(view -> {
			// The microphone track exists only after preparePeer, so a tap before then is ignored.
			if (call.audio == null) return;
			call.muted = !call.muted;
			call.audio.setEnabled(!call.muted);
			updateView(call);
		});
		call.view.speaker.setOnClickListener(view -> {
			// route records the new speaker state in call.loud before updateView reads it.
			route(call, !call.loud);
			updateView(call);
		});
		call.view.camera.setOnClickListener(view -> {
			// Turning the camera off stops capture but keeps the track attached. Each toggle sends
			// a "camera" signal to the server. Turning it on waits for camera permission and then
			// checks again that this call is still current.
			if (call.cameraOn) { stopCamera(call); sendCamera(call); }
			else host.cameraPermission(() -> { if (current == call && startCamera(call)) sendCamera(call); });
		});
		call.view.flip.setOnClickListener(view -> {
			// The switch result arrives off the main thread. The mirror change is posted there and
			// skipped if the call has ended.
			if (call.capturer != null) call.capturer.switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
				public void onCameraSwitchDone(boolean mirrored) {
					ui.post(() -> { if (current == call) call.view.preview.setMirror(mirrored); });
				}
				public void onCameraSwitchError(String error) { Log.w(TAG, error); }
			});
		});
	}

	/**
	 * Runs only for the current call, only once (pc is still null before prepare), and only with a
	 * snapshot that holds the offer. Order: fetch ICE servers, build the peer, set the remote
	 * offer, open the video transceivers both ways, create the answer, then signal "answer" with
	 * the camera off.
	 */
	private void answer(Session call) {
		if (current != call || call.pc != null || call.snapshot == null) return;
		stopRingtone(call);
		call.view.accept.setEnabled(false);
		call.view.setStatus("Подключаемся…");
		prepare(call, () -> setRemote(call, call.snapshot.optJSONObject("offer"), () -> {
			// The remote offer creates these video transceivers. Switching them to send-receive
			// lets the answer negotiate video in both directions even though the local camera
			// starts off.
			for (RtpTransceiver transceiver : call.pc.getTransceivers())
				if (transceiver.getMediaType() == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO)
					transceiver.setDirection(RtpTransceiver.RtpTransceiverDirection.SEND_RECV);
			makeDescription(call, SessionDescription.Type.ANSWER, sdp -> {
				JSONObject body = json("answer", sdp, "camera", false);
				signal(call, "answer", body, response -> {
					call.signalReady = true;
					flushCandidates(call);
					update(response);
				}, error -> fail(call, error));
			});
		}));
	}

	/**
	 * Times the "calls/ice" round trip. preparePeer uses the elapsed milliseconds as a rough
	 * latency to pick the first audio profile. The response is dropped if the call ended in the
	 * meantime.
	 */
	private void prepare(Session call, Runnable ready) {
		long started = SystemClock.elapsedRealtime();
		host.callRequest("calls/ice", null, response -> {
			if (current != call) return;
			preparePeer(call, response.optJSONArray("iceServers"),
					SystemClock.elapsedRealtime() - started, ready);
		}, error -> fail(call, error));
	}

	/**
	 * Creates the per-call EGL context, a mono audio device module using the voice-communication
	 * input, the factory, the peer connection and the microphone track, in that order. Each object
	 * is stored on the Session as soon as it exists, so close can dispose whatever was built
	 * before a failure. Any runtime or linkage error fails the call.
	 */
	private void preparePeer(Session call, JSONArray iceJson, long rtt, Runnable ready) {
		try {
			if (!initialized) {
				PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions
						.builder(host.getApplicationContext()).createInitializationOptions());
				initialized = true;
			}
			call.egl = EglBase.create();
			call.view.attachVideo(call.egl.getEglBaseContext());
			call.audioDevice = JavaAudioDeviceModule.builder(host).setUseStereoInput(false)
					.setUseStereoOutput(false).setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION)
					.createAudioDeviceModule();
			call.factory = PeerConnectionFactory.builder().setAudioDeviceModule(call.audioDevice)
					.setVideoEncoderFactory(new DefaultVideoEncoderFactory(call.egl.getEglBaseContext(), true, true))
					.setVideoDecoderFactory(new DefaultVideoDecoderFactory(call.egl.getEglBaseContext()))
					.createPeerConnectionFactory();
			PeerConnection.RTCConfiguration configuration = new PeerConnection.RTCConfiguration(iceServers(iceJson));
			// Unified Plan is needed for the transceiver calls used elsewhere. Continual gathering
			// keeps onIceCandidate firing after network changes, and the jitter-buffer settings
			// apply to received audio.
			configuration.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
			configuration.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
			configuration.audioJitterBufferFastAccelerate = true;
			configuration.audioJitterBufferMaxPackets = 120;
			call.pc = call.factory.createPeerConnection(configuration, new PeerObserver(call));
			// createPeerConnection can return null; throwing sends that case to the catch, which
			// fails the call.
			if (call.pc == null) throw new IllegalStateException("PeerConnection unavailable");
			call.audioSource = call.factory.createAudioSource(new MediaConstraints());
			call.audio = call.factory.createAudioTrack("shum-microphone", call.audioSource);
			call.audioSender = call.pc.addTrack(call.audio, Collections.singletonList("shum"));
			ConnectivityManager connectivity = host.getSystemService(ConnectivityManager.class);
			NetworkCapabilities capabilities = connectivity == null ? null
					: connectivity.getNetworkCapabilities(connectivity.getActiveNetwork());
			// A bandwidth of 0 means unknown, and the profile test below ignores it.
			int bandwidth = capabilities == null ? 0 : capabilities.getLinkUpstreamBandwidthKbps();
			// Profile 2 when the round trip is over 850 ms or upstream is 1 to 63 kbps; profile 1
			// when it is over 350 ms or upstream is 1 to 159 kbps; otherwise 0. For example, 400
			// ms with unknown bandwidth gives 1, 200 ms with 100 kbps gives 1, and 900 ms gives 2.
			call.profile = rtt > 850 || bandwidth > 0 && bandwidth < 64 ? 2
					: (rtt > 350 || bandwidth > 0 && bandwidth < 160 ? 1 : 0);
			applyAudioProfile(call);
			openAudioRoute(call);
			// ready runs only after pc, the audio sender and the audio route all exist, so callers
			// can use them directly.
			ready.run();
		} catch (RuntimeException | LinkageError error) {
			Log.e(TAG, "WebRTC initialization failed", error);
			fail(call, "Не удалось включить звонок");
		}
	}

	/**
	 * Handles two cases. A callee applies any newer restartOffer from the snapshot and replies
	 * with "restart-answer". Otherwise a restart starts only when the server asked for one, or
	 * when transport has been down for at least 2.5 s. Restarts are limited to four attempts with
	 * growing gaps and need a STABLE signaling state. A callee then asks the caller through
	 * "restart-request", while a caller restarts ICE and sends an offer at revision + 1.
	 */
	private void processRestart(Session call) {
		if (call.pc == null || call.negotiating) return;
		int revision = call.snapshot.optInt("revision");
		JSONObject restartOffer = call.snapshot.optJSONObject("restartOffer");
		if (call.incoming && revision > call.revision && restartOffer != null) {
			// State tied to the old ICE generation is reset: queued local candidates and the keys
			// of applied remote ones belong to the previous revision.
			call.revision = revision;
			call.negotiating = true;
			call.signalReady = false;
			call.remoteReady = false;
			call.pending.clear();
			call.seen.clear();
			setRemote(call, restartOffer, () -> makeDescription(call, SessionDescription.Type.ANSWER, sdp -> {
				JSONObject body = json("revision", revision, "answer", sdp);
				signal(call, "restart-answer", body, response -> {
					call.negotiating = false;
					call.signalReady = true;
					flushCandidates(call);
					update(response);
				}, error -> fail(call, error));
			}));
			return;
		}
		long now = SystemClock.elapsedRealtime();
		// Transport is up and no restart was requested, so nothing is needed.
		if (call.transportReady && !call.snapshot.optBoolean("restartRequested")) return;
		// Without a request, the call waits until the transport has been down for 2.5 s before
		// acting.
		if (!call.snapshot.optBoolean("restartRequested")
				&& (call.disconnectedAt == 0 || now - call.disconnectedAt < 2_500)) return;
		if (now < call.retryAt || call.attempts >= 4
				|| call.pc.signalingState() != PeerConnection.SignalingState.STABLE) return;
		// A callee does not ask again while the server already marks a restart as requested; the
		// caller is expected to act on it.
		if (call.incoming && call.snapshot.optBoolean("restartRequested")) return;
		// Backoff doubles per attempt: attempt 0 waits 2_500 ms, then 5_000, 10_000 and 20_000.
		// onTransportState resets attempts to 0 when the transport reconnects.
		call.retryAt = now + (2_500L << call.attempts++);
		if (call.incoming) {
			signal(call, "restart-request", json(), this::update,
					error -> Log.d(TAG, "Restart request pending"));
			return;
		}
		call.negotiating = true;
		call.signalReady = false;
		call.pending.clear();
		call.seen.clear();
		// restartIce runs before the offer is created so that the offer carries fresh ICE
		// credentials; the next revision is based on the server's revision.
		call.pc.restartIce();
		int next = revision + 1;
		makeDescription(call, SessionDescription.Type.OFFER, sdp -> {
			JSONObject body = json("revision", next, "offer", sdp);
			signal(call, "restart-offer", body, response -> {
				// The revision advances only after the server accepts the offer. Clearing
				// remoteReady makes update wait for a restartAnswer with this new revision.
				call.revision = next;
				call.remoteReady = false;
				call.signalReady = true;
				call.negotiating = false;
				flushCandidates(call);
				update(response);
			}, error -> {
				call.pc.setLocalDescription(new SdpCallbacks(call) {
					public void onSetSuccess() {
						post(call, () -> {
							call.negotiating = false;
							call.signalReady = true;
							call.pending.clear();
						});
					}
				}, new SessionDescription(SessionDescription.Type.ROLLBACK, ""));
			});
		});
	}

	/**
	 * CONNECTED clears the disconnect time and the backoff. Only the first DISCONNECTED or FAILED
	 * records a time and drops to profile 2, so tick's recovery window counts from the first loss.
	 */
	private void onTransportState(Session call, PeerConnection.PeerConnectionState state) {
		if (state == PeerConnection.PeerConnectionState.CONNECTED) {
			call.disconnectedAt = 0;
			call.attempts = 0;
			call.retryAt = 0;
		} else if ((state == PeerConnection.PeerConnectionState.DISCONNECTED
				|| state == PeerConnection.PeerConnectionState.FAILED) && call.disconnectedAt == 0) {
			call.disconnectedAt = SystemClock.elapsedRealtime();
			call.profile = 2;
			applyAudioProfile(call);
		}
	}

	private void sample(Session call) {
		long now = SystemClock.elapsedRealtime();
		// The real elapsed interval is passed on, so the outgoing rate is computed over the true
		// gap rather than the 2.3 s minimum.
		if (call.pc == null || now - call.sampledAt < 2_300) return;
		long interval = now - call.sampledAt;
		call.sampledAt = now;
		call.pc.getStats(report -> post(call, () -> applyStats(call, report, interval)));
	}

	/**
	 * First finds the selected candidate pair through the transport stats, then reads round-trip
	 * time and the outgoing bitrate estimate from that pair. It sums lost and received packets
	 * across audio inbound streams, takes the highest jitter, sums outbound bytes and takes the
	 * highest microphone level. Packet and byte counters are cumulative, so they are compared with
	 * the previous sample.
	 */
	private void applyStats(Session call, RTCStatsReport report, long interval) {
		String selected = null;
		for (RTCStats stats : report.getStatsMap().values()) {
			if (!"transport".equals(stats.getType())) continue;
			Object value = stats.getMembers().get("selectedCandidatePairId");
			if (value instanceof String) { selected = (String) value; break; }
		}
		double rtt = 0, jitter = 0, bitrate = 0, level = 0;
		long received = 0, lost = 0, sent = 0;
		for (RTCStats stats : report.getStatsMap().values()) {
			Map<String, Object> values = stats.getMembers();
			String type = stats.getType();
			if ("candidate-pair".equals(type) && stats.getId().equals(selected)) {
				rtt = metric(values, "currentRoundTripTime") * 1_000;
				bitrate = metric(values, "availableOutgoingBitrate");
				continue;
			}
			if (!"audio".equals(values.get("kind")) && !"audio".equals(values.get("mediaType"))) continue;
			if ("inbound-rtp".equals(type)) {
				lost += (long) metric(values, "packetsLost");
				received += (long) metric(values, "packetsReceived");
				jitter = Math.max(jitter, metric(values, "jitter") * 1_000);
			} else if ("outbound-rtp".equals(type)) sent += (long) metric(values, "bytesSent");
			else if ("media-source".equals(type)) level = Math.max(level, metric(values, "audioLevel"));
		}
		// Clamping at zero keeps a counter that came back lower than the stored one from producing
		// a negative delta.
		long deltaReceived = Math.max(0, received - call.received);
		long deltaLost = Math.max(0, lost - call.lost);
		// The first sample has no baseline, so loss and bitrate are 0. Example: received goes from
		// 1000 to 1090 and lost from 10 to 20, giving deltas of 90 and 10 and a loss of 10 / 100 =
		// 0.10.
		double windowLoss = call.hasSample && deltaReceived + deltaLost > 0
				? (double) deltaLost / (deltaReceived + deltaLost) : 0;
		double outbound = call.hasSample && interval > 0
				? Math.max(0, sent - call.outbound) * 8_000.0 / interval : 0;
		call.lost = lost;
		call.received = received;
		call.outbound = sent;
		call.hasSample = true;
		// Both values are smoothed. New loss is weighted 0.35 and new round-trip time 0.3. The
		// first nonzero round-trip time is used as is, and a missing (0) reading keeps the
		// previous value.
		call.smoothedLoss = call.smoothedLoss * 0.65 + windowLoss * 0.35;
		call.smoothedRtt = rtt > 0 ? call.smoothedRtt == 0 ? rtt : call.smoothedRtt * 0.7 + rtt * 0.3 : call.smoothedRtt;
		// Example: a window loss of 0.20 makes the link very weak and asks for profile 2, while a
		// smoothed round-trip time of 400 ms alone makes it only weak and asks for profile 1.
		boolean veryWeak = windowLoss > 0.18 || call.smoothedLoss > 0.12 || call.smoothedRtt > 720
				|| jitter > 110 || bitrate > 0 && bitrate < 20_000;
		boolean weak = veryWeak || windowLoss > 0.06 || call.smoothedLoss > 0.045
				|| call.smoothedRtt > 330 || jitter > 45 || bitrate > 0 && bitrate < 42_000;
		int desired = veryWeak ? 2 : weak ? 1 : 0;
		// A worse profile applies at once. A better one drops a single step only after four
		// samples in a row want it while transport is connected, which takes at least about 9.2 s.
		// Any other sample restarts that count.
		if (desired > call.profile) {
			call.profile = desired;
			call.goodSamples = 0;
			applyAudioProfile(call);
		} else if (desired < call.profile && call.transportReady) {
			if (++call.goodSamples >= 4) {
				call.profile--;
				call.goodSamples = 0;
				applyAudioProfile(call);
			}
		} else call.goodSamples = 0;
		// One-way audio means the call has connected and the server says the peer is talking, yet
		// no audio packets arrived in this window. Three such samples in a row trigger a restart
		// request, at most once every 15 s.
		boolean oneWay = call.everConnected && call.hasSample && deltaReceived == 0
				&& call.snapshot.optBoolean("peerTalking");
		if (oneWay) {
			if (++call.quietSamples >= 3 && SystemClock.elapsedRealtime()
					- call.lastOneWayRecovery > 15_000) {
				call.lastOneWayRecovery = SystemClock.elapsedRealtime();
				call.quietSamples = 0;
				signal(call, "restart-request", json(), this::update, error -> {});
			}
		} else call.quietSamples = 0;
		// The profile picks the mode name, and round-trip time and jitter go back to seconds. The
		// report is sent as a "ping" that also says whether the unmuted microphone level is above
		// 0.025.
		JSONObject quality = json("mode", new String[]{"Normal", "Low Data", "Extreme"}[call.profile],
				"rtt", rtt / 1_000, "jitter", jitter / 1_000, "loss", windowLoss,
				"bitrate", outbound, "targetBitrate", targetBitrate(call.profile),
				"appliedBitrate", call.appliedBitrate, "inPackets", deltaReceived,
				"oneWay", oneWay, "statsAvailable", !report.getStatsMap().isEmpty(),
				"ice", call.pc.iceConnectionState().name().toLowerCase(Locale.ROOT));
		JSONObject body = json("quality", quality, "transmitting", level > 0.025 && !call.muted);
		signal(call, "ping", body, response -> {}, error -> {});
	}

	/**
	 * Missing or non-numeric members read as 0. The thresholds above treat 0 as unknown where they
	 * test for > 0.
	 */
	private double metric(Map<String, Object> values, String key) {
		Object value = values.get(key);
		return value instanceof Number ? ((Number) value).doubleValue() : 0;
	}

	/**
	 * Caps every audio encoding at the profile's bitrate and turns on adaptive packet time for
	 * profiles 1 and 2. appliedBitrate changes only when the sender accepts the parameters, so the
	 * report shows the last cap that took effect.
	 */
	private void applyAudioProfile(Session call) {
		if (call.audioSender == null) return;
		RtpParameters parameters = call.audioSender.getParameters();
		for (RtpParameters.Encoding encoding : parameters.encodings) {
			encoding.maxBitrateBps = targetBitrate(call.profile);
			encoding.adaptiveAudioPacketTime = call.profile > 0;
		}
		if (!parameters.encodings.isEmpty() && call.audioSender.setParameters(parameters))
			call.appliedBitrate = targetBitrate(call.profile);
		else Log.d(TAG, "Audio sender did not accept bitrate cap");
	}

	private int targetBitrate(int profile) {
		// Maps the profile to a bitrate in bps: 0 gives 32_000, 1 gives 17_000, and 2 gives 9_000.
		return profile == 2 ? 9_000 : profile == 1 ? 17_000 : 32_000;
	}

	/**
	 * Creates the proximity wake lock lazily, only if the device supports it, then acquires or
	 * releases it to match wanted. Devices without support simply never turn the screen off.
	 */
	private void updateProximity(Session call, boolean wanted) {
		if (wanted && call.proximity == null) {
			PowerManager power = host.getSystemService(PowerManager.class);
			if (power != null && power.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK))
				call.proximity = power.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
						"shum:call-proximity");
		}
		if (call.proximity == null) return;
		if (wanted && !call.proximity.isHeld()) call.proximity.acquire();
		else if (!wanted && call.proximity.isHeld()) call.proximity.release();
	}

	/**
	 * Reads each entry's "urls" as either an array or a single string and skips entries that end
	 * up with no URL. username and credential are read with optString.
	 */
	private List<PeerConnection.IceServer> iceServers(JSONArray source) {
		List<PeerConnection.IceServer> servers = new ArrayList<>();
		if (source == null) return servers;
		for (int index = 0; index < source.length(); index++) {
			JSONObject value = source.optJSONObject(index);
			if (value == null) continue;
			List<String> urls = new ArrayList<>();
			JSONArray urlValues = value.optJSONArray("urls");
			if (urlValues == null) urls.add(value.optString("urls"));
			else for (int item = 0; item < urlValues.length(); item++) urls.add(urlValues.optString(item));
			urls.remove("");
			if (!urls.isEmpty()) servers.add(PeerConnection.IceServer.builder(urls)
					.setUsername(value.optString("username"))
					.setPassword(value.optString("credential"))
					.createIceServer());
		}
		return servers;
	}

	/**
	 * Creates an offer or answer and rewrites its Opus parameters. It sets the rewritten SDP as
	 * the local description, then hands {type, sdp} to ready on the main thread. Failures at any
	 * step go through SdpCallbacks and fail the call.
	 */
	private void makeDescription(Session call, SessionDescription.Type type, Consumer<JSONObject> ready) {
		SdpObserver observer = new SdpCallbacks(call) {
			public void onCreateSuccess(SessionDescription description) {
				post(call, () -> {
					SessionDescription tuned = new SessionDescription(description.type,
							opus(description.description));
					call.pc.setLocalDescription(new SdpCallbacks(call) {
						public void onSetSuccess() {
							post(call, () -> ready.accept(json("type", type.canonicalForm(),
									"sdp", tuned.description)));
						}
					}, tuned);
				});
			}
		};
		if (type == SessionDescription.Type.OFFER) call.pc.createOffer(observer, new MediaConstraints());
		else call.pc.createAnswer(observer, new MediaConstraints());
	}

	/**
	 * A missing description fails the call. remoteReady is set on the main thread just before
	 * ready runs, so ready can rely on it.
	 */
	private void setRemote(Session call, JSONObject description, Runnable ready) {
		if (description == null) { fail(call, "Нет ответа на звонок"); return; }
		SessionDescription remote = new SessionDescription(
				SessionDescription.Type.fromCanonicalForm(description.optString("type")),
				description.optString("sdp"));
		call.pc.setRemoteDescription(new SdpCallbacks(call) {
			public void onSetSuccess() { post(call, () -> { call.remoteReady = true; ready.run(); }); }
		}, remote);
	}

	/**
	 * Finds the first stereo-declared Opus rtpmap and either replaces its fmtp line or adds one
	 * after it. The new parameters ask for a 10 ms minimum packet time, in-band FEC, DTX and mono.
	 * An SDP without Opus is returned unchanged.
	 */
	private String opus(String sdp) {
		Matcher rtpmap = Pattern.compile("(?im)^a=rtpmap:([0-9]+) opus/48000/2\r?$").matcher(sdp);
		if (!rtpmap.find()) return sdp;
		String payload = rtpmap.group(1);
		String fmtp = "a=fmtp:" + payload + " minptime=10;useinbandfec=1;usedtx=1;stereo=0;sprop-stereo=0";
		Matcher existing = Pattern.compile("(?m)^a=fmtp:" + payload + " [^\r\n]+").matcher(sdp);
		if (existing.find()) return existing.replaceFirst(fmtp);
		return sdp.substring(0, rtpmap.end()) + "\r\n" + fmtp + sdp.substring(rtpmap.end());
	}

	/**
	 * Does nothing until signalReady. The queue is copied and cleared first, so candidates
	 * arriving during the sends wait for the next flush. Each candidate is tagged with the current
	 * revision, and a refused send is only logged and never queued again.
	 */
	private void flushCandidates(Session call) {
		if (!call.signalReady) return;
		List<IceCandidate> candidates = new ArrayList<>(call.pending);
		call.pending.clear();
		for (IceCandidate candidate : candidates) {
			JSONObject body = json("revision", call.revision, "candidate", json(
					"candidate", candidate.sdp, "sdpMid", candidate.sdpMid,
					"sdpMLineIndex", candidate.sdpMLineIndex));
			signal(call, "ice", body, response -> {}, error -> Log.d(TAG, "ICE candidate declined"));
		}
	}

	/**
	 * Runs only once a remote description is set and the snapshot's revision matches. Snapshots
	 * resend the whole candidate list, so the mid|line|sdp key skips ones already added. A key is
	 * recorded only when addIceCandidate accepts it, so a rejected candidate is tried again with
	 * the next snapshot.
	 */
	private void applyCandidates(Session call) {
		if (call.snapshot == null || call.pc == null || !call.remoteReady
				|| call.snapshot.optInt("revision") != call.revision) return;
		JSONArray candidates = call.snapshot.optJSONArray("candidates");
		if (candidates == null) return;
		for (int index = 0; index < candidates.length(); index++) {
			JSONObject value = candidates.optJSONObject(index);
			if (value == null) continue;
			String sdp = value.optString("candidate");
			String mid = value.optString("sdpMid", "");
			int line = value.optInt("sdpMLineIndex", 0);
			String key = mid + "|" + line + "|" + sdp;
			if (!sdp.isEmpty() && !call.seen.contains(key)
					&& call.pc.addIceCandidate(new IceCandidate(mid, line, sdp)))
				call.seen.add(key);
		}
	}

	/**
	 * Returns false without an error when there is no peer or the camera is already on. The first
	 * use builds a capturer, a source and a local preview track; later uses reuse them. The track
	 * goes on the first video transceiver. Any runtime error shows a camera error and returns
	 * false.
	 */
	private boolean startCamera(Session call) {
		if (call.pc == null || call.cameraOn) return false;
		try {
			if (call.capturer == null) {
				CameraEnumerator cameras = Camera2Enumerator.isSupported(host)
						? new Camera2Enumerator(host) : new Camera1Enumerator(false);
				String cameraName = null;
				// The first device is kept as a fallback, and the loop stops at the first
				// front-facing one.
				for (String name : cameras.getDeviceNames()) {
					if (cameraName == null) cameraName = name;
					if (cameras.isFrontFacing(name)) { cameraName = name; break; }
				}
				if (cameraName == null) throw new IllegalStateException("No Android camera");
				call.capturer = cameras.createCapturer(cameraName, null);
				if (call.capturer == null) throw new IllegalStateException("Camera capturer unavailable");
				call.view.preview.setMirror(cameras.isFrontFacing(cameraName));
				call.cameraSource = call.factory.createVideoSource(false);
				call.captureThread = SurfaceTextureHelper.create("shum-camera", call.egl.getEglBaseContext());
				call.capturer.initialize(call.captureThread, host, call.cameraSource.getCapturerObserver());
				call.camera = call.factory.createVideoTrack("shum-camera", call.cameraSource);
				call.camera.addSink(call.view.preview);
			}
			for (RtpTransceiver transceiver : call.pc.getTransceivers()) {
				if (transceiver.getMediaType() != MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO) continue;
				transceiver.setDirection(RtpTransceiver.RtpTransceiverDirection.SEND_RECV);
				if (!transceiver.getSender().setTrack(call.camera, false))
					throw new IllegalStateException("Camera track rejected");
				call.camera.setEnabled(true);
				// Capture is requested at 960×540 and 24 fps.
				call.capturer.startCapture(960, 540, 24);
				call.cameraOn = true;
				updateView(call);
				return true;
			}
			throw new IllegalStateException("No video track negotiated");
		} catch (RuntimeException error) {
			Log.w(TAG, "Camera unavailable", error);
			host.callError("Не удалось включить камеру");
			return false;
		}
	}

	/**
	 * Stops capture and disables the track but keeps the capturer, track and sender, so
	 * startCamera can resume without rebuilding them. An interrupt during stopCapture is
	 * re-flagged on the thread.
	 */
	private void stopCamera(Session call) {
		if (!call.cameraOn) return;
		call.cameraOn = false;
		call.camera.setEnabled(false);
		try { call.capturer.stopCapture(); } catch (InterruptedException error) { Thread.currentThread().interrupt(); }
		updateView(call);
	}

	private void sendCamera(Session call) {
		signal(call, "camera", json("camera", call.cameraOn), this::update,
				error -> host.callError(error));
	}

	/**
	 * Saves the audio mode and speaker state so close can restore them. It then enters
	 * communication mode, takes transient focus, and routes to the speaker for video calls and
	 * away from it for audio calls.
	 */
	private void openAudioRoute(Session call) {
		call.audioManager = host.getSystemService(AudioManager.class);
		if (call.audioManager == null) return;
		call.previousAudioMode = call.audioManager.getMode();
		call.previousSpeaker = call.audioManager.isSpeakerphoneOn();
		call.audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		call.focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
				.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
						.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
				.setOnAudioFocusChangeListener(change -> {}).build();
		call.audioManager.requestAudioFocus(call.focus);
		route(call, call.video);
	}

	/**
	 * On API 31 and newer, speaker mode picks the built-in speaker. Otherwise the first
	 * headset-type device wins, and the earpiece is kept only as a fallback because the loop does
	 * not stop there. If no device was chosen or the choice was refused, the route is cleared and
	 * setSpeakerphoneOn takes over. externalAudio feeds the proximity decision in updateView.
	 */
	private void route(Session call, boolean speaker) {
		if (call.audioManager == null) return;
		boolean requested = false;
		call.externalAudio = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			AudioDeviceInfo desired = null;
			for (AudioDeviceInfo device : call.audioManager.getAvailableCommunicationDevices()) {
				if (speaker && device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
					desired = device;
					break;
				} else if (!speaker && (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
						|| device.getType() == AudioDeviceInfo.TYPE_BLE_HEADSET
						|| device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET
						|| device.getType() == AudioDeviceInfo.TYPE_USB_HEADSET)) {
					desired = device;
					call.externalAudio = true;
					break;
				} else if (!speaker && device.getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) {
					desired = device;
				}
			}
			if (desired != null) requested = call.audioManager.setCommunicationDevice(desired);
			if (!requested) call.audioManager.clearCommunicationDevice();
		}
		if (!requested) call.audioManager.setSpeakerphoneOn(speaker);
		// Before API 31 there is no device list, so a headset is detected from the wired and SCO
		// flags.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) call.externalAudio = !speaker
				&& (call.audioManager.isWiredHeadsetOn() || call.audioManager.isBluetoothScoOn());
		call.loud = speaker;
	}

	/**
	 * A call counts as active only while the snapshot says connected. Remote video shows only when
	 * a track exists and the server reports the remote camera on. The proximity lock is wanted
	 * only for active audio-only calls on the earpiece.
	 */
	private void updateView(Session call) {
		boolean active = call.snapshot != null && "connected".equals(call.snapshot.optString("status"));
		boolean remoteCamera = call.remoteVideo != null && call.snapshot != null
				&& call.snapshot.optBoolean("remoteCamera");
		call.view.showVideo(remoteCamera, call.cameraOn);
		updateProximity(call, active && !call.loud && !remoteCamera && !call.cameraOn && !call.externalAudio);
		call.view.setButtons(active, call.incoming, call.pc != null, call.cameraOn, call.muted, call.loud,
				remoteCamera || call.cameraOn);
		if (!active) return;
		if (call.transportReady) {
			// The timer counts from the server's connectedAt in wall-clock milliseconds: 125 s
			// shows as "2:05".
			long seconds = Math.max(0, (System.currentTimeMillis() - call.snapshot.optLong("connectedAt")) / 1_000);
			call.view.setStatus(String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60));
		} else call.view.setStatus(call.everConnected ? "Восстанавливаем связь…" : "Подключаемся…");
	}

	/**
	 * Plays only in normal ringer mode and loops until stopRingtone releases the player. A failure
	 * is only logged, and the call still shows.
	 */
	private void ring(Session call) {
		try {
			AudioManager audio = host.getSystemService(AudioManager.class);
			if (audio == null || audio.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) return;
			AudioAttributes attributes = new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build();
			call.ringtone = MediaPlayer.create(host, R.raw.shum_ringtone, attributes,
					audio.generateAudioSessionId());
			if (call.ringtone != null) {
				call.ringtone.setLooping(true);
				call.ringtone.start();
			}
		} catch (RuntimeException error) {
			Log.w(TAG, "Ringtone unavailable", error);
		}
	}

	private void stopRingtone(Session call) {
		if (call.ringtone == null) return;
		call.ringtone.release();
		call.ringtone = null;
	}

	/**
	 * Before the server assigns an id, endRemote skips the request. start's callback then sees the
	 * call is gone and ends the new id itself.
	 */
	void hangup() {
		Session call = current;
		if (call == null) return;
		endRemote(call.id);
		close(call);
	}

	/**
	 * Closes locally without telling the server.
	 */
	void release() { if (current != null) close(current); }

	private void endRemote(String id) {
		if (id.isEmpty()) return;
		host.callRequest("calls/update", json("id", id, "action", "end"), response -> {}, error -> {});
	}

	/**
	 * Only acts for the current call. close clears current, so when several callbacks fail the
	 * same call, only the first ends it remotely and shows an error.
	 */
	private void fail(Session call, String message) {
		if (current != call) return;
		endRemote(call.id);
		close(call);
		host.callError(message);
	}

	/**
	 * Clearing current first makes every pending post and signal callback for this call a no-op,
	 * and the guard makes repeated calls harmless. Sinks are detached, the peer connection is
	 * disposed before the tracks and sources, and the factory after them. The audio device and EGL
	 * context are released last, then the saved audio mode and speaker state are restored.
	 */
	private void close(Session call) {
		if (current != call) return;
		dismissed = call.id;
		current = null;
		stopRingtone(call);
		stopCamera(call);
		// After stopCamera, whose updateView would take the lock again for a call still shown
		// as connected.
		updateProximity(call, false);
		if (call.camera != null) call.camera.removeSink(call.view.preview);
		if (call.remoteVideo != null) call.remoteVideo.removeSink(call.view.remote);
		if (call.pc != null) call.pc.dispose();
		if (call.audio != null) call.audio.dispose();
		if (call.camera != null) call.camera.dispose();
		if (call.capturer != null) call.capturer.dispose();
		if (call.captureThread != null) call.captureThread.dispose();
		if (call.cameraSource != null) call.cameraSource.dispose();
		if (call.audioSource != null) call.audioSource.dispose();
		call.view.close();
		if (call.factory != null) call.factory.dispose();
		if (call.audioDevice != null) call.audioDevice.release();
		if (call.egl != null) call.egl.release();
		if (call.audioManager != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) call.audioManager.clearCommunicationDevice();
			if (call.focus != null) call.audioManager.abandonAudioFocusRequest(call.focus);
			call.audioManager.setSpeakerphoneOn(call.previousSpeaker);
			call.audioManager.setMode(call.previousAudioMode);
		}
	}

	/**
	 * Adds the call id and action to the given body, changing that object, and posts it to
	 * "calls/update". Both callbacks are dropped if the call is no longer current.
	 */
	private void signal(Session call, String action, JSONObject body,
			Consumer<JSONObject> response, Consumer<String> denied) {
		try { body.put("id", call.id); body.put("action", action); }
		catch (JSONException error) { throw new IllegalStateException(error); }
		host.callRequest("calls/update", body, value -> {
			if (current == call) response.accept(value);
		}, error -> {
			if (current == call) denied.accept(error);
		});
	}

	/**
	 * Moves work to the main thread and skips it if the call was replaced or closed in the
	 * meantime.
	 */
	private void post(Session call, Runnable work) {
		ui.post(() -> { if (current == call) work.run(); });
	}

	/**
	 * Takes alternating key and value arguments; every key must be a String.
	 */
	private static JSONObject json(Object... pairs) {
		JSONObject object = new JSONObject();
		try {
			for (int index = 0; index < pairs.length; index += 2)
				object.put((String) pairs[index], pairs[index + 1]);
			return object;
		} catch (JSONException error) {
			throw new IllegalStateException(error);
		}
	}

	/**
	 * All state for one call. Fields are filled in step by step by the flows above, and close
	 * disposes whatever is non-null.
	 */
	private static final class Session {
		final String peer, name;
		final boolean incoming, video;
		final long createdAt = SystemClock.elapsedRealtime();
		/**
		 * Local candidates not yet sent; onIceCandidate caps the queue at 64.
		 */
		final List<IceCandidate> pending = new ArrayList<>();
		/**
		 * Keys of remote candidates already accepted by the peer connection for the current
		 * revision.
		 */
		final HashSet<String> seen = new HashSet<>();
		/**
		 * Empty until the server assigns an id, and endRemote skips empty ids.
		 */
		String id = "";
		NativeCallView view;
		/**
		 * The latest server snapshot for this call; negotiation, restarts and the view all read
		 * from it.
		 */
		JSONObject snapshot;
		EglBase egl;
		PeerConnectionFactory factory;
		PeerConnection pc;
		JavaAudioDeviceModule audioDevice;
		AudioSource audioSource;
		AudioTrack audio;
		RtpSender audioSender;
		AudioFocusRequest focus;
		AudioManager audioManager;
		int previousAudioMode;
		boolean previousSpeaker, loud, muted, cameraOn, remoteReady, transportReady, signalReady, negotiating;
		boolean everConnected, hasSample, externalAudio;
		/**
		 * revision is the ICE generation agreed with the server, and profile ranges from 0 to 2 as
		 * an index into the mode names.
		 */
		int revision, attempts, profile, appliedBitrate, goodSamples, quietSamples;
		/**
		 * received, lost and outbound hold the cumulative counters from the previous stats sample.
		 */
		long connectedSince, disconnectedAt, retryAt, sampledAt, received, lost, outbound, lastOneWayRecovery;
		long recoveryWindow = 90_000;
		double smoothedLoss, smoothedRtt;
		MediaPlayer ringtone;
		PowerManager.WakeLock proximity;
		VideoSource cameraSource;
		SurfaceTextureHelper captureThread;
		CameraVideoCapturer capturer;
		VideoTrack camera;
		VideoTrack remoteVideo;
		Session(String peer, String name, boolean incoming, boolean video) {
			this.peer = peer; this.name = name; this.incoming = incoming; this.video = video;
		}
	}

	/**
	 * Reacts only to candidates, connection state and tracks; the other events are ignored. Each
	 * handled event is posted to the main thread under the staleness check.
	 */
	private final class PeerObserver implements PeerConnection.Observer {
		private final Session call;
		PeerObserver(Session call) { this.call = call; }
		public void onSignalingChange(PeerConnection.SignalingState state) {}
		public void onIceConnectionChange(PeerConnection.IceConnectionState state) {}
		public void onIceConnectionReceivingChange(boolean receiving) {}
		public void onIceGatheringChange(PeerConnection.IceGatheringState state) {}
		public void onIceCandidate(IceCandidate candidate) {
			post(call, () -> {
				// While signaling is not ready, candidates beyond 64 are dropped.
				if (call.pending.size() < 64) call.pending.add(candidate);
				flushCandidates(call);
			});
		}
		public void onIceCandidatesRemoved(IceCandidate[] candidates) {}
		public void onAddStream(MediaStream stream) {}
		public void onRemoveStream(MediaStream stream) {}
		public void onDataChannel(DataChannel channel) {}
		public void onRenegotiationNeeded() {}
		public void onConnectionChange(PeerConnection.PeerConnectionState state) {
			post(call, () -> {
				// transportReady follows CONNECTED exactly, while everConnected stays true once
				// set; tick and updateView use it to tell a first connect from a recovery.
				call.transportReady = state == PeerConnection.PeerConnectionState.CONNECTED;
				if (call.transportReady) call.everConnected = true;
				onTransportState(call, state);
				updateView(call);
			});
		}
		/**
		 * Only video tracks matter here. A new remote track replaces the old one's sink so only
		 * one renders into the remote view.
		 */
		public void onTrack(RtpTransceiver transceiver) {
			MediaStreamTrack track = transceiver.getReceiver().track();
			if (!(track instanceof VideoTrack)) return;
			post(call, () -> {
				if (call.remoteVideo != null) call.remoteVideo.removeSink(call.view.remote);
				call.remoteVideo = (VideoTrack) track;
				call.remoteVideo.addSink(call.view.remote);
				updateView(call);
			});
		}
	}

	/**
	 * Base observer whose subclasses override only the success callbacks. A failure to create or
	 * set a description is logged and fails the call on the main thread.
	 */
	private abstract class SdpCallbacks implements SdpObserver {
		private final Session call;
		SdpCallbacks(Session call) { this.call = call; }
		public void onCreateSuccess(SessionDescription description) {}
		public void onSetSuccess() {}
		public void onCreateFailure(String error) { onSetFailure(error); }
		public void onSetFailure(String error) {
			Log.w(TAG, error);
			post(call, () -> fail(call, "Не удалось согласовать звонок"));
		}
	}
}
