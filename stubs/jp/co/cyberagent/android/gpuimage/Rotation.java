// Stand-in for GPUImage for Android 1.x Rotation (no OpenGL on this host): only the unturned texture the app uses.
package jp.co.cyberagent.android.gpuimage;

public enum Rotation {
	NORMAL
}
