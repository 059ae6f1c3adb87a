// Smoothing, first pass: splits the pixel into a low-pass part (the average of two rings of samples
// out to uScanRadius pixels) and a high-pass rest. Weak detail (skin texture) is dropped, strong
// detail (edges) kept; the Gaussian blur that follows softens what remains.
precision mediump float;

varying vec2 textureCoordinate;

uniform sampler2D inputImageTexture;
uniform vec2 uTexelSize;
uniform float uScanRadius;

void main()
{
	vec4 colour = texture2D(inputImageTexture, textureCoordinate);
	vec3 sum = vec3(0.0);
	for (int i = 0; i < 8; i++) {
		float a = float(i) * 0.785398;
		vec2 dir = vec2(cos(a), sin(a)) * uTexelSize * uScanRadius;
		sum += texture2D(inputImageTexture, textureCoordinate + dir).rgb;
		sum += texture2D(inputImageTexture, textureCoordinate + dir * 0.5).rgb;
	}
	vec3 lowPass = sum / 16.0;
	vec3 highPass = colour.rgb - lowPass;
	float keep = smoothstep(0.08, 0.25, length(highPass));
	gl_FragColor = vec4(lowPass + highPass * keep, colour.a);
}
