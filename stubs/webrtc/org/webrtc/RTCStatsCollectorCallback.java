/*
 * Stand-in for the WebRTC library (org.webrtc): receives a stats report on the signalling thread.
 */
package org.webrtc;

public interface RTCStatsCollectorCallback {
    void onStatsDelivered(RTCStatsReport report);
}
