// Stand-in for the media library's texture description used by VideoLink: which texture target a program samples.
package com.media.gl.egl;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

public class TextureSpec {

    public enum TextureTarget {
        TEXTURE_2D(GLES20.GL_TEXTURE_2D, "sampler2D", ""),
        /** A SurfaceTexture's external (OES) image. */
        TEXTURE_EXT(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, "samplerExternalOES",
                "#extension GL_OES_EGL_image_external : require\n");

        final int glTarget;
        final String sampler;
        final String extension;

        TextureTarget(int glTarget, String sampler, String extension) {
            this.glTarget = glTarget;
            this.sampler = sampler;
            this.extension = extension;
        }
    }

    final TextureTarget target;

    public TextureSpec(TextureTarget target) {
        this.target = target;
    }
}
