/*
 * Applies a watercolour-style smoothing on the GPU by giving the GPUImage base filter a custom
 * fragment shader and the base's pass-through vertex shader. For each pixel, the shader averages
 * four square neighbourhoods and keeps the one whose colours vary least, which flattens areas
 * while keeping edges. The Java side manages one int uniform, radius. Its location is looked up in
 * onInit after the program is built, and the stored value is pushed in onInitialized and again on
 * each setRadius call.
 */
package com.elrebex.base.filter;

import android.content.Context;
import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

public class GPUImageWaterColourFilter extends GPUImageFilter {

    /**
     * Each quadrant spans (radius+1) by (radius+1) texels, and all four share the centre row and
     * column, so with radius 4 each sums 25 samples and n is 25. Offsets step by a fixed 1/768
     * horizontally and 1/1024 vertically in texture coordinates. Per-channel variance is the mean
     * of squares minus the square of the mean; abs keeps rounding from making it negative.
     * Channels lie in 0 to 1, so a summed variance is at most 0.75 and always beats the starting
     * 100, which means gl_FragColor is always written. Alpha is taken from the centre pixel.
     */
    public static final String WATERCOLOUR_FRAGMENT_SHADER = "precision highp float;\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform int radius;\n" +
            "\n" +
            "const vec2 src_size = vec2 (1.0 / 768.0, 1.0 / 1024.0);\n" +
            "\n" +
            "\n" +
            "void main (void)\n" +
            "{\n" +
            "    vec2 uv = textureCoordinate;\n" +
            "    lowp vec4 originColor = texture2D(inputImageTexture, uv);\n" +
            "\n" +
            "\t float n = float((radius + 1) * (radius + 1));\n" +
            "\t int i;\n" +
            "\t int j;\n" +
            "    vec3 m0 = vec3(0.0); vec3 m1 = vec3(0.0); vec3 m2 = vec3(0.0); vec3 m3 = vec3(0.0);\n" +
            "    vec3 s0 = vec3(0.0); vec3 s1 = vec3(0.0); vec3 s2 = vec3(0.0); vec3 s3 = vec3(0.0);\n" +
            "    vec3 c;\n" +
            "\t for (j = -radius; j <= 0; ++j)  {\n" +
            "        for (i = -radius; i <= 0; ++i)  {\n" +
            "            c = texture2D(inputImageTexture, uv + vec2(i,j) * src_size).rgb;\n" +
            "            m0 += c;\n" +
            "            s0 += c * c;\n" +
            "        }\n" +
            "    }\n" +
            "\n" +
            "\t for (j = -radius; j <= 0; ++j)  {\n" +
            "        for (i = 0; i <= radius; ++i)  {\n" +
            "            c = texture2D(inputImageTexture, uv + vec2(i,j) * src_size).rgb;\n" +
            "\t\t\t m1 += c;\n" +
            "\t\t\t s1 += c * c;\n" +
            "\t\t }\n" +
            "\t }\n" +
            "\n" +
            "\t for (j = 0; j <= radius; ++j)  {\n" +
            "\t\t for (i = 0; i <= radius; ++i)  {\n" +
            "\t\t\t c = texture2D(inputImageTexture, uv + vec2(i,j) * src_size).rgb;\n" +
            "\t\t\t m2 += c;\n" +
            "\t\t\t s2 += c * c;\n" +
            "\t\t }\n" +
            "\t }\n" +
            "\n" +
            "\t for (j = 0; j <= radius; ++j)  {\n" +
            "\t \t for (i = -radius; i <= 0; ++i)  {\n" +
            "\t\t \t c = texture2D(inputImageTexture, uv + vec2(i,j) * src_size).rgb;\n" +
            "\t\t \t m3 += c;\n" +
            "\t\t \t s3 += c * c;\n" +
            "\t \t }\n" +
            "\t }\n" +
            "\n" +
            "\t float min_sigma2 = 1e+2;\n" +
            "\t m0 /= n;\n" +
            "\t s0 = abs(s0 / n - m0 * m0);\n" +
            "\n" +
            "\t float sigma2 = s0.r + s0.g + s0.b;\n" +
            "\t if (sigma2 < min_sigma2) {\n" +
            "\t \t min_sigma2 = sigma2;\n" +
            "\t \t gl_FragColor = vec4(m0, originColor.a);\n" +
            "\t }\n" +
            "\n" +
            "\t m1 /= n;\n" +
            "\t s1 = abs(s1 / n - m1 * m1);\n" +
            "\n" +
            "\t sigma2 = s1.r + s1.g + s1.b;\n" +
            "\t if (sigma2 < min_sigma2) {\n" +
            "\t \t min_sigma2 = sigma2;\n" +
            "\t \t gl_FragColor = vec4(m1, originColor.a);\n" +
            "\t }\n" +
            "\n" +
            "\t m2 /= n;\n" +
            "\t s2 = abs(s2 / n - m2 * m2);\n" +
            "\n" +
            "\t sigma2 = s2.r + s2.g + s2.b;\n" +
            "\t if (sigma2 < min_sigma2) {\n" +
            "\t \t min_sigma2 = sigma2;\n" +
            "\t \t gl_FragColor = vec4(m2, originColor.a);\n" +
            "\t }\n" +
            "\n" +
            "\t m3 /= n;\n" +
            "\t s3 = abs(s3 / n - m3 * m3);\n" +
            "\n" +
            "\t sigma2 = s3.r + s3.g + s3.b;\n" +
            "\t if (sigma2 < min_sigma2) {\n" +
            "\t \t min_sigma2 = sigma2;\n" +
            "\t \t gl_FragColor = vec4(m3, originColor.a);\n" +
            "\t }\n" +
            "}";

    private Context mContext;

    /**
     * Current radius in texel steps, kept so it can be sent to the shader once the program exists.
     */
    private int radius;
    /**
     * Location of the radius uniform in the linked program, valid only after onInit.
     */
    private int radiusLocation;

    public GPUImageWaterColourFilter(Context context)
    {
        // Only the fragment stage changes the image; the vertex shader just passes coordinates
        // through.
        super(GPUImageFilter.NO_FILTER_VERTEX_SHADER, WATERCOLOUR_FRAGMENT_SHADER);

        mContext = context;

        // The default of 4 gives 25 samples per quadrant, which is 100 texture reads per pixel.
        radius = 4;
    }

    public void onInit()
    {
        super.onInit();
        // Must follow super.onInit, which builds the program that getProgram returns.
        radiusLocation = GLES20.glGetUniformLocation(getProgram(), "radius");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // Re-sends the stored radius now that the uniform location is known, so the value set at
        // construction reaches the shader.
        setRadius(radius);
    }

    public void setRadius(int radius) {
        this.radius = radius;
        // Larger radii widen the smoothing but cost (radius+1) squared reads for each of the four
        // quadrants.
        setInteger(radiusLocation, radius);
    }
}
