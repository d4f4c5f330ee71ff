/*
 * Waits out the recording start tone, then releases its ToneGenerator.
 */
package unnamed;

import android.media.ToneGenerator;

public final class BeepRunnable implements Runnable {
    public final ToneGenerator tone;

    public BeepRunnable(int mode, ToneGenerator tone) {
        this.tone = tone;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(200L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        tone.release();
    }
}
