// Replacement for the mp3recorder library's native LAME bridge: the same static calls, handed on
// to jump3r's pure-Java LAME encoder.
package com.czt.mp3recorder.util;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.util.HashMap;
import java.util.Map;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;

public class LameUtil {
    private static LameEncoder encoder;
    private static int channels = 1;

    /**
     * Starts a new encoder for 16-bit PCM input; any previous one is closed. Bitrate is in kbps,
     * quality is LAME's 0 (best) to 9 (fastest).
     */
    public static synchronized void init(int inSampleRate, int inChannels, int outSampleRate,
                                         int outBitrate, int quality) {
        close();
        channels = inChannels == 2 ? 2 : 1;
        AudioFormat source = new AudioFormat(inSampleRate, 16, channels, true, false);
        Map<String, Object> props = new HashMap<>();
        props.put(LameEncoder.P_BITRATE, outBitrate);
        props.put(LameEncoder.P_QUALITY, quality);
        props.put(LameEncoder.P_CHMODE, channels == 2 ? "jointstereo" : "mono");
        props.put(LameEncoder.P_VBR, Boolean.FALSE);
        AudioFormat target = new AudioFormat(LameEncoder.MPEG1L3, outSampleRate,
                AudioSystem.NOT_SPECIFIED, channels, AudioSystem.NOT_SPECIFIED,
                AudioSystem.NOT_SPECIFIED, false, props);
        encoder = new LameEncoder(source, target);
    }

    /**
     * Encodes the given samples per channel (for mono only the left buffer is read; callers pass
     * the same buffer twice). Returns the number of bytes written to mp3buf.
     */
    public static synchronized int encode(short[] bufferLeft, short[] bufferRight, int samples,
                                          byte[] mp3buf) {
        if (encoder == null) {
            throw new IllegalStateException("LameUtil.init was not called");
        }
        if (samples <= 0) {
            return 0;
        }
        byte[] pcm = new byte[samples * channels * 2];
        int pos = 0;
        for (int i = 0; i < samples; i++) {
            pos = putSample(pcm, pos, bufferLeft[i]);
            if (channels == 2) {
                pos = putSample(pcm, pos, bufferRight[i]);
            }
        }
        return encoder.encodeBuffer(pcm, 0, pcm.length, mp3buf);
    }

    /** Writes the encoder's remaining frames to mp3buf and returns their length. */
    public static synchronized int flush(byte[] mp3buf) {
        if (encoder == null) {
            return 0;
        }
        return encoder.encodeFinish(mp3buf);
    }

    public static synchronized void close() {
        if (encoder != null) {
            encoder.close();
            encoder = null;
        }
    }

    private static int putSample(byte[] pcm, int pos, short sample) {
        pcm[pos] = (byte) sample;
        pcm[pos + 1] = (byte) (sample >> 8);
        return pos + 2;
    }
}
