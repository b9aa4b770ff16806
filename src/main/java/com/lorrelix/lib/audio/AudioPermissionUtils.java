/*
 * Checks whether the microphone can really record by opening an AudioRecord on a background
 * thread, reading a few buffers and testing whether any of them has nonzero volume. The result is
 * cached in the singleton's permissionStatus, so later calls skip the check. Every result reaches
 * the listener through a Handler bound to the main looper.
 */
package com.lorrelix.lib.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class AudioPermissionUtils {

    /**
     * The one shared instance, created lazily by getinstance. The cached permissionStatus lives on
     * it, so a check result is kept as long as this instance exists.
     */
    private static AudioPermissionUtils checkPermissionUtils = null;
    private PermissionHandler permissionHandler = null;
    private int permissionStatus = 0; // -1为拒绝   0为未知 1为通过
    private static final String TAG = "CheckPermissionUtils";
    private AudioRecord mAudioRecord;

    //配置参数
    public static int audioSource = MediaRecorder.AudioSource.MIC;
    /**
     * Recorder settings used only by the check; being public static, they are read fresh each time
     * a check runs. bufferSizeInBytes starts at 0 and is overwritten with the platform minimum
     * before each check.
     */
    public static int sampleRateInHz = 44100;
    public static int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    public static int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    public static int bufferSizeInBytes = 0;

    private AudioPermissionUtils() {
        permissionHandler = new PermissionHandler();
    }

    public static AudioPermissionUtils getinstance() {
        if (checkPermissionUtils == null) {
            checkPermissionUtils = new AudioPermissionUtils();
        }
        return checkPermissionUtils;
    }


    /**
     * 用于检测是否获得录音权限
     */
    public void isHasAudioRecordingPermission(final AuidioPermissionListener listener) {
        // A known result (1 or -1) is reused without a new check. It still goes through the
        // main-looper handler, so the listener is called asynchronously on both paths.
        if (permissionStatus != 0) {
            Message message = new Message();
            message.obj = listener;
            message.what = permissionStatus;
            permissionHandler.sendMessage(message);
            return;
        }
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        try {

                            bufferSizeInBytes = AudioRecord.getMinBufferSize(sampleRateInHz,
                                    channelConfig, audioFormat);
                            // The buffer holds as many shorts as the minimum size has bytes, and
                            // each read asks for up to that many shorts.
                            short[] buffer = new short[bufferSizeInBytes];
                            AudioRecord audioRecord = new AudioRecord(audioSource, sampleRateInHz,
                                    channelConfig, audioFormat, bufferSizeInBytes);
                            // A failed start is not fatal here. The state check below decides: it
                            // releases the recorder and throws, so the outer catch records a
                            // denial.
                            try {
                                audioRecord.startRecording();
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                            }
                            if (audioRecord.getRecordingState()
                                    != AudioRecord.RECORDSTATE_RECORDING) {
                                audioRecord.release();
                                throw new Exception("audio record not started");
                            }
                            int count = 0;
                            boolean hasWriteVolume = false;
                            // The loop ends only when the recorder leaves the recording state.
                            // Calling stop once more than MAX_AUDIO_READ_COUNT_TO_TEST reads have
                            // happened (10, so on the 11th) is what ends it.
                            while (audioRecord.getRecordingState()
                                    == AudioRecord.RECORDSTATE_RECORDING) {
                                count++;
                                int read = audioRecord.read(buffer, 0, bufferSizeInBytes);
                                if (read > 0) {
                                    int realVolume = AudioRecordUtils.calculateRealVolume(read, buffer);
                                    if (realVolume > 0) {
                                        hasWriteVolume = true;
                                    }
                                }
                                if (count > AudioRecordUtils.MAX_AUDIO_READ_COUNT_TO_TEST) {
                                    audioRecord.stop();
                                }

                            }
                            audioRecord.stop();
                            audioRecord.release();
                            // The check passes if any single read had a positive RMS volume. A
                            // recorder that opens but returns only zero-level samples counts as
                            // denied.
                            if (hasWriteVolume) {
                                permissionStatus = 1;
                            } else {
                                permissionStatus = -1;
                            }
                        } catch (Exception e) {
                            permissionStatus = -1;
                        }

                        Message message = new Message();
                        message.obj = listener;
                        message.what = permissionStatus;
                        permissionHandler.sendMessage(message);
                    }
                }
        ).start();

    }

    /**
     * msg.what carries the status and msg.obj the listener. Only a status of 1 is reported as
     * passed.
     */
    private static class PermissionHandler extends Handler {

        public PermissionHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            AuidioPermissionListener listener = (AuidioPermissionListener) msg.obj;
            listener.endOfCheck(msg.what == 1);
        }
    }


    public interface AuidioPermissionListener {
        /**
         * @param isPass :是否通过检测
         */
        void endOfCheck(boolean isPass);
    }
}
