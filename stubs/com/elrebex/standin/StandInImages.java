/*
 * Turns one decoded picture into another with fixed pixel rules, so each result depends only on
 * its input and not on any trained model. Subject masks come from alpha above 127 or from a colour
 * distance over 60 from the averaged border. Masked areas are then filled from around them or
 * pasted over, and prompts become hash-coloured gradients with the text drawn on. Masks are flat
 * boolean arrays indexed y * w + x, and they must match the size of the picture they are used
 * with.
 */
package com.elrebex.standin;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * Pixel work of the stand-in server's AI tasks (the server's models are not rebuilt): each result is computed
 * from the task's own input with java.awt.image — subject masks against the border colour, fills from around a
 * masked area, scaling, colour filters, pictures and text built from a prompt.
 */
final class StandInImages {
    private StandInImages() {
    }

    static BufferedImage argb(BufferedImage src) {
        if (src.getType() == BufferedImage.TYPE_INT_ARGB) {
            return src;
        }
        BufferedImage out = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.drawImage(src, 0, 0, null);
        g.dispose();
        return out;
    }

    static int[] pixels(BufferedImage img) {
        return img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
    }

    static BufferedImage fromPixels(int[] px, int w, int h) {
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        out.setRGB(0, 0, w, h, px, 0, w);
        return out;
    }

