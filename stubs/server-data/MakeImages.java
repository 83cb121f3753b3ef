// Draws the stand-in server's placeholder images into res/img (run: java stubs/server-data/MakeImages.java from the project root).
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.*;
import javax.imageio.ImageIO;

public class MakeImages {
    public static void main(String[] a) throws Exception {
        String dir = "stubs/server-data/res/img/";
        // name, width, height, shape (r rect, c circle, t triangle), colour, label, transparent background
        Object[][] list = {
            {"cover", 300, 400, "r", 0x3366CC, "TEMPLATE", false}, {"photo", 400, 400, "c", 0xFF8800, "PHOTO", false},
            {"sticker", 200, 200, "t", 0x22AA44, "STICKER", true}, {"wallpaper", 300, 400, "r", 0x8844CC, "WALLPAPER", false},
            {"sample", 400, 400, "c", 0xDD2222, "SAMPLE", false}, {"clothes", 300, 400, "r", 0x119999, "CLOTHES", false},
            {"style", 200, 200, "c", 0xDDBB00, "STYLE", false}, {"tool", 120, 120, "r", 0x777777, "TOOL", false},
            {"font", 300, 80, "r", 0x333333, "FONT", false}, {"word", 300, 120, "r", 0xCC3388, "WORD", false}};
        for (Object[] o : list) {
            int w = (Integer) o[1], h = (Integer) o[2];
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            if (!(Boolean) o[6]) { g.setColor(Color.WHITE); g.fillRect(0, 0, w, h); }
            g.setColor(new Color((Integer) o[4]));
            int m = Math.min(w, h) / 8;
            switch ((String) o[3]) {
                case "c": g.fillOval(m, m, w - 2 * m, h - 2 * m); break;
                case "t": g.fillPolygon(new int[]{w / 2, w - m, m}, new int[]{m, h - m, h - m}, 3); break;
                default: g.fillRect(m, m, w - 2 * m, h - 2 * m);
            }
            g.setColor(Color.BLACK);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(10, Math.min(h / 5, w * 9 / 10 / ((String) o[5]).length()))));
            FontMetrics fm = g.getFontMetrics();
            g.drawString((String) o[5], (w - fm.stringWidth((String) o[5])) / 2, h * 2 / 3 + fm.getAscent() / 3);
            g.dispose();
            ImageIO.write(img, "png", new File(dir + o[0] + ".png"));
        }
        Files.write(Paths.get(dir + "shape.svg"), ("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"200\" height=\"200\" viewBox=\"0 0 200 200\">"
                + "<circle cx=\"100\" cy=\"100\" r=\"90\" fill=\"#FF66AA\"/><text x=\"100\" y=\"110\" font-size=\"32\" text-anchor=\"middle\" fill=\"#FFFFFF\">SVG</text></svg>\n").getBytes());
    }
}
