/*
 * Stand-in for the WebRTC library (org.webrtc): answers of createOffer, createAnswer and the
 * description setters, given on the stand-in's signalling thread.
 */
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription description);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
