/*
 * GPUImageFilter built from a pass-through vertex shader, which copies position and texture
 * coordinate, and a fragment shader loaded by GeneralUtility.getShaderString from the Brighten
 * asset. Both strings are only handed to the GPUImageFilter constructor.
 */
package com.selverel.photofinish.base.tools;

import com.selverel.photofinish.base.utils.GeneralUtility;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * Runs the Brighten fragment shader; it has no uniforms of its own.
 */
public class GPUMFBrightenFilter extends GPUImageFilter {

    public GPUMFBrightenFilter() {
        // The attribute names position and inputTextureCoordinate and the varying
        // textureCoordinate must match what GPUImageFilter binds and what the fragment shader
        // reads.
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

                GeneralUtility.getShaderString("asset://libs/Tools/Brighten.fsh")
        );
    }
}
