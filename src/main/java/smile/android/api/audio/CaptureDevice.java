/*
 * Records microphone audio on a dedicated thread, turns each 10 ms frame into 16-bit mono PCM
 * (downmixed, optionally amplified, and resampled when the device rate is not 8000 Hz), runs it
 * through a signal processor and writes it to the current output stream. The thread's capture
 * method opens the recorder through the static initAudioRecorder, builds the processor with
 * initSignalProcessor, then loops. startCapture and stopCapture only switch the loop between
 * sending and idling, closeCaptureLine ends it and frees the recorder, and restart swaps in a new
 * thread. The recorder, its audio effects and the saved audio mode are static, so all instances
 * share them.
 */
package smile.android.api.audio;

import android.Manifest;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.io.OutputStream;

import smile.android.api.client.ClientApplication;
import smile.android.api.client.ClientSingleton;

/**
 * Thread that captures audio from an audio input and writes the processed
 * data stream to the OutputStream set by startCapture. The thread is started
 * by the constructor; nothing is sent until startCapture is called.
 */
public class CaptureDevice implements Runnable
{
    private static String LOG_TAG = "CaptureDevice";
    /**
     * Static, so one recorder is shared by every instance; initAudioRecorder replaces it and
     * closeAudioRecorder releases it and sets it to null, which the capture loop treats as a
     * signal to stop.
     */
    private static AudioRecord audioRecorder;

    /**
     * Effects attached to the recorder's audio session; each stays null unless creating and
     * enabling it succeeded.
     */
    private static AcousticEchoCanceler echoCanceler;
    private static NoiseSuppressor noiseSuppressor;
    private static AutomaticGainControl automaticGainControl;
    /**
     * Audio mode to restore on close; initAudioRecorder saves the previous mode here before
     * switching to MODE_IN_COMMUNICATION, and sets -1 on devices where the switch is skipped.
     */
    private static int currentAudioMode = -1;

    /**
     * The loop runs only while this field still points at the running thread, so clearing or
     * replacing it makes an old thread leave its loop.
     */
    private volatile Thread thread;
    private volatile boolean recording = true;
    /**
     * Frame length in milliseconds; every buffer size and the idle pause derive from it.
     */
    private int frameTime = 10;
    /**
     * Bytes in one mono frame at the recorder rate, set by capture once the rate is known.
     */
    private int bufsize;

    private com.smile.telephony.audio.SignalProcessor spRecord;
    private AudioDevice audioDevice;
    /**
     * Volatile because other threads flip it through startCapture, stopCapture and
     * closeCaptureLine while the loop polls it.
     */
    private volatile boolean isCaptured = false;
    private OutputStream outputStream;
    /**
     * Shared by the capture loop and writeSamples; whichever creates it first decides the instance
     * both use.
     */
    private Resampler resamplerRecord = null;
    /**
     * Set when the processor was built without noise suppression and echo cancellation;
     * initSignalProcessor then keeps an existing processor instead of rebuilding it.
     */
    boolean hasNoSuppresion = false;
    /**
     * True while initSignalProcessor rebuilds spRecord, during which the loop skips calls into the
     * processor.
     */
    boolean initiating=false;

    /**
     * Starting the thread here means capture begins opening the recorder at once, before the
     * caller can call startCapture.
     */
    public CaptureDevice(AudioDevice audioDevice)
    {
        this.audioDevice = audioDevice;
        thread = new Thread(this);

        thread.start();

    }



    /**
     * Clearing recording ends the loop at its next check, and releasing the recorder makes a read
     * blocked in the loop fail, after which the loop stops. Always returns true.
     */
    public boolean closeCaptureLine()
    {
        // stop the main loop - audio thread
        recording = false;
        isCaptured = false;
        closeAudioRecorder();

        if (outputStream != null)
        {
            try
            {
                outputStream.flush();
            } catch (IOException e)
            {
                ClientApplication.errorToLog(e);
            }
            outputStream = null;
        }
        return true;
    }

