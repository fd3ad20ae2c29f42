/*
 * Keeps one self-reposting main-looper task that calls the SDK context's Poll() every 33 ms, so
 * queued SDK events reach the delegate on the main thread.
 */
package com.dorrobex.modulegme;

import android.os.Handler;
import android.os.Looper;

import com.tencent.TMG.ITMGContext;

/**
 * Runs the SDK's Poll() on the main thread again and again, so that its events reach the delegate that init set.
 */
public class EnginePollHelper implements Runnable {

    private static final int POLL_INTERVAL_MS = 33;

    private static final EnginePollHelper sHelper = new EnginePollHelper();

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Starts polling; called again (init again), it leaves polling running once.
     */
    public static void createEnginePollHelper() {
        // Each run reposts itself, so without this removal a second start would add a second chain
        // polling alongside the first.
        sHelper.mHandler.removeCallbacks(sHelper);
        sHelper.mHandler.post(sHelper);
    }

    @Override
    public void run() {
        ITMGContext.GetInstance(null).Poll();
        mHandler.postDelayed(this, POLL_INTERVAL_MS);
    }
}
