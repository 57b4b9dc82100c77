// Stand-in for the media library's GLES20 program used by VideoLink: draws a texture over the whole viewport.
package com.media.gl.egl;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class TextureProgram {

    private static final String VERTEX_SHADER = "uniform mat4 uTexMatrix;\n"
            + "attribute vec4 aPosition;\n"
            + "attribute vec4 aTextureCoord;\n"
            + "varying vec2 vTextureCoord;\n"
            + "void main() {\n"
            + "    gl_Position = aPosition;\n"
            + "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n"
            + "}\n";

    private static final String FRAGMENT_SHADER = "precision mediump float;\n"
            + "varying vec2 vTextureCoord;\n"
            + "uniform %s sTexture;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
            + "}\n";

    /** A triangle strip over the viewport: x, y then s, t per corner. */
    private static final float[] RECTANGLE = {
            -1f, -1f, 0f, 0f,
            1f, -1f, 1f, 0f,
            -1f, 1f, 0f, 1f,
            1f, 1f, 1f, 1f};

    private final TextureSpec spec;
    private int program;
    private final int texMatrixLocation;
    private final int positionLocation;
    private final int textureCoordLocation;
    private final FloatBuffer vertices;

    public TextureProgram(TextureSpec spec) {
        this.spec = spec;
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER,
                spec.target.extension + String.format(FRAGMENT_SHADER, spec.target.sampler)));
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            throw new RuntimeException("cannot link program: " + GLES20.glGetProgramInfoLog(program));
        }
        texMatrixLocation = GLES20.glGetUniformLocation(program, "uTexMatrix");
        positionLocation = GLES20.glGetAttribLocation(program, "aPosition");
        textureCoordLocation = GLES20.glGetAttribLocation(program, "aTextureCoord");
        vertices = ByteBuffer.allocateDirect(RECTANGLE.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertices.put(RECTANGLE).position(0);
    }

    public int createTextureObject() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(spec.target.glTarget, textures[0]);
        GLES20.glTexParameteri(spec.target.glTarget, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(spec.target.glTarget, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(spec.target.glTarget, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(spec.target.glTarget, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return textures[0];
    }

    public void drawFrame(int textureId, float[] texMatrix) {
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(spec.target.glTarget, textureId);
        GLES20.glUniformMatrix4fv(texMatrixLocation, 1, false, texMatrix, 0);
        vertices.position(0);
        GLES20.glEnableVertexAttribArray(positionLocation);
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 16, vertices);
        vertices.position(2);
        GLES20.glEnableVertexAttribArray(textureCoordLocation);
        GLES20.glVertexAttribPointer(textureCoordLocation, 2, GLES20.GL_FLOAT, false, 16, vertices);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionLocation);
        GLES20.glDisableVertexAttribArray(textureCoordLocation);
        GLES20.glBindTexture(spec.target.glTarget, 0);
        GLES20.glUseProgram(0);
    }

    /** doEglCleanup: the program is deleted too, which needs the context current. */
    public void release(boolean doEglCleanup) {
        if (doEglCleanup) {
            GLES20.glDeleteProgram(program);
        }
        program = -1;
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            throw new RuntimeException("cannot compile shader: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }
}
