/*
 * Stand-in for the microphone: a Robolectric shadow of MediaRecorder (test scope, register it with
 * @Config(shadows = MicrophoneStandIn.class)) over Robolectric's own, which writes nothing. stop()
 * writes what was recorded since start() (silence, 16-bit mono PCM at the set sampling rate, as a
 * WAV file) to the output file, and a MediaPlayer then plays that file for its length.
 */
package microphonestub;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

@Implements(MediaRecorder.class)
public class MicrophoneStandIn extends ShadowMediaRecorder {

    private long startedAt;

    @Implementation
    @Override
    protected void start() {
        super.start();
        startedAt = System.currentTimeMillis();
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        long ms = System.currentTimeMillis() - startedAt;
        int rate = getAudioSamplingRate();
        int bytes = (int) (ms * rate / 1000) * 2;
        ByteBuffer wav = ByteBuffer.allocate(44 + bytes).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + bytes)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(bytes);
        try {
            Files.write(Paths.get(getOutputPath()), wav.array());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(getOutputPath()), new ShadowMediaPlayer.MediaInfo((int) ms, 0));
    }
}
