/*
 * Drives SignalProcessor through resampling between 48 kHz and 8 kHz, voice activity detection,
 * echo cancellation of a rendered far end, and rendering on one thread while another frees and
 * renews the renderer. The helpers build little-endian 16-bit sine tones, pull out the amplitude
 * of one frequency, and sum a buffer's energy, and the tests judge results with these. Each test
 * takes an instance from getInstance(80, 8000, 48000) and calls destroy at the end.
 */
package com.smile.telephony.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

/** The desktop backend's use of SignalProcessor: 10 ms frames, 8 kHz inside, 48 kHz at the device. */
public class SignalProcessorTest {

    /**
     * The phase of sample i comes from start + i, so calls whose start grows by samples each time
     * continue one unbroken sine; an amplitude of 8000 stays well inside the short range.
     */
    static byte[] tone(double hz, int rate, int start, int samples) {
        byte[] b = new byte[samples * 2];
        for (int i = 0; i < samples; i++) {
            short s = (short) (8000 * Math.sin(2 * Math.PI * hz * (start + i) / rate));
            b[2 * i] = (byte) s;
            b[2 * i + 1] = (byte) (s >> 8);
        }
        return b;
    }

    /**
     * Rebuilds little-endian sample i: the low byte is masked so its sign does not spread into the
     * result, while the shifted high byte keeps its sign.
     */
    static short sample(byte[] b, int i) {
        return (short) (b[2 * i + 1] << 8 | b[2 * i] & 0xFF);
    }

    /** Amplitude of the hz component, from the correlation with a sine and a cosine. */
    static double amplitude(byte[] b, double hz, int rate) {
        // For a pure sine of amplitude A over whole cycles, hypot(re, im) is A*n/2, so doubling
        // and dividing by n gives back A.
        double re = 0, im = 0;
        int n = b.length / 2;
        for (int i = 0; i < n; i++) {
            re += sample(b, i) * Math.cos(2 * Math.PI * hz * i / rate);
            im += sample(b, i) * Math.sin(2 * Math.PI * hz * i / rate);
        }
        return 2 * Math.hypot(re, im) / n;
    }

    /**
     * A plain sum of squared samples, not normalised; callers divide by the sample count or
     * compare two sums.
     */
    static double energy(byte[] b) {
        double e = 0;
        for (int i = 0; i < b.length / 2; i++)
            e += sample(b, i) * sample(b, i);
        return e;
    }

    @Test
    public void resamplingTo8kHzAndBackKeepsATone() {
        // One instance per direction: each 10 ms frame of 480 samples at 48 kHz goes down to 80
        // samples (160 bytes) and back up to 960 bytes.
        SignalProcessor down = SignalProcessor.getInstance(80, 8000, 48000);
        SignalProcessor up = SignalProcessor.getInstance(80, 8000, 48000);
        down.setResampler(48000, 8000);
        up.setResampler(8000, 48000);
        byte[] narrow = new byte[160], wide = new byte[960];
        // Only the last frame left in wide is measured, after 19 earlier frames have passed
        // through both resamplers.
        for (int k = 0; k < 20; k++) {
            down.resample(tone(1000, 48000, k * 480, 480), narrow);
            up.resample(narrow, wide);
        }
        down.destroy();
        up.destroy();
        // The 1 kHz amplitude must be within 1000 of 8000, and the mean power must stay below 1.1
        // times A²/2, the mean power of a pure sine of amplitude A.
        assertEquals(8000, amplitude(wide, 1000, 48000), 1000);
        assertTrue(energy(wide) / 480 < 8000 * 8000 / 2 * 1.1);
    }

    @Test
    public void vadTellsAToneFromSilence() {
        SignalProcessor sp = SignalProcessor.getInstance(80, 8000, 48000);
        sp.setVAD(1);
        int voiced = 0, silentVoiced = 0;
        for (int k = 0; k < 100; k++)
            voiced += sp.process(tone(440, 8000, k * 80, 80));
        // after a hangover of a few frames, silence is told apart
        for (int k = 0; k < 100; k++)
            silentVoiced += sp.process(new byte[160]) * (k >= 50 ? 1 : 0);
        sp.destroy();
        // More than 90 of the 100 tone frames must be reported voiced.
        assertTrue(voiced > 90);
        assertEquals(0, silentVoiced);
    }

    @Test
    public void echoCancellationLowersTheFarEndInTheNearEnd() {
        SignalProcessor sp = SignalProcessor.getInstance(80, 8000, 48000);
        // The delay is in milliseconds; at 10 ms per 80-sample frame, 40 ms becomes a lag of 4
        // frames.
        int delay = 40;
        sp.setEchoCancellation(delay);
        Random random = new Random(1);
        byte[][] far = new byte[500][160];
        double in = 0, out = 0;
        for (int k = 0; k < far.length; k++) {
            random.nextBytes(far[k]);
            // Only the odd bytes, the high bytes, are shifted right by 3, which cuts the noise to
            // about one eighth of full scale; an arithmetic shift keeps the sign.
            for (int i = 1; i < 160; i += 2)
                far[k][i] >>= 3;
            sp.render(far[k]);
            // the speaker's sound reaches the microphone delay ms later, at half the level
            byte[] near = new byte[160];
            if (k >= delay / 10)
                for (int i = 0; i < 80; i++) {
                    short s = (short) (sample(far[k - delay / 10], i) / 2);
                    near[2 * i] = (byte) s;
                    near[2 * i + 1] = (byte) (s >> 8);
                }
            double before = energy(near);
            // process changes near in place, so its energy after the call is the echo left over.
            sp.process(near);
            // Frames 0 to 299 are left out of the sums, so only frames 300 to 499 count.
            if (k >= 300) {
                in += before;
                out += energy(near);
            }
        }
        sp.destroy();
        // out * 10 < in means an echo return loss of more than 10 dB.
        assertTrue("echo return loss " + 10 * Math.log10(in / out) + " dB", out * 10 < in);
    }

    /** The playback thread renders while the capture side frees and renews the renderer's array (a call ending). */
    @Test
    public void renderingWhileTheRendererIsRenewedDoesNotFault() throws Exception {
        SignalProcessor sp = SignalProcessor.getInstance(80, 8000, 48000);
        // The renewer thread runs removeGlobalReferences then initRenderer 20000 times while this
        // thread keeps calling myRender; the test passes if neither thread faults before the
        // renewer finishes.
        sp.initRenderer(160);
        Thread renewer = new Thread(() -> {
            for (int k = 0; k < 20000; k++) {
                sp.removeGlobalReferences();
                sp.initRenderer(160);
            }
        });
        renewer.start();
        byte[] frame = tone(440, 8000, 0, 80);
        while (renewer.isAlive())
            sp.myRender(frame);
        sp.destroy();
    }
}
