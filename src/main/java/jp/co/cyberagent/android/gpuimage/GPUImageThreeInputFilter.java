package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.util.TextureRotationUtil;

/**
 * Base class for filters which use multiple input images.
 *
 */
public class GPUImageThreeInputFilter extends GPUImageTwoInputFilter {

    private static final String VERTEX_SHADER = "" +
            "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "attribute vec4 inputTextureCoordinate2;\n" +
            "attribute vec4 inputTextureCoordinate3;\n" +
            " \n" +
            "varying vec2 textureCoordinate;\n" +
            "varying vec2 textureCoordinate2;\n" +
            "varying vec2 textureCoordinate3;\n" +
            " \n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = inputTextureCoordinate.xy;\n" +
            "    textureCoordinate2 = inputTextureCoordinate2.xy;\n" +
            "    textureCoordinate3 = inputTextureCoordinate3.xy;\n" +
            "}";


    /**
     * Index used for the third input in setBitmaps, getBitmap and setRotation.
     */
    public static final int INDEX = 1;
    public int mFilterInputTextureUniform3;
    /**
     * NO_TEXTURE means no third texture has been uploaded. The queued upload runs only while it is
     * NO_TEXTURE, and onDestroy resets it.
     */
    public int mFilterSourceTexture3 = OpenGlUtils.NO_TEXTURE;
    public int mFilterThirdTextureCoordinateAttribute;

    private Bitmap mBitmap;
    private ByteBuffer mTexture3CoordinatesBuffer;

    /**
     * Instantiates a new GPUImageThreeInputFilter With shaders
     *
     * @param vertexShader   Plain TEXT
     * @param fragmentShader Plain Text
     */
    public GPUImageThreeInputFilter(final String vertexShader, final String fragmentShader) {
        super(vertexShader, fragmentShader);
        // Builds the third coordinate buffer up front, since onDrawArraysPre reads it on every
        // draw.
        setRotation(INDEX, Rotation.NORMAL, false, false);
    }

    /**
     * Instantiates a new GPUImageThreeInputFilter with default shader
     *
     * @param fragmentShader Plain TEXT
     */
    public GPUImageThreeInputFilter(final String fragmentShader) {
        this(VERTEX_SHADER, fragmentShader);
    }

    /**
     * Is called when filter added to GPUImage chain
     * Any GL related stuff should be done here
     */
    @Override
    public void onInit() {
        super.onInit();
        mFilterThirdTextureCoordinateAttribute = GLES20.glGetAttribLocation(getProgram(), "inputTextureCoordinate3");
        mFilterInputTextureUniform3 = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture3");
        GLES20.glEnableVertexAttribArray(mFilterThirdTextureCoordinateAttribute);
        // Re-queues the upload after a re-init, since onDestroy reset the texture to NO_TEXTURE.
        if (mBitmap != null && !mBitmap.isRecycled()) {
            setBitmaps(INDEX, mBitmap);
        }
    }

    /**
     * Set the bitmap for the given input index. The bitmap at index 1 is
     * uploaded as the third texture on the next draw.
     *
     * @param index  input index, 0 for the second input, 1 for the third
     * @param bitmap bitmap to use
     */
    public void setBitmaps(final int index, final Bitmap bitmap) {
        // Index 0 is the second input, 1 the third; any other index is ignored.
        if (index == 0) {
            super.setBitmap(bitmap);
        }
        if (index == INDEX) {
            // A recycled bitmap is rejected and the previous one kept. Null clears the reference
            // without queuing an upload or deleting the texture.
            if (bitmap != null && bitmap.isRecycled()) {
                return;
            }
            mBitmap = bitmap;
            if (mBitmap != null) {
                runOnDraw(new Runnable() {
                    @Override
                    public void run() {
                        // Once a texture exists, later bitmaps are not uploaded until onDestroy
                        // resets the id.
                        if (mFilterSourceTexture3 == OpenGlUtils.NO_TEXTURE) {
                            if (bitmap != null && !bitmap.isRecycled()) {
                                // Unit 4 must match the value given to the sampler in
                                // onDrawArraysPre.
                                GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
                                mFilterSourceTexture3 = OpenGlUtils.loadTexture(bitmap,
                                        OpenGlUtils.NO_TEXTURE, false);
                            }
                        }
                    }
                });
            }
        }
    }

    public Bitmap getBitmap(int index) {
        // Indices other than 0 and 1 return null.
        return index == 0 ? super.getBitmap() : index == INDEX ? mBitmap : null;
    }

    /**
     * Recycle the bitmap at the given index if it exists.
     */
    public void recycleBitmap(int index) {
        if (index == 0) {
            super.recycleBitmap();
        }
        if (index == INDEX) {
            if (mBitmap != null && !mBitmap.isRecycled()) {
                mBitmap.recycle();
                // Cleared only when recycled here; a bitmap that was already recycled stays
                // referenced.
                mBitmap = null;
            }
        }
    }

    @Override
    public void recycleBitmap() {
        // The no-argument form covers both inputs.
        recycleBitmap(0);
        recycleBitmap(INDEX);
    }

    /**
     * Is called when filter removed from GPUImage chain
     * Any GL related stuff should be done here
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The texture is deleted before the id resets, so a later setBitmaps or onInit uploads
        // afresh.
        GLES20.glDeleteTextures(1, new int[]{
                mFilterSourceTexture3
        }, 0);
        mFilterSourceTexture3 = OpenGlUtils.NO_TEXTURE;
    }

    @Override
    protected void onDrawArraysPre() {
        super.onDrawArraysPre();
        GLES20.glEnableVertexAttribArray(mFilterThirdTextureCoordinateAttribute);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mFilterSourceTexture3);
        // The sampler takes the unit number 4, not the GL_TEXTURE4 constant.
        GLES20.glUniform1i(mFilterInputTextureUniform3, 4);

        ((Buffer) mTexture3CoordinatesBuffer).position(0);
        // Two floats per vertex, tightly packed (stride 0), read from position 0.
        GLES20.glVertexAttribPointer(mFilterThirdTextureCoordinateAttribute, 2, GLES20.GL_FLOAT, false, 0,
                mTexture3CoordinatesBuffer);
    }

    public void setRotation(int index, final Rotation rotation, final boolean flipHorizontal, final boolean
            flipVertical) {

        if (index == 0) {
            super.setRotation(rotation, flipHorizontal, flipVertical);
        }
        if (index == INDEX) {
            float[] buffer = TextureRotationUtil.getRotation(rotation, flipHorizontal, flipVertical);

            // 32 bytes is 8 floats: 4 vertices with 2 coordinates each. The Buffer casts keep flip
            // and position on Buffer's own methods, which every runtime provides.
            ByteBuffer bBuffer = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder());
            FloatBuffer fBuffer = bBuffer.asFloatBuffer();
            fBuffer.put(buffer);
            ((Buffer) fBuffer).flip();
            mTexture3CoordinatesBuffer = bBuffer;
        }
    }
}
