/*
 * Immutable rectangle holding the two corners of a visible signature frame, in points. The values
 * are stored as given, so the caller is responsible for keeping left below right and bottom below
 * top.
 */
package fr.ralvitia.signature.commun.securite.signature;

/**
 * Cadre d'une signature PAdES visible : coins bas gauche et haut droit, en points.
 */
public class VisualSignatureRectangle {

    private final float left;

    private final float bottom;

    private final float right;

    private final float top;

    public VisualSignatureRectangle(float left, float bottom, float right, float top) {
        this.left = left;
        this.bottom = bottom;
        this.right = right;
        this.top = top;
    }

    public float getLeft() {
        return left;
    }

    public float getBottom() {
        return bottom;
    }

    public float getRight() {
        return right;
    }

    public float getTop() {
        return top;
    }
}
