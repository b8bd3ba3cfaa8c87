/*
 * Checks under Robolectric that ThunderAudioPlaybackCapture scales captured PCM by its volume
 * before the data reaches the engine, whose received frames ShadowThunderNative records. It also
 * checks that out-of-range volumes are rejected and that enabling or disabling in a failing state
 * returns an error code. setUp resets the recorder, inits the capture and gives it a projection;
 * tearDown disables, finishes and drops the projection so each test starts from the same state.
 */
package com.pelmezo.livesdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;

import com.pelmezo.stubs.ShadowThunderNative;
import com.yy.audioengine.AudioPlaybackCapture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@RunWith(RobolectricTestRunner.class)
public class ThunderAudioPlaybackCaptureTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Encodes each sample as a 16-bit little-endian short, two bytes per sample, so pcm(20000,
     * -20000, 3) is six bytes. The tests compare frames byte for byte.
     */
    private static byte[] pcm(int... samples) {
        ByteBuffer buffer = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int sample : samples) {
            buffer.putShort((short) sample);
        }
        return buffer.array();
    }

    @Before
    public void setUp() {
        ShadowThunderNative.reset();
        ThunderAudioPlaybackCapture.init(context);
        // MediaProjection has no public constructor, so it is built by reflection around a null
        // proxy of IMediaProjection. A non-null projection is what lets enable return 0.
        MediaProjection projection = ReflectionHelpers.callConstructor(MediaProjection.class,
                ClassParameter.from(Context.class, context),
                ClassParameter.from(IMediaProjection.class, ReflectionHelpers.createNullProxy(IMediaProjection.class)));
        ThunderAudioPlaybackCapture.setAudioPlaybackCaptureProjection(projection);
    }

    @After
    public void tearDown() {
        ThunderAudioPlaybackCapture.enableAudioPlaybackCapture(false);
        ThunderAudioPlaybackCapture.fini();
        ThunderAudioPlaybackCapture.setAudioPlaybackCaptureProjection(null);
    }

    @Test
    public void volumeScalesTheCapturedPcmThatReachesTheEngine() {
        assertEquals(0, ThunderAudioPlaybackCapture.enableAudioPlaybackCapture(true));
        // Each volume plays the same three samples. Volume 50 turns 20000 into 10000 and 3 into 2,
        // 25 gives 5000 and 1, 100 leaves the samples unchanged and 0 silences them.
        int[] volumes = {50, 25, 100, 0};
        for (int volume : volumes) {
            assertEquals(0, ThunderAudioPlaybackCapture.setAudioPlaybackCaptureVolume(volume));
            AudioPlaybackCapture.playback(pcm(20000, -20000, 3), 48000, 1);
        }
        // -1 and 101 are both refused with -13, and the volume stays at the last accepted value 0,
        // so the final one-sample frame arrives as silence: five frames in all.
        assertEquals(-13, ThunderAudioPlaybackCapture.setAudioPlaybackCaptureVolume(-1));
        assertEquals(-13, ThunderAudioPlaybackCapture.setAudioPlaybackCaptureVolume(101));
        AudioPlaybackCapture.playback(pcm(20000), 48000, 1);

        assertEquals(5, ShadowThunderNative.audioFrames.size());
        assertArrayEquals(pcm(10000, -10000, 2), ShadowThunderNative.audioFrames.get(0));
        assertArrayEquals(pcm(5000, -5000, 1), ShadowThunderNative.audioFrames.get(1));
        assertArrayEquals(pcm(20000, -20000, 3), ShadowThunderNative.audioFrames.get(2));
        assertArrayEquals(pcm(0, 0, 0), ShadowThunderNative.audioFrames.get(3));
        assertArrayEquals(pcm(0), ShadowThunderNative.audioFrames.get(4));
    }

    @Test
    public void refusalsOfTheDeviceAndAFinishedCapture() {
        // Disabling a capture that was never enabled gives -15, and enabling without a projection
        // gives -14.
        assertEquals(-15, ThunderAudioPlaybackCapture.enableAudioPlaybackCapture(false));
        ThunderAudioPlaybackCapture.setAudioPlaybackCaptureProjection(null);
        assertEquals(-14, ThunderAudioPlaybackCapture.enableAudioPlaybackCapture(true));

        // After fini, enable gives -1, both here and below on a class reset to its never-inited
        // state.
        ThunderAudioPlaybackCapture.fini();
        assertEquals(-1, ThunderAudioPlaybackCapture.enableAudioPlaybackCapture(true));

        // Robolectric keeps the class's static initializer as __staticInitializer__: running it
        // again gives the class as an app has it before its first init.
        ReflectionHelpers.callStaticMethod(ThunderAudioPlaybackCapture.class, "__staticInitializer__");
        ThunderAudioPlaybackCapture.fini();
        assertEquals(-1, ThunderAudioPlaybackCapture.enableAudioPlaybackCapture(true));
    }
}
