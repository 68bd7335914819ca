package org.valrorex.spotlight.sensors;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Sound monitor to localize noise level near users.
 */
public class SoundMonitor {

    /** Value used as a a reference level of 0 db sound pressure*/
    public static double REFERENCE = 0.00002;
    private final String TAG = "Noise";

    public SoundMonitor() {

    }

    /**
     * Used to see if the mic is hot, it will do a small recording and see if
     * anything was picked up from the mic
     */
    public double getNoiseLevel() {

        int frequency = 44100;
        double noiseLevel = 0.0;

        int channelConfiguration = AudioFormat.CHANNEL_IN_DEFAULT;
        int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
        int bSize = AudioRecord.getMinBufferSize(frequency, channelConfiguration, audioEncoding);
        // The buffer is four times the minimum byte size, but it is used as a count of shorts. For
        // example, a minimum of 3528 bytes gives 14112 samples.
        bSize = bSize*4; //increase buffer to get more audio samples
        AudioRecord ar = new AudioRecord(MediaRecorder.AudioSource.MIC, frequency, channelConfiguration, audioEncoding, bSize);

        short[] buffer = new short[bSize];
        try {
            ar.startRecording();
        } catch (IllegalStateException e) {
            // An uninitialized recorder (no permission, or the mic busy) is released before the error goes on.
            ar.release();
            throw e;
        }
        ar.read(buffer, 0, bSize);
        ar.stop();

        double average = 0.0;
        int adjBSize = bSize;
        for (short s : buffer)
        {
            // Negative samples are dropped along with zeros, so only the positive half of the
            // waveform is averaged.
            if (s > 0) // ONLY COUNT HIGHER VALUES TO AVOID ZERO VALUED READS
            {
                average += Math.abs(s);
            }
            else
            {
                adjBSize--; //we don't include zero values
            }
        }
        // If every sample is zero or negative, adjBSize is 0 and average becomes 0/0, which is
        // NaN. NaN is not equal to 0, so it flows through the log; the final check then returns
        // -1.0.
        average = average / adjBSize;

        ar.release();
        ar = null;

        if (average != 0) {
            double ref = 51805.5336; //32767^2 = 1073676289, 10log = 90.30873362
            noiseLevel = 20 * Math.log10(average / ref / REFERENCE);

        } else {
            noiseLevel = -1.0;
        }

        // Any result of zero or below, or NaN, is reported as -1.0, so callers see a single
        // sentinel value for "no usable level".
        if (noiseLevel > 0)
            return noiseLevel;
        else
            return -1.0;
    }
}
