// Stand-in for GPUImage for Android 1.x Rotation (no OpenGL on this host): quarter turns, clockwise, in this order.
package jp.co.cyberagent.android.gpuimage;

public enum Rotation {
	NORMAL, ROTATION_90, ROTATION_180, ROTATION_270
}
