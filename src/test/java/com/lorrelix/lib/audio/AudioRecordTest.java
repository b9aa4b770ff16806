/*
 * Feeds ShadowAudioRecord from a synthetic source and drives the recorder only through
 * CommonInterface, as the engine would. Results arrive as engine log lines whose response field is
 * JSON text carrying notifyType and the result fields. Recording runs on its own threads, so the
 * helpers poll in real time instead of advancing a looper. Files go to filesDir/rec under the
 * tag's name.
 */
package com.lorrelix.lib.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorrelix.lib.CommonInterface;
import com.unity3d.player.ActivityTest;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;

public class AudioRecordTest extends ActivityTest {
    /**
     * Samples handed out so far; atomic because the reader thread adds and the test thread reads.
     */
    private final AtomicLong fed = new AtomicLong();

    /** The microphone hears a tone (or silence); each read takes a few ms. fed counts the samples. */
    private void microphone(boolean tone) {
        fed.set(0);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    // A sine of amplitude 8000 whose phase continues across reads through fed;
                    // sample 1 is (short) (8000 * sin(0.0625)) = 499.
                    data[offset + i] = tone ? (short) (8000 * Math.sin((fed.get() + i) / 16.0)) : 0;
                }
                fed.addAndGet(size);
                try {
                    // Paces reads so recording takes real time.
                    Thread.sleep(5);
                } catch (InterruptedException ignored) {
                }
                return size;
            }
        });
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 1000 checks 10 ms apart, about 10 s.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private static String line(String tag) {
        // Only the first line for a tag counts.
        return logs("Unity").stream().filter(l -> l.contains("\"tag\":\"" + tag + "\"")).findFirst().orElse(null);
    }

    /** The response the engine gets for a tag. */
    private static JSONObject answer(String tag) throws Exception {
        await(() -> line(tag) != null);
        String l = line(tag);
        return new JSONObject(new JSONObject(l.substring(l.indexOf('{'))).getString("response"));
    }

    private String config(String tag, String extra) {
        return "{\"tag\":\"" + tag + "\",\"name\":\"" + tag + ".mp3\",\"path\":\""
                + new File(activity.getFilesDir(), "rec").getAbsolutePath() + "\"" + extra + "}";
    }

    @Test
    public void recordsToMp3() throws Exception {
        microphone(true);
        assertEquals(0, CommonInterface.AudioRecordStartRecord(config("rec", "")));
        await(() -> CommonInterface.AudioRecordGetVolume() > 0);
        assertTrue(CommonInterface.AudioRecordIsRecording());
        // A second start while one runs returns 2.
        assertEquals(2, CommonInterface.AudioRecordStartRecord(config("other", "")));
        assertTrue(CommonInterface.AudioRecordStopRecord());
        JSONObject r = answer("rec");
        // 1001 is the notify type of a finished recording.
        assertEquals(1001, r.getInt("notifyType"));
        assertTrue(r.getBoolean("isSuccess"));
        byte[] mp3 = Files.readAllBytes(new File(r.getString("filePath")).toPath());
        assertEquals(mp3.length, r.getLong("fileSize"));
        assertTrue(mp3.length > 2000);
        // Either an ID3 tag or an MPEG frame sync: eleven set bits, all of byte 0 and the top
        // three of byte 1.
        assertTrue(new String(mp3, 0, 3).equals("ID3") || (mp3[0] & 0xff) == 0xff && (mp3[1] & 0xe0) == 0xe0);
        assertFalse(CommonInterface.AudioRecordIsRecording());
        // The kept PCM temp holds every sample as 16-bit little-endian.
        byte[] pcm = Files.readAllBytes(new File(r.getString("filePath") + ".temp.pcm").toPath());
        // Two bytes per sample, so the length shows every sample read was kept.
        assertEquals(2 * fed.get(), pcm.length);
        // Bytes 2 and 3 are sample 1, low byte first; shifting the signed high byte restores the
        // sign.
        assertEquals((short) (8000 * Math.sin(1 / 16.0)), (short) ((pcm[2] & 0xff) | pcm[3] << 8));
    }

    @Test
    public void badConfigSilenceSizeLimitAndReset() throws Exception {
        // 3 answers a config that is not JSON.
        assertEquals(3, CommonInterface.AudioRecordStartRecord("not json"));

        microphone(false);
        assertEquals(0, CommonInterface.AudioRecordStartRecord(config("quiet", "")));
        // No stop call: silent input ends the recording by itself and reports isSuccess false.
        JSONObject r = answer("quiet");
        assertFalse(r.getBoolean("isSuccess"));
        File quiet = new File(r.getString("filePath"));
        for (String end : new String[] {"", ".temp.mp3", ".temp.pcm"}) {
            assertFalse(new File(quiet.getPath() + end).exists());
        }
        assertFalse(CommonInterface.AudioRecordIsRecording());

        microphone(true);
        assertEquals(0, CommonInterface.AudioRecordStartRecord(config("big", ",\"max_file_size\":100000")));
        // Again no stop call: the max_file_size limit ends this one.
        r = answer("big");
        assertTrue(r.getBoolean("isSuccess"));
        assertTrue(r.getLong("fileSize") > 0);
        assertTrue(new File(r.getString("filePath") + ".temp.pcm").length() >= 100000);

        // A recording stopped before its length limit leaves no timer to stop the next one.
        assertEquals(0, CommonInterface.AudioRecordStartRecord(config("short", ",\"max_audio_length\":1")));
        // When the 1 s limit of the stopped short recording would have fired.
        long limit = System.currentTimeMillis() + 1000;
        assertTrue(CommonInterface.AudioRecordStopRecord());
        answer("short");
        // A reset drops the recording: nothing reaches the engine for it.
        assertEquals(0, CommonInterface.AudioRecordStartRecord(config("cut", "")));
        await(() -> CommonInterface.AudioRecordGetVolume() > 0);
        // Waits until 300 ms past that moment; samples still arriving afterwards show no leftover
        // timer stopped cut.
        Thread.sleep(Math.max(0, limit + 300 - System.currentTimeMillis()));
        long heard = fed.get();
        Thread.sleep(100);
        assertTrue(fed.get() > heard);
        CommonInterface.AudioRecordResetRecord(false);
        assertFalse(CommonInterface.AudioRecordIsRecording());
        Thread.sleep(100); // the reader thread ends at its next read
        // No log line exists for cut.
        assertEquals(null, line("cut"));
    }

    @Test
    public void probeHearsTheMicrophoneAndCachesTheAnswer() throws Exception {
        microphone(true);
        CommonInterface.AudioRecordHasPermission("{\"tag\":\"mic\"}");
        JSONObject r = answer("mic");
        assertEquals(1002, r.getInt("notifyType"));
        assertTrue(r.getBoolean("hasPermission"));
        microphone(false);
        CommonInterface.AudioRecordHasPermission("{\"tag\":\"mic2\"}");
        // Silence now, yet the answer stays true, so the earlier result is reused.
        assertTrue(answer("mic2").getBoolean("hasPermission"));
    }
}
