/*
 * A pencil-sketch filter with greyscale output. A Sobel operator on luminance finds edges, which
 * are subtracted from a near-white paper tone. The 3x3 neighbourhood is one texel apart, so
 * texelSize must be located in onInit and then set from the output size before the results mean
 * anything.
 */
package com.elrebex.base.filter;

import android.content.Context;
import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/**
 * 素描滤镜: 亮度梯度作铅笔线条, 白色纸面
 */
public class GPUImageSketch2Filter extends GPUImageFilter {

    /**
     * gx and gy are the horizontal and vertical Sobel sums; their length is scaled by 1.5 and
     * clamped. shade equals 0.75 + 0.25·lum, so flat areas stay between 0.75 and 1. A flat region
     * with lum 0.4 comes out at 0.85, and any edge of strength 0.85 or more there turns black.
     * Source alpha is kept.
     */
    public static final String FRAGMENT_SHADER = "precision highp float;\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform vec2 texelSize;\n" +
            "\n" +
            "float lum(vec2 uv)\n" +
            "{\n" +
            "    return dot(texture2D(inputImageTexture, uv).rgb, vec3(0.299, 0.587, 0.114));\n" +
            "}\n" +
            "\n" +
            "void main (void)\n" +
            "{\n" +
            "    lowp vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    vec2 uv = textureCoordinate;\n" +
            "    float tl = lum(uv + vec2(-1.0, -1.0) * texelSize);\n" +
            "    float t = lum(uv + vec2(0.0, -1.0) * texelSize);\n" +
            "    float tr = lum(uv + vec2(1.0, -1.0) * texelSize);\n" +
            "    float l = lum(uv + vec2(-1.0, 0.0) * texelSize);\n" +
            "    float r = lum(uv + vec2(1.0, 0.0) * texelSize);\n" +
            "    float bl = lum(uv + vec2(-1.0, 1.0) * texelSize);\n" +
            "    float b = lum(uv + vec2(0.0, 1.0) * texelSize);\n" +
            "    float br = lum(uv + vec2(1.0, 1.0) * texelSize);\n" +
            "    float gx = -tl - 2.0 * l - bl + tr + 2.0 * r + br;\n" +
            "    float gy = -tl - 2.0 * t - tr + bl + 2.0 * b + br;\n" +
            "    float edge = clamp(length(vec2(gx, gy)) * 1.5, 0.0, 1.0);\n" +
            "    float shade = mix(1.0, lum(uv), 0.25);\n" +
            "    float gray = clamp(shade - edge, 0.0, 1.0);\n" +
            "    gl_FragColor = vec4(vec3(gray), color.a);\n" +
            "}";

    private Context mContext;

    private int texelSizeLocation;

    public GPUImageSketch2Filter(Context context)
    {
        super(GPUImageFilter.NO_FILTER_VERTEX_SHADER, FRAGMENT_SHADER);

        mContext = context;
    }

    public void onInit()
    {
        super.onInit();
        // The location is only meaningful once super.onInit has linked the program; it holds 0
        // before that.
        texelSizeLocation = GLES20.glGetUniformLocation(getProgram(), "texelSize");
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        // Example: a 720x1280 output gives offsets of about 0.00139 and 0.00078 in texture units.
        // A zero dimension gives infinity.
        setFloatVec2(texelSizeLocation, new float[]{1.0f / width, 1.0f / height});
    }
}
