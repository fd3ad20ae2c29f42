/*
 * Exposes the voice SDK's room, device and karaoke-recording controls as jsmethod_ calls, and
 * answers each call through a UZModuleContext as JSON with a code and a msg. jsmethod_init must
 * succeed first: it reads the app id and key from the gme feature config, creates mTMGContext and
 * registers myDelegate, which then receives the SDK's asynchronous events. Room calls answer
 * twice: jsEvenPrepared keeps the callback open after the immediate result, and the delegate's
 * enter, exit or room-type event finishes it through jsEventCompleted. Record, preview and mix
 * completions are pushed to the page as named events by jsSendEvent. Recording calls go to
 * ITMGAudioRecordCtrl's shared instance, while volume and device switches go through mTMGContext.
 */
package com.dorrobex.modulegme;

import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import com.tencent.TMG.ITMGContext;
import com.tencent.TMG.advance.ITMGAudioRecordCtrl;
import com.tencent.av.sig.AuthBuffer;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridges the GME voice SDK to JavaScript. Every jsmethod_ stores its context in moduleJsCallback,
 * which gets the direct reply. Room events complete the last room call's context, roomJsCallback.
 */
public class GmeModule extends UZModule {

    private static final int STATE_NONE = 0;
    private static final int STATE_RECORDING = 1;
    private static final int STATE_PREVIEWING = 2;

    /**
     * The context that jsSuccess and jsError answer. Each jsmethod_ overwrites it first, so a
     * reply goes to the most recent call unless jsEventCompleted swaps it back.
     */
    private UZModuleContext moduleJsCallback;
    /**
     * Set only by enterRoom, exitRoom and changeRoomType, so the later SDK event can still answer
     * that room call after other calls have replaced moduleJsCallback.
     */
    private UZModuleContext roomJsCallback;

    private Handler mHandler = null;

    private Integer mAppId = 0;
    private String mAppKey = "";
    /**
     * Clock milliseconds modulo 1000000, so 0 to 999999; e.g. 1700000123456 gives "123456". init
     * passes this value to the SDK.
     */
    private String mUserId = String.valueOf(System.currentTimeMillis() % 1000000);
    private String mRoomId = "bardshsang358";
    /**
     * Sent to EnterRoom and ChangeRoomType. Callers can set it only to 1, 2 or 3; any other value
     * keeps the last accepted one.
     */
    private int roomAudioType = 2;
    /**
     * Both volumes are stored here and applied by the enter-room event. Values given to enterRoom
     * therefore take effect only once the room has been entered.
     */
    private int accompanyVolume = 100;
    private int micVolume = 100;

    private int mState = STATE_NONE;

    /**
     * Null until jsmethod_init succeeds, so every method that calls through it needs a successful
     * init first.
     */
    private ITMGContext mTMGContext = null;

    /**
     * Paths stored by startRecord. switchAccompany later chooses between musicPath and
     * accompanyMusicPath from these fields.
     */
    private String outMusicPath = "";
    private String accompanyMusicPath = "";
    private String musicPath = "";

