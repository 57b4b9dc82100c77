/*
 * Hands GLSurfaceView its EGL contexts so that each one shares GL objects with one static root
 * context, letting several views use the same textures and buffers. The root is built lazily under
 * a lock on the first request and reused until cleanUp drops it.
 */
package com.ellaza.mapdal;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * 共享GL的实现类, 通过实现EGLContextFactory接口, 使需要
 *创建多个GLSurfaceView对象的应用程序共享GL上下文资源
 */
public class SharedGLContext implements GLSurfaceView.EGLContextFactory {
	private static final String TAG = "[SharedGLContext]";
	private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
	private static Object mSyncObject = new Object();
	/**
	 * Root context, created with no share partner and never returned itself; every context handed
	 * out names it as share partner.
	 */
	private static EGLContext glContext = null;
	static final boolean SHARE_CONTEXT = true;
	
	@Override
	public EGLContext createContext(EGL10 egl, EGLDisplay display,
			EGLConfig eglConfig) {
		synchronized (mSyncObject) {
			int[] attrib_list = { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
			if (glContext == null) {
				glContext = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attrib_list);
			}
			EGLContext eglContext = egl.eglCreateContext(display, eglConfig, glContext, attrib_list);
			return eglContext;
		}
	}

	@Override
	public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
        if (!egl.eglDestroyContext(display, context)) {
			Logger.e(TAG, "[destroyContext] shit happened!");
		}
	}
	
	public static void cleanUp() {
		// Only the reference is cleared; the next createContext builds a new root, so later
		// contexts do not share with earlier ones.
		glContext = null;
	}
}
