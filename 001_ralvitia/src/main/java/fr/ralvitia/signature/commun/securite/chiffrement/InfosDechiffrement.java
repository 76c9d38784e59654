package fr.ralvitia.signature.commun.securite.chiffrement;

import fr.ralvitia.signature.commun.securite.certificat.KeyPair;

/**
 * La bi-clé de l'utilisateur et la clé chiffrée qu'elle doit ouvrir.
 */
public class InfosDechiffrement {

    private final KeyPair keyPair;

    private final ClefIV clefIV;

    public InfosDechiffrement(KeyPair keyPair, ClefIV clefIV) {
        this.keyPair = keyPair;
        this.clefIV = clefIV;
    }

    public KeyPair getKeyPair() {
        return keyPair;
    }

    public ClefIV getClefIV() {
        return clefIV;
    }
}
