// Stand-in for GPUImage for Android 1.x GPUImageFilter: no OpenGL on this host. It keeps the shader
// sources, runs the init/destroy hooks and the tasks queued with runOnDraw, but builds no GL program
// (getProgram hands out an id without GL) and computes no pixels.
package jp.co.cyberagent.android.gpuimage;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class GPUImageFilter {
	static final String VERTEX_SHADER = "" +
			"attribute vec4 position;\n" +
			"attribute vec4 inputTextureCoordinate;\n" +
			"varying vec2 textureCoordinate;\n" +
			"void main()\n" +
			"{\n" +
			"    gl_Position = position;\n" +
			"    textureCoordinate = inputTextureCoordinate.xy;\n" +
			"}";
	static final String FRAGMENT_SHADER = "" +
			"precision mediump float;\n" +
			"varying vec2 textureCoordinate;\n" +
			"uniform sampler2D inputImageTexture;\n" +
			"void main()\n" +
			"{\n" +
			"    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
			"}";

	private static final AtomicInteger sLastProgram = new AtomicInteger();

	private final LinkedList<Runnable> mRunOnDraw = new LinkedList<Runnable>();
	private final String mVertexShader;
	private final String mFragmentShader;
	private int mProgram;
	private boolean mIsInitialized;
	// Uniform values by location, as the draw would hand them to the program.
	private final Map<Integer, float[]> mUniforms = new HashMap<Integer, float[]>();

	public GPUImageFilter() {
		this(VERTEX_SHADER, FRAGMENT_SHADER);
	}

	public GPUImageFilter(String vertexShader, String fragmentShader) {
		mVertexShader = vertexShader;
		mFragmentShader = fragmentShader;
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
		// A missing shader source (e.g. an absent asset) would fail to link: program 0.
		mProgram = mVertexShader != null && mFragmentShader != null ? sLastProgram.incrementAndGet() : 0;
	}

	public void onInitialized() {
	}

	public void onDestroy() {
	}

	protected void onDrawArraysPre() {
	}

	public int getProgram() {
		return mProgram;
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
		setUniform(location, new float[] { floatValue });
	}

	protected void setFloatVec2(int location, float[] arrayValue) {
		setUniform(location, arrayValue.clone());
	}

	private void setUniform(final int location, final float[] value) {
		runOnDraw(new Runnable() {
			@Override
			public void run() {
				mUniforms.put(location, value);
			}
		});
	}
}
