package com.brivarix.dw;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
	final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
			(proxy, method, args) -> {
				if (method.getName().equals("glViewport"))
					viewports.add(args);
				return null;
			});
	/** Sizes of the blocks written to any AudioTrack. */
	final List<Integer> written = new ArrayList<>();
	final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
	ActivityController<DrainworksActivity> controller;

	@Before
	public void setUpHost() {
		DrainworksActivity.musicTrackIndex = -1;
		DrainworksActivity.musicVolume = -1;
		DrainworksRenderer.surfaceInitialized = false;
		DrainworksJNILib.playCounter = 0;
		DrainworksJNILib.activity = null;
		DrainworksSurfaceView.activity = null;
		ReflectionHelpers.setStaticField(DrainworksSurfaceView.class, "primaryPointerId", -1);
		ReflectionHelpers.setStaticField(DrainworksSurfaceView.class, "secondaryPointerId", -1);
		// A data source is named by its offset in the package, so that a track can be told by it.
		DataSource.setFileDescriptorTransform((fd, offset) -> "offset " + offset);
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(300, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) ->
				shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
		// Writes do not block here, so each is slowed as a device's would be.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			synchronized (written) {
				written.add(data.length);
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		ShadowSensorManager sensors = shadowOf((SensorManager) org.robolectric.RuntimeEnvironment
				.getApplication().getSystemService(SensorManager.class));
		sensors.addSensor(accelerometer);
	}

	DrainworksActivity launch() {
		controller = Robolectric.buildActivity(DrainworksActivity.class).setup();
		return controller.get();
	}

	/** Sizes the surface through the renderer that the activity's view was given. */
	void sizeSurface(DrainworksActivity activity, int width, int height) {
		GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(activity.surfaceView, "mRenderer");
		renderer.onSurfaceChanged(gl, width, height);
	}

	long offsetOf(DrainworksActivity activity, String asset) throws Exception {
		return activity.getAssets().openFd(asset).getStartOffset();
	}

	void assertPlaying(MediaPlayer player, DrainworksActivity activity, String asset) throws Exception {
		assertEquals(DataSource.toDataSource("offset " + offsetOf(activity, asset)), shadowOf(player).getDataSource());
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

		sizeSurface(activity, 800, 480);
		android.content.res.AssetFileDescriptor data = activity.getAssets().openFd("DW.png");
		assertEquals(800, ShadowDrainworksJNILib.initWidth);
		assertEquals(480, ShadowDrainworksJNILib.initHeight);
		assertEquals(activity.getApplicationInfo().dataDir, ShadowDrainworksJNILib.inputPath);
		assertEquals(activity.getApplicationInfo().sourceDir, ShadowDrainworksJNILib.inputFile);
		assertEquals(data.getLength(), ShadowDrainworksJNILib.sfxSize);
		assertEquals(data.getStartOffset(), ShadowDrainworksJNILib.sfxOffset);
		assertTrue(data.getStartOffset() > 0);
		assertPlaying(activity.mediaPlayer, activity, "Title.ogg");

		ReflectionHelpers.<GLSurfaceView.Renderer>getField(view, "mRenderer").onDrawFrame(gl);
		assertEquals(1, ShadowDrainworksJNILib.steps);
		controller.pause().stop().destroy();
	}
}
