// Stand-in for the media library's window EGL surface used by VideoLink, here over the encoder's input Surface.
package com.media.gl.egl;

import android.opengl.EGL14;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

public class EglWindowSurface {

    private final EglCore core;
    private EGLSurface eglSurface;
    private Surface surface;
    private final boolean releaseSurface;

    /** releaseSurface: the Surface is released with this one. */
    public EglWindowSurface(EglCore core, Surface surface, boolean releaseSurface) {
        this.core = core;
        this.surface = surface;
        this.releaseSurface = releaseSurface;
        eglSurface = EGL14.eglCreateWindowSurface(core.display, core.config, surface,
                new int[] {EGL14.EGL_NONE}, 0);
        EglCore.check("eglCreateWindowSurface");
    }

    public void makeCurrent() {
        core.makeCurrent(eglSurface);
    }

    public void setPresentationTime(long nsecs) {
        EGLExt.eglPresentationTimeANDROID(core.display, eglSurface, nsecs);
    }

    public boolean swapBuffers() {
        return EGL14.eglSwapBuffers(core.display, eglSurface);
    }

    public void release() {
        EGL14.eglDestroySurface(core.display, eglSurface);
        eglSurface = EGL14.EGL_NO_SURFACE;
        if (releaseSurface && surface != null) {
            surface.release();
        }
        surface = null;
    }
}
