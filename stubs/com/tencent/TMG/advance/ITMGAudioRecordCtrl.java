// Stand-in for the voice SDK's karaoke recorder, real on 16-bit PCM WAV: a take of what the mic hears over the
// accompaniment is previewed and mixed with it into a WAV. No voice effect is rendered.
package com.tencent.TMG.advance;

import android.os.SystemClock;

import com.tencent.TMG.ITMGContext;
import com.tencent.TMG.ITMGContext.ITMG_MAIN_EVENT_TYPE;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public class ITMGAudioRecordCtrl {

    private static ITMGAudioRecordCtrl sInstance = new ITMGAudioRecordCtrl();

    private Pcm mAccompany;
    private String mOutFile;
    private boolean mRecording;
    private boolean mPreviewing;
    /** The finished take: its length in ms (-1 for none) and its voice (null for silence). */
    private long mTakeMs = -1;
    private Pcm mVoice;
    private Head mRecordHead = new Head();
    private Head mPreviewHead = new Head();
    private int mPlayMs;
    private int mRecordMs;
    private int mAdjustMs;
    private float mMicWeight = 1;
    private float mAccompanyWeight = 1;
    private int mKaraokeType;

    public static ITMGAudioRecordCtrl GetInstance() {
        return sInstance;
    }

    /** ITMGContext.Init starts the recorder afresh. */
    public static void reset() {
        sInstance = new ITMGAudioRecordCtrl();
    }

    /**
     * No accompaniment is played here, and type and accPlayFile are ignored, unlike the SDK, which
     * plays accPlayFile to the singer while recording.
     */
    public int StartRecord(int type, String dstFile, String accMixFile, String accPlayFile) {
        if (SetAccompanyFile(accMixFile) != 0) {
            return ITMGContext.ERR_PARAM;
        }
        mOutFile = dstFile;
        mRecording = true;
        mPreviewing = false;
        mTakeMs = -1;
        mPlayMs = 0;
        mRecordMs = 0;
        mRecordHead = new Head();
        mRecordHead.run(true);
        mPreviewHead = new Head();
        return 0;
    }

    public int PauseRecord() {
        return mRecordHead.run(mRecording, false);
    }

    public int ResumeRecord() {
        return mRecordHead.run(mRecording, true);
    }

    public int StopRecord() {
        if (!mRecording) {
            return ITMGContext.ERR_STATE;
        }
        mRecordHead.run(false);
        mRecording = false;
        mTakeMs = mRecordHead.now();
        // The take's voice is the mic's WAV as read at the moment of stopping, not audio captured
        // over the take as the SDK records it.
        mVoice = ITMGContext.GetInstance(null).micInput();
        ITMGContext.GetInstance(null).post(ITMG_MAIN_EVENT_TYPE.ITMG_MAIN_EVENT_TYPE_RECORD_COMPLETED, 0);
        return 0;
    }

    public int GetRecordTimeByMs() {
        return (int) (mRecording ? mRecordHead : mPreviewHead).now();
    }

    public int SetRecordTimeByMs(int playMs, int recordMs) {
        mPlayMs = playMs;
        mRecordMs = recordMs;
        mRecordHead.set(recordMs);
        return 0;
    }

    public int SetAccompanyFile(String file) {
        Pcm accompany = Pcm.read(file);
        if (accompany == null) {
            return ITMGContext.ERR_PARAM;
        }
        mAccompany = accompany;
        return 0;
    }

    public int GetAccompanyTotalTimeByMs() {
        return mAccompany == null ? 0 : (int) mAccompany.ms();
    }

    public int StartPreview() {
        if (mTakeMs < 0) {
            return ITMGContext.ERR_STATE;
        }
        mPreviewing = true;
        mPreviewHead.run(true);
        return 0;
    }

    public int PausePreview() {
        return mPreviewHead.run(mPreviewing, false);
    }

    public int ResumePreview() {
        return mPreviewHead.run(mPreviewing, true);
    }

    public int StopPreview() {
        int result = mPreviewHead.run(mPreviewing, false);
        mPreviewing = false;
        return result;
    }

    public int SetPreviewTimeByMs(int timeMs) {
        mPreviewHead.set(timeMs);
        return 0;
    }

    /** Called by ITMGContext.Poll(): completes a preview at the take's end. */
    public void poll() {
        if (mPreviewing && mPreviewHead.now() >= mTakeMs) {
            StopPreview();
            mPreviewHead.set(mTakeMs);
            ITMGContext.GetInstance(null).post(ITMG_MAIN_EVENT_TYPE.ITMG_MAIN_EVENT_TYPE_RECORD_PREVIEW_COMPLETED, 0);
        }
    }

    public int AdjustAudioTimeByMs(int timeMs) {
        mAdjustMs = timeMs;
        return 0;
    }

    public int SetMixWeights(float mic, float acc) {
        mMicWeight = mic;
        mAccompanyWeight = acc;
        return 0;
    }

    public int SetRecordKaraokeType(int type) {
        if (type < 0) {
            return ITMGContext.ERR_PARAM;
        }
        mKaraokeType = type;
        return 0;
    }

    /** Voice x mic weight + accompaniment x acc weight, the accompaniment shifted by play - record - adjust. */
    public int MixRecordFile(boolean mix) {
        if (mTakeMs < 0 || mRecording) {
            return ITMGContext.ERR_STATE;
        }
        AudioFormat format = mAccompany.format;
        int channels = format.getChannels();
        int rate = (int) format.getSampleRate();
        int frames = (int) (mTakeMs * rate / 1000);
        long shift = (mPlayMs - mRecordMs - mAdjustMs) * (long) rate / 1000;
        ByteBuffer out = ByteBuffer.allocate(frames * channels * 2)
                .order(format.isBigEndian() ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < frames; i++) {
            for (int c = 0; c < channels; c++) {
                float voice = mVoice == null ? 0 : mVoice.at(i, rate, c) * mMicWeight;
                int v = Math.round(voice + mAccompany.at(i + shift, rate, c) * mAccompanyWeight);
                out.putShort((short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, v)));
            }
        }
        int result = 0;
        try {
            AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(out.array()), format, frames),
                    AudioFileFormat.Type.WAVE, new File(mOutFile));
        } catch (IOException e) {
            result = ITMGContext.ERR_STATE;
        }
        ITMGContext.GetInstance(null).post(ITMG_MAIN_EVENT_TYPE.ITMG_MAIN_EVENT_TYPE_RECORD_MIX_COMPLETED, result);
        return 0;
    }

    /** A play head in ms that moves with the clock while it runs. */
    private static class Head {
        private long mPos;
        private long mSince = -1;

        long now() {
            return mSince < 0 ? mPos : mPos + SystemClock.uptimeMillis() - mSince;
        }

        void run(boolean running) {
            mPos = now();
            mSince = running ? SystemClock.uptimeMillis() : -1;
        }

        /** Pause or resume, when allowed. */
        int run(boolean allowed, boolean running) {
            if (!allowed) {
                return ITMGContext.ERR_STATE;
            }
            run(running);
            return 0;
        }

        void set(long pos) {
            mPos = pos;
            if (mSince >= 0) {
                mSince = SystemClock.uptimeMillis();
            }
        }
    }

    /** 16-bit PCM audio: its format and its interleaved samples. */
    public static class Pcm {
        final AudioFormat format;
        private final short[] mSamples;

        private Pcm(AudioFormat format, short[] samples) {
            this.format = format;
            mSamples = samples;
        }

        /** Null when the file can't be read as 16-bit PCM WAV. */
        public static Pcm read(String path) {
            try (AudioInputStream in = AudioSystem.getAudioInputStream(new File(path))) {
                AudioFormat format = in.getFormat();
                if (format.getEncoding() != AudioFormat.Encoding.PCM_SIGNED || format.getSampleSizeInBits() != 16) {
                    return null;
                }
                short[] samples = new short[(int) in.getFrameLength() * format.getChannels()];
                ByteBuffer.wrap(in.readAllBytes())
                        .order(format.isBigEndian() ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN)
                        .asShortBuffer().get(samples);
                return new Pcm(format, samples);
            } catch (Exception e) {
                return null;
            }
        }

        long ms() {
            return mSamples.length / format.getChannels() * 1000L / (long) format.getSampleRate();
        }

        /** The sample of channel c (the last one a mono input has) at frame i of the rate; 0 outside the audio. */
        int at(long i, int rate, int c) {
            int channels = format.getChannels();
            long frame = Math.floorDiv(i * (long) format.getSampleRate(), rate);
            long at = frame * channels + Math.min(c, channels - 1);
            return frame < 0 || at >= mSamples.length ? 0 : mSamples[(int) at];
        }

        public int peak() {
            int peak = 0;
            for (short s : mSamples) {
                peak = Math.max(peak, Math.abs(s));
            }
            return peak;
        }
    }
}
