/*
 * A GPUImage filter pairing a pass-through vertex shader with a fragment shader loaded from an
 * asset, driven by two uniforms: texel size and scan radius. Setters cache their values and send
 * them only once the filter is initialized, and onInitialized re-sends the cached values. So the
 * size and radius may be set before or after GL setup. Defaults are a 1×1 image and radius 25.
 */
package com.selverel.photofinish.base.tools;

import android.opengl.GLES20;
import android.util.Log;

import com.selverel.photofinish.base.utils.GeneralUtility;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class GPUMFAcneFilter extends GPUImageFilter {
    static final String TAG = GPUMFAcneFilter.class.getSimpleName();

    /**
     * Uniform handles looked up in onInit; valid only after the program is built.
     */
    private int mTexelSizeLocation;
    private int mScanRadiusLocation;

    /**
     * Starting at 1 keeps the texel size finite (1.0, 1.0) if setImageSize is never called.
     */
    private int mImageWidth = 1;
    private int mImageHeight = 1;
    private float mTexelSizeVec2[] = new float[2];
    private float mScanRadiusFloat = 25.0f;

    public GPUMFAcneFilter() {
        super(
                "" +
                        "attribute vec4 position;\n" +
                        "attribute vec4 inputTextureCoordinate;\n" +
                        " \n" +
                        "varying vec2 textureCoordinate;\n" +
                        " \n" +
                        "void main()\n" +
                        "{\n" +
                        "    gl_Position = position;\n" +
                        "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                        "}",

                GeneralUtility.getShaderString("asset://libs/Tools/AcneRemoval.fsh")
        );
    }

    @Override
    public void onInit() {
        super.onInit();
        // Names must match the uniforms declared in the fragment shader asset.
        mTexelSizeLocation = GLES20.glGetUniformLocation(getProgram(), "uTexelSize");
        mScanRadiusLocation = GLES20.glGetUniformLocation(getProgram(), "uScanRadius");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // Re-sends values set before initialization, when the setters could only cache them.
        setImageSize(mImageWidth, mImageHeight);
        setScanRadius(mScanRadiusFloat);
    }

    public void setImageSize(int width, int height){
        mImageWidth = width;
        mImageHeight = height;
        // One pixel step in texture coordinates, e.g. width 1000 gives 0.001.
        mTexelSizeVec2[0] = (1.0f / width);
        mTexelSizeVec2[1] = (1.0f / height);

        if(isInitialized())
        {
            Log.d(TAG, "size "+width+" | "+height);
            setFloatVec2(mTexelSizeLocation, mTexelSizeVec2);
        }
    }

    public void setScanRadius(float radius){
        mScanRadiusFloat = radius;

        if(isInitialized())
        {
            Log.d(TAG, "radius = "+radius);
            setFloat(mScanRadiusLocation, mScanRadiusFloat);
        }
    }
}
