/*
 * Walks through the SDK the way an app would under Robolectric, printing each step's result:
 * engine init, joining a room and subscribing to another, a transcoding task and its output URL,
 * an external surface linked to a stream, camera preview and encoding, audio playback capture, a
 * GSLB lookup and Argo config storage. Teardown runs roughly in the reverse order of setup, ending
 * with leaving the room and deInit.
 */
package com.pelmezo.example;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.pelmezo.livesdk.LiveTranscoding;
import com.pelmezo.livesdk.ThunderAPI;
import com.pelmezo.livesdk.ThunderAudioPlaybackCapture;
import com.pelmezo.livesdk.helper.GSLBMethod;
import com.pelmezo.livesdk.video.ThunderExternalSurfaceView;
import com.pelmezo.livesdk.video.ThunderVideoEngineImp;
import com.pelmezo.stubs.ShadowThunderNative;
import com.yy.argo.ex.ArgoSupport;
import com.yy.audioengine.AudioPlaybackCapture;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

/** Uses the SDK as an app would, on Robolectric as its Android host, and prints what each step gives back. */
@RunWith(RobolectricTestRunner.class)
public class LiveExample {
    public static void main(String[] args) {
        // Runs this class through JUnit so Robolectric can set up its Android environment before
        // run executes.
        Result result = new JUnitCore().run(LiveExample.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // The exit status follows the run: 0 on success, 1 if anything failed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** JUnit is only the way into Robolectric's sandbox here: this method runs the example. */
    @Test
    public void run() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        ThunderAPI api = ThunderAPI.sharedInstance();
        // The main looper's Handler is handed to init for its callbacks.
        System.out.println("initWithAppId: " + api.initWithAppId(1, 0, app, new Handler(Looper.getMainLooper()))
                + ", engine version " + api.getVersion());
        System.out.println("joinRoom alice@room1: " + api.joinRoom("alice", "room1", 1, false));

        System.out.println("addSubscribe bob@room2: " + api.addSubscribe("room2", "bob"));
        LiveTranscoding transcoding = new LiveTranscoding();
        ArrayList<LiveTranscoding.TranscodingUser> users = new ArrayList<>();
        for (String uid : new String[] {"alice", "bob"}) {
            LiveTranscoding.TranscodingUser user = new LiveTranscoding.TranscodingUser();
            user.uid = uid;
            // alice is in the joined room1 and bob in the subscribed room2, so the task mixes
            // users from both rooms.
            user.roomId = uid.equals("alice") ? "room1" : "room2";
            users.add(user);
        }
        transcoding.setUsers(users);
        System.out.println("updateTranscodingMap task1: " + api.updateTranscodingMap("task1", false, transcoding));
        System.out.println("updateTranscodingStreamUrlMap task1: "
                + api.updateTranscodingStreamUrlMap("task1", true, "rtmp://localhost/live/task1"));

        ThunderExternalSurfaceView external = new ThunderExternalSurfaceView();
        Surface surface = new Surface(new SurfaceTexture(0));
        external.createExternalSurface(surface);
        external.changeExternalSurface(surface, 640, 360);
        // The stream id packs 5 into the high 32 bits and 7 into the low 32 bits.
        System.out.println("linkToStream on the external surface, seat 0: " + external.linkToStream((5L << 32) | 7, 0));
        // The screenshot of seat 0 is taken after the surface size change to 640x360.
        Bitmap shot = external.getVideoScreenshot(0);
        System.out.println("screenshot of seat 0: " + shot.getWidth() + "x" + shot.getHeight());

        ThunderVideoEngineImp engine = new ThunderVideoEngineImp();
        engine.init();
        engine.attachVideoCapture(api.getPublisher().getDefaluteCamera());
        System.out.println("startPreview with the default camera: " + engine.startPreview(0, 1));
        System.out.println("startEncodeVideo: " + engine.startEncodeVideo(false, false, 0, 1));

        ThunderAudioPlaybackCapture.init(app);
        // The projection the system hands an app once the user lets it capture the screen's audio.
        ThunderAudioPlaybackCapture.setAudioPlaybackCaptureProjection(ReflectionHelpers.callConstructor(
                MediaProjection.class, ClassParameter.from(Context.class, app),
                ClassParameter.from(IMediaProjection.class, ReflectionHelpers.createNullProxy(IMediaProjection.class))));
        System.out.println("enableAudioPlaybackCapture: " + ThunderAudioPlaybackCapture.enableAudioPlaybackCapture(true));
        System.out.println("setAudioPlaybackCaptureVolume 50: " + ThunderAudioPlaybackCapture.setAudioPlaybackCaptureVolume(50));
        // Two 16-bit little-endian samples, 20000 and -8000, pushed as 48 kHz mono.
        ByteBuffer played = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 20000).putShort((short) -8000);
        AudioPlaybackCapture.playback(played.array(), 48000, 1);
        // Reads the first frame the native audio push received back as the same two little-endian
        // samples, so the printout shows what the volume setting of 50 did to them.
        ByteBuffer captured = ByteBuffer.wrap(ShadowThunderNative.audioFrames.get(0)).order(ByteOrder.LITTLE_ENDIAN);
        System.out.println("played samples [20000, -8000] reach the engine as [" + captured.getShort() + ", "
                + captured.getShort() + "]");

        GSLBMethod gslb = new GSLBMethod();
        gslb.initService(app);
        System.out.println("GSLB localhost: " + new String(gslb.dnsGetByNameWithHost("localhost"), StandardCharsets.UTF_8));

        ArgoSupport.storeConfigs(app, "video", Collections.singletonMap("maxBitrate", "1200"));
        Map<String, String> configs = ArgoSupport.loadConfigs(app, "video");
        // Config storage finishes asynchronously, so the load is retried every 10 ms, up to 1000
        // times.
        for (int wait = 0; configs.isEmpty() && wait < 1000; wait++) {
            Thread.sleep(10);
            configs = ArgoSupport.loadConfigs(app, "video");
        }
        System.out.println("Argo config video: " + configs);

        // Teardown runs roughly in reverse of setup: the surface is unlinked before it is
        // released, and capture is disabled before fini.
        gslb.destroyService();
        external.destoryExternalSurface(surface);
        external.release();
        surface.release();
        ThunderAudioPlaybackCapture.enableAudioPlaybackCapture(false);
        ThunderAudioPlaybackCapture.fini();
        engine.stopVideoEngine();
        api.leaveRoom();
        api.deInit();
    }
}
