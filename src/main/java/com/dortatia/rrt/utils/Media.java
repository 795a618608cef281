package com.dortatia.rrt.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.util.Log;

import com.dortatia.rrt.activity.MessageListActivity;

import java.io.IOException;

/**
 * Voice messages of the chat screen: records the microphone to /sdcard/yuyin.amr (AMR-NB) and
 * plays one voice URL at a time through myPlayer, remembering the row holder that is playing.
 */
public class Media {

    private static final String TAG = "Media";
    private static final String RECORD_FILE = "/sdcard/yuyin.amr";

    /** The player for voice messages; the screen sets its completion listener on it. */
    public MediaPlayer myPlayer = new MediaPlayer();
    /** The row whose voice is playing or was played last. */
    public MessageListActivity.MyView myHoder;
    /** Whether that row is an incoming message. */
    public boolean isComming;

    private MediaRecorder recorder;

    /**
     * The context is not needed: the recorder and the player use file paths and URLs.
     */
    public Media(Context context) {
    }

    public void startRecord() throws Exception {
        stopRecordQuietly();
        recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(RECORD_FILE);
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            recorder.release();
            recorder = null;
            throw e;
        }
    }

    /**
     * Stops and releases the recorder. stop() throws when almost nothing was recorded; the
     * recorder is released either way.
     */
    public void stopRecord() {
        if (recorder == null) {
            return;
        }
        MediaRecorder r = recorder;
        recorder = null;
        try {
            r.stop();
        } finally {
            r.release();
        }
    }

    private void stopRecordQuietly() {
        try {
            stopRecord();
        } catch (RuntimeException e) {
            Log.w(TAG, "stopRecord", e);
        }
    }

    /**
     * The duration in milliseconds of the audio file at path. Any failure to open it is reported
     * as an IOException.
     */
    public int getVoiceLength(String path) throws IOException {
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(path);
            player.prepare();
            return player.getDuration();
        } catch (RuntimeException e) {
            throw new IOException("Cannot read " + path, e);
        } finally {
            player.release();
        }
    }

    /**
     * Plays url from the start, replacing whatever was playing, and marks holder as playing.
     * Playback starts once the player is prepared.
     */
    public void startPlay(String url, MessageListActivity.MyView holder, boolean isComing) {
        myHoder = holder;
        isComming = isComing;
        if (holder != null) {
            holder.playStata = true;
        }
        try {
            myPlayer.reset();
            myPlayer.setDataSource(url);
            myPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            myPlayer.prepareAsync();
        } catch (Exception e) {
            Log.w(TAG, "startPlay " + url, e);
        }
    }

    public void stopPlay() {
        try {
            if (myPlayer.isPlaying()) {
                myPlayer.stop();
            }
            myPlayer.reset();
        } catch (IllegalStateException e) {
            Log.w(TAG, "stopPlay", e);
        }
        if (myHoder != null) {
            myHoder.playStata = false;
        }
    }
}
