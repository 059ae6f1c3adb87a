// Stand-in for GPUImage for Android 1.x GPUImageFilterGroup: no OpenGL on this host. It forwards the
// init, draw and destroy hooks to its filters in list order (the order they would run).
package jp.co.cyberagent.android.gpuimage;

import java.util.List;

public class GPUImageFilterGroup extends GPUImageFilter {
	private final List<GPUImageFilter> mFilters;

	public GPUImageFilterGroup(List<GPUImageFilter> filters) {
		mFilters = filters;
	}

	@Override
	public void onInit() {
		super.onInit();
		for (GPUImageFilter filter : mFilters) {
			filter.init();
		}
	}

	@Override
	public void onDestroy() {
		for (GPUImageFilter filter : mFilters) {
			filter.destroy();
		}
		super.onDestroy();
	}

	@Override
	void draw() {
		super.draw();
		for (GPUImageFilter filter : mFilters) {
			filter.draw();
		}
	}
}
