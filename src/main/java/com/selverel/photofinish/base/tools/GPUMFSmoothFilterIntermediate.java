/*
 * A GPUImage filter built from a pass-through vertex shader and a fragment shader read from an
 * asset, with texel-size and scan-radius uniforms. Each setter stores its value and pushes it to
 * the shader only once the filter is initialized; onInitialized pushes whatever is stored, so
 * values may be set either before or after GL setup. Size and radius start at 0.
 */
package com.selverel.photofinish.base.tools;

import android.opengl.GLES20;
import android.util.Log;

import com.selverel.photofinish.base.utils.GeneralUtility;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class GPUMFSmoothFilterIntermediate extends GPUImageFilter {
    static final String TAG = GPUMFSmoothFilterIntermediate.class.getSimpleName();

    private int mTexelSizeLocation;
    private int mScanRadiusLocation;

    /**
     * Until setImageSize runs with real values, both are 0 and the float division gives Infinity
     * for each texel component.
     */
    private int mImageWidth = 0;
    private int mImageHeight = 0;
    private float mTexelSizeVec2[] = new float[2];
    private float mScanRadiusFloat = 0.0f;

    public GPUMFSmoothFilterIntermediate(){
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
        GeneralUtility.getShaderString("asset://libs/Tools/SmoothIntermediate.fsh")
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
        // Sends values cached before initialization, when the setters could only store them.
        setImageSize(mImageWidth, mImageHeight);
        setScanRadius(mScanRadiusFloat);
    }

    public void setImageSize(int width, int height){
        mImageWidth = width;
        mImageHeight = height;
        // Texel size in texture coordinates, e.g. height 500 gives 0.002 per pixel row.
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
