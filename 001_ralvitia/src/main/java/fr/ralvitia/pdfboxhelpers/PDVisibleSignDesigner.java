package fr.ralvitia.pdfboxhelpers;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * Cadre de la signature visible de pdfbox 1.8, dont l'image est donnée en BufferedImage. Un pixel
 * de l'image vaut un point ; xAxis est la distance du bord gauche de la page au bord gauche de
 * l'image, yAxis celle du haut de la page au haut de l'image.
 */
public class PDVisibleSignDesigner
        extends org.apache.pdfbox.pdmodel.interactive.digitalsignature.visible.PDVisibleSignDesigner {

    private InputStream image;

    /**
     * @param page numéro de la page, à partir de 1
     */
    public PDVisibleSignDesigner(PDDocument document, int page) throws IOException {
        // pdfbox exige une image dès la construction : un pixel, remplacé par signatureBufferedImage
        super(document, new ByteArrayInputStream(enJpeg(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB))), page);
    }

    public PDVisibleSignDesigner signatureBufferedImage(BufferedImage image) throws IOException {
        this.image = new ByteArrayInputStream(enJpeg(image));
        width(image.getWidth());
        height(image.getHeight());
        return this;
    }

    @Override
    public InputStream getImageStream() {
        return image;
    }

    /**
     * pdfbox intègre l'image telle quelle en JPEG (PDJpeg) : la transparence est posée sur du
     * blanc.
     */
    private static byte[] enJpeg(BufferedImage image) throws IOException {
        BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = rgb.createGraphics();
        g.drawImage(image, 0, 0, Color.WHITE, null);
        g.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(rgb, "jpg", jpeg);
        return jpeg.toByteArray();
    }
}