    /**
     * The loop keeps running and the recorder stays open; the loop just idles in 10 ms pauses
     * until startCapture is called again.
     */
    public void stopCapture()
    {
        // Just stop sending the audio to the call...
        isCaptured = false;
        if (outputStream != null)
        {
            try
            {
                outputStream.flush();
            } catch (IOException e)
            {
                ClientApplication.errorToLog(e);
            }
            outputStream = null;
        }

    }

    /**
     * Clearing the field before interrupting makes the old loop fail its thread check, and join
     * waits until its cleanup (resampler and processor release) is done before a new thread starts
     * a fresh capture.
     */
    public void restart()
    {


        if (thread != null && thread.isAlive())
        {
            Thread old = thread;
            thread = null;
            old.interrupt();
            try
            {
                old.join();
            } catch (InterruptedException e)
            {
                // Restores the interrupt flag so the caller can still see it.
                Thread.currentThread().interrupt();
            }

        }


        // The new thread runs capture from the start, which reopens the recorder and rebuilds the
        // signal processor.
        thread = new Thread(this);
        thread.start();

    }


    /**
     * Static, so it also releases a recorder opened by another instance.
     */
    public static void closeAudioRecorder()
    {
        // Each effect is logged and released and its reference dropped; the recorder is stopped
        // and released below.
        if(echoCanceler!=null){
            Log.e(LOG_TAG, "closeAudioRecorder echoCanceler.hasControl(): "+echoCanceler.hasControl());
            echoCanceler.release();
            echoCanceler=null;
        }
        if(automaticGainControl!=null){
            Log.e(LOG_TAG, "closeAudioRecorder .hasControl(): "+automaticGainControl.hasControl());
            automaticGainControl.release();
            automaticGainControl=null;
        }
        if(noiseSuppressor!=null){
            Log.e(LOG_TAG, "closeAudioRecorder noiseSuppressor.hasControl(): "+noiseSuppressor.hasControl());
            noiseSuppressor.release();
            noiseSuppressor=null;
        }

        if (audioRecorder != null)
        {
            try
            {
                // stop is only valid while recording; any exception from it is ignored so the
                // release below still runs.
                if (audioRecorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    audioRecorder.stop();
                }
            }catch (Exception e){}

            if (audioRecorder != null)
            {
                audioRecorder.release();
                audioRecorder = null;
            }
        }
        toLog("CuptureDevice close audioRecorder 1=" + audioRecorder);
        // Puts back the mode saved in currentAudioMode by initAudioRecorder.
        AudioManager audioManager = (AudioManager) ClientSingleton
                .getClassSingleton().getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(currentAudioMode);

    }

    /**
     * The stream is assigned before the volatile flag is set, so a loop that sees isCaptured true
     * also sees this stream.
     */
    public void startCapture(OutputStream outputStream)
    {
        this.outputStream = outputStream;
        isCaptured = true;
    }

