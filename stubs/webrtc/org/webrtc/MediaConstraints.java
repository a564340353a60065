/*
 * Stand-in for the WebRTC library (org.webrtc): constraints for sources and descriptions. The
 * callers pass them empty, and an ICE restart goes through PeerConnection.restartIce.
 */
package org.webrtc;

public class MediaConstraints {
}
