package fr.ralvitia.signature.commun.securite.signature;

/**
 * Algorithmes d'empreinte, avec leur nom pour MessageDigest.
 */
public enum TypeAlgorithmHash {

    SHA1("SHA-1");

    private final String algorithme;

    TypeAlgorithmHash(String algorithme) {
        this.algorithme = algorithme;
    }

    public String getAlgorithme() {
        return algorithme;
    }
}
