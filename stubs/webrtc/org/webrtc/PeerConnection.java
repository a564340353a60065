/*
 * Stand-in for the WebRTC library (org.webrtc): a peer connection that keeps the offer/answer
 * state in memory and sends no packets. createOffer and createAnswer write an SDP with CRLF lines
 * from the transceivers: opus/48000/2 for audio (no fmtp line), VP8 for video, and ICE
 * credentials that change after restartIce or a remote ICE restart. Setting a local description
 * gathers host candidates on 127.0.0.1 for new credentials; setting a remote one hands the remote
 * tracks through onTrack. The connection goes CONNECTED once both descriptions are set and a
 * remote candidate was added, and CLOSED on dispose. getStats counts audio from the time since
 * connected. Every callback comes on the factory's signalling thread, and no call here waits for
 * another thread.
 */
package org.webrtc;

import android.os.SystemClock;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * Runs the offer/answer exchange as a small state machine under the object's lock. Create and set
 * calls are posted to the factory's thread. There, write builds SDP text from the transceivers,
 * and apply parses a description back into sections, moves a pending offer into the applied local
 * and remote pair, and then starts gathering and the connection check. A transceiver gets its mid
 * from freeMid when an offer is written, or from placement when a remote offer arrives, and every
 * later lookup goes by that mid. Observer callbacks are posted after the fields change, so a
 * callback that reads the state sees the new value.
 */
public class PeerConnection {
    public enum SdpSemantics {
        PLAN_B,
        UNIFIED_PLAN
    }

    public enum ContinualGatheringPolicy {
        GATHER_ONCE,
        GATHER_CONTINUALLY
    }

    public enum SignalingState {
        STABLE,
        HAVE_LOCAL_OFFER,
        HAVE_LOCAL_PRANSWER,
        HAVE_REMOTE_OFFER,
        HAVE_REMOTE_PRANSWER,
        CLOSED
    }

    public enum IceConnectionState {
        NEW,
        CHECKING,
        CONNECTED,
        COMPLETED,
        FAILED,
        DISCONNECTED,
        CLOSED
    }

    public enum IceGatheringState {
        NEW,
        GATHERING,
        COMPLETE
    }

