/*
 * Creates and destroys the EGL contexts that the game's GLSurfaceView renders with, and requests
 * an OpenGL ES 1 client through the context attribute list.
 */
package com.brivarix.dw;

import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

final class ContextFactory implements GLSurfaceView.EGLContextFactory {
    /**
     * EGL attribute key for the client API version; pairing it with 1 below requests an ES 1.x
     * context.
     */
    private static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

    ContextFactory() {
    }
    
    @Override
    public final EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
        Log.w(DrainworksSurfaceView.logTag, "creating OpenGL ES 1.1 context");
        int[] contextAttribs = {
                EGL_CONTEXT_CLIENT_VERSION,   1,
                EGL10.EGL_NONE
        };
        // No share context is given, so this context shares no GL objects with others.
        return egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, contextAttribs);
    }

    @Override
    public final void destroyContext(EGL10 egl, EGLDisplay display,
            EGLContext context) {
        egl.eglDestroyContext(display, context);
    }
}
