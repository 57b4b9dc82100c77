// Stand-in for the media library's off-screen (pbuffer) EGL surface used by VideoLink.
package com.media.gl.egl;

import android.opengl.EGL14;
import android.opengl.EGLSurface;

public class EglOffscreenSurface {

    private final EglCore core;
    private EGLSurface surface;

    public EglOffscreenSurface(EglCore core, int width, int height) {
        this.core = core;
        surface = EGL14.eglCreatePbufferSurface(core.display, core.config,
                new int[] {EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE}, 0);
        EglCore.check("eglCreatePbufferSurface");
    }

    public void makeCurrent() {
        core.makeCurrent(surface);
    }

    public void release() {
        EGL14.eglDestroySurface(core.display, surface);
        surface = EGL14.EGL_NO_SURFACE;
    }
}
