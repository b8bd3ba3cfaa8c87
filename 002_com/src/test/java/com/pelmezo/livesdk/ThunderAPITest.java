/*
 * Runs ThunderAPI under Robolectric against ShadowThunderNative, which records in static fields
 * what each native call received, so each test drives the public API and then checks those fields.
 * setUp clears the shadow and takes the shared instance. tearDown deInits it, which the first test
 * shows replaces the shared instance, so tests share no engine state. The tests cover init and
 * deInit, notification handlers, the network and foreground services, rooms and media, transcoding
 * layouts and subscriptions, stream URL rules, PCM callback arguments and calls dropped before
 * init.
 */
package com.pelmezo.livesdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.pelmezo.livesdk.helper.ThunderNative;
import com.pelmezo.stubs.ShadowThunderNative;
import com.yy.videoplayer.decoder.YYVideoLibMgr;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ThunderAPITest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ThunderAPI api;

    @Before
    public void setUp() {
        // Resetting comes first because the shadow's fields are static and would otherwise still
        // hold the previous test's calls.
        ShadowThunderNative.reset();
        api = ThunderAPI.sharedInstance();
    }

    @After
    public void tearDown() {
        // deInit also runs after tests that never call init, such as the PCM test, so it has to
        // cope with an instance that was never initialised.
        api.deInit();
    }

    private void init() {
        // A second init on the same instance answers false, so each test calls this at most once.
        assertTrue(api.initWithAppId(1, 2, app, handler));
    }

    /**
     * Builds a LiveTranscoding from "uid@room" strings; an argument without @ throws on the split
     * index, and no arguments gives an empty user list.
     */
    private static LiveTranscoding layout(String... uidAtRoom) {
        ArrayList<LiveTranscoding.TranscodingUser> users = new ArrayList<>();
        for (String one : uidAtRoom) {
            LiveTranscoding.TranscodingUser user = new LiveTranscoding.TranscodingUser();
            user.uid = one.split("@")[0];
            user.roomId = one.split("@")[1];
            users.add(user);
        }
        LiveTranscoding transcoding = new LiveTranscoding();
        transcoding.setUsers(users);
        return transcoding;
    }

    private static boolean subscribed(String channel, String uid) {
        // The shadow stores each subscription as a [channel, uid] list, so membership is checked
        // with an equal list.
        return ShadowThunderNative.subscriptions.contains(Arrays.asList(channel, uid));
    }

    @Test
    public void initHandsTheEngineItsDispatcherAndDeInitMakesANewInstance() {
        assertSame(api, ThunderAPI.sharedInstance());
        assertTrue(api.initWithAppId(1, 2, app, handler));
        assertFalse(api.initWithAppId(1, 2, app, handler));
        assertEquals(ShadowThunderNative.VERSION, api.getVersion());
        assertEquals(ShadowThunderNative.VERSION_INT, api.getVersionInt());
        assertSame(app, YYVideoLibMgr.instance().getAppContext());

        // The dispatcher given to the engine at init already holds the handler passed to
        // initWithAppId, so registering one more gives two, and removing both leaves null rather
        // than an empty array.
        ThunderNative.NotificationDispatcher dispatcher = (ThunderNative.NotificationDispatcher) ShadowThunderNative.dispatcher;
        Handler other = new Handler(Looper.getMainLooper());
        api.registerNotificationHandler(other);
        assertEquals(2, dispatcher.collectNotificationHandlers().length);
        api.unregisterNotificationHandler(other);
        api.unregisterNotificationHandler(handler);
        assertNull(dispatcher.collectNotificationHandlers());

        // deInit clears the engine's dispatcher and version and drops the shared instance, so the
        // next sharedInstance call builds a new one.
        api.deInit();
        assertNull(ShadowThunderNative.dispatcher);
        assertNull(api.getVersion());
        assertNotSame(api, ThunderAPI.sharedInstance());
    }

    @Test
    public void enableLogReachesTheEngine() {
        // enableLog is static and works without init; the null last argument is not among the
        // values the shadow records.
        ThunderAPI.enableLog(true, 3, "/tmp/thunder", null);
        assertEquals(Arrays.asList(true, 3, "/tmp/thunder"), ShadowThunderNative.log);
    }

    @Test
    public void servicesTellTheEngineOfNetworkAndForegroundUntilDeInit() {
        init();
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadow connectivity manager changes only when told to, so the test sets the network,
        // sends the broadcast and idles the main looper to deliver it to the receiver.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Integer.valueOf(ConnectivityManager.TYPE_WIFI), ShadowThunderNative.netType);
        shadowOf(manager).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Integer.valueOf(-1), ShadowThunderNative.netType);

        // setup runs create, start and resume, so the started count reaches one and the engine
        // hears foreground; pause and stop bring the count back to zero.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        assertEquals(Boolean.TRUE, ShadowThunderNative.foreground);
        activity.pause().stop();
        assertEquals(Boolean.FALSE, ShadowThunderNative.foreground);

        // After deInit both services are unregistered, so starting the activity again and sending
        // another broadcast leave the freshly reset shadow fields null.
        api.deInit();
        ShadowThunderNative.reset();
        activity.start();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowThunderNative.foreground);
        assertNull(ShadowThunderNative.netType);
    }

    @Test
    public void mediaAndRoomsReachTheEngine() {
        init();
        // A null user or room is refused before anything reaches the engine.
        assertFalse(api.joinRoom(null, "r1", 1, false));
        assertFalse(api.joinRoom("u1", null, 1, false));
        assertNull(ShadowThunderNative.room);
        assertTrue(api.joinRoom("u1", "r1", 1, false));
        assertEquals("u1", ShadowThunderNative.user);
        assertEquals("r1", ShadowThunderNative.room);

        api.joinMedia(7);
        // The one-argument joinMedia fills the other two ids with 0, and a null first id is sent
        // as an empty string.
        assertEquals(Arrays.<Object>asList(7L, 0L, 0L), ShadowThunderNative.media);
        api.joinMedia(7, 8, 9);
        assertEquals(Arrays.<Object>asList(7L, 8L, 9L), ShadowThunderNative.media);
        api.joinMedia(null, 8, 9);
        assertEquals(Arrays.<Object>asList("", 8L, 9L), ShadowThunderNative.media);
        api.leaveMedia();
        assertNull(ShadowThunderNative.media);

        api.setUserRole(2);
        assertEquals(Integer.valueOf(2), ShadowThunderNative.userRole);
        // A null token is passed on as null, not replaced by an empty array.
        api.updateToken(null);
        assertNull(ShadowThunderNative.token);
        api.updateToken(new byte[] {1, 2});
        assertArrayEquals(new byte[] {1, 2}, ShadowThunderNative.token);
    }

    @Test
    public void subscriptionStaysWhileATranscodingLayoutUsesTheChannel() {
        init();
        // While task1's layout names channel r2, removeSubscribe keeps the subscription to a.
        // Removing the task with a null layout unsubscribes its user b, and after that
        // removeSubscribe does take a away.
        api.addSubscribe("r2", "a");
        assertTrue(subscribed("r2", "a"));
        assertEquals(0, api.updateTranscodingMap("task1", false, layout("b@r2")));
        api.removeSubscribe("r2", "a");
        assertTrue(subscribed("r2", "a"));
        assertEquals(0, api.updateTranscodingMap("task1", true, null));
        assertFalse(subscribed("r2", "b"));
        api.addSubscribe("r2", "a");
        api.removeSubscribe("r2", "a");
        assertFalse(subscribed("r2", "a"));

        // Each first add or remove of a source URL answers 0; adding one already present, or
        // removing one already gone, answers -1.
        assertEquals(0, api.updateSrcStreamUrlSet(true, "rtmp://src"));
        assertEquals(-1, api.updateSrcStreamUrlSet(true, "rtmp://src"));
        assertEquals(0, api.updateSrcStreamUrlSet(false, "rtmp://src"));
        assertEquals(-1, api.updateSrcStreamUrlSet(false, "rtmp://src"));
    }

    @Test
    public void transcodingStreamUrlsFollowTheirRules() {
        init();
        // Codes checked here: -2 for a task id with a hyphen, -3 for removing under a task with no
        // URL set yet, and -1 for a repeated add or for removing a URL not in the set.
        assertEquals(-2, api.updateTranscodingStreamUrlMap("task-01", true, "rtmp://a"));
        assertEquals(-3, api.updateTranscodingStreamUrlMap("task1", false, "rtmp://a"));
        assertEquals(0, api.updateTranscodingStreamUrlMap("task1", true, "rtmp://a"));
        assertEquals(-1, api.updateTranscodingStreamUrlMap("task1", true, "rtmp://a"));
        assertEquals(-1, api.updateTranscodingStreamUrlMap("task1", false, "rtmp://b"));
        // With the task set, its params share the URL set and every change answers 0.
        assertEquals(0, api.updateTranscodingMap("task1", false, layout("b@r2")));
        assertEquals(0, api.updateTranscodingStreamUrlMap("task1", true, "rtmp://a"));
    }

    @Test
    public void updatingALayoutUnsubscribesOnlyRemovedUsersOutsideTheOwnRoom() {
        init();
        api.joinRoom("me", "r1", 1, false);
        // User a is in the room r1 joined above and is still subscribed. The next update removes a
        // and c, but only c of r3 loses its subscription, since own-room users stay; d is added.
        assertEquals(0, api.updateTranscodingMap("task1", false, layout("a@r1", "b@r2", "c@r3")));
        assertTrue(subscribed("r1", "a") && subscribed("r2", "b") && subscribed("r3", "c"));

        assertEquals(0, api.updateTranscodingMap("task1", false, layout("b@r2", "d@r4")));
        assertTrue(subscribed("r1", "a"));
        assertTrue(subscribed("r2", "b"));
        assertFalse(subscribed("r3", "c"));
        assertTrue(subscribed("r4", "d"));

        // An empty layout unsubscribes every remaining user outside the own room.
        assertEquals(0, api.updateTranscodingMap("task1", false, layout()));
        assertFalse(subscribed("r2", "b") || subscribed("r4", "d"));
    }

    @Test
    public void badTaskIdsAndUnknownTasksAreRefused() {
        init();
        // Task ids are refused with -2 when null, empty, containing an underscore or longer than
        // 20 characters; the id of exactly 20 characters is accepted.
        assertEquals(-2, api.updateTranscodingMap(null, false, layout("a@r1")));
        assertEquals(-2, api.updateTranscodingMap("", false, layout("a@r1")));
        assertEquals(-2, api.updateTranscodingMap("task_1", false, layout("a@r1")));
        assertEquals(-2, api.updateTranscodingMap("a23456789012345678901", false, layout("a@r1")));
        assertEquals(0, api.updateTranscodingMap("a2345678901234567890", false, layout("a@r1")));
        // Removing a task that was never set answers -3.
        assertEquals(-3, api.updateTranscodingMap("task2", true, null));
    }

    @Test
    public void querySubscribedStreamsRecordNewStreamNamesAndLeaveRoomClearsTheState() {
        init();
        // Layout users match a stream either by string uid (a) or by numeric speaker uid (5). User
        // z is in no layout and r2 has no layout users, so neither notice records anything for z.
        api.updateTranscodingMap("task1", false, layout("a@r1", "5@r1"));
        ThunderStream byName = new ThunderStream();
        byName.strUid = "a";
        byName.streamName = "s1";
        ThunderStream byNumber = new ThunderStream();
        byNumber.speakerUid = 5;
        byNumber.streamName = "s2";
        ThunderStream otherUser = new ThunderStream();
        otherUser.strUid = "z";
        otherUser.streamName = "s3";
        api.handleTrancodingQuerySubscribeStream(new ThunderNotification.StreamsNotify("r1",
                new ArrayList<>(Arrays.asList(byName, byNumber, otherUser))));
        api.handleTrancodingQuerySubscribeStream(new ThunderNotification.StreamsNotify("r2",
                new ArrayList<>(Collections.singletonList(otherUser))));
        // Recorded stream names are kept per "uid@room" key in a private map, read here by
        // reflection.
        Map<String, Set<String>> notified = ReflectionHelpers.getField(api, "mTranscodingStreamNotify");
        assertEquals(Collections.singleton("s1"), notified.get("a@r1"));
        assertEquals(Collections.singleton("s2"), notified.get("5@r1"));

        api.updateTranscodingStreamUrlMap("task1", true, "rtmp://a");
        // leaveRoom empties the recorded names and drops task1 together with its URL set, so both
        // later calls see an unknown task and answer -3.
        api.leaveRoom();
        assertTrue(notified.isEmpty());
        assertEquals(-3, api.updateTranscodingStreamUrlMap("task1", false, "rtmp://a"));
        assertEquals(-3, api.updateTranscodingMap("task1", true, null));
    }

    @Test
    public void renderPcmCallbackTakesOnlyKnownRatesAndChannels() {
        // -1 is accepted for the rate and for the channels, next to the listed values; 22050 Hz
        // and 3 channels are refused. This check needs no init.
        for (int rate : new int[] {8000, 16000, 44100, 48000, -1}) {
            assertTrue(api.enableRenderPcmDataCallBack(true, rate, 2));
        }
        assertTrue(api.enableRenderPcmDataCallBack(true, 16000, -1));
        assertTrue(api.enableRenderPcmDataCallBack(true, 16000, 1));
        assertFalse(api.enableRenderPcmDataCallBack(true, 22050, 1));
        assertFalse(api.enableRenderPcmDataCallBack(true, 16000, 3));
    }

    @Test
    public void argoConfigAndHttpsResponsesAreDroppedBeforeInit() {
        HashMap<Integer, Integer> config = new HashMap<>();
        config.put(1, 2);
        // Before init these calls leave the shadow untouched; after init the config and both
        // response URLs arrive, in call order.
        api.setArgoConfig(config);
        api.setHttpsTextResponse("https://a", "{}", 2, 200, 0);
        api.setHttpsBinaryResponse("https://b", new byte[1], 1, 200, 0);
        assertNull(ShadowThunderNative.argoConfig);
        assertTrue(ShadowThunderNative.httpsResponses.isEmpty());

        init();
        api.setArgoConfig(config);
        api.setHttpsTextResponse("https://a", "{}", 2, 200, 0);
        api.setHttpsBinaryResponse("https://b", new byte[1], 1, 200, 0);
        assertEquals(config, ShadowThunderNative.argoConfig);
        assertEquals(Arrays.asList("https://a", "https://b"), ShadowThunderNative.httpsResponses);
    }
}
