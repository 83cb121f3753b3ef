/*
 * A LOMO-style colour pass with no uniforms. It boosts saturation and contrast, bends red and
 * green through an S-curve, compresses blue and applies a strong vignette.
 */
package com.elrebex.base.filter;

import android.content.Context;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/**
 * LOMO滤镜: 提高对比度和饱和度、交叉冲印色调、暗角
 */
public class GPUImageLomoFilter extends GPUImageFilter {

    /**
     * A mix factor of 1.3 pushes each colour 30% past the original, away from grey. Contrast then
     * stretches by 1.25 about 0.5 and clamps, and blue is squeezed into 0.08..0.93. A corner,
     * about 0.707 from the centre, gets smoothstep about 0.98 and keeps only about 0.22 of its
     * brightness.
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
            "    float luminance = dot(rgb, vec3(0.2125, 0.7154, 0.0721));\n" +
            "    rgb = mix(vec3(luminance), rgb, 1.3);\n" +
            "    rgb = clamp((rgb - 0.5) * 1.25 + 0.5, 0.0, 1.0);\n" +
            "    rgb.r = smoothstep(0.0, 1.0, rgb.r);\n" +
            "    rgb.g = smoothstep(0.0, 1.0, rgb.g);\n" +
            "    rgb.b = rgb.b * 0.85 + 0.08;\n" +
            "    float dist = distance(textureCoordinate, vec2(0.5, 0.5));\n" +
            "    rgb *= 1.0 - smoothstep(0.3, 0.75, dist) * 0.8;\n" +
            "    gl_FragColor = vec4(clamp(rgb, 0.0, 1.0), color.a);\n" +
            "}";

    private Context mContext;

    public GPUImageLomoFilter(Context context)
    {
        super(GPUImageFilter.NO_FILTER_VERTEX_SHADER, FRAGMENT_SHADER);

        mContext = context;
    }
}
