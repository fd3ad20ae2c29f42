/*
 * Checks GmeModule against the stub SDK: each call() invokes jsmethod_NAME reflectively, idles the
 * main looper 100 ms so the 33 ms polls deliver queued events, and drains webView.page into one
 * quote-free string. Idling also advances Robolectric's clock, which the stub's play heads read,
 * so record and preview times move by exactly the idled ms. Most tests first enter() a room.
 */
package com.dorrobex.modulegme;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/** Drives GmeModule as the engine does: JS calls in, the main looper polling the SDK, the page's replies out. */
@RunWith(RobolectricTestRunner.class)
public class GmeModuleTest {

    /**
     * SDK-bound calls are expected to reply EventPrepared at once; COMPLETED adds the
     * EventCompleted that a later poll delivers.
     */
    private static final String PREPARED = ok("EventPrepared");
    private static final String COMPLETED = PREPARED + "\n" + ok("EventCompleted");

    @Rule
    public TemporaryFolder widget = new TemporaryFolder();

    private UZWebView webView;
    private GmeModule module;

    @Before
    public void setUp() throws Exception {
        webView = new UZWebView(RuntimeEnvironment.getApplication(), widget.getRoot());
        module = new GmeModule(webView);
        System.setProperty("gme.mic", wav("voice.wav", 1000, 2000));
    }

    /** Calls jsmethod_name, lets 100 ms pass, and returns what reached the page since, quotes dropped. */
    private String call(String name, String params) throws Exception {
        GmeModule.class.getMethod("jsmethod_" + name, UZModuleContext.class)
                .invoke(module, new UZModuleContext(webView, params));
        idle(100);
        // JSONObject quotes keys and strings; dropping the quotes lets expectations read
        // {code:0,msg:x}.
        String page = String.join("\n", webView.page).replace("\"", "");
        webView.page.clear();
        return page;
    }

    private static String ok(Object msg) {
        return "success {code:0,msg:" + msg + "}";
    }

    private static String error(int code, String msg) {
        return "error {code:" + code + ",msg:" + msg + "}";
    }

    private static String event(String name) {
        return "\nevent " + name + " {code:0,event:" + name + "}";
    }

