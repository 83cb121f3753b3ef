/*
 * A cartoon filter. The shader blurs a 3x3 neighbourhood, pushes saturation, posterizes, and
 * paints dark outlines where a pixel differs from its blur. Sample spacing comes from texelSize,
 * which is located in onInit and filled from the output size.
 */
package com.elrebex.base.filter;

import android.content.Context;
import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/**
 * 卡通(皮克斯)滤镜: 平滑后色块化、提高饱和度、暗色描边
 */
public class GPUImagePixarFilter extends GPUImageFilter {

    /**
     * Samples lie 2 texels apart, so the box spans 5 pixels. edge is 4 times the colour distance
     * from the blur, and step makes outlines hard: any pixel at distance 0.0875 or more keeps only
     * 30% of its colour. Posterizing uses 9 levels, e.g. 0.3 becomes floor(2.9)/8 = 0.25.
     */
    public static final String FRAGMENT_SHADER = "precision highp float;\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform vec2 texelSize;\n" +
            "\n" +
            "void main (void)\n" +
            "{\n" +
            "    lowp vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    vec2 uv = textureCoordinate;\n" +
            "    vec3 sum = vec3(0.0);\n" +
            "    for (int j = -1; j <= 1; j++) {\n" +
            "        for (int i = -1; i <= 1; i++) {\n" +
            "            sum += texture2D(inputImageTexture, uv + vec2(float(i), float(j)) * texelSize * 2.0).rgb;\n" +
            "        }\n" +
            "    }\n" +
            "    vec3 blur = sum / 9.0;\n" +
            "    float edge = clamp(distance(color.rgb, blur) * 4.0, 0.0, 1.0);\n" +
            "    float luminance = dot(blur, vec3(0.2125, 0.7154, 0.0721));\n" +
            "    vec3 rgb = mix(vec3(luminance), blur, 1.4);\n" +
            "    rgb = floor(rgb * 8.0 + 0.5) / 8.0;\n" +
            "    rgb = rgb * (1.0 - step(0.35, edge) * 0.7);\n" +
            "    gl_FragColor = vec4(clamp(rgb, 0.0, 1.0), color.a);\n" +
            "}";

    private Context mContext;

    private int texelSizeLocation;

    public GPUImagePixarFilter(Context context)
    {
        super(GPUImageFilter.NO_FILTER_VERTEX_SHADER, FRAGMENT_SHADER);

        mContext = context;
    }

    public void onInit()
    {
        super.onInit();
        // The location is read after the base init links the program; before that it stays 0.
        texelSizeLocation = GLES20.glGetUniformLocation(getProgram(), "texelSize");
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        // 1/width and 1/height turn the shader's pixel offsets into texture units; a zero
        // dimension gives infinity.
        setFloatVec2(texelSizeLocation, new float[]{1.0f / width, 1.0f / height});
    }
}
