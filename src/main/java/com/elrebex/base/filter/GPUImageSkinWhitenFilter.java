/*
 * A brightening curve with no uniforms. Each channel passes through a log curve that lifts shadows
 * more than highlights while keeping 0 and 1 fixed.
 */
package com.elrebex.base.filter;

import android.content.Context;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/**
 * 美白(增强)滤镜: 对数曲线提亮, 暗部提升多、亮部少
 */
public class GPUImageSkinWhitenFilter extends GPUImageFilter {

    /**
     * With level 4 the curve is log(3x+1)/log 4, so 0.25 maps to about 0.40 and 0.5 to about 0.66.
     */
    public static final String FRAGMENT_SHADER = "precision highp float;\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "\n" +
            "const float level = 4.0;\n" +
            "\n" +
            "void main (void)\n" +
            "{\n" +
            "    lowp vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    vec3 rgb = log(color.rgb * (level - 1.0) + 1.0) / log(level);\n" +
            "    gl_FragColor = vec4(clamp(rgb, 0.0, 1.0), color.a);\n" +
            "}";

    private Context mContext;

    public GPUImageSkinWhitenFilter(Context context)
    {
        super(GPUImageFilter.NO_FILTER_VERTEX_SHADER, FRAGMENT_SHADER);

        mContext = context;
    }
}
