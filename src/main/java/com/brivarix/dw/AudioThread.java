/*
 * Plays game audio on a maximum-priority thread: native code mixes each chunk into a byte buffer,
 * and the chunk is written to a streaming AudioTrack until stopPlayback sets the flag and waits
 * for the loop to end.
 */
package com.brivarix.dw;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public final class AudioThread extends Thread {
	AudioTrack track;
	byte[] buffer;
	int bufferSize;
	volatile Boolean stopRequested;

	AudioThread() {
		setPriority(Thread.MAX_PRIORITY);
		int sampleRate = 22050;
		// The platform minimum is then rounded. At 4 bytes per stereo 16-bit frame, 112 bytes is
		// 28 frames; a minimum of 1000 has remainder 104, so 8 is added to give 1008.
		int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
		// Round the buffer size up to a multiple of 112 bytes
		minBufferSize += 112 - (minBufferSize % 112);
		bufferSize = minBufferSize;
		track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
		track.play();
		buffer = new byte[bufferSize];
		stopRequested = false;
	}

	public final void stopPlayback() {
		synchronized (this) {
			stopRequested = true;
			notify();
		}

		try {
			join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public final void run() {
		// The flag is checked once per chunk, so join returns after the current write and the
		// track cleanup.
		while (!stopRequested) {
			DrainworksJNILib.mix(buffer, bufferSize);
			track.write(buffer, 0, bufferSize);
		}

		track.stop();
		track.release();
	}
}
