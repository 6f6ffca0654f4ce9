/*
 * Connects Java and the native dwjni library. Static native methods carry setup, frame steps,
 * input and audio mixing into native code, and instance methods forward music requests to the
 * activity held in the static field.
 */
package com.brivarix.dw;

public class DrainworksJNILib {
	static {
		System.loadLibrary("dwjni");
	}
	public static DrainworksActivity activity;
	
	public void setMusicVolume(float volume) {
		activity.setMusicVolume(volume);
	}
	
	static int playCounter = 0;
	public void playTrack(int trackIndex) {
		// Only the first playTrack call in the process starts the license check; later calls only
		// switch tracks.
		if (playCounter == 0) {
			activity.licenseChecker.checkAccess(activity.licenseCallback);
		}
		++playCounter;
		activity.playTrack(trackIndex);
	}
	
	
	public static native int back();
	
	public static native void init(int width, int height, String inputpath, String inputfile, int sfxsize, int sfxoffset);

	public static native void init2();
	
	public static native void tilt(float x, float y, float z);

	public static native void touch(int id, int type, float x, float y);

	public static native void step();

	public static native void reinit(int width, int height);

	public static native void mix(byte[] audio_buffer, int bufferSize);
};
