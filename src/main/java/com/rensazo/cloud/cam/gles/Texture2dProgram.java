/*
 * Builds and drives the GL program that draws a shape textured from an external OES texture, such
 * as a camera SurfaceTexture's. The constructor compiles the shaders through GlUtil.createProgram
 * and caches the locations of aPosition, aTextureCoord and uMVPMatrix. createTextureObject makes a
 * texture of the same target. draw binds the program, texture and a Drawable2d's arrays for one
 * triangle strip, then unbinds them. Every call needs the EGL context the constructor ran in to be
 * current, and release must come after the last draw.
 */
package com.rensazo.cloud.cam.gles;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;

/**
 * The GL program that draws a textured shape.
 */
public class Texture2dProgram {
    private static final String TAG = Texture2dProgram.class.getSimpleName();

    /**
     * The constructor only logs the type; it builds the same program whatever value is passed.
     */
    public enum ProgramType {
        // The camera's external OES texture (SurfaceTexture).
        TEXTURE_EXT
    }

    /**
     * Positions are multiplied by uMVPMatrix; the texture coordinate passes unchanged to the
     * fragment shader.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec2 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = uMVPMatrix * aPosition;\n" +
            "    vTextureCoord = aTextureCoord;\n" +
            "}\n";

    /**
     * samplerExternalOES is usable only after the extension line, which must come first in the
     * source.
     */
    private static final String FRAGMENT_SHADER_EXT =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";

    /**
     * Every bind and parameter call uses this target, so textures from createTextureObject match
     * the external sampler.
     */
    private static final int TEXTURE_TARGET = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
    /**
     * Never 0 while the object exists, because the constructor throws on 0; release sets it to -1.
     */
    private int mProgramHandle;
    private final int muMVPMatrixLoc;
    private final int maPositionLoc;
    private final int maTextureCoordLoc;

    /**
     * Builds the program in the current EGL context.
     */
    public Texture2dProgram(ProgramType programType) {
        // TEXTURE_EXT is the only type.
        mProgramHandle = GlUtil.createProgram(VERTEX_SHADER, FRAGMENT_SHADER_EXT);
        if (mProgramHandle == 0) {
            throw new RuntimeException("Unable to create program");
        }
        Log.d(TAG, "Created program " + mProgramHandle + " (" + programType + ")");

        // Each location is looked up once here. A missing name throws through checkLocation, so
        // draw never receives -1.
        maPositionLoc = GLES20.glGetAttribLocation(mProgramHandle, "aPosition");
        GlUtil.checkLocation(maPositionLoc, "aPosition");
        maTextureCoordLoc = GLES20.glGetAttribLocation(mProgramHandle, "aTextureCoord");
        GlUtil.checkLocation(maTextureCoordLoc, "aTextureCoord");
        muMVPMatrixLoc = GLES20.glGetUniformLocation(mProgramHandle, "uMVPMatrix");
        GlUtil.checkLocation(muMVPMatrixLoc, "uMVPMatrix");
    }

    /**
     * Deletes the program. The context it was made in must be current.
     */
    public void release() {
        Log.d(TAG, "deleting program " + mProgramHandle);
        GLES20.glDeleteProgram(mProgramHandle);
        mProgramHandle = -1;
    }

    /**
     * Creates a texture object of this program's target, e.g. for a SurfaceTexture.
     */
    public int createTextureObject() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GlUtil.checkGlError("glGenTextures");

        int texId = textures[0];
        // The texture has to be bound for the glTexParameter calls below, and it stays bound after
        // return.
        GLES20.glBindTexture(TEXTURE_TARGET, texId);
        GlUtil.checkGlError("glBindTexture " + texId);

        // NEAREST when minifying, LINEAR when magnifying; neither filter uses mipmaps.
        GLES20.glTexParameterf(TEXTURE_TARGET, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameterf(TEXTURE_TARGET, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // Clamping keeps samples at the border from wrapping to the opposite edge.
        GLES20.glTexParameteri(TEXTURE_TARGET, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(TEXTURE_TARGET, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GlUtil.checkGlError("glTexParameter");
        return texId;
    }

    /**
     * Draws the shape with the texture, transformed by mvpMatrix.
     */
    public void draw(float[] mvpMatrix, Drawable2d drawable, int textureId) {
        // Throws on an error left by earlier GL work, so it is not blamed on this draw.
        GlUtil.checkGlError("draw start");

        GLES20.glUseProgram(mProgramHandle);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(TEXTURE_TARGET, textureId);
        // Transpose must be false in GL ES 2.0; the matrix is expected column-major, as
        // android.opengl.Matrix builds it.
        GLES20.glUniformMatrix4fv(muMVPMatrixLoc, 1, false, mvpMatrix, 0);

        GLES20.glEnableVertexAttribArray(maPositionLoc);
        // Positions and texture coordinates share the drawable's stride. Positions take
        // getCoordsPerVertex components, and texture coordinates always take 2.
        GLES20.glVertexAttribPointer(maPositionLoc, drawable.getCoordsPerVertex(),
                GLES20.GL_FLOAT, false, drawable.getStride(), drawable.getVertexArray());
        GLES20.glEnableVertexAttribArray(maTextureCoordLoc);
        GLES20.glVertexAttribPointer(maTextureCoordLoc, 2,
                GLES20.GL_FLOAT, false, drawable.getStride(), drawable.getTexCoordArray());
        // The strip draws getVertexCount vertices from the first; 4 vertices give 2 triangles, one
        // quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, drawable.getVertexCount());
        GlUtil.checkGlError("glDrawArrays");

        // Disabling the arrays and unbinding restores state, so later GL work on this context does
        // not read these arrays or sample this texture.
        GLES20.glDisableVertexAttribArray(maPositionLoc);
        GLES20.glDisableVertexAttribArray(maTextureCoordLoc);
        GLES20.glBindTexture(TEXTURE_TARGET, 0);
        GLES20.glUseProgram(0);
    }
}
