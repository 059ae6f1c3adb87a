// Stand-in for GPUImage for Android 1.x GPUImageGaussianBlurFilter: no OpenGL on this host, so like every
// filter here it blurs nothing.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageGaussianBlurFilter extends GPUImageFilter {
}
