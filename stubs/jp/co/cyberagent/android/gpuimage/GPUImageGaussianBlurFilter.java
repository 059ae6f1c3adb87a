// Stand-in for GPUImage for Android 1.x GPUImageGaussianBlurFilter: no OpenGL on this host. Its own
// single-pass 3x3 binomial blur shader; one texel is read from the coordinate's screen derivative.
package jp.co.cyberagent.android.gpuimage;

public class GPUImageGaussianBlurFilter extends GPUImageFilter {
	private static final String BLUR_FRAGMENT_SHADER = "" +
			"#extension GL_OES_standard_derivatives : enable\n" +
			"precision mediump float;\n" +
			"varying vec2 textureCoordinate;\n" +
			"uniform sampler2D inputImageTexture;\n" +
			"void main()\n" +
			"{\n" +
			"    vec2 texel = vec2(dFdx(textureCoordinate.x), dFdy(textureCoordinate.y));\n" +
			"    vec4 sum = vec4(0.0);\n" +
			"    for (int i = -1; i <= 1; i++) {\n" +
			"        for (int j = -1; j <= 1; j++) {\n" +
			"            float w = (2.0 - abs(float(i))) * (2.0 - abs(float(j)));\n" +
			"            sum += w * texture2D(inputImageTexture, textureCoordinate + vec2(float(i), float(j)) * texel);\n" +
			"        }\n" +
			"    }\n" +
			"    gl_FragColor = sum / 16.0;\n" +
			"}";

	public GPUImageGaussianBlurFilter() {
		super(VERTEX_SHADER, BLUR_FRAGMENT_SHADER);
	}
}
