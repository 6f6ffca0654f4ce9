/*
 * Stand-in for the native game engine libdwjni, which is no part of this project: a Robolectric
 * shadow of DrainworksJNILib that loads no library and keeps what each native call is handed, so
 * that a run can read it back. Registered in src/test/resources/robolectric.properties.
 */
package com.brivarix.dw;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(DrainworksJNILib.class)
public class ShadowDrainworksJNILib {
	/** What back() answers: 1 lets Back through to the activity, 0 keeps it in the game. */
	public static int backAnswer = 1;
	public static boolean initialized;
	public static int initWidth, initHeight, sfxSize, sfxOffset;
	public static String inputPath, inputFile;
	public static int reinitWidth, reinitHeight;
	public static boolean init2Ran;
	public static int steps;
	public static float[] lastTilt;
	/** Each touch as {id, type, x, y}, in the order they came. */
	public static final List<float[]> touches = new ArrayList<>();
	public static volatile int mixLength;

	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected static int back() {
		return backAnswer;
	}

	/** As the engine does when it starts, asks for the title track. */
	@Implementation
	protected static void init(int width, int height, String inputpath, String inputfile, int sfxsize, int sfxoffset) {
		initialized = true;
		initWidth = width;
		initHeight = height;
		inputPath = inputpath;
		inputFile = inputfile;
		sfxSize = sfxsize;
		sfxOffset = sfxoffset;
		new DrainworksJNILib().playTrack(0);
	}

	@Implementation
	protected static void init2() {
		init2Ran = true;
	}

	@Implementation
	protected static void tilt(float x, float y, float z) {
		lastTilt = new float[] {x, y, z};
	}

	@Implementation
	protected static void touch(int id, int type, float x, float y) {
		touches.add(new float[] {id, type, x, y});
	}

	@Implementation
	protected static void step() {
		++steps;
	}

	@Implementation
	protected static void reinit(int width, int height) {
		reinitWidth = width;
		reinitHeight = height;
	}

	/** Mixes silence: the buffer is left as it is. */
	@Implementation
	protected static void mix(byte[] audio_buffer, int bufferSize) {
		mixLength = bufferSize;
	}

	/** Clears the record. Robolectric runs @Resetter only for its own shadows, so tests call this. */
	public static void reset() {
		backAnswer = 1;
		initialized = init2Ran = false;
		initWidth = initHeight = sfxSize = sfxOffset = reinitWidth = reinitHeight = steps = 0;
		inputPath = inputFile = null;
		lastTilt = null;
		touches.clear();
		mixLength = 0;
	}
}