    private String call(String name) throws Exception {
        return call(name, "{}");
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * TemporaryFolder.newFile throws when the file already exists, so a test can write only one
     * config.
     */
    private void config(String appKey) throws Exception {
        Files.writeString(widget.newFile("config.xml").toPath(), "<widget><feature name='gme'><param name='mAppId' "
                + "value='1400000001'/><param name='mAppKey' value='" + appKey + "'/></feature></widget>");
    }

    private void enter() throws Exception {
        config("key");
        assertEquals(ok("success"), call("init"));
        assertEquals(COMPLETED, call("enterRoom", "{mUserId:u1,mRoomId:r1,mAudioType:2,accompanyVolume:0,"
                + "macVolume:150}"));
    }

    /** A mono 8 kHz WAV in the widget folder, every sample at value. */
    private String wav(String name, int value, int ms) throws Exception {
        // 16 bytes per ms at 8000 frames/s of 2-byte samples: 2000 ms is 32000 bytes, 16000
        // frames.
        ByteBuffer pcm = ByteBuffer.allocate(ms * 16).order(ByteOrder.LITTLE_ENDIAN);
        while (pcm.hasRemaining()) {
            pcm.putShort((short) value);
        }
        File file = new File(widget.getRoot(), name);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm.array()),
                new AudioFormat(8000, 16, 1, true, false), ms * 8), AudioFileFormat.Type.WAVE, file);
        return file.getPath();
    }

    private void startRecord(String music) throws Exception {
        wav("acc.wav", 2000, 1000);
        assertEquals(PREPARED, call("startRecord", "{out_muisc_path:'fs://mixed.wav',"
                + "accompany_music_path:'widget://acc.wav',music_path:'widget://" + music + "'}"));
    }

    @Test
    public void demoTestShowsAToast() throws Exception {
        call("demoTest", "{msg:hello}");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void initWithoutConfigIsCode1() throws Exception {
        assertEquals(error(1, "system config is empty"), call("init"));
        config("");
        assertEquals(error(1, "system config is empty"), call("init"));
    }

    @Test
    public void enterRoomAppliesVolumesInRangeAndKeepsTheOthers() throws Exception {
        config("key");
        call("init");
        // Called directly, so no idle follows: the next call's page holds enterRoom's PREPARED,
        // then getMicVolume read before any poll (Init's 100), then the EventCompleted a poll
        // brings. Only after that is 150 in place.
        module.jsmethod_enterRoom(new UZModuleContext(webView, "{mUserId:u1,mRoomId:r1,mAudioType:2,"
                + "accompanyVolume:0,macVolume:150}"));
        assertEquals(PREPARED + "\n" + ok(100) + "\n" + ok("EventCompleted"), call("getMicVolume"));
        assertEquals(ok(150), call("getMicVolume"));
        // The 0 passed for accompanyVolume is expected to leave the volume at 100.
        assertEquals(ok(100), call("getAccompanyVolume"));
        assertEquals(error(3, "javascript param is empty"),
                call("enterRoom", "{mUserId:'',mRoomId:r1,mAudioType:2,accompanyVolume:0,macVolume:0}"));
    }

    @Test
    public void changeRoomTypeAndExitRoomComplete() throws Exception {
        enter();
        assertEquals(COMPLETED, call("changeRoomType", "{mAudioType:1}"));
        assertEquals(COMPLETED, call("exitRoom"));
        // No room is left, so the stub's ExitRoom gives ERR_STATE 1001.
        assertEquals(error(1001, "PreparedError"), call("exitRoom"));
    }

    @Test
    public void configSwitchesTheMicThatGetMicLevelHears() throws Exception {
        enter();
        // Peak 1000 x mic volume 150 / 32767 = 4.58, truncated to 4; after enableMic 2 the mic is
        // off and the level is 0.
        assertEquals(ok(4), call("getMicLevel"));
        assertEquals(ok("ok"), call("config", "{enableMic:2,enableSpeaker:1,enableLoopBack:2}"));
        assertEquals(ok(0), call("getMicLevel"));
    }

    @Test
    public void volumesAreSetReadBackAndResetTo100OutOfRange() throws Exception {
        enter();
        assertEquals(ok(0), call("setMicVolume", "{volume:50}"));
        assertEquals(ok(50), call("getMicVolume"));
        // 201 and -1 fall outside the stub's 0..200; 100 is expected afterwards, not the previous
        // 50 or 0.
        call("setMicVolume", "{volume:201}");
        assertEquals(ok(100), call("getMicVolume"));
        call("setAccompanyVolume", "{volume:0}");
        assertEquals(ok(0), call("getAccompanyVolume"));
        call("setAccompanyVolume", "{volume:-1}");
        assertEquals(ok(100), call("getAccompanyVolume"));
    }

    @Test
    public void recordHeadMovesOnlyWhileRecording() throws Exception {
        enter();
        startRecord("acc.wav");
        call("pauseRecord");
        // startRecord's idle put the head at 100; paused, it stays there.
        assertEquals(ok(100), call("getPreviewTimeByMs"));
        call("resumeRecord");
        assertEquals(ok(0), call("setRecordTimeByMs", "{timeMs:1000,timePlayMs:1200}"));
        // The head was set to 1000 while running, so 100 ms later it reads 1100.
        assertEquals(ok(1100), call("getPreviewTimeByMs"));
        assertEquals(PREPARED + event("gme_record_completed"), call("stopRecord"));
        assertEquals(error(1, "param miss"), call("setRecordTimeByMs", "{timeMs:0,timePlayMs:0}"));
    }

    @Test
    public void switchAccompanyChangesTheAccompanimentAndItsLength() throws Exception {
        enter();
        wav("song.wav", 3000, 1500);
        startRecord("song.wav");
        // Mixing starts with acc.wav, 1000 ms long; type 1 switches to the played song.wav, 1500
        // ms long.
        assertEquals(ok(1000), call("getAccompanyTotalTimeByMs"));
        assertEquals(PREPARED, call("switchAccompany", "{type:1}"));
        assertEquals(ok(1500), call("getAccompanyTotalTimeByMs"));
        startRecord("none.wav");
        // Recording starts even though none.wav does not exist, but switching to it fails with
        // 1004, the stub's code for an unreadable WAV.
        assertEquals(error(1004, "PreparedError"), call("switchAccompany", "{type:1}"));
        assertEquals(error(1004, "PreparedError"), call("startRecord", "{accompany_music_path:none.wav}"));
    }

    @Test
    public void previewCompletesAtTheTakesEndOnly() throws Exception {
        enter();
        assertEquals(error(1001, "PreparedError"), call("startPreview"));
        startRecord("acc.wav");
        // Head 100 + 900 = 1000 at stopRecord, so the take is 1000 ms.
        idle(900);
        call("stopRecord");
        assertEquals(PREPARED, call("startPreview"));
        call("pausePreview");
        assertEquals(ok(100), call("getPreviewTimeByMs"));
        call("resumePreview");
        // 850 plus this call's idle is 950, short of 1000, so no completion arrives before
        // stopPreview.
        call("setPreviewTimeByMs", "{timeMs:850}");
        assertEquals(PREPARED, call("stopPreview"));
        // StartPreview does not rewind: the head resumes at 950, passes 1000 within the idle, and
        // a poll stops it and posts the completion.
        assertEquals(PREPARED + event("gme_preview_completed"), call("startPreview"));
    }

    @Test
    public void finishMixesTheTakeUnderWeightsAndOffset() throws Exception {
        enter();
        startRecord("acc.wav");
        idle(400);
        call("stopRecord");
        call("setMixWeights", "{mic:0.5,acc:1.5}");
        call("adjustAudioTimeByMs", "{timeMs:200}");
        assertEquals(PREPARED + event("gme_mixed_completed"), call("finish"));
        // The take is 100 + 400 = 500 ms, which is 4000 frames at 8000 Hz, or 8000 bytes. Adjust
        // 200 shifts the accompaniment by -1600 frames, so frame 1599 has voice only (1000 x 0.5 =
        // 500) and frame 1600 adds 2000 x 1.5 for 3500.
        ByteBuffer mixed = mixed();
        assertEquals(8000, mixed.capacity());
        assertEquals(500, mixed.getShort(1599 * 2));
        assertEquals(3500, mixed.getShort(1600 * 2));
        // These weights used as given would make the last frame 1000 x 3 + 2000 x -1 = 1000, but
        // 3000 is expected.
        call("setMixWeights", "{mic:3,acc:-1}");
        call("finish");
        assertEquals(3000, mixed().getShort(3999 * 2));
    }

    private ByteBuffer mixed() throws Exception {
        File mixed = new File(RuntimeEnvironment.getApplication().getFilesDir(), "mixed.wav");
        // The stream skips the WAV header, leaving samples only.
        return ByteBuffer.wrap(AudioSystem.getAudioInputStream(mixed).readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);
    }

    @Test
    public void changeKaraokeTypeRefusesANegativeType() throws Exception {
        enter();
        assertEquals(PREPARED, call("changeKaraokeType", "{type:1}"));
        // The stub's SetRecordKaraokeType refuses types below 0 with ERR_PARAM 1004.
        assertEquals(error(1004, "PreparedError"), call("changeKaraokeType", "{type:-1}"));
    }
}
