package com.dortatia.rrt.utils;

/**
 * Placeholder for recording straight to MP3. The chat screen only declares a field of this type;
 * voice messages are recorded as AMR by Media.
 */
public class AudioRecorder2Mp3Util {
}
