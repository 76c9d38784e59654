/*
 * Base for items written to a PDFBox page content stream, each with a z index and a serial number.
 * Items order by ascending z, then by serial number, and equals and hashCode follow that pair.
 */
package fr.ralvitia.pdfboxhelpers;

import java.io.IOException;

import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;

public abstract class PdfItem implements Comparable<PdfItem> {

    public static final float DEFAULT_Z_INDEX = 0f;
    private final long serialNumber;
    private final float z;

    PdfItem(long ord, float zIndex) {
        this.z = zIndex;
        this.serialNumber = ord;
    }

    public abstract void commit(PDPageContentStream contentStream)
            throws IOException;

    public int compareTo(PdfItem that) {
        float zDiff = z - that.z;
        if (zDiff > 0)
            return 1;
        if (zDiff < 0)
            return -1;
        // Ties on z fall to the serial: z 0 with serials 3 and 5 compares as -1.
        long oDiff = serialNumber - that.serialNumber;
        if (oDiff > 0)
            return 1;
        if (oDiff < 0)
            return -1;
        return 0;
    }

    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (other == null || !(other instanceof PdfItem))
            return false;
        if (this.hashCode() != other.hashCode())
            return false;
        PdfItem that = (PdfItem) other;
        return compareTo(that) == 0;
    }

    public int hashCode() {
        // Example: z 1.5 with serial 7 hashes to 1507.
        return ((int) (z * 1000f)) + (int) serialNumber;
    }

}
