// Stand-in for GPUImage for Android 1.x GPUImageFilter: no OpenGL on this host. It runs the
// init/destroy hooks and the tasks queued with runOnDraw, but builds no GL program (getProgram is
// 0), hands no uniforms to one and computes no pixels.
package jp.co.cyberagent.android.gpuimage;

import java.util.LinkedList;

public class GPUImageFilter {
	private final LinkedList<Runnable> mRunOnDraw = new LinkedList<Runnable>();
	private boolean mIsInitialized;

	public GPUImageFilter() {
	}

	public GPUImageFilter(String vertexShader, String fragmentShader) {
	}

	void init() {
		onInit();
		mIsInitialized = true;
		onInitialized();
	}

	void destroy() {
		mIsInitialized = false;
		onDestroy();
	}

	void draw() {
		runPendingOnDrawTasks();
		if (mIsInitialized) {
			onDrawArraysPre();
		}
	}

	public void onInit() {
	}

	public void onInitialized() {
	}

	public void onDestroy() {
	}

	protected void onDrawArraysPre() {
	}

	public int getProgram() {
		return 0;
	}

	public boolean isInitialized() {
		return mIsInitialized;
	}

	protected void runOnDraw(Runnable runnable) {
		synchronized (mRunOnDraw) {
			mRunOnDraw.addLast(runnable);
		}
	}

	private void runPendingOnDrawTasks() {
		while (true) {
			Runnable task;
			synchronized (mRunOnDraw) {
				task = mRunOnDraw.poll();
			}
			if (task == null) {
				return;
			}
			task.run();
		}
	}

	protected void setFloat(int location, float floatValue) {
	}

	protected void setFloatVec2(int location, float[] arrayValue) {
	}
}