    /** Subject pixels: opaque ones when the image has transparency, else those far from the mean border colour. */
    static boolean[] subject(BufferedImage img) {
        int w = img.getWidth(), h = img.getHeight();
        int[] px = pixels(img);
        boolean[] m = new boolean[px.length];
        boolean alpha = false;
        for (int p : px) {
            if ((p >>> 24) < 250) {
                alpha = true;
                break;
            }
        }
        if (alpha) {
            for (int i = 0; i < px.length; i++) {
                m[i] = (px[i] >>> 24) > 127;
            }
            return m;
        }
        long r = 0, g = 0, b = 0, n = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x += (y == 0 || y == h - 1) ? 1 : Math.max(1, w - 1)) {
                int p = px[y * w + x];
                r += (p >> 16) & 255;
                g += (p >> 8) & 255;
                b += p & 255;
                n++;
            }
        }
        int br = (int) (r / n), bg = (int) (g / n), bb = (int) (b / n);
        for (int i = 0; i < px.length; i++) {
            int p = px[i];
            m[i] = Math.abs(((p >> 16) & 255) - br) + Math.abs(((p >> 8) & 255) - bg) + Math.abs((p & 255) - bb) > 60;
        }
        return m;
    }

    /** A mask picture given by the app: transparency or brightness marks the area. */
    static boolean[] maskOf(BufferedImage img, int w, int h) {
        int[] px = pixels(scale(img, w, h));
        boolean alpha = false;
        for (int p : px) {
            if ((p >>> 24) < 250) {
                alpha = true;
                break;
            }
        }
        boolean[] m = new boolean[px.length];
        for (int i = 0; i < px.length; i++) {
            int p = px[i];
            m[i] = alpha ? (p >>> 24) > 127 : ((p >> 16) & 255) + ((p >> 8) & 255) + (p & 255) > 144;
        }
        return m;
    }

    static BufferedImage maskImage(boolean[] m, int w, int h) {
        int[] px = new int[m.length];
        for (int i = 0; i < m.length; i++) {
            px[i] = m[i] ? 0xFFFFFFFF : 0xFF000000;
        }
        return fromPixels(px, w, h);
    }

    static Rectangle bbox(boolean[] m, int w, int h) {
        int x0 = w, y0 = h, x1 = -1, y1 = -1;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (m[y * w + x]) {
                    x0 = Math.min(x0, x);
                    y0 = Math.min(y0, y);
                    x1 = Math.max(x1, x);
                    y1 = Math.max(y1, y);
                }
            }
        }
        return x1 < 0 ? new Rectangle(0, 0, w, h) : new Rectangle(x0, y0, x1 - x0 + 1, y1 - y0 + 1);
    }

    static BufferedImage cutout(BufferedImage img, boolean[] m) {
        int[] px = pixels(img);
        for (int i = 0; i < px.length; i++) {
            if (!m[i]) {
                px[i] = 0;
            }
        }
        return fromPixels(px, img.getWidth(), img.getHeight());
    }

    static BufferedImage scale(BufferedImage img, int w, int h) {
        BufferedImage out = new BufferedImage(Math.max(1, w), Math.max(1, h), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.drawImage(img, 0, 0, out.getWidth(), out.getHeight(), null);
        g.dispose();
        return out;
    }

    /** Masked pixels take the colour between the nearest unmasked pixels left and right of them (rows with no such pixel: up and down). */
    static BufferedImage fill(BufferedImage img, boolean[] m) {
        int w = img.getWidth(), h = img.getHeight();
        int[] px = pixels(img);
        boolean[] left = m.clone();
        for (int y = 0; y < h; y++) {
            int x = 0;
            while (x < w) {
                if (!m[y * w + x]) {
                    x++;
                    continue;
                }
                int s = x;
                while (x < w && m[y * w + x]) {
                    x++;
                }
                if (s == 0 && x == w) {
                    continue;
                }
                int a = s > 0 ? px[y * w + s - 1] : px[y * w + x], b = x < w ? px[y * w + x] : a;
                for (int i = s; i < x; i++) {
                    px[y * w + i] = mix(a, b, (i - s + 1f) / (x - s + 1f));
                    left[y * w + i] = false;
                }
            }
        }
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                if (left[y * w + x]) {
                    int yy = y;
                    while (yy < h && left[yy * w + x]) {
                        yy++;
                    }
                    int a = y > 0 ? px[(y - 1) * w + x] : (yy < h ? px[yy * w + x] : 0xFF808080);
                    for (int i = y; i < yy; i++) {
                        px[i * w + x] = a;
                    }
                    y = yy;
                }
            }
        }
        return fromPixels(px, w, h);
    }

    static int mix(int a, int b, float t) {
        int out = 0;
        for (int s = 0; s < 32; s += 8) {
            int ca = (a >>> s) & 255, cb = (b >>> s) & 255;
            out |= Math.round(ca + (cb - ca) * t) << s;
        }
        return out;
    }

    /** 3x3 median per channel: thin marks laid over the picture go. */
    static BufferedImage median(BufferedImage img) {
        int w = img.getWidth(), h = img.getHeight();
        int[] px = pixels(img), out = px.clone();
        int[] v = new int[9];
        for (int y = 1; y < h - 1; y++) {
            for (int x = 1; x < w - 1; x++) {
                int res = 0;
                for (int s = 0; s < 32; s += 8) {
                    int k = 0;
                    for (int dy = -1; dy <= 1; dy++) {
                        for (int dx = -1; dx <= 1; dx++) {
                            v[k++] = (px[(y + dy) * w + x + dx] >>> s) & 255;
                        }
                    }
                    Arrays.sort(v);
                    res |= v[4] << s;
                }
                out[y * w + x] = res;
            }
        }
        return fromPixels(out, w, h);
    }

    /** Colour filters picked by id: grey, sepia, warm, cool, inverted. */
    static BufferedImage filter(BufferedImage img, int id) {
        int[] px = pixels(img);
        int kind = Math.abs(id) % 5;
        for (int i = 0; i < px.length; i++) {
            int p = px[i], a = p >>> 24, r = (p >> 16) & 255, g = (p >> 8) & 255, b = p & 255;
            int l = (r * 299 + g * 587 + b * 114) / 1000;
            switch (kind) {
                case 0: r = g = b = l; break;
                case 1: r = Math.min(255, l + 40); g = Math.min(255, l + 20); b = Math.max(0, l - 20); break;
                case 2: r = Math.min(255, r + 30); b = Math.max(0, b - 30); break;
                case 3: r = Math.max(0, r - 30); b = Math.min(255, b + 30); break;
                default: r = 255 - r; g = 255 - g; b = 255 - b;
            }
            px[i] = a << 24 | r << 16 | g << 8 | b;
        }
        return fromPixels(px, img.getWidth(), img.getHeight());
    }

    /** The picture placed at (x, y, w, h) on a tw x th canvas; the area around it takes the colour of its nearest edge. */
    static BufferedImage expand(BufferedImage img, int tw, int th, int x, int y, int w, int h) {
        tw = Math.max(1, tw);
        th = Math.max(1, th);
        w = w > 0 ? w : img.getWidth();
        h = h > 0 ? h : img.getHeight();
        int[] src = pixels(scale(img, w, h)), px = new int[tw * th];
        for (int j = 0; j < th; j++) {
            for (int i = 0; i < tw; i++) {
                int sx = Math.min(w - 1, Math.max(0, i - x)), sy = Math.min(h - 1, Math.max(0, j - y));
                px[j * tw + i] = src[sy * w + sx] | 0xFF000000;
            }
        }
        return fromPixels(px, tw, th);
    }

    /** The masked area of img is painted over by the matching area of over (or, without it, filled from around it). */
    static BufferedImage paste(BufferedImage img, boolean[] m, BufferedImage over) {
        if (over == null) {
            return fill(img, m);
        }
        int[] px = pixels(img), o = pixels(scale(over, img.getWidth(), img.getHeight()));
        for (int i = 0; i < px.length; i++) {
            if (m[i]) {
                px[i] = o[i] | 0xFF000000;
            }
        }
        return fromPixels(px, img.getWidth(), img.getHeight());
    }

    /** A picture made from a prompt: a gradient in colours taken from its text, the reference picture if any, the prompt written on it. */
    static BufferedImage picture(String prompt, int w, int h, BufferedImage ref) {
        prompt = prompt == null ? "" : prompt;
        int hash = prompt.hashCode();
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setPaint(new java.awt.GradientPaint(0, 0, new Color(hash | 0xFF000000), w, h, new Color((hash * 31 + 7) | 0xFF000000)));
        g.fillRect(0, 0, w, h);
        if (ref != null) {
            g.setComposite(java.awt.AlphaComposite.getInstance(java.awt.AlphaComposite.SRC_OVER, 0.6f));
            g.drawImage(ref, 0, 0, w, h, null);
            g.setComposite(java.awt.AlphaComposite.SrcOver);
        }
        write(g, prompt, w, h);
        g.dispose();
        return out;
    }

    static void write(Graphics2D g, String text, int w, int h) {
        if (text == null || text.isEmpty()) {
            return;
        }
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(12, h / 16)));
        FontMetrics fm = g.getFontMetrics();
        String line = text.length() > 40 ? text.substring(0, 40) : text;
        g.setColor(new Color(0, 0, 0, 160));
        g.fillRect(0, h - fm.getHeight() * 2, w, fm.getHeight() * 2);
        g.setColor(Color.WHITE);
        g.drawString(line, Math.max(4, (w - fm.stringWidth(line)) / 2), h - fm.getHeight() + fm.getAscent() / 2);
    }

    static BufferedImage crop(BufferedImage img, Rectangle r) {
        return fromPixels(img.getRGB(r.x, r.y, r.width, r.height, null, 0, r.width), r.width, r.height);
    }

    static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
