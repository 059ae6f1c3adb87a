/*
 * Supplies DrawingTool's render path with a new GPUMFBrightenFilter, so activation renders the
 * face area with brightening applied.
 */
package com.selverel.photofinish.base.tools;

import com.selverel.photofinish.base.data.ModelData;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class BrightenTool extends DrawingTool {

    @Override
    GPUImageFilter getFilter(ModelData modelData) {
        return new GPUMFBrightenFilter();
    }

}
