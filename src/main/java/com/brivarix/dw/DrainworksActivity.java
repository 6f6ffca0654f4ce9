/*
 * Hosts the game. It builds the GL surface view, plays background music through a MediaPlayer, and
 * ties the native audio mixing thread to the activity's resumed lifetime. It also forwards Back
 * presses and accelerometer readings to the native library. The license checker is built here but
 * is first run from DrainworksJNILib's playTrack.
 */
package com.brivarix.dw;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.WindowManager;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.ServerManagedPolicy;

import java.io.IOException;

public class DrainworksActivity extends Activity implements SensorEventListener {
	DrainworksSurfaceView surfaceView;
	AudioThread audioThread = null;
	/**
	 * A negative value means not yet set; onCreate only replays values of zero or above, so a
	 * recreated activity resumes the same music.
	 */
	static int musicTrackIndex = -1;
	static float musicVolume = -1;
	SensorManager sensorManager = null;
	MediaPlayer mediaPlayer = null;
	LicenseChecker licenseChecker = null;
	LicenseCheckerCallback licenseCallback = null;
	/** Insert your Base64-encoded public key here. */
	private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
	// Generate your own 20 random bytes, and put them here.
	private static final byte[] licenseSalt = new byte[] {
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
	};
	
	/**
	 * mediaPlayer must already exist; the value is stored before it is applied so a later onCreate
	 * can restore it.
	 */
	public void setMusicVolume(float volume) {
		musicVolume = volume;
		mediaPlayer.setVolume(volume, volume);
	}

	public void playTrack(int trackIndex) {
		if (mediaPlayer != null) {
			musicTrackIndex = trackIndex;
			// Valid indexes are 0 to 4 and follow this list's order, so index 2 plays World03 and
			// index 4 plays World02.
			String[] trackfiles = new String[] {"Title.ogg", "World01.ogg","World03.ogg","World04.ogg","World02.ogg"};
			AssetFileDescriptor afd = null;
			try {
				afd = getAssets().openFd(trackfiles[trackIndex]);
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				// Stop and reset return the player to its idle state, which setDataSource requires
				// even while a track is playing.
				mediaPlayer.stop();
				mediaPlayer.reset();
				mediaPlayer.setDataSource(
						afd.getFileDescriptor(),
						afd.getStartOffset(),
						afd.getLength());
				afd.close();
				mediaPlayer.prepare();
				mediaPlayer.setLooping(true);
				mediaPlayer.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The device id, together with the salt and package name, goes into the policy's AES key,
		// which binds its stored license state to this device.
		String deviceId = Settings.Secure.getString(getContentResolver(), "android_id");
		mediaPlayer = new MediaPlayer();
		// The player must exist before the previous track and volume are restored.
		if (musicTrackIndex >= 0) {
			playTrack(musicTrackIndex);
		}
		if (musicVolume >= 0) {
			setMusicVolume(musicVolume);
		}
		
		licenseCallback = new LicenseCallback(this);
		licenseChecker = new LicenseChecker(this, new ServerManagedPolicy(this, new AESObfuscator(licenseSalt,
				getPackageName(), deviceId)), BASE64_PUBLIC_KEY 
		);
				
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		surfaceView = new DrainworksSurfaceView(getApplication());

		// This static handle lets the renderer, and through it DrainworksJNILib, reach this
		// activity; it is set before the view is attached.
		DrainworksSurfaceView.activity = this;
		setContentView(surfaceView);
	}

	@Override
	protected void onDestroy() {
		// The audio thread is stopped and joined before the media player is released.
		if (audioThread != null) {
			audioThread.stopPlayback();
			audioThread = null;
		}
		if (licenseChecker != null) {
			licenseChecker.onDestroy();
			licenseChecker = null;
		}
		mediaPlayer.stop();
		mediaPlayer.release();
		mediaPlayer = null;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// If native back() returns 0, the key is consumed; any other value lets the activity's
		// default Back handling run.
		if ( (keyCode == KeyEvent.KEYCODE_BACK ) &&
			 (DrainworksJNILib.back() == 0)
		   )
			return true;
		return super.onKeyDown(keyCode, event);	
	}
	
	@Override
	protected void onPause() {
		// Each step started in onResume is undone here, so no audio mixing, rendering or tilt
		// input reaches native code while the activity is paused.
		mediaPlayer.pause();	
		if (audioThread != null) {
			audioThread.stopPlayback();
			audioThread = null;
		}
		surfaceView.onPause();

		sensorManager.unregisterListener(this,
				sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));

		super.onPause();
	}

	@Override
	protected void onResume() {
		mediaPlayer.start();	
		surfaceView.onResume();

		// A new thread is made on each resume because stopPlayback has ended the old one and
		// released its track.
		if (audioThread == null) {
			audioThread = new AudioThread();
			audioThread.start();
		}

		sensorManager.registerListener(this,
				sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_GAME);

		super.onResume();
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER)
			return;

		// The rotation is read for every reading, so the axis mapping follows the current screen
		// rotation.
		WindowManager w = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		int rotation = w.getDefaultDisplay().getOrientation();

		float[] tilt = { 0.0f, 0.0f, 0.0f };

		int xSource = 0;
		int ySource = 1;
		float xMulti = 1;
		float yMulti = 1;

		// Map the accelerometer axes to screen axes for the current orientation
		switch (rotation) {
		// When upright, only y is negated: (2, 5, 9) gives (2, -5, 9).
		case Surface.ROTATION_0:
			xSource = 0;
			ySource = 1;
			xMulti = 1;
			yMulti = -1;
			break;
		// Quarter turns swap the device axes. For example, at 90 degrees a reading of (2, 5, 9)
		// becomes tilt (-5, -2, 9).
		case Surface.ROTATION_90:
			xSource = 1;
			ySource = 0;
			xMulti = -1;
			yMulti = -1;
			break;
		// When upside down, x is negated instead: (2, 5, 9) gives (-2, 5, 9).
		case Surface.ROTATION_180:
			xSource = 0;
			ySource = 1;
			xMulti = -1;
			yMulti = 1;
			break;
		// At 270 degrees the axes swap with no sign change: (2, 5, 9) gives (5, 2, 9).
		case Surface.ROTATION_270:
			xSource = 1;
			ySource = 0;
			xMulti = 1;
			yMulti = 1;
			break;
		// Unknown rotations use the upright mapping.
		default:
			xSource = 0;
			ySource = 1;
			xMulti = 1;
			yMulti = -1;
			break;
		}
		tilt[0] = event.values[xSource] * xMulti;
		tilt[1] = event.values[ySource] * yMulti;
		// Z is passed unchanged because it stays perpendicular to the display in every rotation.
		tilt[2] = event.values[2];

		DrainworksJNILib.tilt(tilt[0], tilt[1], tilt[2]);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
