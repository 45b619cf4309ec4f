/*
 * Plays a pulsing test tone and optional masking noise through two streaming 16-bit mono audio
 * tracks, using a single static instance. start launches one worker thread per track. Each worker
 * fills a buffer and writes it while running is true, then stops its track. setFrequency takes
 * effect at the tone loop's next buffer and setLevel as soon as the loops next read amplitude.
 * setEar applies per-channel gains to the tracks at once, and stop only clears the flag that the
 * loops poll.
 */
package hearing.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import hearing.test.DallaLinController;

import java.util.Random;

public class ToneGenerator
{
	private volatile boolean running;
	private boolean rightEar;
	/**
	 * Gain used for an audible channel in setStereoVolume; raised to AudioTrack.getMaxVolume()
	 * when that exceeds 1.
	 */
	private float maxVolume = 1;

	double frequency = 8000;
	int sampleRate = 44100;
	int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	boolean generateNoise = true;

	private int amplitude = 100;
	int minBufferSize;
	AudioTrack toneTrack;
	AudioTrack noiseTrack;
	int bufferSize;
	short[] toneBuffer;
	short[] noiseBuffer;
	Thread toneThread;
	Thread noiseThread;

	private static ToneGenerator instance;

	/**
	 * Sums the samples and their squares, then subtracts the squared sum over length to remove any
	 * DC offset, so dividing by length gives the variance. It divides that by 32768 squared for
	 * power relative to full scale, takes 10·log10 and adds 0.6. A square wave at ±32767 gives
	 * about 0.6, and a silent buffer gives negative infinity.
	 */
	public static final double computeDecibels(short[] buffer, int offset, int length) {
		// Compute RMS over our buffer.
		double rms = 0;

		// Compute average.
		double areaAccum = 0;
		for (int i = 0; i < length; i++) {
			areaAccum += buffer[offset+i];
			// The short-by-short product is computed in int, and 32768 squared is 2^30, so one
			// product cannot overflow.
			rms += buffer[offset+i] * buffer[offset+i];
		}

		// 32767 is the largest absolute value of any sample for a 16-bit audio track, so
		// that is our reference value.
		return 10*Math.log10((rms - (areaAccum*areaAccum)/length) / length / 32768.0 / 32768.0) + 0.6f;
	}

	private ToneGenerator(Context context)
	{
		minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig,
				AudioFormat.ENCODING_PCM_16BIT);

		toneTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig,
				AudioFormat.ENCODING_PCM_16BIT, minBufferSize, AudioTrack.MODE_STREAM);
		noiseTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig,
				AudioFormat.ENCODING_PCM_16BIT, minBufferSize, AudioTrack.MODE_STREAM);

		// The tone is computed at the rate the tracks play, so it keeps its pitch on every device.
		sampleRate = toneTrack.getSampleRate();

		bufferSize = (int) (minBufferSize * 1.3f);
		toneBuffer = new short[bufferSize];
		noiseBuffer = new short[bufferSize];
		if (AudioTrack.getMaxVolume() > 1)
		{
			maxVolume = AudioTrack.getMaxVolume();
		}
		AudioManager audio_manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		audio_manager.setStreamVolume(AudioManager.STREAM_MUSIC, audio_manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
	}

	public static ToneGenerator getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new ToneGenerator(context);
		}
		return instance;
	}

	/**
	 * true sends the tone to both channels and mutes the noise. false plays the tone only in the
	 * selected ear and the noise only in the other. Noise gains are left as they were while
	 * generateNoise is false.
	 */
	private void updateVolumes(boolean masking)
	{
		if (masking)
		{
			toneTrack.setStereoVolume(maxVolume, maxVolume);
		}
		else
		{
			if (rightEar)
			{
				toneTrack.setStereoVolume(0, maxVolume);
			}
			else
			{
				toneTrack.setStereoVolume(maxVolume, 0);
			}
		}
		if (generateNoise)
		{
			if (masking)
			{
				noiseTrack.setStereoVolume(0, 0);
			}
			else
			{
				if (rightEar)
				{
					noiseTrack.setStereoVolume(maxVolume, 0);
				}
				else
				{
					noiseTrack.setStereoVolume(0, maxVolume);
				}
			}
		}
	}

	public void playTone()
	{
		int on = 0;
		while (running)
		{
			/*
		     fill out the array
		    */
			double center = bufferSize / 2;
			double phase = 0;
			// This is 2π·frequency/sampleRate radians per sample, read once per buffer. At 1000 Hz
			// and 44100 Hz it is about 0.1425.
			double phaseStep = frequency * 6.283186 / sampleRate;
			for (int i = 0; i < bufferSize; ++i)
			{
				// triangular envelope peaking in the middle of the buffer
				double s = 1.0 - Math.abs((i - center) / center);
				if (on != 0)
				{
					toneBuffer[i] = 0;
				}
				else
				{
					toneBuffer[i] = (short) (s * amplitude * Math.sin(phase));
				}
				phase += phaseStep;
			}
			// every other buffer is silent, so the tone pulses
			on = (on + 1) % 2;
			Log.d("POWER", ""+(90+computeDecibels(toneBuffer, 0, toneBuffer.length)));
			toneTrack.write(toneBuffer, 0, bufferSize);
		}
		toneTrack.stop();
	}

	public void playNoise()
	{
		Random r = new Random();
		while (running)
		{
			for (int i = 0; i < bufferSize; i++)
			{
				// Noise is produced only above amplitude 300, which setLevel first reaches at
				// level 50. For example, amplitude 316 yields samples from 343 to 650.
				if (amplitude > 300)
					noiseBuffer[i] = (short) (185 + amplitude / 2 + r.nextInt(150 + amplitude / 2));
				else
					noiseBuffer[i] = 0;
			}
			noiseTrack.write(noiseBuffer, 0, bufferSize);
		}
		noiseTrack.stop();
	}

	public void setEar(boolean masking, DallaLinController.Ear ear)
	{
		this.rightEar = ear.equals(DallaLinController.Ear.RIGHT);
		updateVolumes(masking);
	}

	public void setFrequency(int frequency)
	{
		this.frequency = frequency;
	}

	public void setLevel(int level)
	{
		// Converts the level to amplitude as 10^(level/20), truncated: level 40 gives 100, level
		// 50 gives 316 and level 80 gives 10000, all within the short range.
		amplitude = (int) Math.sqrt(Math.pow(10.0f, level / 10.0f));
	}

	public void setGenerateNoise(boolean generateNoise)
	{
		this.generateNoise = generateNoise;
	}

	public void start(int frequency)
	{
		stop();
		// The old loops end and stop their tracks before the new ones start.
		try
		{
			if (toneThread != null) toneThread.join();
			if (noiseThread != null) noiseThread.join();
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		this.frequency = frequency;

		if (!running)
		{
			running = true;
			toneThread = new Thread(new ToneRunnable());
			toneThread.start();
			noiseThread = new Thread(new NoiseRunnable());
			noiseThread.start();
		}
		toneTrack.play();
		if (generateNoise)
		{
			noiseTrack.play();
		}
	}

	public void stop()
	{
		running = false;
	}

	private class ToneRunnable implements Runnable
	{
		@Override
		public void run()
		{
			playTone();
		}
	}

	private class NoiseRunnable implements Runnable
	{
		@Override
		public void run()
		{
			playNoise();
		}
	}
}