    // SDK 事件回调
    private ITMGContext.ITMGDelegate myDelegate = new ITMGContext.ITMGDelegate() {
        @Override
        public void OnEvent(ITMGContext.ITMG_MAIN_EVENT_TYPE type, Intent data) {

            // A missing result extra reads as 0, which every handler below treats as success.
            int err = data.getIntExtra("result",0);

            System.out.println("AAAATYPE:" + type + String.valueOf(err));
            switch (type) {

                case ITMG_MAIN_EVENT_TYPE_ENTER_ROOM:
                    // Only a successful entry turns the mic and speaker on, turns loopback off and
                    // applies the stored volumes. A failed entry only reports its error.
                    if( err == 0 ) {
                        mTMGContext.GetAudioCtrl().EnableMic(true);
                        mTMGContext.GetAudioCtrl().EnableSpeaker(true);
                        mTMGContext.GetAudioCtrl().EnableLoopBack(false);
                        mTMGContext.GetAudioEffectCtrl().SetAccompanyVolume(accompanyVolume);
                        mTMGContext.GetAudioCtrl().SetMicVolume(micVolume);
                    }
                    // Completes the callback that jsmethod_enterRoom's prepared reply left open.
                    jsEventCompleted(err);
                    break;
                case ITMG_MAIN_EVENT_TYPE_EXIT_ROOM:
                    jsEventCompleted(err);
                    break;
                case ITMG_MAIN_EVENT_TYPE_RECORD_COMPLETED:
                    // These completions go out as page events, not through a stored callback. The
                    // calls that started them already removed their callbacks, because they use
                    // jsEvenPrepared with execNext false.
                    jsSendEvent("gme_record_completed",err);
                    break;
                case ITMG_MAIN_EVENT_TYPE_RECORD_PREVIEW_COMPLETED:
                    jsSendEvent("gme_preview_completed",err);
                    break;
                case ITMG_MAIN_EVENT_TYPE_RECORD_MIX_COMPLETED:
                    jsSendEvent("gme_mixed_completed",err);
                    break;
                case ITMG_MAIN_EVENT_TYPE_CHANGE_ROOM_TYPE:
                    jsEventCompleted(err);
                    break;
                default:
                    break;
            }
        }
    };

    public GmeModule(UZWebView webView) {
        super(webView);
    }

