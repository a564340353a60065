/*
 * Stand-in for the WebRTC library (org.webrtc): a data channel. The stand-in opens none; the type
 * is named by PeerConnection.Observer.
 */
package org.webrtc;

public class DataChannel {
    DataChannel() {}
}
