/*
 * A crayon-style filter. The shader posterizes colour, washes it toward white and darkens pixels
 * where luminance changes quickly. It needs onInit to locate texelSize before onOutputSizeChanged
 * supplies 1/width and 1/height.
 */
package com.elrebex.base.filter;

import android.content.Context;
import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/**
 * 蜡笔滤镜: 颜色分层加轮廓描边
 */
public class GPUImageCrayonFilter extends GPUImageFilter {

    /**
     * Gradients are central differences 2 texels either side, scaled by 3 and clamped to 0..1.
     * Posterizing uses 7 levels, so 0.45 becomes floor(3.2)/6 = 0.5. After a 15% mix toward white,
     * a full-strength edge keeps only 20% of the colour.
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
            "    vec2 d = texelSize * 2.0;\n" +
            "    float gx = lum(uv + vec2(d.x, 0.0)) - lum(uv - vec2(d.x, 0.0));\n" +
            "    float gy = lum(uv + vec2(0.0, d.y)) - lum(uv - vec2(0.0, d.y));\n" +
            "    float edge = clamp(length(vec2(gx, gy)) * 3.0, 0.0, 1.0);\n" +
            "    vec3 rgb = floor(color.rgb * 6.0 + 0.5) / 6.0;\n" +
            "    rgb = mix(rgb, vec3(1.0), 0.15);\n" +
            "    rgb = rgb * (1.0 - edge * 0.8);\n" +
            "    gl_FragColor = vec4(clamp(rgb, 0.0, 1.0), color.a);\n" +
            "}";

    private Context mContext;

    private int texelSizeLocation;

    public GPUImageCrayonFilter(Context context)
    {
        super(GPUImageFilter.NO_FILTER_VERTEX_SHADER, FRAGMENT_SHADER);

        mContext = context;
    }

    public void onInit()
    {
        super.onInit();
        // The location is looked up after super.onInit links the program; it is 0 before that.
        texelSizeLocation = GLES20.glGetUniformLocation(getProgram(), "texelSize");
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        // The reciprocal size converts pixel offsets to texture coordinates; a zero dimension
        // gives infinity.
        setFloatVec2(texelSizeLocation, new float[]{1.0f / width, 1.0f / height});
    }
}
