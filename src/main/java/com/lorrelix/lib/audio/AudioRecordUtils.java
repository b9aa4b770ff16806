/*
 * Records microphone audio to an MP3 file from a JSON configuration and reports results as JSON
 * strings passed to CommonInterface.SendMessageToLua. startRecordWork builds a RecordTask from the
 * JSON, creates the AudioRecord, starts the encoder thread and launches a reader thread. The
 * reader thread feeds each buffer to a PCM temp file and to the encoder until the recorder is
 * stopped by stopRecord, the size limit or the duration timer. When the encoder signals the end,
 * or anything fails, notifyRecord renames or deletes the output files, posts the result to the
 * main-thread handler and calls resetRecord. resetRecord clears the shared singleton state so a
 * new recording can start. Permission checks are handed to AudioPermissionUtils and reported the
 * same way.
 */
package com.lorrelix.lib.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.czt.mp3recorder.util.LameUtil;
import com.lorrelix.lib.CommonInterface;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioRecordUtils {
    private Context context = null;
    /**
     * The context from the first getInstance call is kept. Later contexts are ignored until
     * resetRecord(true) drops this instance.
     */
    private static AudioRecordUtils audioUtils = null;
    private AudioRecord audioRecord = null;
    private RecordTask currentTask = null;
    /**
     * Return codes of startRecord. The hardware code is also used as the exception message that
     * getRecord throws, so that startRecordWork can recognise it.
     */
    private static int RECORD_START_SUCCESS = 0;//开始成功
    private static int RECORD_START_ERROR_UNKNOWN = 1;//开始失败，未知错误
    private static int RECORD_START_ERROR_RUNNING = 2;//开始失败，已经开始了
    private static int RECORD_START_ERROR_INVALID = 3;//开始失败，无效的参数
    private static int RECORD_START_ERROR_HARDWARE = 4;//开始失败，硬件错误
    private static int RECORD_START_ERROR_PERMINSSION = 5;//开始失败，没有权限，暂时没有使用
    /**
     * Used both as msg.what and as notifyType in the JSON sent to Lua, so the receiver can tell a
     * recording result from a permission result.
     */
    private static int NOTIFY_MESSAGE_RECORD = 1001;//处理消息，录音完成时通知
    private static int NOTIFY_MESSAGE_PERMISSION = 1002;//处理消息，权限检测回调
    private Handler resultHandler = null;
    private static String AUDIO_RECORD_TAG = "AUDIO_RECORD_TAG";
    /**
     * Number of reads allowed with zero volume before a recording is treated as failed.
     * AudioPermissionUtils uses the same limit.
     */
    public static int MAX_AUDIO_READ_COUNT_TO_TEST = 10;

    private AudioRecordUtils(Context context) {
        this.context = context;
        resultHandler = new ResultHandler();
    }

    public static AudioRecordUtils getInstance(Context context) {
        if (audioUtils == null) {
            audioUtils = new AudioRecordUtils(context);
        }
        return audioUtils;
    }
    /**
     * 配置信息
     */
    class RecordTask {
        public int audioSource = MediaRecorder.AudioSource.MIC;
        public int sampleRate = 44100;
        public int channelConfig = AudioFormat.CHANNEL_IN_MONO;
        public PCMFormat pcmFormat = PCMFormat.PCM_16BIT;
        /**
         * Replaced in getRecord with the platform minimum rounded up to whole FRAME_COUNT blocks.
         * It is used both as the read length in shorts and as the length of recorderBuffer.
         */
        public int bufferMinSize = 1024;
        /**
         * Values of -1, or anything up to 0, turn off a limit. maxFileSize is compared with the
         * byte count of the PCM temp file, and maxAudioLength is in seconds.
         */
        public int maxFileSize = -1;
        public int maxAudioLength = -1;
        public int currentVolume = 0;
        public int mp3Channel = 1;
        public int mp3Rate = 32;
        public int mp3Quality = 7;
        public String taskTag = "default_audio_record_task_tag";
        public String fileName = "audio_record_file.mp3";
        public String directoryName = Environment.getExternalStorageDirectory().getAbsolutePath();
        public boolean savePcm = true;
        /**
         * Set only after the recorder and reader thread have started. notifyRecord subtracts it
         * from the current time to report recordTime in milliseconds.
         */
        long startTime = 0;

        public File getTargetFile() {
            return new File(directoryName + File.separator + fileName);
        }

        public File getPcmTempFile() {
            // Temp files sit next to the target and add a suffix to its full name, e.g.
            // audio_record_file.mp3.temp.pcm.
            return new File(directoryName + File.separator + fileName + ".temp.pcm");
        }

        public File getMp3TempFile() {
            return new File(directoryName + File.separator + fileName + ".temp.mp3");
        }
    }

    /**
     * 在录音完成时,通知lua
     */
    private void notifyRecord(boolean isSuccess, String message) {
        // With no task there is nothing to report; state is still cleared.
        if (currentTask == null) {
            resetRecord(false);
            return;
        }
        if (!isSuccess) {
            // On failure all three files are deleted, so the reported fileSize is 0, since
            // File.length gives 0 for a missing file.
            currentTask.getMp3TempFile().delete();
            currentTask.getPcmTempFile().delete();
            currentTask.getTargetFile().delete();
        } else {
            // On success the encoded temp MP3 becomes the target file, so fileSize below measures
            // the finished MP3.
            currentTask.getMp3TempFile().renameTo(currentTask.getTargetFile());
        }
        JSONObject object = new JSONObject();
        try {
            object.put("notifyType", NOTIFY_MESSAGE_RECORD);
            object.put("isSuccess", isSuccess);
            object.put("filePath", currentTask.getTargetFile().getAbsolutePath());
            object.put("fileSize", currentTask.getTargetFile().length());
            object.put("recordTime", (System.currentTimeMillis() - currentTask.startTime));
            object.put("taskTag", currentTask.taskTag);
            object.put("msg", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Message msg = new Message();
        msg.obj = new NotifyMessage(currentTask.taskTag, NOTIFY_MESSAGE_RECORD, object.toString());
        msg.what = NOTIFY_MESSAGE_RECORD;
        resultHandler.sendMessage(msg);
        // The reset runs after the message is queued, because it nulls currentTask, which the JSON
        // and NotifyMessage read. Clearing encoderThreat here is what makes isRecording false
        // again.
        resetRecord(false);
    }

    private class ResultHandler extends Handler {
        public ResultHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Passes the task tag, the notify code as a string and the JSON text on unchanged.
            NotifyMessage message = (NotifyMessage) msg.obj;
            CommonInterface.SendMessageToLua(message.tag, CommonInterface.MESSAGE_SUCCESS,
                    String.valueOf(msg.what), message.message);
        }
    }

    class NotifyMessage {
        public NotifyMessage(String tag, int type, String message) {
            this.tag = tag;
            this.type = type;
            this.message = message;
        }

        String tag;
        int type;
        String message;
    }

    private static final int FRAME_COUNT = 160;//缓冲区对齐的帧数，也是位置通知周期
    DataOutputStream pcmTempOutputStream = null;
    /**
     * Starts at 1024 shorts. getRecord replaces it with one sized to the aligned buffer before the
     * encoder is created with that length.
     */
    private short[] recorderBuffer = new short[1024];
    private EncoderThreat encoderThreat = null;
    private Timer maxLengthTimer = null;

    /**
     * 提供操作入口，录音任务开始
     * 配置可以传任何其他值，没有传递时，使用内部缺省值
     */
    public int startRecord(final String configure) {
        return startRecordWork(configure);
    }
    /**
     * 录音任务开始工作
     */
    public int startRecordWork(String configure) {
        try {
            // isRecording stays true while encoderThreat is set, so a new start is refused until
            // the previous recording has been reported and reset.
            if (!(currentTask == null) && isRecording()) {
                return RECORD_START_ERROR_RUNNING;
            }
            // An old recorder left without a reset is released before the new one is created.
            if (!(audioRecord == null)) audioRecord.release();
            JSONObject config = null;
            try {
                config = new JSONObject(configure);
            } catch (Exception e) {
                return RECORD_START_ERROR_INVALID;
            }
            // Order matters: getRecord reads and updates currentTask, and getEncoder uses both
            // currentTask and audioRecord, so each must be assigned before the next call.
            currentTask = getTask(config);
            audioRecord = getRecord(currentTask);
            encoderThreat = getEncoder();

            System.out.println("===========222222222222 " + currentTask.taskTag + "  " + configure);

            //开始录音以及写数据
            audioRecord.startRecording();
            //保存pcm一个临时文件
            if (currentTask.savePcm) {
                pcmTempOutputStream = new DataOutputStream(
                        new BufferedOutputStream(new FileOutputStream(currentTask.getPcmTempFile())));
            }
            // Reader thread: it reads until the recorder stops, then closes the PCM file and asks
            // the encoder to finish. Success is reported only from the encoder's end callback.
            new Thread() {
                public void run() {
                    try {
                        if (!(audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)) {
                            throw new RuntimeException("audio record start failed");
                        }
                        int count = 0;
                        boolean hasWriteVolume = false;
                        while (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                            count++;
                            //保存录音的数据,写入mp3
                            int read = audioRecord.read(recorderBuffer, 0, currentTask.bufferMinSize);
                            if (read > 0) {
                                int realVolume = calculateRealVolume(read, recorderBuffer);
                                if (realVolume > 0) {
                                    // currentVolume is updated only by positive readings, so
                                    // getVolume keeps the last nonzero level across silent reads.
                                    currentTask.currentVolume = realVolume;
                                    hasWriteVolume = true;
                                }
                                writeOutput(read, recorderBuffer);
                            }
                            // Once more than 10 reads (so on the 11th) have produced no positive
                            // volume, the recording fails with this message. After any nonzero
                            // read, silence no longer ends it.
                            if (count > MAX_AUDIO_READ_COUNT_TO_TEST && !hasWriteVolume) {
                                throw new RuntimeException("can record , but no volume");
                            }
                        }
                        if (currentTask.savePcm && !(pcmTempOutputStream == null)) {
                            pcmTempOutputStream.close();
                        }
                        encoderThreat.sendStopMessage(new EncoderThreat.EndOfEncodeListener() {
                            @Override
                            public void endOfEncode() {
                                notifyRecord(true, "success");
                            }
                        });
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                        try {
                            if (!(pcmTempOutputStream == null)) pcmTempOutputStream.close();
                        } catch (Exception ignore) {
                        }
                        // Failures are reported with the exception message, and notifyRecord
                        // deletes all output files.
                        notifyRecord(false, throwable.getMessage());
                    }
                }
            }.start();
            //如果设置了最大录音时长，单位是秒，大于0生效
            if (currentTask.maxAudioLength > 0) {
                // Daemon timer, so it does not keep the process alive. For example, 60 seconds
                // schedules the stop after 60000 ms. resetRecord cancels it when the recording ends.
                maxLengthTimer = new Timer(true);
                maxLengthTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // This checks the state because the recording may already have ended;
                        // resetRecord also nulls audioRecord. Stopping the recorder ends the
                        // reader loop, which then finishes encoding as usual.
                        if (!(audioRecord == null) && (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)) {
                            audioRecord.stop();
                        }
                    }
                }, currentTask.maxAudioLength * 1000);
            }
            currentTask.startTime = System.currentTimeMillis();
            return RECORD_START_SUCCESS;
        } catch (Exception e) {
            final String msg = e.getMessage();
            // getRecord signals an uninitialized recorder by throwing with the hardware code as
            // its message, e.g. "4". This maps it back to RECORD_START_ERROR_HARDWARE and returns
            // at once. Any other exception falls through to the reset and the unknown-error code.
            if (String.valueOf(RECORD_START_ERROR_HARDWARE).equalsIgnoreCase(msg)) {
                return RECORD_START_ERROR_HARDWARE;
            } else {
                e.printStackTrace();
            }
            // A recorder that was already started is stopped, so a later start is not refused.
            resetRecord(false);
        }
        return RECORD_START_ERROR_UNKNOWN;
    }

    /**
     * 提供操作入口，录音任务停止
     */
    public boolean stopRecord() {
        // Only stops the recorder. The reader thread notices the state change, finishes the files
        // and reports through notifyRecord; the state is not reset here.
        if (isRecording()) {
            audioRecord.stop();
            return true;
        } else {
            System.out.println("not recording");
            return false;
        }
    }

    /**
     * 提供操作入口，当前是否正在录音
     */
    public boolean isRecording() {
        // True while the recorder is capturing, and also after it has stopped until resetRecord
        // clears encoderThreat, that is, while encoding may still be running.
        return (!(audioRecord == null) && (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING))
                || !(encoderThreat == null);
    }

    /**
     * 提供操作入口，判读是否存在录音权限
     * 通过异步回调 的方式来通知结果
     */
    public void hasPermission(String configure) {
        JSONObject config = null;
        try {
            config = new JSONObject(configure);
        } catch (Exception e) {
            // Unparsable configuration is treated as empty, so the default tag is used instead of
            // failing.
            config = new JSONObject();
        }
        final String tag = config.optString("tag", "default_audio_record_permission_tag");
        // The listener runs on the main thread and repackages the result as a permission
        // notification under the caller's tag.
        AudioPermissionUtils.getinstance().isHasAudioRecordingPermission(
                new AudioPermissionUtils.AuidioPermissionListener() {
                    @Override
                    public void endOfCheck(boolean isPass) {
                        JSONObject object = new JSONObject();
                        try {
                            object.put("notifyType", NOTIFY_MESSAGE_PERMISSION);
                            object.put("hasPermission", isPass);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Message msg = new Message();
                        msg.obj = new NotifyMessage(tag, NOTIFY_MESSAGE_PERMISSION,
                                object.toString());
                        msg.what = NOTIFY_MESSAGE_PERMISSION;
                        resultHandler.sendMessage(msg);
                    }
                }
        );
    }

    /**
     * 提供操作入口，获取当前的音量
     */
    public int getVolume() {
        if (currentTask != null) {
            return currentTask.currentVolume;
        }
        return 0;
    }


    /**
     * 在录音完成，或者录音错误时，需要手动重置,
     */
    public void resetRecord(boolean isReset) {
        try {
            // Stops only a recorder that is still capturing, then releases it. Failures are
            // printed and ignored, so the fields below are always cleared.
            if (!(audioRecord == null) && audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                audioRecord.stop();
            }
            if (!(audioRecord == null)) {
                audioRecord.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!(maxLengthTimer == null)) {
            maxLengthTimer.cancel();
            maxLengthTimer = null;
        }
        audioRecord = null;
        currentTask = null;
        encoderThreat = null;
        if (isReset) {
            // With true, the singleton is dropped as well, so the next getInstance builds a fresh
            // instance with the context it is given.
            audioUtils = null;
        }
    }

    //---------------------------------------------------------------------------------------------
    // 以下实际是工具方法
    //---------------------------------------------------------------------------------------------
    private String getParam(JSONObject config, String tag, String normalValue) {
        try {
            if (config.has(tag)) {
                String str = config.getString(tag);
                // Missing, non-string-convertible or empty values fall back to the default, and a
                // null default becomes "".
                if (!TextUtils.isEmpty(str)) {
                    return str;
                }
            }
        } catch (Exception ignore) {
        }
        return normalValue == null ? "" : normalValue;
    }

    private int getParam(JSONObject config, String tag, int normalValue) {
        try {
            if (config.has(tag)) {
                // A value that getInt cannot convert throws and is silently replaced by the
                // default.
                return config.getInt(tag);
            }
        } catch (Exception ignore) {
        }
        return normalValue;
    }

    private RecordTask getTask(JSONObject config) throws Exception {

        RecordTask task = new RecordTask();

        //音源，采样率，声道，编码
        task.taskTag = getParam(config, "tag", task.taskTag);
        task.fileName = getParam(config, "name", task.fileName);
        task.directoryName = getParam(config, "path", task.directoryName);
        task.audioSource = getParam(config, "source", task.audioSource);
        task.sampleRate = getParam(config, "sample_rate", task.sampleRate);
        task.channelConfig = getParam(config, "channel_config", task.channelConfig);
        // Only an explicit ENCODING_PCM_16BIT value, or a missing key, gives 16-bit. Any other
        // integer selects 8-bit.
        task.pcmFormat = getParam(config, "pcm_format", AudioFormat.ENCODING_PCM_16BIT) == AudioFormat.ENCODING_PCM_16BIT ? PCMFormat.PCM_16BIT : PCMFormat.PCM_8BIT;

        //mp3相关
        task.mp3Channel = getParam(config, "mp3_channel", task.mp3Channel);
        task.mp3Rate = getParam(config, "mp3_rate", task.mp3Rate);
        task.mp3Quality = getParam(config, "mp3_quality", task.mp3Quality);

        //最大文件大小，限制
        task.maxFileSize = getParam(config, "max_file_size", task.maxFileSize);
        //最长录音时长，限制
        task.maxAudioLength = getParam(config, "max_audio_length", task.maxAudioLength);

        File dir = new File(task.directoryName);
        System.out.println(task.directoryName + "  false");
        // Falls back to the app's internal files directory if the path is neither an existing
        // directory nor creatable, or if it is not writable. The fallback itself is not checked.
        if (!dir.isDirectory() && !dir.mkdirs() || !dir.canWrite()) {
            task.directoryName = context.getFilesDir().getAbsolutePath();
        }
        // Leftovers from an earlier recording with the same name are removed, so the success
        // rename and file sizes refer only to this recording.
        task.getPcmTempFile().delete();
        task.getMp3TempFile().delete();
        task.getTargetFile().delete();
        return task;
    }

    private AudioRecord getRecord(RecordTask task) throws Exception {
        // Reads and writes currentTask rather than task, so currentTask must already hold the same
        // task.
        currentTask.bufferMinSize = AudioRecord.getMinBufferSize(task.sampleRate, task.channelConfig, task.pcmFormat.getAudioFormat());
        if (currentTask.bufferMinSize == AudioRecord.ERROR_BAD_VALUE || currentTask.bufferMinSize == AudioRecord.ERROR) {
            throw new RuntimeException("Unable to getMinBufferSize");
        }

        //创建录音工具
        AudioRecord record = new AudioRecord(task.audioSource, task.sampleRate, task.channelConfig, task.pcmFormat.getAudioFormat(), currentTask.bufferMinSize);
        if (record.getState() == AudioRecord.STATE_UNINITIALIZED) {
            throw new RuntimeException(String.valueOf(RECORD_START_ERROR_HARDWARE));
        }

        //缓冲区大小按FRAME_COUNT帧对齐
        int bytesPerFrame = currentTask.pcmFormat.getBytesPerFrame();
        int frameSize = currentTask.bufferMinSize / bytesPerFrame;
        if (frameSize % FRAME_COUNT != 0) {
            frameSize += (FRAME_COUNT - frameSize % FRAME_COUNT);
            currentTask.bufferMinSize = frameSize * bytesPerFrame;
        }
        recorderBuffer = new short[currentTask.bufferMinSize];
        return record;
    }

    private EncoderThreat getEncoder() throws Exception {
        // The record sample rate is passed twice, as both the input and output rate, together with
        // the task's MP3 channel, rate and quality values.
        LameUtil.init(currentTask.sampleRate, currentTask.mp3Channel, currentTask.sampleRate, currentTask.mp3Rate, currentTask.mp3Quality);
        EncoderThreat threat = new EncoderThreat(currentTask.getMp3TempFile(), recorderBuffer.length);
        threat.start();
        // The encoder thread is registered as the position listener on its own handler and is
        // notified every FRAME_COUNT (160) frames.
        audioRecord.setRecordPositionUpdateListener(threat, threat.getHandler());
        audioRecord.setPositionNotificationPeriod(FRAME_COUNT);
        return threat;
    }

    private void writeOutput(int read, short[] buffer) throws Exception {
        if (currentTask.savePcm) {
            for (int i = 0; i < read; i++) {
                // DataOutputStream writes shorts big-endian, so reversing each sample stores the
                // PCM file as little-endian 16-bit data, 2 bytes per sample.
                pcmTempOutputStream.writeShort(Short.reverseBytes(buffer[i]));
            }
        }
        if (encoderThreat != null) {
            encoderThreat.addTask(buffer, read);
        }
        // The limit is measured on the PCM byte count, not on the MP3 size. Reaching it stops the
        // recorder, which ends the reader loop normally.
        if (currentTask.maxFileSize > 0 && pcmTempOutputStream.size() >= currentTask.maxFileSize) {
            stopRecord();
        }
    }

    /**
     * Returns the RMS amplitude of the first read samples, or -1 when read is 0 or less. For
     * example, samples 3 and 4 give sqrt(25 / 2) ≈ 3.54, truncated to 3. Each square is at most
     * 32768², which fits in an int before it is added to the double sum.
     */
    public static int calculateRealVolume(int read, short[] mBuffer) {
        double sum = 0;
        for (int i = 0; i < read; i++) {
            sum += mBuffer[i] * mBuffer[i];
        }
        if (read > 0) {
            return (int) Math.sqrt(sum / read);
        } else {
            return -1;
        }
    }
}
