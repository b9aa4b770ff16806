/*
 * addTask copies each chunk from the reading thread into a concurrent queue, the only state the
 * two threads share; encodeQueued drains it in order through LameUtil and appends the returned
 * bytes to the stream. Because finish drains the queue once more before flushing, samples added
 * after the last notification are still encoded. start() must come before getHandler or
 * sendStopMessage, and once finish has run the stream, LameUtil and the Looper are all closed, so
 * one instance serves a single recording.
 */
package com.lorrelix.lib.audio;

import android.media.AudioRecord;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.czt.mp3recorder.util.LameUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Encoder thread of AudioRecordUtils: queues the mono 16-bit PCM the reader thread reads and
 * encodes it to MP3 through LameUtil, which the caller has already initialised. Encoding runs
 * on this thread's Looper at every position notification and once more when stopped.
 */
public class EncoderThreat extends HandlerThread implements AudioRecord.OnRecordPositionUpdateListener {
    private static final int MSG_STOP = 1;

    /**
     * Written by the reading thread and drained here; poll returning null on an empty queue ends
     * each drain, and chunks leave in the order they were added.
     */
    private final ConcurrentLinkedQueue<short[]> tasks = new ConcurrentLinkedQueue<>();
    private final FileOutputStream mp3OutputStream;
    /**
     * One buffer is reused by every encode and flush call; for bufferSize 1024 it holds 7200 +
     * 1024 * 2 * 1.25 = 9760 bytes, the factor 2 being the two channels fed with the same samples.
     */
    private final byte[] mp3Buffer;
    private EncodeHandler handler = null;

    /**
     * @param mp3File    the file the MP3 data is written to; it is created or truncated here
     * @param bufferSize the most samples one addTask call passes
     */
    public EncoderThreat(File mp3File, int bufferSize) throws FileNotFoundException {
        super("EncoderThreat");
        mp3OutputStream = new FileOutputStream(mp3File);
        // LAME's worst case for one call: 7200 bytes plus 1.25 bytes per sample and channel.
        mp3Buffer = new byte[(int) (7200 + bufferSize * 2 * 1.25)];
    }

    /**
     * Handler on this thread's Looper. Call after start(); waits until the Looper is ready.
     */
    public synchronized Handler getHandler() {
        // getLooper blocks until the thread has made its Looper, and synchronized keeps two
        // callers from making two handlers.
        if (handler == null) {
            handler = new EncodeHandler(getLooper(), this);
        }
        return handler;
    }

    /**
     * Queues a copy of the first readSize samples, so the caller may reuse its buffer.
     */
    public void addTask(short[] data, int readSize) {
        // A zero or negative count, such as an AudioRecord.read error code, queues nothing.
        if (readSize > 0) {
            tasks.add(Arrays.copyOf(data, readSize));
        }
    }

    /**
     * Encodes what is still queued, flushes and closes the file and the encoder, then calls
     * listener.endOfEncode() on this thread and quits.
     */
    public void sendStopMessage(EndOfEncodeListener listener) {
        Handler h = getHandler();
        h.sendMessage(h.obtainMessage(MSG_STOP, listener));
    }

    @Override
    public void onMarkerReached(AudioRecord recorder) {
    }

    @Override
    public void onPeriodicNotification(AudioRecord recorder) {
        try {
            encodeQueued();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void encodeQueued() throws IOException {
        short[] data;
        while ((data = tasks.poll()) != null) {
            // Mono input: the same samples go in as left and right.
            int encoded = LameUtil.encode(data, data, data.length, mp3Buffer);
            // LAME can return 0 while it holds samples back for a whole frame; only positive
            // counts are written.
            if (encoded > 0) {
                mp3OutputStream.write(mp3Buffer, 0, encoded);
            }
        }
    }

    private void finish(EndOfEncodeListener listener) {
        try {
            encodeQueued();
            int flushed = LameUtil.flush(mp3Buffer);
            if (flushed > 0) {
                mp3OutputStream.write(mp3Buffer, 0, flushed);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The finally block closes the stream and LameUtil and calls the listener even when
            // encoding or flushing threw IOException.
            try {
                mp3OutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            LameUtil.close();
            // quit discards messages still pending on the Looper; the listener below still runs
            // because this code is already inside handleMessage.
            quit();
            if (listener != null) {
                listener.endOfEncode();
            }
        }
    }

    private static class EncodeHandler extends Handler {
        private final EncoderThreat encoder;

        EncodeHandler(Looper looper, EncoderThreat encoder) {
            super(looper);
            this.encoder = encoder;
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_STOP) {
                encoder.finish((EndOfEncodeListener) msg.obj);
            }
        }
    }

    public interface EndOfEncodeListener {
        void endOfEncode();
    }
}