    /**
     * Shows the page's msg parameter as a short toast and sends no reply.
     */
    public void jsmethod_demoTest(UZModuleContext moduleContext) {
        String msg = moduleContext.optString("msg");
        Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * 初始化
     */
    public void jsmethod_init(UZModuleContext moduleContext) {

        moduleJsCallback = moduleContext;
        mHandler = new Handler();
        String appId = getFeatureValue("gme","mAppId");
        // An empty feature value reads as 0 (code 1 below). Integer.valueOf throws
        // NumberFormatException on a non-numeric one. The parse runs before the try, so this case
        // never reports code 2.
        mAppId = "".equals(appId) ? 0 : Integer.valueOf(appId);
        mAppKey = getFeatureValue("gme","mAppKey");

        // Code 1 means the feature config lacks the id or the key. The callback stays registered
        // because deleteJsFunction is false.
        if( mAppId == 0 || "".equals(mAppKey) ) {
            jsError("system config is empty",1, false );
            return;
        }

        try {
            // Instance creation, Init with the id and mUserId, and delegate registration run in
            // this order. An exception in any of them, or in the poll helper, reports code 2.
            mTMGContext = ITMGContext.GetInstance(context());
            mTMGContext.Init(String.valueOf(mAppId), mUserId);
            mTMGContext.SetTMGDelegate(myDelegate);

            EnginePollHelper.createEnginePollHelper();

            // Success is also sent with deleteJsFunction false, so the init callback is not
            // removed.
            jsSuccess("success", false);
        } catch(Exception e) {
            jsError("has init exception", 2, false);
        }
    }

    /**
     * 进入房间
     */
    public void jsmethod_enterRoom( UZModuleContext moduleContext ) {

        // The same context becomes both the immediate reply target and the target of the later
        // ENTER_ROOM event.
        moduleJsCallback = roomJsCallback = moduleContext;

        // These locals hide the mUserId and mRoomId fields, which keep their values. Only the
        // locals feed the auth buffer and EnterRoom.
        String mUserId = moduleContext.optString("mUserId");
        String mRoomId = moduleContext.optString("mRoomId");
        int mAudioType = Integer.valueOf(moduleContext.optString("mAudioType"));
        int mAccompanyVolume = Integer.valueOf(moduleContext.optString("accompanyVolume"));
        // The mic volume is read from the key macVolume.
        int mMicVolume = Integer.valueOf(moduleContext.optString("macVolume"));

        // The range checks run before the config checks, so accepted values are stored even when
        // the call then fails. A volume of 0 or above 200 keeps the old value; e.g.
        // accompanyVolume 0 leaves 100.
        if( mAudioType > 0 && mAudioType <= 3 ) {
            roomAudioType = mAudioType;
        }
        if( mAccompanyVolume > 0 && mAccompanyVolume <= 200) {
            accompanyVolume = mAccompanyVolume;
        }
        if( mMicVolume > 0 && mMicVolume <= 200 ) {
            micVolume = mMicVolume;
        }

        if( mAppId == 0 || "".equals(mAppKey) ) {
            jsError("system config is empty",1 , true );
            return;
        }
        // Code 3 is for an empty user or room id from the page.
        if( "".equals(mUserId) || "".equals(mRoomId) ) {
            jsError("javascript param is empty", 3, true);
            return;
        }

        // The auth buffer is built from the app id, room, user and app key. EnterRoom's return
        // value is reported now as the prepared step, and the outcome of the entry comes later
        // through ENTER_ROOM.
        byte[] authbuff = AuthBuffer.getInstance().genAuthBuffer(mAppId, mRoomId, mUserId, mAppKey);
        int result = mTMGContext.EnterRoom(mRoomId, roomAudioType, authbuff);

        System.out.println("AAAAEnterRoom:" + String.valueOf(result));
        jsEvenPrepared(result, true);
    }

    /**
     * 离开房间
     */
    public void jsmethod_exitRoom( UZModuleContext moduleContext ) {

        moduleJsCallback = roomJsCallback = moduleContext;

        // Needs a prior init. The result is the prepared step, and the EXIT_ROOM event completes
        // the call.
        int result = mTMGContext.ExitRoom();

        System.out.println("AAAAExisitRoom:" + String.valueOf(result));
        jsEvenPrepared(result, true );
    }

    /**
     * 开始录制音频
     */
    public void jsmethod_startRecord(UZModuleContext moduleContext) {

        moduleJsCallback = moduleContext;

        outMusicPath = moduleContext.optString("out_muisc_path");
        accompanyMusicPath = moduleContext.optString("accompany_music_path");
        musicPath = moduleContext.optString("music_path");

        outMusicPath = makeRealPath(outMusicPath);
        accompanyMusicPath = makeRealPath(accompanyMusicPath);
        musicPath = makeRealPath(musicPath);

        int result = ITMGAudioRecordCtrl.GetInstance().StartRecord(1, outMusicPath, accompanyMusicPath, accompanyMusicPath);
        // With execNext false the callback is removed after this single reply, whether the result
        // is success or error.
        jsEvenPrepared(result, false );
    }

    /**
     * 切换背景音乐
     */
    public void jsmethod_switchAccompany(UZModuleContext moduleContext) {
        moduleJsCallback = moduleContext;

        String myAccompanyMusicPath;

        // Type 1 selects musicPath and any other value selects accompanyMusicPath. Both come from
        // the last startRecord call.
        if( moduleContext.optInt("type") == 1 ) {
            myAccompanyMusicPath = musicPath;
        } else {
            myAccompanyMusicPath = accompanyMusicPath;
        }

        int result = ITMGAudioRecordCtrl.GetInstance().SetAccompanyFile(myAccompanyMusicPath);
        jsEvenPrepared(result, false);
    }

    /**
     * 停止录制音频
     */
    public void jsmethod_stopRecord( UZModuleContext moduleContext ) {
        moduleJsCallback = moduleContext;

        int result = ITMGAudioRecordCtrl.GetInstance().StopRecord();

        jsEvenPrepared(result,false);
    }

    /**
     * 开始预览录制音频
     */
    public void jsmethod_startPreview( UZModuleContext moduleContext ) {
        moduleJsCallback = moduleContext;

        int result = ITMGAudioRecordCtrl.GetInstance().StartPreview();

        System.out.println("AAAAPreview:" + String.valueOf(result));
        jsEvenPrepared(result,false);
    }

    /**
     * 停止预览录制音频
     */
    public void jsmethod_stopPreview( UZModuleContext moduleContext ) {
        moduleJsCallback = moduleContext;

        int result = ITMGAudioRecordCtrl.GetInstance().StopPreview();

        jsEvenPrepared(result,false);
    }

    /**
     * 合成录音文件
     */
    public void jsmethod_finish( UZModuleContext moduleContext ) {
        moduleJsCallback = moduleContext;

        // The end of the mix arrives later as the gme_mixed_completed page event.
        int result = ITMGAudioRecordCtrl.GetInstance().MixRecordFile(true);

        System.out.println("AAAAMixRecordFile:" + String.valueOf(result));
        jsEvenPrepared(result,false);
    }

    /**
     * 修改音效
     */
    public void jsmethod_changeKaraokeType( UZModuleContext moduleContext ) {
        moduleJsCallback = moduleContext;

        int result = ITMGAudioRecordCtrl.GetInstance().SetRecordKaraokeType(moduleContext.optInt("type"));
        jsEvenPrepared(result,false);
    }

    /**
     * 获取歌曲总时间
     */
    public void jsmethod_getAccompanyTotalTimeByMs( UZModuleContext moduleContext ) {
        moduleJsCallback = moduleContext;

        int result = ITMGAudioRecordCtrl.GetInstance().GetAccompanyTotalTimeByMs();

        // The SDK value travels in msg as a string while code stays 0; e.g. a result of 215000
        // arrives as msg "215000".
        jsSuccess(String.valueOf(result),true);
    }

    /**
     * 获取录制时间戳
     */
    public void jsmethod_getPreviewTimeByMs( UZModuleContext moduleContext ) {
        moduleJsCallback = moduleContext;

        int result = ITMGAudioRecordCtrl.GetInstance().GetRecordTimeByMs();

        jsSuccess(String.valueOf(result),true);
    }

    /**
     * 修改房间类型
     */
    public void jsmethod_changeRoomType( UZModuleContext moduleContext ) {
        moduleJsCallback = roomJsCallback = moduleContext;

        int mAudioType = Integer.valueOf(moduleContext.optString("mAudioType"));

        if( mAudioType > 0 && mAudioType <= 3 ) {
            roomAudioType = mAudioType;
        }

        // ChangeRoomType's return value is not read. The prepared reply always uses code 0 and
        // keeps the callback open for the CHANGE_ROOM_TYPE event.
        mTMGContext.GetRoom().ChangeRoomType(roomAudioType);

        jsEvenPrepared(0, true);
    }

    /**
     * 暂停录制
     */
    public void jsmethod_pauseRecord(UZModuleContext moduleContext) {
        moduleJsCallback = moduleContext;

        int result = ITMGAudioRecordCtrl.GetInstance().PauseRecord();

        // Here, as in the other direct-result methods, the SDK result goes in msg. So a nonzero
        // result still replies through success with code 0.
        jsSuccess(String.valueOf(result),true);
    }

    /**
     * 继续录制
     */
    public void jsmethod_resumeRecord(UZModuleContext moduleContext) {
        moduleJsCallback = moduleContext;

        int result = ITMGAudioRecordCtrl.GetInstance().ResumeRecord();

        jsSuccess(String.valueOf(result),true);
    }

    /**
     * 移动录制时间戳
     */
    public void jsmethod_setRecordTimeByMs( UZModuleContext moduleContext ) {
        moduleJsCallback = moduleContext;

        int timeMs = Integer.valueOf(moduleContext.optString("timeMs"));
        int timePlayMs = Integer.valueOf(moduleContext.optString("timePlayMs"));

        // A timeMs of 0 is refused, and jsError turns code 0 into 1. SetRecordTimeByMs receives
        // timePlayMs first and timeMs second.
        if( timeMs == 0 ) {
            jsError("param miss",0,true);
        } else {
            int result = ITMGAudioRecordCtrl.GetInstance().SetRecordTimeByMs(timePlayMs,timeMs);

            jsSuccess(String.valueOf(result),true);
        }

    }

    public void jsmethod_pausePreview(UZModuleContext moduleContext) {
        moduleJsCallback = moduleContext;

        int result = ITMGAudioRecordCtrl.GetInstance().PausePreview();

        jsSuccess(String.valueOf(result),true);
    }

    public void jsmethod_resumePreview(UZModuleContext moduleContext) {
        moduleJsCallback = moduleContext;

        int result = ITMGAudioRecordCtrl.GetInstance().ResumePreview();

        jsSuccess(String.valueOf(result),true);
    }

    public void jsmethod_setPreviewTimeByMs( UZModuleContext moduleContext ) {
        moduleJsCallback = moduleContext;

        // Only timeMs is read. A value of 0 is refused with code 1, and any other value goes to
        // the SDK unchecked.
        int timeMs = Integer.valueOf(moduleContext.optString("timeMs"));

        if( timeMs == 0 ) {
            jsError("param miss",0,true);
        } else {
            int result = ITMGAudioRecordCtrl.GetInstance().SetPreviewTimeByMs(timeMs);

            jsSuccess(String.valueOf(result),true);
        }
    }

    /**
     * 伴奏音量控制
     */
    public void jsmethod_setAccompanyVolume(UZModuleContext moduleContext) {
        moduleJsCallback = moduleContext;

        int volume = Integer.valueOf(moduleContext.optString("volume"));
        // Unlike in enterRoom, 0 is allowed here. Out-of-range values reset to 100 rather than
        // keep the previous one; e.g. 250 becomes 100.
        if( volume > 200 || volume < 0 ) {
            accompanyVolume = 100;
        } else {
            accompanyVolume = volume;
        }

        int result = mTMGContext.GetAudioEffectCtrl().SetAccompanyVolume(accompanyVolume);

        jsSuccess(String.valueOf(result),true);
    }

    public void jsmethod_getAccompanyVolume(UZModuleContext moduleContext) {
        moduleJsCallback = moduleContext;

        // The SDK's current value is returned in msg. The stored field is not consulted.
        int result = mTMGContext.GetAudioEffectCtrl().GetAccompanyVolume();

        jsSuccess(String.valueOf(result),true);
    }

    public void jsmethod_setMicVolume(UZModuleContext moduleContext) {
        moduleJsCallback = moduleContext;

        int volume = Integer.valueOf(moduleContext.optString("volume"));
        // Same rule as the accompany volume: 0 to 200 is kept, and anything else becomes 100.
        if( volume > 200 || volume < 0 ) {
            micVolume = 100;
        } else {
            micVolume = volume;
        }

        int result = mTMGContext.GetAudioCtrl().SetMicVolume(micVolume);

        jsSuccess(String.valueOf(result),true);
    }

    public void jsmethod_getMicVolume(UZModuleContext moduleContext) {
        moduleJsCallback = moduleContext;

        int result = mTMGContext.GetAudioCtrl().GetMicVolume();

        jsSuccess(String.valueOf(result),true);
    }

    /**
     * 微调伴奏时间
     */
    public void jsmethod_adjustAudioTimeByMs( UZModuleContext moduleContext ) {
        moduleJsCallback = moduleContext;

        int timeMs = Integer.valueOf(moduleContext.optString("timeMs"));

        // A shift of 0 is refused as a missing param. Other values, negatives included, go to the
        // SDK unchecked.
        if( timeMs == 0 ) {
            jsError("param miss",0,true);
        } else {
            int result = ITMGAudioRecordCtrl.GetInstance().AdjustAudioTimeByMs(timeMs);

            jsSuccess(String.valueOf(result),true);
        }
    }

    /**
     * 微调伴奏和录音权重
     */
    public void jsmethod_setMixWeights( UZModuleContext moduleContext ) {
        moduleJsCallback = moduleContext;

        float mic = Float.valueOf(moduleContext.optString("mic"));
        float acc = Float.valueOf(moduleContext.optString("acc"));

        // Each weight outside 0 to 2 falls back to 1.0 on its own; e.g. mic 2.5 and acc 0.8 are
        // sent as 1.0 and 0.8.
        if( mic > 2.0f || mic < 0 ) {
            mic = 1.0f;
        }

        if( acc > 2.0f || acc < 0 ) {
            acc = 1.0f;
        }

        int result = ITMGAudioRecordCtrl.GetInstance().SetMixWeights(mic , acc);
        jsSuccess(String.valueOf(result),true);
    }

    public void jsmethod_getMicLevel(UZModuleContext moduleContext) {
        moduleJsCallback = moduleContext;

        int result = mTMGContext.GetAudioCtrl().GetMicLevel();

        jsSuccess(String.valueOf(result), true);
    }

    public void jsmethod_config( UZModuleContext moduleContext ) {
        moduleJsCallback = moduleContext;

        int enableMic = Integer.valueOf(moduleContext.optString("enableMic"));
        int enableSpeaker = Integer.valueOf(moduleContext.optString("enableSpeaker"));
        int enableLoopBack = Integer.valueOf(moduleContext.optString("enableLoopBack"));

        // For each switch, 1 turns it on, 2 turns it off, and any other number leaves it
        // unchanged.
        if( enableMic == 1 ) {
            mTMGContext.GetAudioCtrl().EnableMic(true);
        } else if( enableMic == 2 ) {
            mTMGContext.GetAudioCtrl().EnableMic(false);
        }

        if( enableSpeaker == 1 ) {
            mTMGContext.GetAudioCtrl().EnableSpeaker(true);
        } else if( enableSpeaker == 2 ) {
            mTMGContext.GetAudioCtrl().EnableSpeaker(false);
        }

        System.out.println("AAAAenableLoopBack:"+enableLoopBack);
        if( enableLoopBack == 1 ) {
            System.out.println("AAAAenableLoopBack1");
            mTMGContext.GetAudioCtrl().EnableLoopBack(true);
        } else if( enableLoopBack == 2 ) {
            System.out.println("AAAAenableLoopBack2");
            mTMGContext.GetAudioCtrl().EnableLoopBack(false);
        }

        jsSuccess("ok", true);
    }

    //**************************************************************************************************
    //**************************************************************************************************
    //                                    各种反馈
    //**************************************************************************************************
    //**************************************************************************************************
    private void jsEvenPrepared( int code, boolean execNext ) {
        // Reports a synchronous SDK result. A success with execNext true keeps the callback
        // registered so jsEventCompleted can answer it again, and with false the callback is
        // removed. A nonzero code goes to jsError and removes the callback.
        if( code == 0 ) {
            if( execNext ) {
                jsSuccess("EventPrepared", false);
            } else {
                jsSuccess("EventPrepared", true);
            }

        } else {
            jsError("PreparedError", code, true);
        }
        return;
    }

    private void jsEventCompleted( int code ) {
        // Restores the room call's context first, because any jsmethod_ run between the room call
        // and its event has replaced moduleJsCallback. The callback is removed after this final
        // answer.
        moduleJsCallback = roomJsCallback;
        if( code == 0 ) {
            jsSuccess("EventCompleted", true);
        } else {
            jsError("EventError",code, true);
        }
        return;
    }

    /**
     * Carries the SDK result as "code" and the event name as "event". This does not touch
     * moduleJsCallback.
     */
    private void jsSendEvent( String evt,int result ) {

        JSONObject ret = new JSONObject();
        try {
            ret.put("code", result);
            ret.put("event", evt);

            sendEventToHtml5(evt, ret);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every success reply carries code 0 and the given msg. deleteJsFunction decides whether the
     * page callback stays registered for further replies.
     */
    private void jsSuccess(String msg, boolean  deleteJsFunction) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("code", 0);
            ret.put("msg", msg);

            // Replies go to whatever moduleJsCallback holds at this moment, which the caller must
            // have set.
            moduleJsCallback.success(ret, deleteJsFunction);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void jsError(String msg, int code, boolean  deleteJsFunction) {

        // Code 0 marks success, so an error given code 0 is sent as 1. The param miss errors above
        // rely on this mapping.
        if( code == 0 ) code = 1;

        JSONObject ret = new JSONObject();
        try {
            ret.put("code", code);
            ret.put("msg", msg);

            moduleJsCallback.error(ret, deleteJsFunction);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


}
