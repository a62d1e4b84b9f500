package com.rensazo.cloud.cam.gles;

import java.nio.FloatBuffer;

/**
 * Vertex and texture coordinates of a shape drawn as a triangle strip.
 */
public class Drawable2d {
    private static final int SIZEOF_FLOAT = 4;

    /**
     * A unit square centered on the origin, (-0.5,-0.5) to (0.5,0.5).
     */
    private static final float[] RECTANGLE_COORDS = {
            -0.5f, -0.5f,   // bottom left
            0.5f, -0.5f,    // bottom right
            -0.5f, 0.5f,    // top left
            0.5f, 0.5f,     // top right
    };
    // Texture row 0 is the top of the camera image, so t runs from the top down.
    private static final float[] RECTANGLE_TEX_COORDS = {
            0.0f, 1.0f,
            1.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 0.0f,
    };

    public enum Prefab {
        RECTANGLE
    }

    private final FloatBuffer mVertexArray;
    private final FloatBuffer mTexCoordArray;
    private final int mVertexCount;
    private final int mCoordsPerVertex = 2;

    /**
     * Makes no GL calls, so it may run on any thread.
     */
    public Drawable2d(Prefab shape) {
        // RECTANGLE is the only shape.
        mVertexArray = GlUtil.createFloatBuffer(RECTANGLE_COORDS);
        mTexCoordArray = GlUtil.createFloatBuffer(RECTANGLE_TEX_COORDS);
        mVertexCount = RECTANGLE_COORDS.length / mCoordsPerVertex;
    }

    FloatBuffer getVertexArray() {
        return mVertexArray;
    }

    FloatBuffer getTexCoordArray() {
        return mTexCoordArray;
    }

    int getVertexCount() {
        return mVertexCount;
    }

    int getCoordsPerVertex() {
        return mCoordsPerVertex;
    }

    /**
     * Bytes between consecutive vertices, and between texture coordinates.
     */
    int getStride() {
        return mCoordsPerVertex * SIZEOF_FLOAT;
    }
}
