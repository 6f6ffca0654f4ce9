/*
 * Picks an EGL framebuffer configuration for the view. It first asks EGL for every config with at
 * least 4 bits per colour channel that can render OpenGL ES. It then walks that list for the first
 * config that has at least the wanted depth and stencil bits and exactly 5-6-5 colour with no
 * alpha. When no config meets this, null is returned.
 */
package com.brivarix.dw;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

final class ConfigChooser implements GLSurfaceView.EGLConfigChooser {

    /**
     * findMatchingConfig needs an exact match on these four channel sizes, giving 16-bit colour;
     * depth and stencil are only minimums.
     */
    protected int redSize = 5;
    protected int greenSize = 6;
    protected int blueSize = 5;
    protected int alphaSize = 0;
    protected int depthSize = 8;
    protected int stencilSize = 0;
    private static int EGL_OPENGL_ES_BIT = 1;
    /* Minimum of 4 bits for red/green/blue; the exact match is
     * selected in findMatchingConfig().
     */
    private static int[] s_configAttribs =
    {
        EGL10.EGL_RED_SIZE, 4,
        EGL10.EGL_GREEN_SIZE, 4,
        EGL10.EGL_BLUE_SIZE, 4,
        EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES_BIT,
        EGL10.EGL_NONE
    };
	private static int bufferSizeHint = 4;
    private int[] mValue = new int[1];

    public ConfigChooser() {
    }

    @Override
    public final EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {

        // Get the number of minimally matching EGL configurations
        int[] num_config = new int[1];
        // This first call passes no array, so EGL only reports how many configs match.
        egl.eglChooseConfig(display, s_configAttribs, null, 0, num_config);

        int numConfigs = num_config[0];

        // With zero matches, view setup stops with an exception instead of going on without a
        // config.
        if (numConfigs <= 0) {
            throw new IllegalArgumentException("No configs match configSpec");
        }

        // Allocate then read the array of minimally matching EGL configs
        EGLConfig[] configs = new EGLConfig[numConfigs];
        egl.eglChooseConfig(display, s_configAttribs, configs, numConfigs, num_config);

        // Now return the first exactly matching one
        return findMatchingConfig(egl, display, configs);
    }

    private EGLConfig findMatchingConfig(EGL10 egl, EGLDisplay display,
            EGLConfig[] configs) {
        for (EGLConfig config : configs) {
            int d = getConfigAttrib(egl, display, config,
                    EGL10.EGL_DEPTH_SIZE);
            int s = getConfigAttrib(egl, display, config,
                    EGL10.EGL_STENCIL_SIZE);
            // Colour sizes are only queried for configs that pass depth and stencil; with
            // depthSize 8 and stencilSize 0, a 24-bit depth config qualifies.
            if ((d >= depthSize) && (s >= stencilSize)) {
                int r = getConfigAttrib(egl, display, config,
                        EGL10.EGL_RED_SIZE);
                int g = getConfigAttrib(egl, display, config,
                        EGL10.EGL_GREEN_SIZE);
                int b = getConfigAttrib(egl, display, config,
                        EGL10.EGL_BLUE_SIZE);
                int a = getConfigAttrib(egl, display, config,
                        EGL10.EGL_ALPHA_SIZE);
                if ((r == redSize) && (g == greenSize)
                        && (b == blueSize) && (a == alphaSize)) {
                    return config;
                }
            }
        }
        return null;
    }

    /**
     * Reads one attribute through the shared mValue slot and returns 0 when EGL reports failure,
     * so a failed query fails any nonzero requirement such as depth 8.
     */
    private int getConfigAttrib(EGL10 egl, EGLDisplay display,
            EGLConfig config, int attribute) {
        if (egl.eglGetConfigAttrib(display, config, attribute, mValue)) {
            return mValue[0];
        }
        return 0;
    }
}
