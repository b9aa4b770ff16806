/*
 * Each constant pairs the byte size of one mono sample with its AudioFormat encoding, so buffers
 * are sized as samples times getBytesPerFrame(); 1024 samples of PCM_16BIT, for example, take 2048
 * bytes.
 */
package com.lorrelix.lib.audio;

import android.media.AudioFormat;

/**
 * The PCM sample formats a RecordTask can record in, with the AudioFormat encoding and the
 * size of one mono frame in bytes.
 */
public enum PCMFormat {
    PCM_8BIT(1, AudioFormat.ENCODING_PCM_8BIT),
    PCM_16BIT(2, AudioFormat.ENCODING_PCM_16BIT);

    private final int bytesPerFrame;
    private final int audioFormat;

    PCMFormat(int bytesPerFrame, int audioFormat) {
        this.bytesPerFrame = bytesPerFrame;
        this.audioFormat = audioFormat;
    }

    public int getBytesPerFrame() {
        return bytesPerFrame;
    }

    public int getAudioFormat() {
        return audioFormat;
    }
}