    public enum PeerConnectionState {
        NEW,
        CONNECTING,
        CONNECTED,
        DISCONNECTED,
        FAILED,
        CLOSED
    }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(List<String> urls) {
            return new Builder(urls);
        }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            private Builder(List<String> urls) {
                if (urls == null || urls.isEmpty()) throw new IllegalArgumentException("urls == null || urls.isEmpty(): " + urls);
                this.urls = urls;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(urls, username, password);
            }
        }
    }

    /**
     * The stand-in gathers host candidates only, so the ICE servers are kept but not asked, and
     * the jitter buffer settings have no audio to act on.
     */
    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
        public boolean audioJitterBufferFastAccelerate;
        public int audioJitterBufferMaxPackets = 200;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        default void onConnectionChange(PeerConnectionState newState) {}

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        default void onTrack(RtpTransceiver transceiver) {}
    }

    /**
     * One m-section of a description, as far as the stand-in reads it.
     */
    private static final class Section {
        String kind, mid, ufrag, pwd, direction = "sendrecv";
    }

    private static final String ICE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    private static final Random random = new SecureRandom();
    private final PeerConnectionFactory factory;
    private final RTCConfiguration configuration;
    private final Observer observer;
    private final List<RtpTransceiver> transceivers = new ArrayList<>();
    private final long sessionId = random.nextLong() >>> 1;
    private int version, nextMid;
    private String ufrag = iceText(4), pwd = iceText(22);
    private boolean restartPending, remoteCandidate;
    /**
     * The applied descriptions, and an offer waiting for its answer on either side.
     */
    private List<Section> local, remote, pendingLocal, pendingRemote;
    private String gatheredUfrag;
    private long connectedAt;
    private SignalingState signaling = SignalingState.STABLE;
    private IceConnectionState ice = IceConnectionState.NEW;
    private PeerConnectionState connection = PeerConnectionState.NEW;

    PeerConnection(PeerConnectionFactory factory, RTCConfiguration configuration, Observer observer) {
        this.factory = factory;
        this.configuration = configuration;
        this.observer = observer;
    }

    /**
     * Unlike the library, streamIds is ignored and no onRenegotiationNeeded is posted; the new
     * transceiver only shows up in the next offer that is written.
     */
    public synchronized RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        if (track == null) throw new IllegalArgumentException("track == null");
        RtpTransceiver transceiver = new RtpTransceiver(MediaStreamTrack.AUDIO_TRACK_KIND.equals(track.kind())
                ? MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO : MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO,
                track, RtpTransceiver.RtpTransceiverDirection.SEND_RECV);
        transceivers.add(transceiver);
        return transceiver.getSender();
    }

    public synchronized RtpTransceiver addTransceiver(MediaStreamTrack.MediaType mediaType) {
        if (configuration.sdpSemantics != SdpSemantics.UNIFIED_PLAN)
            throw new IllegalStateException("AddTransceiver is only available with Unified Plan SdpSemantics");
        RtpTransceiver transceiver = new RtpTransceiver(mediaType, null, RtpTransceiver.RtpTransceiverDirection.SEND_RECV);
        transceivers.add(transceiver);
        return transceiver;
    }

    public synchronized List<RtpTransceiver> getTransceivers() {
        return new ArrayList<>(transceivers);
    }

    public synchronized SignalingState signalingState() {
        return signaling;
    }

    public synchronized IceConnectionState iceConnectionState() {
        return ice;
    }

    /**
     * The next offer carries new ICE credentials.
     */
    public synchronized void restartIce() {
        restartPending = true;
    }

    /**
     * The constraints are ignored, unlike the library, which reads keys such as IceRestart and
     * OfferToReceiveAudio from them.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        factory.post(() -> {
            String sdp;
            synchronized (this) {
                sdp = signaling == SignalingState.CLOSED ? null : write(true);
            }
            if (sdp == null) sdpObserver.onCreateFailure("CreateOffer called when PeerConnection is closed.");
            else sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp));
        });
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        factory.post(() -> {
            String sdp;
            synchronized (this) {
                sdp = signaling == SignalingState.HAVE_REMOTE_OFFER ? write(false) : null;
            }
            if (sdp == null) sdpObserver.onCreateFailure("CreateAnswer can't be called before SetRemoteDescription.");
            else sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp));
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        set(sdpObserver, description, true);
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        set(sdpObserver, description, false);
    }

    /**
     * Accepts a well-formed candidate for an m-section of the remote description whose ufrag, if
     * it names one, is that section's.
     */
    public synchronized boolean addIceCandidate(IceCandidate candidate) {
        List<Section> sections = pendingRemote != null ? pendingRemote : remote;
        if (signaling == SignalingState.CLOSED || sections == null) return false;
        String[] parts = candidate.sdp.split(" ");
        if (parts.length < 8 || !parts[0].startsWith("candidate:") || !parts[6].equals("typ")
                || !parts[5].matches("[0-9]{1,5}")) return false;
        Section section = null;
        for (Section value : sections) if (value.mid.equals(candidate.sdpMid)) section = value;
        if (section == null && (candidate.sdpMid == null || candidate.sdpMid.isEmpty())
                && candidate.sdpMLineIndex >= 0 && candidate.sdpMLineIndex < sections.size())
            section = sections.get(candidate.sdpMLineIndex);
        if (section == null) return false;
        int ufragAt = Arrays.asList(parts).indexOf("ufrag");
        if (ufragAt > 6 && ufragAt + 1 < parts.length && !parts[ufragAt + 1].equals(section.ufrag)) return false;
        remoteCandidate = true;
        check();
        return true;
    }

    public void getStats(RTCStatsCollectorCallback callback) {
        long asked = System.nanoTime();
        factory.post(() -> {
            RTCStatsReport report;
            synchronized (this) {
                report = report(asked);
            }
            callback.onStatsDelivered(report);
        });
    }

    /**
     * Unlike the library's dispose, this frees no sender, receiver or transceiver and disposes no
     * track; the transceiver list stays, so getStats still reports on it afterwards.
     */
    public synchronized void dispose() {
        if (signaling == SignalingState.CLOSED) return;
        signal(SignalingState.CLOSED);
        ice = IceConnectionState.CLOSED;
        connection = PeerConnectionState.CLOSED;
        factory.post(() -> observer.onIceConnectionChange(IceConnectionState.CLOSED));
        factory.post(() -> observer.onConnectionChange(PeerConnectionState.CLOSED));
    }

    /**
     * An offer has one m-section per transceiver, in order; an answer follows the remote offer's
     * m-sections, each in the direction both sides allow.
     */
    private String write(boolean offer) {
        if (restartPending) {
            ufrag = iceText(4);
            pwd = iceText(22);
            restartPending = false;
        }
        List<String[]> sections = new ArrayList<>();
        if (offer) {
            for (RtpTransceiver transceiver : transceivers) {
                if (transceiver.direction() == RtpTransceiver.RtpTransceiverDirection.STOPPED) continue;
                if (transceiver.mid == null) transceiver.mid = freeMid();
                sections.add(new String[]{kind(transceiver), transceiver.mid, direction(transceiver.direction())});
            }
        } else {
            for (Section section : pendingRemote) {
                String own = direction(transceiver(section.mid).direction());
                boolean send = own.startsWith("send") && section.direction.endsWith("recv");
                boolean receive = own.endsWith("recv") && section.direction.startsWith("send");
                sections.add(new String[]{section.kind, section.mid,
                        send ? receive ? "sendrecv" : "sendonly" : receive ? "recvonly" : "inactive"});
            }
        }
        // Unlike the library's SDP, this carries no a=fingerprint, a=setup, a=msid or ssrc lines,
        // and only one codec per m-section.
        StringBuilder sdp = new StringBuilder();
        line(sdp, "v=0");
        line(sdp, "o=- " + sessionId + " " + ++version + " IN IP4 127.0.0.1");
        line(sdp, "s=-");
        line(sdp, "t=0 0");
        StringBuilder bundle = new StringBuilder("a=group:BUNDLE");
        for (String[] section : sections) bundle.append(' ').append(section[1]);
        line(sdp, bundle.toString());
        for (String[] section : sections) {
            boolean audio = section[0].equals(MediaStreamTrack.AUDIO_TRACK_KIND);
            line(sdp, "m=" + section[0] + " 9 UDP/TLS/RTP/SAVPF " + (audio ? 111 : 96));
            line(sdp, "c=IN IP4 0.0.0.0");
            line(sdp, "a=ice-ufrag:" + ufrag);
            line(sdp, "a=ice-pwd:" + pwd);
            line(sdp, "a=mid:" + section[1]);
            line(sdp, "a=" + section[2]);
            line(sdp, "a=rtcp-mux");
            line(sdp, audio ? "a=rtpmap:111 opus/48000/2" : "a=rtpmap:96 VP8/90000");
        }
        return sdp.toString();
    }

    private void set(SdpObserver sdpObserver, SessionDescription description, boolean own) {
        factory.post(() -> {
            String error;
            synchronized (this) {
                error = apply(description, own);
            }
            if (error == null) sdpObserver.onSetSuccess();
            else sdpObserver.onSetFailure("Failed to set " + (own ? "local " : "remote ")
                    + description.type.canonicalForm() + " sdp: " + error);
        });
    }

    /**
     * A rollback drops the pending offer of its side; any other description is parsed first, and
     * gives an error text if it can't be set.
     */
    private String apply(SessionDescription description, boolean own) {
        if (signaling == SignalingState.CLOSED) return "The PeerConnection is closed.";
        if (description.type == SessionDescription.Type.ROLLBACK) {
            if (signaling != (own ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER))
                return "Called in wrong state: " + signaling;
            if (own) pendingLocal = null;
            else pendingRemote = null;
            signal(SignalingState.STABLE);
            return null;
        }
        try {
            List<Section> sections = parse(description.description);
            return own ? applyLocal(description.type, sections) : applyRemote(description.type, sections);
        } catch (IllegalArgumentException error) {
            return error.getMessage();
        }
    }

    private String applyLocal(SessionDescription.Type type, List<Section> sections) {
        if (type == SessionDescription.Type.OFFER
                && (signaling == SignalingState.STABLE || signaling == SignalingState.HAVE_LOCAL_OFFER)) {
            pendingLocal = sections;
            signal(SignalingState.HAVE_LOCAL_OFFER);
        } else if (type == SessionDescription.Type.ANSWER && signaling == SignalingState.HAVE_REMOTE_OFFER) {
            if (!sameMids(sections, pendingRemote)) return "The m-sections do not match the offer.";
            local = sections;
            remote = pendingRemote;
            pendingRemote = null;
            signal(SignalingState.STABLE);
        } else return "Called in wrong state: " + signaling;
        gather(sections.get(0));
        check();
        return null;
    }

    /**
     * A remote offer places its m-sections on transceivers: one with the same mid, else an
     * unplaced one of the same kind, else a new receive-only one.
     */
    private String applyRemote(SessionDescription.Type type, List<Section> sections) {
        if (type == SessionDescription.Type.OFFER
                && (signaling == SignalingState.STABLE || signaling == SignalingState.HAVE_REMOTE_OFFER)) {
            List<Section> previous = pendingRemote != null ? pendingRemote : remote;
            if (previous != null && !previous.get(0).ufrag.equals(sections.get(0).ufrag)) restartPending = true;
            for (Section section : sections) {
                if (transceiver(section.mid) != null) continue;
                RtpTransceiver placed = null;
                for (RtpTransceiver transceiver : transceivers)
                    if (placed == null && transceiver.mid == null && kind(transceiver).equals(section.kind)) placed = transceiver;
                if (placed == null) {
                    placed = new RtpTransceiver(section.kind.equals(MediaStreamTrack.AUDIO_TRACK_KIND)
                            ? MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO : MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO,
                            null, RtpTransceiver.RtpTransceiverDirection.RECV_ONLY);
                    transceivers.add(placed);
                }
                placed.mid = section.mid;
            }
            pendingRemote = sections;
            signal(SignalingState.HAVE_REMOTE_OFFER);
        } else if (type == SessionDescription.Type.ANSWER && signaling == SignalingState.HAVE_LOCAL_OFFER) {
            if (!sameMids(sections, pendingLocal)) return "The m-sections do not match the offer.";
            local = pendingLocal;
            pendingLocal = null;
            remote = sections;
            signal(SignalingState.STABLE);
        } else return "Called in wrong state: " + signaling;
        for (Section section : sections) {
            RtpTransceiver transceiver = transceiver(section.mid);
            if (section.direction.startsWith("send") && !transceiver.receiving) {
                transceiver.receiving = true;
                factory.post(() -> observer.onTrack(transceiver));
            }
        }
        check();
        return null;
    }

    /**
     * Gathers once per ICE credentials: a UDP and a TCP host candidate on 127.0.0.1, for the
     * first m-section, which the others are bundled on.
     */
    private void gather(Section first) {
        if (first.ufrag.equals(gatheredUfrag)) return;
        gatheredUfrag = first.ufrag;
        factory.post(() -> observer.onIceGatheringChange(IceGatheringState.GATHERING));
        // The port is drawn from 49152 to 65535, but, unlike the library's candidates, no socket
        // is bound to it.
        int port = 49152 + random.nextInt(16384);
        for (String protocol : new String[]{"udp", "tcp"}) {
            boolean udp = protocol.equals("udp");
            long priority = ((udp ? 126L : 90L) << 24) + (32542 << 8) + 255;
            String sdp = "candidate:" + Integer.toUnsignedString(("host127.0.0.1" + protocol).hashCode()) + " 1 "
                    + protocol + " " + priority + " 127.0.0.1 " + (udp ? port : 9) + " typ host"
                    + (udp ? "" : " tcptype active") + " generation 0 ufrag " + first.ufrag + " network-id 1";
            IceCandidate candidate = new IceCandidate(first.mid, 0, sdp);
            factory.post(() -> observer.onIceCandidate(candidate));
        }
        if (configuration.continualGatheringPolicy == ContinualGatheringPolicy.GATHER_ONCE)
            factory.post(() -> observer.onIceGatheringChange(IceGatheringState.COMPLETE));
    }

    /**
     * Checks start once both descriptions are set, and succeed once a remote candidate was added.
     * A connection once made stays until dispose, through ICE restarts.
     */
    private void check() {
        if (local == null || remote == null || connection != PeerConnectionState.NEW
                && connection != PeerConnectionState.CONNECTING) return;
        if (connection == PeerConnectionState.NEW) {
            state(IceConnectionState.CHECKING, PeerConnectionState.CONNECTING);
        }
        if (remoteCandidate) {
            connectedAt = SystemClock.elapsedRealtime();
            state(IceConnectionState.CONNECTED, PeerConnectionState.CONNECTED);
        }
    }

    private void state(IceConnectionState iceState, PeerConnectionState connectionState) {
        ice = iceState;
        connection = connectionState;
        factory.post(() -> observer.onIceConnectionChange(iceState));
        factory.post(() -> observer.onConnectionChange(connectionState));
    }

    private void signal(SignalingState state) {
        signaling = state;
        factory.post(() -> observer.onSignalingChange(state));
    }

    /**
     * While connected, the selected pair's round trip is the time the request took to reach the
     * signalling thread. Each sending audio track counts bytes at its encoding's cap (32 kbps
     * when uncapped) while enabled, and its microphone hears speech (level 0.5) while enabled;
     * each receiving audio m-section counts one packet per 20 ms since connected, none lost.
     */
    private RTCStatsReport report(long asked) {
        long now = SystemClock.elapsedRealtime();
        long timestampUs = System.currentTimeMillis() * 1_000;
        Map<String, RTCStats> stats = new LinkedHashMap<>();
        boolean connected = connection == PeerConnectionState.CONNECTED;
        if (connected) {
            String pair = "CP" + gatheredUfrag + "_" + remote.get(0).ufrag;
            put(stats, timestampUs, "transport", "T01", "selectedCandidatePairId", pair);
            put(stats, timestampUs, "candidate-pair", pair, "state", "succeeded",
                    "currentRoundTripTime", (System.nanoTime() - asked) / 1e9);
        }
        for (RtpTransceiver transceiver : transceivers) {
            if (transceiver.getMediaType() != MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO || transceiver.mid == null) continue;
            RtpSender sender = transceiver.getSender();
            MediaStreamTrack track = sender.track();
            if (track != null && direction(transceiver.direction()).startsWith("send")) {
                if (connected) {
                    Integer cap = sender.getParameters().encodings.get(0).maxBitrateBps;
                    if (track.enabled()) sender.bytesSent += (now - Math.max(sender.countedAt, connectedAt))
                            * (cap == null ? 32_000 : cap) / 8_000;
                    sender.countedAt = now;
                }
                put(stats, timestampUs, "outbound-rtp", "OT" + transceiver.mid, "kind", "audio", "bytesSent", sender.bytesSent);
                put(stats, timestampUs, "media-source", "SA" + transceiver.mid, "kind", "audio",
                        "audioLevel", track.enabled() ? 0.5 : 0.0);
            }
            if (transceiver.receiving)
                put(stats, timestampUs, "inbound-rtp", "IT" + transceiver.mid, "kind", "audio",
                        "packetsReceived", connected ? (now - connectedAt) / 20 : 0L, "packetsLost", 0L, "jitter", 0.0);
        }
        return new RTCStatsReport(timestampUs, stats);
    }

    private static void put(Map<String, RTCStats> stats, long timestampUs, String type, String id, Object... members) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (int index = 0; index < members.length; index += 2) values.put((String) members[index], members[index + 1]);
        stats.put(id, new RTCStats(timestampUs, type, id, values));
    }

    /**
     * Reads the m-sections, each with its kind, mid, direction and ICE credentials (its own or the
     * session's). Anything that is not an SDP, or an m-section the stand-in cannot place, is
     * refused.
     */
    private static List<Section> parse(String sdp) {
        // Unlike the library, any m-section that is neither audio nor video is refused here,
        // including m=application for data channels.
        String[] lines = sdp.split("\r?\n");
        if (!lines[0].equals("v=0")) throw new IllegalArgumentException("Expect line: v=0");
        Section session = new Section();
        Section current = session;
        List<Section> sections = new ArrayList<>();
        for (String line : lines) {
            if (!line.matches("[a-z]=.*")) throw new IllegalArgumentException("Invalid SDP line: " + line);
            if (line.startsWith("m=")) {
                current = new Section();
                current.kind = line.substring(2).split(" ")[0];
                current.ufrag = session.ufrag;
                current.pwd = session.pwd;
                current.direction = session.direction;
                sections.add(current);
            } else if (line.startsWith("a=ice-ufrag:")) current.ufrag = line.substring(12);
            else if (line.startsWith("a=ice-pwd:")) current.pwd = line.substring(10);
            else if (line.startsWith("a=mid:")) current.mid = line.substring(6);
            else if (line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) current.direction = line.substring(2);
        }
        if (sections.isEmpty()) throw new IllegalArgumentException("No m-section.");
        for (Section section : sections) {
            if (!section.kind.equals(MediaStreamTrack.AUDIO_TRACK_KIND) && !section.kind.equals(MediaStreamTrack.VIDEO_TRACK_KIND))
                throw new IllegalArgumentException("Unsupported media: " + section.kind);
            if (section.mid == null) throw new IllegalArgumentException("An m-section has no mid.");
            if (section.ufrag == null || section.pwd == null)
                throw new IllegalArgumentException("An m-section has no ICE credentials.");
        }
        return sections;
    }

    private static boolean sameMids(List<Section> answer, List<Section> offer) {
        if (offer == null || answer.size() != offer.size()) return false;
        for (int index = 0; index < answer.size(); index++)
            if (!answer.get(index).mid.equals(offer.get(index).mid)) return false;
        return true;
    }

    private RtpTransceiver transceiver(String mid) {
        for (RtpTransceiver transceiver : transceivers) if (mid.equals(transceiver.mid)) return transceiver;
        return null;
    }

    private String freeMid() {
        while (transceiver(String.valueOf(nextMid)) != null) nextMid++;
        return String.valueOf(nextMid++);
    }

    private static String kind(RtpTransceiver transceiver) {
        return transceiver.getMediaType() == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO
                ? MediaStreamTrack.AUDIO_TRACK_KIND : MediaStreamTrack.VIDEO_TRACK_KIND;
    }

    private static String direction(RtpTransceiver.RtpTransceiverDirection direction) {
        return direction.name().toLowerCase(Locale.ROOT).replace("_", "");
    }

    private static String iceText(int length) {
        StringBuilder text = new StringBuilder();
        for (int index = 0; index < length; index++) text.append(ICE_CHARS.charAt(random.nextInt(ICE_CHARS.length())));
        return text.toString();
    }

    private static void line(StringBuilder sdp, String line) {
        sdp.append(line).append("\r\n");
    }
}
