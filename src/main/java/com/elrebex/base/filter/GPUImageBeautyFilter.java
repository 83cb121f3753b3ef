/*
 * An edge-preserving smoothing filter. The shader averages neighbours, weighting each by how close
 * its colour is to the centre pixel, and then lightens slightly. Neighbour spacing comes from the
 * texelSize uniform, which is located in onInit and filled from the output size, so both must have
 * run before it samples correctly.
 */
package com.elrebex.base.filter;

import android.content.Context;
import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/**
 * 磨皮滤镜: 按颜色差加权的邻域平滑(保留边缘), 再略微提亮
 */
public class GPUImageBeautyFilter extends GPUImageFilter {

    /**
     * The loops take 25 samples, 2 texels apart, out to 4 texels in each direction. Weight is
     * exp(-40·d²) of colour distance d: d = 0.1 gives about 0.67 and d = 0.3 about 0.03, so
     * samples across an edge barely count. The centre sample always weighs 1, so weightSum is
     * never zero. The final lift maps 0.6 to 0.62.
     */
    public static final String FRAGMENT_SHADER = "precision highp float;\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform vec2 texelSize;\n" +
            "\n" +
            "void main (void)\n" +
            "{\n" +
            "    lowp vec4 center = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    vec3 sum = vec3(0.0);\n" +
            "    float weightSum = 0.0;\n" +
            "    for (int j = -4; j <= 4; j += 2) {\n" +
            "        for (int i = -4; i <= 4; i += 2) {\n" +
            "            vec3 c = texture2D(inputImageTexture, textureCoordinate + vec2(float(i), float(j)) * texelSize).rgb;\n" +
            "            float diff = distance(c, center.rgb);\n" +
            "            float w = exp(-diff * diff * 40.0);\n" +
            "            sum += c * w;\n" +
            "            weightSum += w;\n" +
            "        }\n" +
            "    }\n" +
            "    vec3 smoothed = sum / weightSum;\n" +
            "    vec3 rgb = mix(center.rgb, smoothed, 0.8);\n" +
            "    rgb = rgb + 0.05 * (1.0 - rgb);\n" +
            "    gl_FragColor = vec4(clamp(rgb, 0.0, 1.0), center.a);\n" +
            "}";

    private Context mContext;

    private int texelSizeLocation;

    public GPUImageBeautyFilter(Context context)
    {
        super(GPUImageFilter.NO_FILTER_VERTEX_SHADER, FRAGMENT_SHADER);

        mContext = context;
    }

    public void onInit()
    {
        super.onInit();
        // This location is valid only after super.onInit has built the program; until then the
        // field holds 0.
        texelSizeLocation = GLES20.glGetUniformLocation(getProgram(), "texelSize");
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        // Texel size is in texture coordinates, e.g. a width of 1080 gives about 0.000926. A zero
        // dimension yields float infinity rather than an exception.
        setFloatVec2(texelSizeLocation, new float[]{1.0f / width, 1.0f / height});
    }
}
