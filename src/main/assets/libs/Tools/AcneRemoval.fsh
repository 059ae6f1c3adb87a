// Acne removal: a pixel that differs from the average of its neighbourhood (two rings of samples
// out to uScanRadius pixels) is replaced by that average; the more it differs, the more it is replaced.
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
	vec3 smoothed = sum / 16.0;
	float amount = smoothstep(0.03, 0.15, distance(colour.rgb, smoothed));
	gl_FragColor = vec4(mix(colour.rgb, smoothed, amount), colour.a);
}
