// Brighten: lifts the mid tones with a gamma curve (black and white stay put).
precision mediump float;

varying vec2 textureCoordinate;

uniform sampler2D inputImageTexture;

void main()
{
	vec4 colour = texture2D(inputImageTexture, textureCoordinate);
	gl_FragColor = vec4(pow(colour.rgb, vec3(0.75)), colour.a);
}
