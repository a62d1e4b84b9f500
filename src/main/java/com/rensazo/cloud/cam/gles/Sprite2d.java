package com.rensazo.cloud.cam.gles;

import android.opengl.Matrix;

/**
 * A Drawable2d placed in the scene: position, rotation and scale, drawn with a texture.
 */
public class Sprite2d {
    private final Drawable2d mDrawable;
    private int mTextureId = -1;
    private float mAngle;
    private float mScaleX = 1.0f;
    private float mScaleY = 1.0f;
    private float mPosX;
    private float mPosY;

    private final float[] mModelViewMatrix = new float[16];
    private final float[] mScratchMatrix = new float[16];

    public Sprite2d(Drawable2d drawable) {
        mDrawable = drawable;
    }

    public void setTexture(int textureId) {
        mTextureId = textureId;
    }

    /**
     * Size in scene units; the unit shape becomes scaleX by scaleY.
     */
    public void setScale(float scaleX, float scaleY) {
        mScaleX = scaleX;
        mScaleY = scaleY;
    }

    /**
     * Center of the sprite in scene units.
     */
    public void setPosition(float posX, float posY) {
        mPosX = posX;
        mPosY = posY;
    }

    /**
     * Degrees counter-clockwise about the sprite's center.
     */
    public void setRotation(float angle) {
        mAngle = angle;
    }

    /**
     * Draws with the program; projectionMatrix maps scene units to clip space.
     */
    public void draw(Texture2dProgram program, float[] projectionMatrix) {
        // Scale, then rotate, then move: the matrices apply in reverse order of these calls.
        Matrix.setIdentityM(mModelViewMatrix, 0);
        Matrix.translateM(mModelViewMatrix, 0, mPosX, mPosY, 0.0f);
        if (mAngle != 0.0f) {
            Matrix.rotateM(mModelViewMatrix, 0, mAngle, 0.0f, 0.0f, 1.0f);
        }
        Matrix.scaleM(mModelViewMatrix, 0, mScaleX, mScaleY, 1.0f);
        Matrix.multiplyMM(mScratchMatrix, 0, projectionMatrix, 0, mModelViewMatrix, 0);
        program.draw(mScratchMatrix, mDrawable, mTextureId);
    }
}
