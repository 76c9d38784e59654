/*
 * Buffers a FileInputStream in 64 KiB blocks and reports progress as a percentage of the file
 * size. Every read and skip takes bytes from the buffer first and refills from the file only when
 * the buffer is empty. It then passes the byte count to compter, which calls SuiviLecture
 * synchronously whenever the whole percentage changes.
 */
package fr.ralvitia.signature.client.bean;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Flux de lecture de fichier tamponne, qui signale l'avancement de la lecture
 * en pourcentage de la taille du fichier.
 */
public class FichierEntreeTamponne extends FileInputStream {

    public interface SuiviLecture {

        /**
         * Appelee avec le pourcentage de lecture (0 a 100), a chaque changement.
         */
        void avancement(int pourcentage);
    }

    private static final int TAILLE_TAMPON = 64 * 1024;

    private final byte[] tampon = new byte[TAILLE_TAMPON];
    /**
     * Unread bytes lie in tampon between position (inclusive) and limite (exclusive); both start
     * at 0, so the first read triggers a refill.
     */
    private int position;
    private int limite;
    private final long tailleFichier;
    private final SuiviLecture suivi;
    private long octetsLus;
    private int dernierPourcentage = -1;

    public FichierEntreeTamponne(File fichier, SuiviLecture suivi) throws FileNotFoundException {
        super(fichier);
        this.tailleFichier = fichier.length();
        this.suivi = suivi;
    }

    @Override
    public int read() throws IOException {
        if (position >= limite && !remplirTampon()) {
            return -1;
        }
        compter(1);
        // Masking returns a stored 0xFF as 255, not the -1 that means end of stream.
        return tampon[position++] & 0xff;
    }

    @Override
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (position >= limite && !remplirTampon()) {
            return -1;
        }
        // Only buffered bytes are copied, with no refill mid-call: right after a full refill,
        // asking for 100,000 bytes yields 65,536.
        int n = Math.min(len, limite - position);
        System.arraycopy(tampon, position, b, off, n);
        position += n;
        compter(n);
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        if (n <= 0) {
            return 0;
        }
        long ignores = Math.min(n, limite - position);
        position += (int) ignores;
        if (ignores < n) {
            ignores += super.skip(n - ignores);
        }
        compter(ignores);
        return ignores;
    }

    @Override
    public int available() throws IOException {
        return (limite - position) + super.available();
    }

    private boolean remplirTampon() throws IOException {
        int n = super.read(tampon, 0, TAILLE_TAMPON);
        position = 0;
        // At end of file super.read gives -1; clamping limite to 0 keeps the buffer empty, so
        // later reads keep returning -1.
        limite = Math.max(n, 0);
        return n > 0;
    }

    private void compter(long n) {
        octetsLus += n;
        if (suivi == null || tailleFichier <= 0) {
            return;
        }
        // Nothing is reported without a callback or for a zero size. Example: 250,000 of 1,000,000
        // bytes gives 25,000,000 / 1,000,000 = 25. The first counted read always reports, since
        // dernierPourcentage starts at -1.
        int pourcentage = (int) Math.min(100, (octetsLus * 100) / tailleFichier);
        if (pourcentage != dernierPourcentage) {
            dernierPourcentage = pourcentage;
            suivi.avancement(pourcentage);
        }
    }
}
