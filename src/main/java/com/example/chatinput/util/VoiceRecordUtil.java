package com.example.chatinput.util;

import android.media.MediaRecorder;

import java.io.File;

/** Records voice (AMR wide band) into a file; names the upload by the recording's length. */
public class VoiceRecordUtil {

    private MediaRecorder recorder;
    private long started;

    /** The upload's file name for a recording of size seconds: "<size>_<time>.amr". */
    public static String fileNameOf(long size) {
        return size + "_" + System.currentTimeMillis() + ".amr";
    }

    public boolean start(File file) {
        recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_WB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_WB);
            recorder.setOutputFile(file.getPath());
            recorder.prepare();
            recorder.start();
            started = System.currentTimeMillis();
            return true;
        } catch (Exception e) {
            recorder.release();
            recorder = null;
            return false;
        }
    }

    /** The recording's length in seconds, or -1 when nothing was recorded. */
    public long stop() {
        if (recorder == null) {
            return -1;
        }
        long seconds = (System.currentTimeMillis() - started) / 1000;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            seconds = -1;
        }
        recorder.release();
        recorder = null;
        return seconds;
    }
}