    /**
     * Runs on the capture thread: setup, then a per-frame loop that reads, converts and writes
     * audio, and finally a cleanup of the resampler and processor. Any setup failure returns
     * before the loop.
     */
    private void capture()
    {
        byte[] data = null;
        byte buffer[] = null;
        boolean isVad = false;
        try
        {
            // Opening the recorder also sets AudioDevice.currentRecorderSampleRate, which the
            // sizes below depend on.
            initAudioRecorder();
            recording = true;

            // Reset so the initSignalProcessor call below builds a new processor rather than
            // keeping an old one.
            hasNoSuppresion = false;

            // Raises this thread's scheduling priority to the level Android provides for audio
            // work.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);



            int fs = AudioDevice.currentRecorderSampleRate;
            // Samples per millisecond, used here only for the log line below.
            int samples = (int) (fs / 1000.0f);
            // Bytes per frame for 16-bit mono: frameTime ms × 16 bits × samples per second ÷ 8000.
            // At 16000 Hz that is 320 bytes (160 samples); at 44100 Hz 882 bytes (441 samples,
            // 10 ms), which the resampler turns into exactly 80 samples at 8 kHz.
            bufsize = frameTime * 16 * fs / 8000;
            buffer = new byte[bufsize];
            byte buffer2[] = new byte[bufsize];
            // 160 bytes: one 10 ms frame of 16-bit samples at 8 kHz, the buffer the processor
            // resamples into.
            data = new byte[frameTime * 16];

            initSignalProcessor();
            // The VAD property decides whether silent frames may be held back in the loop.
            if (ClientSingleton.getClientConnector().getProperty("VAD") != null)
            {
                isVad = (Boolean) ClientSingleton.getClientConnector().getProperty(
                        "VAD");
            }
            ClientSingleton.toLog(LOG_TAG, "Recorder init capture=" + audioRecorder);
            // initAudioRecorder returns null and leaves this field null when no rate and channel
            // setting worked, so there is nothing to record from.
            if (audioRecorder == null)
            {
                return;
            }
            ClientSingleton.toLog(LOG_TAG, "Recorder run "
                    + "audioRecorder.getState()=" + audioRecorder.getState()
                    + " frameTime=" + frameTime + " samples=" + samples
                    + " data=" + bufsize + " isVad=" + isVad
                    + "\noutputStream=" + outputStream + "\nrecording="
                    + recording
                    + " permission="
                    + ContextCompat.checkSelfPermission(ClientSingleton
                    .getApplicationContext(), Manifest.permission.RECORD_AUDIO));
        } catch (Exception e)
        {
            ClientApplication.errorToLog(e);
            return;
        }
        try
        {
            // If starting fails, the recorder is stopped and reopened but not started here; the
            // loop starts it later because its state is not recording.
            audioRecorder.startRecording();

        } catch (Exception err)
        {
            try
            {
                audioRecorder.stop();
            } catch (Exception e)
            {
            }
            try
            {
                initAudioRecorder();
            } catch (Exception e)
            {
                ClientApplication.errorToLog(e);
                return;
            }
        }
        int vadCounter = 0;
        try
        {
            // Only the 44100 Hz rate gets a resampler here, with ratio 8000 / 44100 (about 0.181);
            // other rates rely on the processor or, at 8000 Hz, need no conversion.
            if (AudioDevice.currentRecorderSampleRate == 44100)
            {
                double rf = 8000.0 / (AudioDevice.currentRecorderSampleRate);
                resamplerRecord = new Resampler(false, rf, rf);
                resamplerRecord.setRate(rf);
            }
        } catch (Exception e)
        {
            ClientApplication.errorToLog(e);
            return;
        }
        // Allocated on the first stereo read and then reused for every frame.
        byte stereo[] = null;
        try
        {
            // Each pass handles at most one frame and ends early with continue whenever the frame
            // cannot be sent.
            while (recording && thread == Thread.currentThread())
            {
                // Not capturing: wait one frame length without reading, leaving the recorder as it
                // is.
                if (!isCaptured)
                {
                    sleepFrame();
                    continue;
                }

                // No destination: the recorder is stopped so it does not keep filling, and the
                // loop waits.
                if (outputStream == null)
                {
                    if (audioRecorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                        audioRecorder.stop();
                    }
                    sleepFrame();
                    continue;
                }

                // Restarts a recorder stopped above or one whose first start failed; a failure is
                // only logged and the read below is still tried.
                if (audioRecorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {

                    try
                    {
                        audioRecorder.startRecording();

                        ClientSingleton.toLog(
                                LOG_TAG,
                                "Recorder run audioRecorder.getRecordingState()="
                                        + audioRecorder.getRecordingState());

                    } catch (Exception e2)
                    {

                        ClientSingleton
                                .toLog(LOG_TAG,
                                        "Recorder run (audioRecorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING)");
                    }

                }
                if (!recording)
                    continue;

                // Read data from the recorder.
                int count;
                try
                {
                    if (audioRecorder.getChannelCount() == 2)
                    {
                        // Stereo frames are read at twice the size and mixed down to mono.
                        if (stereo == null)
                            stereo = new byte[bufsize * 2];
                        // Reads 2 × bufsize bytes, which is the same 10 ms of audio as bufsize
                        // bytes of mono.
                        count = audioRecorder.read(stereo, 0, stereo.length);
                        if (count > 0)
                            count = downmix(stereo, count, buffer);
                    } else
                    {
                        count = audioRecorder.read(buffer, 0, bufsize);
                    }
                } catch (Exception e)
                {
                    // A recorder released by closeAudioRecorder makes the read throw, and the null
                    // field then ends the loop; other read errors just skip the frame.
                    if (audioRecorder == null)
                        recording = false;
                    continue;
                }
                // Zero or a negative error code from read: pause one frame and try again.
                if (count <= 0)
                {
                    sleepFrame();
                    continue;
                }

                try
                {
                    // A short read leaves an incomplete frame, which is dropped.
                    if (count < bufsize) {
                        continue;
                    }
                } catch (Exception e)
                {
                    continue;
                }

                try
                {
                    if (recording)
                    {


                        // When either flag is set, the gain stages below scale each little-endian
                        // 16-bit sample by 2 and then 1.5, up to 3 times in all, with clamping
                        // after each step: 1000 becomes 2000 then 3000, while 12000 becomes 24000
                        // then 36000, clamped to 32767.
                        if (ClientSingleton.IS_VIDEO_CHANNEL_SHOW || ClientSingleton.IS_PUSH_CALL){
                            int data16;
                            for (int i = 0; i < buffer.length; i += 2) {
                                // The high byte is sign-extended and the low byte masked to
                                // 0..255, rebuilding the signed sample before the shift.
                                data16 = ((buffer[i + 1] << 8) | (buffer[i] & 0xFF)) << 1; //amplifies the audio by 2x
                                data16 = Math.max(Math.min(data16, 0x7fff), -0x8000);
                                buffer[i] = (byte) (data16 & 0x00FF);
                                buffer[i + 1] = (byte) (data16 >> 8);
                            }
                            // Second stage reads the already doubled samples, so the two stages
                            // multiply.
                            float ampfreq = 1.5f;
                            for (int i = 0; i < buffer.length; i += 2) {
                                data16 = (int) (ampfreq * ((buffer[i + 1] << 8) | (buffer[i] & 0xFF)));
                                data16 = Math.max(Math.min(data16, 0x7fff), -0x8000);
                                buffer[i] = (byte) (data16 & 0x00FF);
                                buffer[i + 1] = (byte) (data16 >> 8);
                            }
                        }

                        // resamplerRecord may also have been created by writeSamples, so it can be
                        // used even when the rate is not 44100.
                        if (AudioDevice.currentRecorderSampleRate == 44100
                                || resamplerRecord != null)
                        {
                            // Output length follows the resampling ratio; an empty or null result
                            // means the resampler has no full output yet, so the frame is not
                            // sent.
                            data = resamplerRecord.process16(
                                    buffer, buffer.length);
                            if (data == null || data.length == 0)
                            {
                                sleepFrame();
                                continue;
                            }
                        } else if (AudioDevice.currentRecorderSampleRate != 8000)
                        {
                            // While initiating, the processor is being rebuilt, so data keeps its
                            // last contents and the previous frame's output is sent again.
                            if (!initiating){
                                spRecord.myRecorderResample(buffer, data);
                            }
                            if (data == null || data.length == 0)
                            {
                                ClientSingleton
                                        .toLog(LOG_TAG,
                                                "datar == null || datar.length == 0 :"
                                                        + data);
                                sleepFrame();
                                continue;
                            }
                        } else
                        {
                            // At 8000 Hz bufsize is 160 bytes, already the 10 ms size the
                            // processor expects, so the frame passes through as is.
                            data = buffer;
                        }
                    }

                    // Checked again because stopCapture or closeCaptureLine may have cleared the
                    // stream on another thread while this frame was being converted.
                    if (outputStream == null)
                    {
                        ClientSingleton.toLog("CaptureDevice", "outputStream=" + outputStream);
                        sleepFrame();
                        continue;
                    }
                    // Muted frames are dropped without a pause; the blocking read of the next
                    // frame paces the loop.
                    if (ClientSingleton.isMicrophoneMute()) {
                        continue;
                    }
                    if (recording && !initiating)
                    {
                        // A result of 0 with VAD on counts as a silent frame. Each one is skipped
                        // until the 100th in a row, which is sent and resets the count, so during
                        // a long silence one frame in about every second (100 × 10 ms) still goes
                        // out; any other result resets the count too.
                        if (spRecord.myProcess(data) == 0 && isVad)
                        {
                            // skip silent frames until the counter runs out
                            vadCounter++;
                            if (vadCounter < 100)
                            {
                                continue;
                            }
                        }

                        vadCounter = 0;
                    }

                    // Writes the whole converted frame in one call.
                    if (recording) {
                        outputStream.write(data, 0, data.length);
                    }
                } catch (Exception e)
                {
                    // A failed write or conversion drops only this frame, unless the recorder has
                    // been released, which ends the loop.
                    if (audioRecorder == null)
                        recording = false;
                }

            }

        } catch (Exception e)
        {
            // An exception that escapes the loop ends capture, and cleanup still follows.
            ClientApplication.errorToLog(e);
            recording = false;
        }
        // Runs after the loop ends, whether normally or through an exception above.
        if (resamplerRecord != null)
        {
            resamplerRecord.reset();
            resamplerRecord = null;
        }
        if (spRecord != null)
        {
            spRecord.removeGlobalReferences();
            spRecord = null;
        }

        toLog("Capture Thread stop audioRecorder=" + audioRecorder);

    }

    /**
     * Sleeps one frame length; the idle branches use it so they do not spin.
     */
    private void sleepFrame()
    {
        try
        {
            Thread.sleep(frameTime);
        } catch (Exception e)
        {
            // an interrupted pause only shortens the wait
        }
    }

    /**
     * Averages the two little-endian channels of each 4-byte stereo frame into one 2-byte mono
     * sample and returns the mono byte count. For count 640 and a 320-byte mono buffer: min(160,
     * 160) = 160 frames, 320 bytes returned. Integer division rounds toward zero, so left 3 and
     * right 0 give 1.
     */
    static int downmix(byte[] stereo, int count, byte[] mono)
    {
        // The smaller of the two limits keeps both the stereo reads and the mono writes inside
        // their arrays.
        int frames = Math.min(count / 4, mono.length / 2);
        for (int i = 0; i < frames; i++)
        {
            int left = (stereo[4 * i + 1] << 8) | (stereo[4 * i] & 0xFF);
            int right = (stereo[4 * i + 3] << 8) | (stereo[4 * i + 2] & 0xFF);
            int s = (left + right) / 2;
            mono[2 * i] = (byte) (s & 0xFF);
            mono[2 * i + 1] = (byte) (s >> 8);
        }
        return frames * 2;
    }

    /**
     * Resamples a caller-supplied 16-bit buffer with the shared resampler. Because capture
     * switches to the resampler path as soon as the field is set, calling this also changes how
     * the loop converts its frames.
     */
    public byte[] writeSamples(byte[] buffer, int count)
    {
        if (resamplerRecord == null)
        {
            // Built only on the first call when no resampler exists yet. The ratio is 8000 over
            // the recorder rate, so 16000 Hz gives 0.5.
            double rf = 8000.0 / (AudioDevice.currentRecorderSampleRate);
            resamplerRecord = new Resampler(true, rf, rf);
            resamplerRecord.setRate(rf);
        }
        return resamplerRecord.process16(buffer, count);

    }

    /**
     * Tries each rate in AudioDevice.sampleRecorderRates in order, and for each rate the default,
     * mono and stereo channel settings, returning the first recorder that initializes. The chosen
     * rate goes to AudioDevice.currentRecorderSampleRate, and on most devices the audio mode is
     * switched and echo, noise and gain effects are attached. Returns null when nothing works.
     */
    public static AudioRecord initAudioRecorder()
    {
        final int[] CHANNEL = new int[]{AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_STEREO};

        for (int sRate = 0; sRate < AudioDevice.sampleRecorderRates.length; sRate++)
        {
            for (int ch = 0; ch < CHANNEL.length; ch++)
            {
                try
                {
                    toLog("AudioRecorder: test sampleRecorderRate=" + AudioDevice.sampleRecorderRates[sRate] + "/t channel=" + CHANNEL[ch]);
                    // Minimum buffer in bytes for this rate, channel setting and 16-bit encoding;
                    // ERROR_BAD_VALUE marks an unsupported combination.
                    int tmpBufferSize = AudioRecord.getMinBufferSize(AudioDevice.sampleRecorderRates[sRate], CHANNEL[ch], AudioFormat.ENCODING_PCM_16BIT);
                    toLog("AudioRecorder: tmpBufferSize " + tmpBufferSize);
                    if (tmpBufferSize != AudioRecord.ERROR_BAD_VALUE)
                    {
                        //Set needed buffer size
                        if (tmpBufferSize < 1280) tmpBufferSize = 1280;
                        toLog("AudioRecorder: try to open");
                        // Releases any recorder left from an earlier try or an earlier call before
                        // opening a new one.
                        if (audioRecorder != null)
                        {
                            audioRecorder.release();
                            audioRecorder = null;
                        }
                        try
                        {
                            // The voice-communication source is tried first; only an
                            // IllegalArgumentException leads to the voice-call source, whose own
                            // failure is ignored so the state check below decides.
                            audioRecorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, AudioDevice.sampleRecorderRates[sRate], CHANNEL[ch], AudioFormat.ENCODING_PCM_16BIT, tmpBufferSize);
                        } catch (IllegalArgumentException e)
                        {
                            try
                            {
                                audioRecorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_CALL, AudioDevice.sampleRecorderRates[sRate], CHANNEL[ch], AudioFormat.ENCODING_PCM_16BIT, tmpBufferSize);
                            } catch (Exception er)
                            {

                            }
                        }

                        //Check if created successfully
                        if (audioRecorder != null && audioRecorder.getState() == AudioRecord.STATE_INITIALIZED)
                        {
                            toLog("AudioRecorder: has found recorder settings supported by the device:"
                                    + "\nSource   = 0"
                                    + "\nsRate    = " + AudioDevice.sampleRecorderRates[sRate] + "Hz"
                                    + "\nChannel  = " + CHANNEL[ch]
                                    + "\nEncoding = " + AudioFormat.ENCODING_PCM_16BIT
                                    + "\ntmpBufferSize = " + tmpBufferSize);


                            // Only a recorder that initialized updates the shared rate, which
                            // capture and initSignalProcessor read.
                            AudioDevice.currentRecorderSampleRate = AudioDevice.sampleRecorderRates[sRate];
                            try
                            {
                                String manufacturer = Build.MANUFACTURER;//Manufacturer
                                String model = Build.MODEL;
                                // Prefixes the manufacturer when the model name lacks it;
                                // startsWith is case-sensitive, while the list below is compared
                                // in lower case.
                                if (!model.startsWith(manufacturer))
                                {
                                    model = manufacturer + " " + model;
                                }

                                // Mode switching and the built-in effects are skipped at SDK 15
                                // and below and on a fixed list of device models.
                                if (Build.VERSION.SDK_INT > 15 && model != null && !"oukitel c8".equals(model.toLowerCase())
                                        && !"asus zenfone 5 lite".equals(model.toLowerCase())
                                        && !"lenovo tab 7".equals(model.toLowerCase())
                                        && !"htc one a9".equals(model.toLowerCase())
                                        && !"xiaomi redmi 6pro".equals(model.toLowerCase())
                                )
                                {
                                    AudioManager audioManager = (AudioManager) ClientSingleton
                                            .getClassSingleton().getSystemService(Context.AUDIO_SERVICE);
                                    // The old mode is saved only when a switch is needed, so if
                                    // the mode is already MODE_IN_COMMUNICATION currentAudioMode
                                    // keeps its earlier value.
                                    if (audioManager.getMode() != AudioManager.MODE_IN_COMMUNICATION)
                                    {
                                        currentAudioMode = audioManager.getMode();
                                        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                                    }
                                    toLog("AudioRecorder:  AcousticEchoCanceler.isAvailable(): " + AcousticEchoCanceler.isAvailable());
                                    if (AcousticEchoCanceler.isAvailable())
                                    {
                                        // Each effect is bound to this recorder's session id, so
                                        // it applies only to this recorder's input.
                                        echoCanceler = AcousticEchoCanceler.create(audioRecorder.getAudioSessionId());
                                        toLog("AudioRecorder:  echoCanceler echoCanceler=" + echoCanceler);

                                        if (echoCanceler != null)
                                        {
                                            // An effect that cannot be enabled is dropped from its
                                            // field and so is not released by closeAudioRecorder.
                                            if (echoCanceler
                                                    .setEnabled(true) != AudioEffect.SUCCESS)
                                            {
                                                toLog("AudioRecorder:  echoCanceler disabled");
                                                echoCanceler = null;
                                            }

                                        }
                                    }

                                    if (NoiseSuppressor.isAvailable())
                                    {
                                        noiseSuppressor = NoiseSuppressor.create(audioRecorder.getAudioSessionId());
                                        toLog("AudioRecorder:  noiseSuppressor =" + noiseSuppressor);
                                        if (noiseSuppressor != null)
                                        {
                                            if (noiseSuppressor
                                                    .setEnabled(true) != AudioEffect.SUCCESS)
                                            {
                                                toLog("AudioRecorder:  noiseSuppressor disabled");
                                                noiseSuppressor = null;
                                            }
                                        }
                                    }
                                    if (AutomaticGainControl.isAvailable())
                                    {
                                        automaticGainControl = AutomaticGainControl.create(audioRecorder.getAudioSessionId());
                                        toLog("AudioRecorder:  automaticGainControl automaticGainControl");
                                        if (automaticGainControl != null)
                                        {
                                            if (automaticGainControl
                                                    .setEnabled(true) != AudioEffect.SUCCESS)
                                            {
                                                toLog("AudioRecorder:  automaticGainControl disabled");
                                                automaticGainControl = null;
                                            }
                                        }
                                    }
                                    // Without an echo canceler the saved mode is kept, so
                                    // closeAudioRecorder still restores the earlier mode.
                                    if (echoCanceler == null)
                                    {
                                        toLog("AudioRecorder:  no echoCanceler, saved mode kept");

                                    }

                                }else {
                                    // These devices get no mode change, so -1 is what
                                    // closeAudioRecorder passes to setMode.
                                    currentAudioMode = -1;
                                }
                            } catch (Exception ers)
                            {

                            }
                            // Returns on the first success; exceptions during effect setup are
                            // swallowed so the recorder is returned anyway.
                            return audioRecorder;
                        }
                    } else
                    {
                        toLog("Incorrect buffer size. Continue sweeping Sampling Rate...");
                    }
                } catch (Exception e)
                {
                    ClientApplication.errorToLog(e);
                    // Any error for one combination is logged and the sweep moves on to the next
                    // channel setting or rate.
                    toLog("The " + AudioDevice.sampleRecorderRates[sRate] + "Hz Sampling Rate is not supported on this device");
                }

            }
        }

