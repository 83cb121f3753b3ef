/*
 * A fixed warming pass with no uniforms: red and green move a small fraction toward 1, and blue is
 * scaled down.
 */
package com.elrebex.base.filter;

import android.content.Context;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/**
 * 暖色滤镜: 提高红黄、降低蓝色
 */
public class GPUImageWarmFilter extends GPUImageFilter {

    /**
     * Example for mid-grey 0.5: red becomes 0.54, green 0.515 and blue 0.44. Red and green cannot
     * pass 1 and blue only shrinks, so the clamp is only a guard. Alpha is untouched.
     */
    public static final String FRAGMENT_SHADER = "precision highp float;\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "\n" +
            "void main (void)\n" +
            "{\n" +
            "    lowp vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    vec3 rgb = color.rgb;\n" +
            "    rgb.r = rgb.r + 0.08 * (1.0 - rgb.r);\n" +
            "    rgb.g = rgb.g + 0.03 * (1.0 - rgb.g);\n" +
            "    rgb.b = rgb.b * 0.88;\n" +
            "    gl_FragColor = vec4(clamp(rgb, 0.0, 1.0), color.a);\n" +
            "}";

    private Context mContext;

    public GPUImageWarmFilter(Context context)
    {
        super(GPUImageFilter.NO_FILTER_VERTEX_SHADER, FRAGMENT_SHADER);

        mContext = context;
    }
}
