/*
 * Static helpers for OpenGL ES 2.0 setup. createProgram compiles each shader through loadShader,
 * links them, and returns a program handle, or 0 after logging the GL info log. checkGlError and
 * checkLocation turn a pending GL error or a missing shader variable into a RuntimeException.
 * createFloatBuffer packs vertex data in the form glVertexAttribPointer reads. Every GL call acts
 * on the EGL context current on the calling thread, so these helpers must run on the thread that
 * made it current.
 */
package com.rensazo.cloud.cam.gles;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Small OpenGL ES 2.0 helpers.
 */
public class GlUtil {
    private static final String TAG = GlUtil.class.getSimpleName();

    /**
     * Bytes per Java float, used to size the direct buffer: 8 coordinates take 32 bytes.
     */
    private static final int SIZEOF_FLOAT = 4;

    private GlUtil() {
    }

    /**
     * Throws if a GL error is pending. op names the step in the message.
     */
    public static void checkGlError(String op) {
        // glGetError returns one recorded error flag and clears it, so a check reports an error
        // left by any GL call since the flag was last read, not only by op.
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            // Integer.toHexString gives lower-case hex without padding, e.g. 1280 becomes "0x500".
            String msg = op + ": glError 0x" + Integer.toHexString(error);
            Log.e(TAG, msg);
            throw new RuntimeException(msg);
        }
    }

    /**
     * Compiles and links a program. Returns 0 on failure.
     */
    static int createProgram(String vertexSource, String fragmentSource) {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        if (vertexShader == 0) {
            return 0;
        }
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        if (fragmentShader == 0) {
            // The vertex shader already exists, so it is deleted before returning 0 or it would
            // stay allocated.
            GLES20.glDeleteShader(vertexShader);
            return 0;
        }
        int program = GLES20.glCreateProgram();
        checkGlError("glCreateProgram");
        if (program == 0) {
            Log.e(TAG, "Could not create program");
        } else {
            GLES20.glAttachShader(program, vertexShader);
            GLES20.glAttachShader(program, fragmentShader);
            GLES20.glLinkProgram(program);
            int[] linkStatus = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
            // A failed link deletes the program and returns 0, the same failure value as a failed
            // compile.
            if (linkStatus[0] != GLES20.GL_TRUE) {
                Log.e(TAG, "Could not link program: " + GLES20.glGetProgramInfoLog(program));
                GLES20.glDeleteProgram(program);
                program = 0;
            }
        }
        // The linked program keeps what it needs.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        // Holds 0 when creation or linking failed; Texture2dProgram treats 0 as failure and
        // throws.
        return program;
    }

    /**
     * Creates and compiles one shader of the given type. A compile failure logs the info log,
     * deletes the shader and returns 0 so createProgram can stop; an error from glCreateShader
     * throws through checkGlError instead.
     */
    private static int loadShader(int shaderType, String source) {
        int shader = GLES20.glCreateShader(shaderType);
        checkGlError("glCreateShader type=" + shaderType);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            Log.e(TAG, "Could not compile shader " + shaderType + ": "
                    + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            shader = 0;
        }
        return shader;
    }

    /**
     * Throws if a shader attribute or uniform was not found.
     */
    static void checkLocation(int location, String label) {
        // GL returns -1 for a name that is not an active variable of the linked program, including
        // one the shader compiler dropped as unused.
        if (location < 0) {
            throw new RuntimeException("Unable to locate '" + label + "' in program");
        }
    }

    /**
     * Copies the coordinates into a direct buffer in native order, as GL reads them.
     */
    static FloatBuffer createFloatBuffer(float[] coords) {
        ByteBuffer bb = ByteBuffer.allocateDirect(coords.length * SIZEOF_FLOAT);
        // Native byte order is needed because GL reads the raw bytes as the device's own floats.
        bb.order(ByteOrder.nativeOrder());
        FloatBuffer fb = bb.asFloatBuffer();
        fb.put(coords);
        // put leaves the position after the last float; rewinding to 0 makes GL start reading at
        // the first coordinate.
        fb.position(0);
        return fb;
    }
}
