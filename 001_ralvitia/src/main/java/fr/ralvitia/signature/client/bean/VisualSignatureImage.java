package fr.ralvitia.signature.client.bean;

import fr.ralvitia.signature.commun.util.Util;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Permet de gérer l'apparence de signature pour le cachet signature visuelle.
 *
 */
public class VisualSignatureImage {

    private static final int MARGIN = 1;

    public BufferedImage getVisibleSignature(int width, int height, String texte, String nom, String raison, String lieu, Date date)
    {
        String textToFill = null;
        Font font = new Font("Verdana", Font.PLAIN, 9);
        Canvas c = new Canvas();
        FontMetrics fontMetrics = c.getFontMetrics(font);
        // With texte null, the block is nom followed by optional date, reason and place lines.
        // With texte given, nom, raison and lieu are ignored; an empty texte leaves only the date
        // line, starting with a newline.
        if (texte == null)
        {
            StringBuffer buf = new StringBuffer();
            buf.append(nom);
            if (date != null)
            {
                SimpleDateFormat sd = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss z");
                buf.append('\n').append("Date: ").append(sd.format(date));
            }
            if (raison != null)
            {
                buf.append('\n').append("Raison: ").append(raison);
            }
            if (lieu != null)
            {
                buf.append('\n').append("Lieu: ").append(lieu);
            }
            textToFill = buf.toString();
        }
        else
        {
            StringBuffer buf = new StringBuffer();
            if (!Util.estVide(texte))
            {
                buf.append(texte);
            }
            if (date != null)
            {
                SimpleDateFormat sd = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss z");
                buf.append('\n').append("Date: ").append(sd.format(date));
            }
            textToFill = buf.toString();
        }
        int linesCount = countMatches(textToFill, "\n") + 1;
        // Height grows to fit every line plus 2 px, but width never changes. For example, 3 lines
        // with a font height of 12 need at least 38 px.
        int minHeight = linesCount * fontMetrics.getHeight() + 2;
        if (height < minHeight)
            height = minHeight;
        BufferedImage bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_4BYTE_ABGR);
        Graphics2D g = bufferedImage.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        // The background is light grey with alpha 240, so it is slightly translucent.
        g.setColor(new Color(240, 240, 240, 240));
        g.fillRect(0, 0, width, height);
        g.setColor(Color.BLACK);
        g.setFont(font);
        drawString(g, textToFill, MARGIN, MARGIN);
        g.dispose();
        return bufferedImage;
    }

    void drawString(Graphics2D g, String text, int x, int y) {
        // The y argument is the top of the text, so the first baseline is y plus the ascent. The
        // text therefore starts MARGIN pixels below the top edge.
        y += g.getFontMetrics().getAscent();
        for (String line : text.split("\n")) {
            g.drawString(line, x, y);
            y += g.getFontMetrics().getHeight();
        }
    }


    /**
     * <p>Counts how many times the substring appears in the larger String.</p>
     * <p/>
     * <p>A <code>null</code> or empty ("") String input returns <code>0</code>.</p>
     * <p/>
     * <pre>
     * countMatches(null, *)       = 0
     * countMatches("", *)         = 0
     * countMatches("abba", null)  = 0
     * countMatches("abba", "")    = 0
     * countMatches("abba", "a")   = 2
     * countMatches("abba", "ab")  = 1
     * countMatches("abba", "xxx") = 0
     * </pre>
     *
     * @param str the String to check, may be null
     * @param sub the substring to count, may be null
     * @return the number of occurrences, 0 if either String is <code>null</code>
     */
    public static int countMatches(String str, String sub) {
        if (str == null || sub == null || sub.isEmpty()) {
            return 0;
        }
        int count = 0;
        int idx = 0;
        // Matches do not overlap because the search moves past each one; countMatches("aaa", "aa")
        // gives 1.
        while ((idx = str.indexOf(sub, idx)) != -1) {
            count++;
            idx += sub.length();
        }
        return count;
    }



    /*
     * Converts an image with alpha channel to an RGB image without alpha.
     */
    public BufferedImage dropAlphaChannel(BufferedImage src) {
        BufferedImage convertedImg = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
        // The new RGB image starts all black, so fully transparent source pixels come out black.
        convertedImg.getGraphics().drawImage(src, 0, 0, null);
        return convertedImg;

    }


    /*
     * Resize Image.
     */
    public BufferedImage getScaledInstance(BufferedImage img,
                                           int targetWidth,
                                           int targetHeight,
                                           boolean higherQuality) {
        // Setting Width & Height of resized (scaled) Image
        double scalex = (double) targetWidth / img.getWidth();
        double scaley = (double) targetHeight / img.getHeight();
        // Taking the smaller ratio keeps the aspect ratio, so one side can end up under its
        // target. For example, 200x100 into 100x100 gives scale 0.5 and a 100x50 result. An image
        // of TYPE_CUSTOM is rejected by the BufferedImage constructor.
        double scale = Math.min(scalex, scaley);
        int w = (int) (img.getWidth() * scale);
        int h = (int) (img.getHeight() * scale);

        Image tmp = img.getScaledInstance(w, h, Image.SCALE_SMOOTH);
        BufferedImage resized = new BufferedImage(w, h, img.getType());
        Graphics2D g2d = resized.createGraphics();
        g2d.drawImage(tmp, 0, 0, null);
        g2d.dispose();
        return resized;
    }

    /*
     * Join two images, vertically or side by side
     */
    public BufferedImage joinBufferedImage(BufferedImage img1, BufferedImage img2, boolean vertical) {
        // The result always takes img2's image type.
        int type = img2.getType();
        int offset = 0;
        int width, height;
        width = Math.max(img1.getWidth(), img2.getWidth()) + offset;
        // Stacked vertically, the width is the wider of the two images and the height is the sum
        // of both heights.
        height = img1.getHeight() + img2.getHeight() + offset;

        // Side by side, the height is img2's height and the width is img1's width scaled to that
        // height plus img2's width, with integer division. For example, img1 100x50 and img2
        // 80x100 give 100*100/50+80 = 280 by 100.
        if (!vertical) {
            height = img2.getHeight() + offset;
            width = (height * img1.getWidth()) / img1.getHeight() + img2.getWidth() + offset;
        }

        BufferedImage newImage = new BufferedImage(width, height, type);
        Graphics2D g2 = newImage.createGraphics();
        //Paint the new image white as background
        g2.fillRect(0, 0, width, height);

        // Côte à côte, img1 est ramenée à la hauteur de img2, comme dans le calcul de la largeur
        g2.drawImage(img1, 0, 0, vertical ? img1.getWidth() : width - img2.getWidth() - offset, vertical ? img1.getHeight() : height, null);
        if (!vertical) {
            g2.drawImage(img2, null, width - img2.getWidth(), 0);
        } else {
            g2.drawImage(img2, null, 0, img1.getHeight() + offset);
        }

        g2.dispose();

        return newImage;
    }

}
