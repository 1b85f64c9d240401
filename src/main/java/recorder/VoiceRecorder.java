/*
 * Wraps MediaRecorder in a builder: the with-methods set the context, base file name and output
 * format, then start() configures, prepares and starts the recorder in that order. The static
 * instance holds the last recorder that started successfully, and a new start releases that one's
 * MediaRecorder first. The context must be set before start, since it supplies the cache
 * directory.
 */
package recorder;

import android.content.Context;
import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;

/**
 * Records the microphone into a file under the app's cache directory. One recording at a time:
 * builder()...start() begins it and becomes the instance, stop() finishes the file that
 * getOutputPath() names, release() frees the recorder. withMode is the MediaRecorder output
 * format (2 = MPEG-4, written with AAC).
 */
public class VoiceRecorder {

    private static VoiceRecorder instance;

    private Context context;
    private String fileName = "voice_recording";
    private int mode = MediaRecorder.OutputFormat.MPEG_4;
    private MediaRecorder recorder;
    private String outputPath;

    public static VoiceRecorder getInstance() {
        return instance;
    }

    public static VoiceRecorder builder() {
        return new VoiceRecorder();
    }

    public VoiceRecorder withContext(Context context) {
        this.context = context;
        return this;
    }

    public VoiceRecorder withFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public VoiceRecorder withMode(int mode) {
        this.mode = mode;
        return this;
    }

    public VoiceRecorder start() throws IOException {
        if (instance != null) {
            instance.release();
        }
        // The extension follows the format: with the default name and MPEG-4 the file is
        // voice_recording.m4a in the cache directory; any other mode gives .3gp.
        outputPath = new File(context.getCacheDir(), fileName
                + (mode == MediaRecorder.OutputFormat.MPEG_4 ? ".m4a" : ".3gp")).getAbsolutePath();
        recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(mode);
            // The encoder is chosen to match the format: AAC for MPEG-4, AMR narrowband for every
            // other mode.
            recorder.setAudioEncoder(mode == MediaRecorder.OutputFormat.MPEG_4
                    ? MediaRecorder.AudioEncoder.AAC : MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(outputPath);
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            release();
            throw e;
        }
        instance = this;
        return this;
    }

    public void stop() {
        if (recorder != null) {
            recorder.stop();
        }
    }

    public void release() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }

    public String getOutputPath() {
        return outputPath;
    }
}
