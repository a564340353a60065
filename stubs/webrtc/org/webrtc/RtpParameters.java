/*
 * Stand-in for the WebRTC library (org.webrtc): a sender's encoding parameters. The stand-in's
 * stats count sent audio bytes at the first encoding's maxBitrateBps.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class RtpParameters {
    public static class Encoding {
        public Integer maxBitrateBps;
        public boolean adaptiveAudioPacketTime;

        Encoding() {}
    }

    public final List<Encoding> encodings = new ArrayList<>();

    RtpParameters() {}

    /**
     * A separate copy, as the real library builds a new object on every getParameters, so that a
     * change takes effect only through setParameters.
     */
    RtpParameters copy() {
        RtpParameters copy = new RtpParameters();
        for (Encoding encoding : encodings) {
            Encoding value = new Encoding();
            value.maxBitrateBps = encoding.maxBitrateBps;
            value.adaptiveAudioPacketTime = encoding.adaptiveAudioPacketTime;
            copy.encodings.add(value);
        }
        return copy;
    }
}