        return null;
    }

    private static void toLog(String log)
    {
        ClientSingleton.toLog(LOG_TAG, log);

    }

    /**
     * Entry point of the capture thread; returns when capture finishes.
     */
    public void run()
    {
        capture();
    }


    /**
     * Builds the processor that converts and cleans up captured frames and registers it with the
     * AudioDevice. It keeps an existing processor only when it was built without suppression;
     * otherwise it replaces it.
     */
    public void initSignalProcessor()
    {
        ClientSingleton.toLog(LOG_TAG, "initSignalProcessor spRecord=" + spRecord + " hasNoSuppresion=" + hasNoSuppresion);
        // Set first so the capture loop stays out of spRecord while it is missing or half set up;
        // every path clears it again.
        initiating=true;
        if (spRecord != null && hasNoSuppresion)
        {
            initiating=false;
            return;
        }
        else
        {
            // The old processor is unregistered from the AudioDevice before its references are
            // freed.
            if (spRecord != null)
            {
                audioDevice.setSpRecord(null);
                spRecord.removeGlobalReferences();
                spRecord = null;
            }
            // 80 samples is one 10 ms frame at 8000 Hz; the third argument is the rate the
            // recorder opened with.
            spRecord = com.smile.telephony.audio.SignalProcessor.getInstance(
                    frameTime * 8, 8000, AudioDevice.currentRecorderSampleRate);
            boolean vad = false;
            if (ClientSingleton.getClientConnector().getProperty("VAD") != null)
            {
                vad = (Boolean) ClientSingleton.getClientConnector().getProperty(
                        "VAD");
            }
            // Passed as 1 or 0; a missing VAD property counts as off.
            spRecord.setVAD(vad ? 1 : 0);
            // Without a video channel shown or viewed, filtering, noise suppression and echo
            // cancellation are turned on; otherwise both are set to -1 and the processor is marked
            // as kept for the next call.
            if (!ClientSingleton.IS_VIDEO_CHANNEL_SHOW && !ClientSingleton.IS_VIDEO_CHANNEL_VIEW) {

                spRecord.setFilter();
                spRecord.setNoiseSuppression(1);
                // The "AEC tail" property, if present, replaces the default echo-cancellation
                // delay.
                int delay = ClientSingleton.echoCancelation;
                if (ClientSingleton.getClientConnector().getProperty("AEC tail") != null)
                {
                    delay = (Integer) ClientSingleton.getClientConnector().getProperty(
                            "AEC tail");
                    ClientSingleton.toLog(LOG_TAG, "delay: " + delay);
                }
                spRecord.setEchoCancellation(delay);
            }
            else {
                hasNoSuppresion = true;
                spRecord.setNoiseSuppression(-1);
                spRecord.setEchoCancellation(-1);
            }
            ClientSingleton.toLog(LOG_TAG, "PhoneDevice.AGC_IN=" + ClientSingleton.getClientConnector().getProperty("AGC IN"));
            // AGC is set to 3 or -1 only when the property exists; otherwise the processor's own
            // setting stays.
            if (ClientSingleton.getClientConnector().getProperty("AGC IN") != null)
            {
                spRecord.setAGC((Boolean) ClientSingleton.getClientConnector().getProperty(
                        "AGC IN") ? 3 : -1);
            }

            try
            {
                // A 50 ms pause before the arrays are initialized; an interruption only cuts it
                // short.
                Thread.sleep(50);
            } catch (Exception e)
            {
            }

            // 160 bytes is one 10 ms frame at 8 kHz, and bufsize is one frame at the recorder
            // rate, matching the buffers capture passes in.
            spRecord.initRenderer(frameTime * 16);
            spRecord.initArrays(frameTime * 16, bufsize);
            // Registered only when fully set up, just before initiating is cleared.
            audioDevice.setSpRecord(spRecord);
            initiating=false;
        }
    }
}
