/*
 * A fixed GPUImage filter that tones each pixel toward sepia and darkens it toward the edges; it
 * declares no uniforms, so the pass needs no setup beyond the constructor.
 */
package com.elrebex.base.filter;

import android.content.Context;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/**
 * 怀旧滤镜: 褐色调、降低饱和度、四角压暗
 */
public class GPUImageAntiqueFilter extends GPUImageFilter {

    /**
     * Each pixel is mixed 75% of the way toward the sepia dot products, then scaled by its
     * distance from the centre. A corner sits about 0.707 away, where smoothstep(0.45, 0.85) gives
     * about 0.71, so the corner keeps about 0.65 of its value. Anything within 0.45 of the centre
     * is untouched, and alpha passes through.
     */
    public static final String FRAGMENT_SHADER = "precision highp float;\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "\n" +
            "void main (void)\n" +
            "{\n" +
            "    lowp vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    vec3 sepia;\n" +
            "    sepia.r = dot(color.rgb, vec3(0.393, 0.769, 0.189));\n" +
            "    sepia.g = dot(color.rgb, vec3(0.349, 0.686, 0.168));\n" +
            "    sepia.b = dot(color.rgb, vec3(0.272, 0.534, 0.131));\n" +
            "    vec3 rgb = mix(color.rgb, sepia, 0.75);\n" +
            "    float dist = distance(textureCoordinate, vec2(0.5, 0.5));\n" +
            "    rgb *= 1.0 - smoothstep(0.45, 0.85, dist) * 0.5;\n" +
            "    gl_FragColor = vec4(clamp(rgb, 0.0, 1.0), color.a);\n" +
            "}";

    private Context mContext;

    public GPUImageAntiqueFilter(Context context)
    {
        super(GPUImageFilter.NO_FILTER_VERTEX_SHADER, FRAGMENT_SHADER);

        mContext = context;
    }
}
