/*
 * Records microphone audio into a file as AAC inside an MPEG-4 container and plays that file back,
 * tracking the current state, the elapsed times and the last recording's length, and telling
 * registered listeners when recording or playback starts and stops. Static helpers build a
 * timestamped output file under the public music directory when external storage is mounted, or
 * under the data directory otherwise. An instance works on the single path given to its
 * constructor, and starting or playing returns at once while that path is null or empty. Starting
 * and stopping a recording share one lock, which the recorder's error callback also reaches
 * through stopRecording, and file deletion and size lookups only run while the state is None.
 */
package de.pelrivo.webapp.library.media.helper;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public class AudioRecordHelper implements MediaPlayer.OnCompletionListener, MediaRecorder.OnErrorListener {

    /**
     * Pattern for the timestamp prefix of new audio files: four-digit year, month and day, an
     * underscore, then hours, minutes and seconds.
     */
    public final static String DateFormat = "yyyyMMdd_HHmmss";

    private static final String TAG = AudioRecordHelper.class.getSimpleName();

    /**
     * Audio formatted time as string with the pattern "%02d Sek"
     *
     * @param duration in milliseconds
     * @return the duration in seconds as string
     */
    public static String getFormattedTime(long duration) {
        // Negative input covers the -1 that the timing getters return when idle, so idle time
        // shows as "00 Sek".
        if (duration < 0) {
            return "00 Sek"; //$NON-NLS-1$
        }
        // toSeconds truncates and %02d only pads, so 1999 ms gives "01 Sek" and 125000 ms gives
        // "125 Sek".
        return String.format("%02d Sek", TimeUnit.MILLISECONDS.toSeconds(duration)); //$NON-NLS-1$
    }

    /**
     * Builds the prefix as userId, an underscore and the timestamp, or the timestamp alone when
     * userId is null or empty, and lets createTempFile add a unique number and the ".mpg4" suffix.
     * The timestamp alone meets createTempFile's three-character prefix minimum, and any exception
     * while creating the file yields null.
     */
    public static File createAudioFileName(String dir, String userId) {
        String timeStamp = new SimpleDateFormat(DateFormat).format(new Date());
        if (userId != null && !userId.isEmpty()) {
            timeStamp = (userId + "_" + timeStamp);
        }
        File file = getOrCreateDirectory(dir);
        if (file != null) {
            File audioFile;
            try {
                audioFile = File.createTempFile(
                        timeStamp,  /* prefix */
                        ".mpg4",         /* suffix */
                        file            /* directory */
                );
            } catch (Exception e) {
                return null;
            }
            return audioFile;
        }
        return null;
    }

    /**
     * Returns a fixed name in the app's external cache directory, or an empty string when
     * getExternalCacheDir returns null.
     */
    public static String getTestAudioFileName(Context context) {
        File file = context.getExternalCacheDir();
        if (file != null) {
            return file.getAbsolutePath() + "/audiorecordtest.3gp";
        } else {
            return "";
        }
    }

    /**
     * Picks the public music directory when external storage is mounted and the data directory
     * otherwise, then appends dirName. The mkdirs result is not checked, and it is also false when
     * the directory already exists.
     */
    private static File getOrCreateDirectory(String dirName) {
        File file;
        String sdState = android.os.Environment.getExternalStorageState();
        if (sdState.equals(android.os.Environment.MEDIA_MOUNTED)) {
            file = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_MUSIC);
        } else {
            file = android.os.Environment.getDataDirectory().getAbsoluteFile();
        }
        File dir = new File(file.getAbsolutePath() + "/" + dirName);
        dir.mkdirs();
        return dir;
    }

    /**
     * -1 marks "not playing"; getPlayingTime and resetPlayback rely on this value.
     */
    private long playStartTime = -1l;
    private long recordStartTime = -1l;
    /**
     * Stays -1 until the first stopRecording on a running recorder sets it.
     */
    private long audioDuration = -1l;
    private String fileName = null;
    private MediaRecorder recorder = null;
    private MediaPlayer player = null;
    private AudioState state = AudioState.None;
    /**
     * Serialises startRecording and stopRecording, including a stop that arrives from the
     * recorder's error callback.
     */
    private final Object lock = new Object();

    /**
     * Listeners are called in the order they were added; addListener skips null, and the list is
     * not guarded by the lock.
     */
    List<AudioRecordListener> listeners = new ArrayList<>();

    public AudioRecordHelper(String fileName) {
        this.fileName = fileName;
    }

    public AudioRecordHelper() {
    }

    public void addListener(AudioRecordListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /**
     * Only while idle and with a path set. A successful delete clears fileName, so this instance
     * cannot record or play again after that, because the start methods return on an empty name.
     */
    public boolean deleteFile() {
        if (state == AudioState.None && StringUtils.isNotEmpty(fileName)) {
            File file = new File(fileName);
            boolean ret = file.delete();
            if (ret) {
                fileName = null;
            }
            return ret;
        } else {
            return false;
        }
    }

    /**
     * Get duration of the last finished recording
     *
     * @return recording duration in milliseconds, -1 if nothing was recorded yet
     */
    public long getAudioDuration() {
        return audioDuration;
    }

    public AudioState getAudioState() {
        return state;
    }

    public String getFileName() {
        return fileName;
    }

    public long getFileSize() {
        // While recording or playing this returns -1; for a path with no file behind it,
        // File.length gives 0.
        if (state == AudioState.None && StringUtils.isNotEmpty(fileName)) {
            File file = new File(fileName);
            return file.length();
        } else {
            return -1l;
        }
    }

    /**
     * Get duration of running playback. -1 if idle
     *
     * @return playback duration
     */
    public long getPlayingTime() {
        // Elapsed wall-clock time, e.g. started at 10000 ms and read at 12500 ms gives 2500.
        if (playStartTime == -1l) {
            return -1l;
        } else {
            return System.currentTimeMillis() - playStartTime;
        }
    }

    /**
     * Get duration of running recording. -1 if idle
     *
     * @return recording duration
     */
    public long getRecordingTime() {
        if (recordStartTime == -1l) {
            return -1l;
        } else {
            return System.currentTimeMillis() - recordStartTime;
        }
    }

    /**
     * Called when playback reaches its end: frees the finished player, clears the field so
     * stopPlaying sees nothing to stop, then resets timing and state and notifies listeners.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        mp.release();
        player = null;
        resetPlayback();
    }

    /**
     * Any recorder error goes through the normal stop path, so listeners still get
     * onRecorderStopped with the time recorded until the error.
     */
    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
        stopRecording();
    }

    public void removeListener(AudioRecordListener listener) {
        listeners.remove(listener);
    }

    /**
     * Creates a fresh player on each call and prepares it synchronously. If setDataSource or
     * prepare throws IOException, the player is freed and resetPlayback still sends
     * onPlayerStopped, even though playback never began.
     */
    public void startPlaying() {
        if (StringUtils.isEmpty(fileName)) {
            return;
        }
        player = new MediaPlayer();
        player.setOnCompletionListener(this);
        try {
            player.setDataSource(fileName);
            player.prepare();
        } catch (IOException e) {
            player.release();
            player = null;
            resetPlayback();
            return;
        }
        player.setOnCompletionListener(this);
        player.start();

        // The start time and the Playing state are set only after start succeeds, and only then
        // are listeners told.
        playStartTime = System.currentTimeMillis();
        state = AudioState.Playing;

        for (AudioRecordListener listener : listeners) {
            listener.onPlayerStarted();
        }
    }

    public void startRecording() {
        synchronized (lock) {
            if (StringUtils.isEmpty(fileName)) {
                return;
            }
            // Android's MediaRecorder needs the audio source before the output format, and the
            // output format before the encoder, bit rate, sample rate and output file; reordering
            // these calls makes the setters throw.
            recorder = new MediaRecorder();
            recorder.setOnErrorListener(this);
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // 96 kbit/s AAC at 44.1 kHz.
            recorder.setAudioEncodingBitRate(96000);
            recorder.setAudioSamplingRate(44100);
            recorder.setOutputFile(fileName);

            try {
                recorder.prepare();
                recorder.start();

                recordStartTime = System.currentTimeMillis();
                state = AudioState.Recording;

                for (AudioRecordListener listener : listeners) {
                    listener.onRecorderStarted();
                }
            } catch (IOException e) {
                // On a failed prepare or start, the state, the start time and the listeners are
                // left untouched.
                recorder.release();
                recorder = null;
            }
        }
    }

    /**
     * Does nothing when no player exists, for example after playback already completed.
     */
    public void stopPlaying() {
        if (player != null) {
            player.release();
            player = null;
            resetPlayback();
        }
    }

    public long stopRecording() {
        synchronized (lock) {
            if (recorder != null) {
                try {
                    // MediaRecorder.stop throws when no valid audio was captured, such as a stop
                    // right after start; catching it lets release, the state reset and the
                    // listener calls still run.
                    recorder.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                long endTime = System.currentTimeMillis();
                recorder.release();
                recorder = null;
                state = AudioState.None;

                // E.g. started at 5000 ms and stopped at 8200 ms gives 3200. Resetting
                // recordStartTime makes getRecordingTime return -1 again.
                audioDuration = endTime - recordStartTime;
                recordStartTime = -1l;
                for (AudioRecordListener listener : listeners) {
                    listener.onRecorderStopped(audioDuration);
                }
                return audioDuration;
            }
        }
        // Returns 0 when there was no active recorder, unlike getAudioDuration, which returns -1
        // before any recording.
        return 0;
    }

    /**
     * Shared by completion, stopPlaying and a failed startPlaying, so every path out of playback
     * clears the timer, returns to None and sends onPlayerStopped.
     */
    private void resetPlayback() {
        playStartTime = -1l;
        state = AudioState.None;

        for (AudioRecordListener listener : listeners) {
            listener.onPlayerStopped();
        }
    }

    /**
     * None is idle, and it is the only state in which deleteFile and getFileSize act.
     */
    public enum AudioState {
        None,
        Recording,
        Playing
    }
}
