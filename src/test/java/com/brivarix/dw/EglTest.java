package com.brivarix.dw;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EglTest {
	/**
	 * Robolectric leaves javax classes to the class path's own loader, so EGL10 and the native
	 * set-up that its constants run are bound there: the stand-in library is loaded through it.
	 */
	public static class NativeEgl {
		public static void load() {
			System.load(new File("target/libegl-stand-in.so").getAbsolutePath());
		}
	}

	@BeforeClass
	public static void loadNativeEgl() throws Exception {
		ClassLoader.getSystemClassLoader().loadClass(NativeEgl.class.getName()).getMethod("load").invoke(null);
	}

	/** A config offering red, green, blue, alpha, depth and stencil sizes. */
	static class Config extends EGLConfig {
		final int[] sizes;

		Config(int... sizes) {
			this.sizes = sizes;
		}
	}

	static final int[] ATTRIBUTES = {EGL10.EGL_RED_SIZE, EGL10.EGL_GREEN_SIZE, EGL10.EGL_BLUE_SIZE,
			EGL10.EGL_ALPHA_SIZE, EGL10.EGL_DEPTH_SIZE, EGL10.EGL_STENCIL_SIZE};
	final EGLDisplay display = new EGLDisplay() {};
	/** Each call made to the EGL stand-in, as its method name then its arguments. */
	final List<Object[]> calls = new ArrayList<>();

	/** An EGL that offers the configs of at least 4 bits a colour, as the chooser's minimum asks. */
	EGL10 egl(Config... offered) {
		List<Config> minimal = new ArrayList<>();
		for (Config config : offered)
			if (config.sizes[0] >= 4 && config.sizes[1] >= 4 && config.sizes[2] >= 4)
				minimal.add(config);
		return (EGL10) Proxy.newProxyInstance(EGL10.class.getClassLoader(), new Class<?>[] {EGL10.class}, (proxy, method, args) -> {
			calls.add(new Object[] {method.getName(), args});
			switch (method.getName()) {
			case "eglChooseConfig":
				if (args[2] != null)
					System.arraycopy(minimal.toArray(), 0, args[2], 0, (int) args[3]);
				((int[]) args[4])[0] = minimal.size();
				return true;
			case "eglGetConfigAttrib":
				int at = Arrays.stream(ATTRIBUTES).boxed().toList().indexOf(args[2]);
				((int[]) args[3])[0] = ((Config) args[1]).sizes[at];
				return true;
			case "eglCreateContext":
				return new EGLContext() {
					public javax.microedition.khronos.opengles.GL getGL() { return null; }
				};
			}
			return false;
		});
	}

	@Test
	public void chooserTakesTheFirstExact565ConfigWithDepth() {
		Config wanted = new Config(5, 6, 5, 0, 16, 0);
		EGL10 egl = egl(new Config(8, 8, 8, 0, 24, 8), new Config(5, 6, 5, 8, 16, 0), new Config(5, 6, 5, 0, 4, 0),
				new Config(3, 3, 2, 0, 16, 0), wanted, new Config(5, 6, 5, 0, 24, 8));
		assertSame(wanted, new ConfigChooser().chooseConfig(egl, display));
		assertNull(new ConfigChooser().chooseConfig(egl(new Config(8, 8, 8, 8, 24, 8)), display));
		assertThrows(IllegalArgumentException.class,
				() -> new ConfigChooser().chooseConfig(egl(new Config(3, 3, 2, 0, 16, 0)), display));
	}

	@Test
	public void contextFactoryAsksForVersion1AndDestroysWhatItIsGiven() {
		EGL10 egl = egl();
		Config config = new Config(5, 6, 5, 0, 16, 0);
		EGLContext created = new ContextFactory().createContext(egl, display, config);
		assertArrayEquals(new Object[] {display, config, EGL10.EGL_NO_CONTEXT, new int[] {0x3098, 1, EGL10.EGL_NONE}},
				(Object[]) calls.get(0)[1]);
		new ContextFactory().destroyContext(egl, display, created);
		assertArrayEquals(new Object[] {"eglDestroyContext", new Object[] {display, created}}, calls.get(1));
	}
}
