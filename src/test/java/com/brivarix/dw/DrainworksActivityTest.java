/*
 * Drives DrainworksActivity under Robolectric and checks what reaches the engine's JNI calls, as
 * ShadowDrainworksJNILib records them, along with the media player, the sensor manager and the
 * audio stream. setUpHost puts back every static that the activity, renderer, surface view and JNI
 * class share, so no test sees another's values. Each test launches through launch(), which keeps
 * the controller so that stopAudio can end the streaming thread afterwards. Surfaces are sized by
 * calling the view's renderer directly with a GL proxy, not through a GL thread. Touch, tilt, step
 * and track checks then read back the recorded values.
 */
package com.brivarix.dw;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.android.vending.licensing.LicenseCheckerCallback;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DrainworksActivityTest {
	/** glViewport calls, as {x, y, width, height}. */
	final List<Object[]> viewports = new ArrayList<>();
	/**
	 * Every GL call returns null and only glViewport's arguments are kept, so a renderer call to a
	 * GL method that returns a primitive would fail on unboxing.
	 */
	final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
			(proxy, method, args) -> {
				if (method.getName().equals("glViewport"))
					viewports.add(args);
				return null;
			});
	/** Sizes of the blocks written to any AudioTrack. */
	final List<Integer> written = new ArrayList<>();
	/**
	 * Added to the shadow sensor manager in setUpHost before any launch, so the activity finds it
	 * when it registers its listener.
	 */
	final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
	/**
	 * Set by launch and read by stopAudio; it stays null in a test that never launches.
	 */
	ActivityController<DrainworksActivity> controller;

	@Before
	public void setUpHost() {
		ShadowDrainworksJNILib.reset();
		// These statics outlive recreation, which volumeAndTrackOutliveRecreation relies on, so
		// they are put back to -1 before each launch.
		DrainworksActivity.musicTrackIndex = -1;
		DrainworksActivity.musicVolume = -1;
		// Left false so that the first sizeSurface goes to init, not to reinit;
		// surfaceInitsOnceThenReinitsAndStepsEachFrame checks both paths.
		DrainworksRenderer.surfaceInitialized = false;
		DrainworksJNILib.playCounter = 0;
		DrainworksJNILib.activity = null;
		DrainworksSurfaceView.activity = null;
		// The pointer ids are private statics, so they are set by reflection.
		ReflectionHelpers.setStaticField(DrainworksSurfaceView.class, "primaryPointerId", -1);
		ReflectionHelpers.setStaticField(DrainworksSurfaceView.class, "secondaryPointerId", -1);
		// A data source is named by its offset in the package, so that a track can be told by it.
		DataSource.setFileDescriptorTransform((fd, offset) -> "offset " + offset);
		// Every source reports a duration of 300 ms and a preparation delay of 0, so each track
		// prepares at once.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(300, 0));
		// A call made in the wrong player state then acts as it would on a device, instead of
		// failing as an assertion.
		ShadowMediaPlayer.setCreateListener((player, shadow) ->
				shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
		// Writes do not block here, so each is slowed as a device's would be.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			// The listener runs on the streaming thread while tests read the list on their own
			// thread, so both sides lock it.
			synchronized (written) {
				written.add(data.length);
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				// Sleep clears the interrupt flag, so it is set again and the interrupt is not
				// lost.
				Thread.currentThread().interrupt();
			}
		});
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class)).addSensor(accelerometer);
	}

	/** Ends the streaming thread that a test left running, so that it stops writing. */
	@After
	public void stopAudio() {
		// Pausing leaves audioThread null, as pauseAndDestroyStopTheirParts shows, hence the
		// check.
		if (controller != null && controller.get().audioThread != null)
			controller.get().audioThread.stopPlayback();
	}

	DrainworksActivity launch() {
		// setup takes the activity through create, start, resume and visible.
		controller = Robolectric.buildActivity(DrainworksActivity.class).setup();
		return controller.get();
	}

	/** Sizes the surface through the renderer that the activity's view was given. */
	void sizeSurface(DrainworksActivity activity, int width, int height) {
		// mRenderer is GLSurfaceView's private field. Calling onSurfaceChanged here runs on the
		// test thread what the GL thread would run.
		GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(activity.surfaceView, "mRenderer");
		renderer.onSurfaceChanged(gl, width, height);
	}

	void assertPlaying(MediaPlayer player, DrainworksActivity activity, String asset) throws Exception {
		// Through the data-source transform, the expected value is "offset N" for the asset's
		// start offset, so equality picks out which .ogg file was set.
		assertEquals(DataSource.toDataSource("offset " + activity.getAssets().openFd(asset).getStartOffset()), shadowOf(player).getDataSource());
		assertTrue(player.isPlaying());
		assertTrue(player.isLooping());
	}

	@Test
	public void start() throws Exception {
		DrainworksActivity activity = launch();
		ViewGroup content = activity.findViewById(android.R.id.content);
		DrainworksSurfaceView view = (DrainworksSurfaceView) content.getChildAt(0);
		assertSame(activity.surfaceView, view);
		assertTrue(ReflectionHelpers.getField(view, "mEGLConfigChooser") instanceof ConfigChooser);
		assertTrue(ReflectionHelpers.getField(view, "mEGLContextFactory") instanceof ContextFactory);
		assertTrue(ReflectionHelpers.getField(view, "mRenderer") instanceof DrainworksRenderer);
		assertSame(activity, DrainworksSurfaceView.activity);
		assertTrue(shadowOf(activity.sensorManager).hasListener(activity, accelerometer));
		assertTrue(activity.audioThread.isAlive());

		// Sizing runs init in the shadow, which asks for track 0, and that is why Title.ogg is
		// playing afterwards.
		sizeSurface(activity, 800, 480);
		AssetFileDescriptor data = activity.getAssets().openFd("DW.png");
		assertEquals(800, ShadowDrainworksJNILib.initWidth);
		assertEquals(480, ShadowDrainworksJNILib.initHeight);
		assertEquals(activity.getApplicationInfo().dataDir, ShadowDrainworksJNILib.inputPath);
		assertEquals(activity.getApplicationInfo().sourceDir, ShadowDrainworksJNILib.inputFile);
		// The sound data is the DW.png asset, handed over as its length and offset within the
		// package file at sourceDir.
		assertEquals(data.getLength(), ShadowDrainworksJNILib.sfxSize);
		assertEquals(data.getStartOffset(), ShadowDrainworksJNILib.sfxOffset);
		assertPlaying(activity.mediaPlayer, activity, "Title.ogg");

		ReflectionHelpers.<GLSurfaceView.Renderer>getField(view, "mRenderer").onDrawFrame(gl);
		// One drawn frame makes exactly one engine step.
		assertEquals(1, ShadowDrainworksJNILib.steps);
		controller.pause().stop().destroy();
	}

	@Test
	public void surfaceInitsOnceThenReinitsAndStepsEachFrame() {
		DrainworksActivity activity = launch();
		sizeSurface(activity, 800, 480);
		assertArrayEquals(new Object[] {0, 0, 800, 480}, viewports.get(0));
		assertSame(activity, DrainworksJNILib.activity);
		GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(activity.surfaceView, "mRenderer");
		renderer.onDrawFrame(gl);
		renderer.onDrawFrame(gl);
		assertEquals(2, ShadowDrainworksJNILib.steps);

		// Cleared so that the assertFalse after recreation proves the second sizing went to reinit
		// and not to init.
		ShadowDrainworksJNILib.initialized = false;
		DrainworksActivity recreated = controller.recreate().get();
		sizeSurface(recreated, 480, 800);
		assertFalse(ShadowDrainworksJNILib.initialized);
		assertEquals(480, ShadowDrainworksJNILib.reinitWidth);
		assertEquals(800, ShadowDrainworksJNILib.reinitHeight);
		assertSame(recreated, DrainworksJNILib.activity);
	}

	/**
	 * Pointer i gets id ids[i] and coordinates (10+id, 20+id), and index is packed into the
	 * action's pointer bits. For example, ACTION_POINTER_DOWN (5) with index 1 gives 5 | (1 << 8)
	 * = 261.
	 */
	MotionEvent touch(int action, int index, int... ids) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[ids.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ids.length];
		for (int i = 0; i < ids.length; ++i) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = ids[i];
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = 10 + ids[i];
			coords[i].y = 20 + ids[i];
		}
		MotionEvent event = MotionEvent.obtain(0, 0, action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				ids.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		// Moves the view's coordinates away from the raw screen ones, which no touch reports.
		event.offsetLocation(100, 100);
		return event;
	}

	void assertTouches(float[]... expected) {
		// Compares each recorded {id, type, x, y} deeply, then clears the list so the next check
		// sees only new touches.
		assertArrayEquals(expected, ShadowDrainworksJNILib.touches.toArray());
		ShadowDrainworksJNILib.touches.clear();
	}

	@Test
	public void touchesReachTheEngineForTwoFingers() {
		DrainworksSurfaceView view = launch().surfaceView;
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 0));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN, 1, 0, 1));
		// The second finger's down sends the first finger's down again ({0,0}) before its own
		// ({1,0}). Type 0 is down, 1 is up and 2 is move.
		assertTouches(new float[] {0, 0, 110, 120}, new float[] {0, 0, 110, 120}, new float[] {1, 0, 111, 121});
		// A third finger is ignored, and so are its moves.
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN, 2, 0, 1, 2));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 0, 1, 2));
		// The third finger's down records nothing, and the move reports only ids 0 and 1, with
		// type 2.
		assertTouches(new float[] {0, 2, 110, 120}, new float[] {1, 2, 111, 121});
		// Finger 0 lifts, then finger 1, which has moved to index 0.
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, 0, 0, 1, 2));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, 0, 1, 2));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 0, 2));
		// Id 0 lifts at index 0, then id 1 lifts from index 0. The final ACTION_UP belongs to the
		// ignored id 2, so it records nothing.
		assertTouches(new float[] {0, 1, 110, 120}, new float[] {1, 1, 111, 121});

		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 3));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN, 1, 3, 4));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 0, 3));
		// Lifting id 3 with ACTION_UP while id 4 is still tracked reports only {3, 1}.
		assertTouches(new float[] {3, 0, 113, 123}, new float[] {3, 0, 113, 123}, new float[] {4, 0, 114, 124},
				new float[] {3, 1, 113, 123});
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, 0, 3, 4));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 3, 4));
		// Cancel lifts the remaining id 4, and the later move finds no tracked finger.
		assertTouches(new float[] {4, 1, 114, 124});
	}

	@Test
	public void tiltIsMappedByRotationUntilPause() {
		DrainworksActivity activity = launch();
		ShadowSensorManager sensors = shadowOf(activity.sensorManager);
		// Raw {2, 5, 9} under rotations 0 to 3 gives (x, y), (-y, -x), (-x, y) and (y, x), with z
		// kept as 9.
		float[][] expected = {{2, -5, 9}, {-5, -2, 9}, {-2, 5, 9}, {5, 2, 9}};
		for (int rotation = 0; rotation < 4; ++rotation) {
			shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(rotation);
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {2, 5, 9}).build());
			assertArrayEquals(expected[rotation], ShadowDrainworksJNILib.lastTilt, 0);
		}
		Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
		// The gyroscope event is passed straight to onSensorChanged and must leave lastTilt
		// unchanged, which the final assert confirms.
		activity.onSensorChanged(SensorEventBuilder.newBuilder(gyroscope, new float[] {1, 1, 1}).build());
		controller.pause();
		// After pause the listener is gone, so lastTilt still holds the rotation-3 value.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {1, 1, 1}).build());
		assertArrayEquals(expected[3], ShadowDrainworksJNILib.lastTilt, 0);
	}

	void pressBack(DrainworksActivity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void backFinishesUnlessTheEngineKeepsIt() {
		DrainworksActivity activity = launch();
		// With 0 the engine keeps Back, so the activity goes on running.
		ShadowDrainworksJNILib.backAnswer = 0;
		pressBack(activity);
		assertFalse(activity.isFinishing());
		ShadowDrainworksJNILib.backAnswer = 1;
		pressBack(activity);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void engineSwitchesLoopingTracksAndChecksTheLicenceOnce() throws Exception {
		DrainworksActivity activity = launch();
		// Held in an array so that the anonymous callback can change it.
		int[] refusals = {0};
		// The callback is swapped in before sizing. The LicenseChecker shown calls b() from
		// checkAccess, so one refusal across the three tracks (0, 2 and 4) means the check ran
		// only once.
		activity.licenseCallback = new LicenseCheckerCallback() {
			public void a() {}
			public void b() { ++refusals[0]; }
			public void c() {}
		};
		sizeSurface(activity, 800, 480);
		new DrainworksJNILib().playTrack(2);
		assertPlaying(activity.mediaPlayer, activity, "World03.ogg");
		new DrainworksJNILib().playTrack(4);
		assertPlaying(activity.mediaPlayer, activity, "World02.ogg");
		assertEquals(1, refusals[0]);
	}

	@Test
	public void volumeAndTrackOutliveRecreation() throws Exception {
		DrainworksActivity activity = launch();
		sizeSurface(activity, 800, 480);
		new DrainworksJNILib().playTrack(1);
		// Set after track 1 is playing; recreation must bring back both World01 and this volume on
		// both channels.
		new DrainworksJNILib().setMusicVolume(0.25f);
		assertEquals(0.25f, shadowOf(activity.mediaPlayer).getLeftVolume(), 0);
		DrainworksActivity recreated = controller.recreate().get();
		assertPlaying(recreated.mediaPlayer, recreated, "World01.ogg");
		assertEquals(0.25f, shadowOf(recreated.mediaPlayer).getLeftVolume(), 0);
		assertEquals(0.25f, shadowOf(recreated.mediaPlayer).getRightVolume(), 0);
	}

	@Test
	public void audioThreadStreamsTheMixUntilPause() throws Exception {
		DrainworksActivity activity = launch();
		AudioThread thread = activity.audioThread;
		// Waits up to 500 × 10 ms for the first block to be written.
		for (int wait = 0; wait < 500 && written.isEmpty(); ++wait)
			Thread.sleep(10);
		int minimum = AudioTrack.getMinBufferSize(22050, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
		assertEquals(0, thread.bufferSize % 112);
		// The size is the smallest multiple of 112 above the minimum. For example, a minimum of
		// 1000 gives 1008.
		assertTrue(thread.bufferSize > minimum && thread.bufferSize <= minimum + 112);
		assertEquals(thread.bufferSize, ShadowDrainworksJNILib.mixLength);
		synchronized (written) {
			assertEquals(thread.bufferSize, (int) written.get(0));
		}
		controller.pause();
		assertFalse(thread.isAlive());
		// Pausing releases the track, which leaves it uninitialized.
		assertEquals(AudioTrack.STATE_UNINITIALIZED, thread.track.getState());
		controller.resume();
		// Resuming starts a fresh streaming thread.
		assertNotSame(thread, activity.audioThread);
		assertTrue(activity.audioThread.isAlive());
	}

	@Test
	public void licenceRefusalKeepsTheGameLockedUntilAllowed() {
		DrainworksActivity activity = launch();
		sizeSurface(activity, 800, 480);
		// The licence check gives b(), so init2 waits. A later a() runs it, but not once the
		// activity is finishing.
		assertFalse(ShadowDrainworksJNILib.init2Ran);
		activity.licenseCallback.a();
		assertTrue(ShadowDrainworksJNILib.init2Ran);
		ShadowDrainworksJNILib.init2Ran = false;
		activity.finish();
		activity.licenseCallback.a();
		assertFalse(ShadowDrainworksJNILib.init2Ran);
	}

	@Test
	public void pauseAndDestroyStopTheirParts() {
		DrainworksActivity activity = launch();
		sizeSurface(activity, 800, 480);
		MediaPlayer player = activity.mediaPlayer;
		controller.pause();
		// The audio thread's stop on pause is checked with its streaming.
		assertEquals(State.PAUSED, shadowOf(player).getState());
		assertNull(activity.audioThread);
		assertFalse(shadowOf(activity.sensorManager).hasListener(activity));
		controller.stop().destroy();
		assertNull(activity.licenseChecker);
		assertEquals(State.END, shadowOf(player).getState());
	}
}
