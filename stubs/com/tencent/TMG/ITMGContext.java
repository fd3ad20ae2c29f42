// Stand-in for the voice SDK's engine: one per process. Its room stands for the voice server and its audio
// controls for the phone's devices; events reach the delegate only through Poll(), on the thread that polls.
package com.tencent.TMG;

import android.content.Context;
import android.content.Intent;

import com.tencent.TMG.advance.ITMGAudioRecordCtrl;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;

/**
 * Init ignores openId in this stub, unlike the SDK, which keeps it as the user's identity in the
 * voice room.
 */
public class ITMGContext {

    public enum ITMG_MAIN_EVENT_TYPE {
        ITMG_MAIN_EVENT_TYPE_ENTER_ROOM,
        ITMG_MAIN_EVENT_TYPE_EXIT_ROOM,
        ITMG_MAIN_EVENT_TYPE_CHANGE_ROOM_TYPE,
        ITMG_MAIN_EVENT_TYPE_RECORD_COMPLETED,
        ITMG_MAIN_EVENT_TYPE_RECORD_PREVIEW_COMPLETED,
        ITMG_MAIN_EVENT_TYPE_RECORD_MIX_COMPLETED
    }

    public interface ITMGDelegate {
        void OnEvent(ITMG_MAIN_EVENT_TYPE type, Intent data);
    }

    public static final int ERR_STATE = 1001;
    public static final int ERR_PARAM = 1004;
    public static final int ERR_AUTH = 7015;

    private static final ITMGContext sContext = new ITMGContext();

    private final ArrayDeque<Intent> mEvents = new ArrayDeque<>();
    private ITMGDelegate mDelegate;
    private String mAppId;
    private String mRoomId;
    private boolean mMic;
    private int mMicVolume;
    private int mAccompanyVolume;

    public static ITMGContext GetInstance(Context context) {
        return sContext;
    }

    public int Init(String appId, String openId) {
        mAppId = appId;
        mRoomId = null;
        mEvents.clear();
        mMic = false;
        mMicVolume = 100;
        mAccompanyVolume = 100;
        ITMGAudioRecordCtrl.reset();
        return 0;
    }

    public int SetTMGDelegate(ITMGDelegate delegate) {
        mDelegate = delegate;
        return 0;
    }

    public int Poll() {
        ITMGAudioRecordCtrl.GetInstance().poll();
        for (Intent event; (event = mEvents.poll()) != null; ) {
            if (mDelegate != null) {
                mDelegate.OnEvent(ITMG_MAIN_EVENT_TYPE.valueOf(event.getAction()), event);
            }
        }
        return 0;
    }

    /** Queues an event for the next Poll(). */
    public void post(ITMG_MAIN_EVENT_TYPE type, int result) {
        mEvents.add(new Intent(type.name()).putExtra("result", result));
    }

    /** What the mic hears: the WAV named by the setting gme.mic; null while the mic is off or without it. */
    public ITMGAudioRecordCtrl.Pcm micInput() {
        return mMic ? ITMGAudioRecordCtrl.Pcm.read(System.getProperty("gme.mic")) : null;
    }

    /** The auth buffer must name the Init app id and this room (see AuthBuffer). */
    public int EnterRoom(String roomId, int roomType, byte[] authBuffer) {
        if (mAppId == null) {
            return ERR_STATE;
        }
        String[] names = new String(authBuffer, StandardCharsets.UTF_8).split("\n");
        boolean ok = names.length > 1 && names[0].equals(mAppId) && names[1].equals(roomId);
        mRoomId = ok ? roomId : null;
        post(ITMG_MAIN_EVENT_TYPE.ITMG_MAIN_EVENT_TYPE_ENTER_ROOM, ok ? 0 : ERR_AUTH);
        return 0;
    }

    public int ExitRoom() {
        if (mRoomId == null) {
            return ERR_STATE;
        }
        mRoomId = null;
        post(ITMG_MAIN_EVENT_TYPE.ITMG_MAIN_EVENT_TYPE_EXIT_ROOM, 0);
        return 0;
    }

    public ITMGRoom GetRoom() {
        return new ITMGRoom();
    }

    public ITMGAudioCtrl GetAudioCtrl() {
        return new ITMGAudioCtrl();
    }

    public ITMGAudioEffectCtrl GetAudioEffectCtrl() {
        return new ITMGAudioEffectCtrl();
    }

    public class ITMGRoom {
        public int ChangeRoomType(int roomType) {
            if (mRoomId == null || roomType < 1 || roomType > 3) {
                return ERR_PARAM;
            }
            post(ITMG_MAIN_EVENT_TYPE.ITMG_MAIN_EVENT_TYPE_CHANGE_ROOM_TYPE, 0);
            return 0;
        }
    }

    public class ITMGAudioCtrl {
        public int EnableMic(boolean enable) {
            mMic = enable;
            return 0;
        }

        /**
         * The argument is ignored and nothing is played in this stub, unlike the SDK, where this
         * opens or closes the speaker device.
         */
        public int EnableSpeaker(boolean enable) {
            return 0;
        }

        /**
         * The argument is ignored in this stub, unlike the SDK, where this turns in-ear monitoring
         * of the mic on or off.
         */
        public int EnableLoopBack(boolean enable) {
            return 0;
        }

        public int SetMicVolume(int volume) {
            if (volume < 0 || volume > 200) {
                return ERR_PARAM;
            }
            mMicVolume = volume;
            return 0;
        }

        public int GetMicVolume() {
            return mMicVolume;
        }

        /** The input's peak as 0..100, scaled by the mic volume and capped at 100. */
        public int GetMicLevel() {
            ITMGAudioRecordCtrl.Pcm in = micInput();
            return in == null ? 0 : Math.min(100, in.peak() * mMicVolume / 32767);
        }
    }

    public class ITMGAudioEffectCtrl {
        public int SetAccompanyVolume(int volume) {
            if (volume < 0 || volume > 200) {
                return ERR_PARAM;
            }
            mAccompanyVolume = volume;
            return 0;
        }

        public int GetAccompanyVolume() {
            return mAccompanyVolume;
        }
    }
}
