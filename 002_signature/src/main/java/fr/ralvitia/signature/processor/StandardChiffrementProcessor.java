/*
 * Encrypts a byte block for a list of recipient certificates and decrypts such an envelope with
 * one recipient's key pair. To decrypt, it first reads the envelope's ClefIV entries and picks the
 * one whose certificate equals the key pair's certificate. It recovers that entry's clear key and
 * IV, then decrypts the envelope's encrypted data with them. The constructor used decides which
 * side is usable: recipients feed only chiffrer, and the key pair feeds only dechiffrerClefs and
 * dechiffrer.
 */
package fr.ralvitia.signature.processor;

import fr.ralvitia.signature.commun.exception.execution.CertificatDechiffrementIntrouvableException;
import fr.ralvitia.signature.commun.exception.execution.ChiffrementExecutionException;
import fr.ralvitia.signature.commun.exception.execution.DechiffrementExecutionException;
import fr.ralvitia.signature.commun.securite.certificat.KeyPair;
import fr.ralvitia.signature.commun.securite.chiffrement.AESChiffrement;
import fr.ralvitia.signature.commun.securite.chiffrement.ClefIV;
import fr.ralvitia.signature.commun.securite.chiffrement.DonneesXML;
import fr.ralvitia.signature.commun.securite.chiffrement.EnveloppeXML;
import fr.ralvitia.signature.commun.securite.chiffrement.InfosDechiffrement;
import fr.ralvitia.signature.commun.securite.processor.chiffrement.ChiffrementProcessor;
import fr.ralvitia.signature.commun.securite.processor.chiffrement.DechiffrementProcessor;
import fr.ralvitia.signature.commun.securite.provider.TypeProvider;

import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Chiffrement AES-128 d'un bloc pour des certificats destinataires (enveloppe XML, voir
 * {@link EnveloppeXML}) et déchiffrement avec la bi-clé d'un destinataire.
 */
public class StandardChiffrementProcessor implements ChiffrementProcessor, DechiffrementProcessor {

    /**
     * Set only by the list constructor and read only by chiffrer; the other constructors leave it
     * null.
     */
    private List<X509Certificate> certificatsDestinataires;

    /**
     * Set only by the two-argument constructor; otherwise null, which makes dechiffrerClefs refuse
     * at once.
     */
    private KeyPair keyPair;

    public StandardChiffrementProcessor(List<X509Certificate> certificatsDestinataires) {
        this.certificatsDestinataires = certificatsDestinataires;
    }

    /**
     * Sans bi-clé : seule une sous-classe qui sait la trouver dans le magasin peut déchiffrer.
     */
    public StandardChiffrementProcessor(TypeProvider typeProvider) {
    }

    public StandardChiffrementProcessor(TypeProvider typeProvider, KeyPair keyPair) {
        this.keyPair = keyPair;
    }

    @Override
    public byte[] chiffrer(byte[] donnees) throws ChiffrementExecutionException {
        try {
            return new AESChiffrement(certificatsDestinataires).chiffrer(donnees);
        } catch (Exception e) {
            // Any failure, checked or not, is rethrown as this type with the cause kept and its
            // message appended.
            throw new ChiffrementExecutionException("Impossible de chiffrer les données : " + e.getMessage(), e);
        }
    }

    @Override
    public byte[] dechiffrer(byte[] enveloppe) throws DechiffrementExecutionException {
        // Called outside the try on purpose: a missing key pair or a non-recipient certificate
        // reaches the caller as its own exception instead of being rewrapped below.
        ClefIV clefIV = dechiffrerClefs(enveloppe);
        try {
            // The envelope is parsed a second time here to reach the encrypted data.
            return new AESChiffrement(null).dechiffrer(EnveloppeXML.chargerEnveloppeXml(enveloppe).getDonneesChiffrees(), clefIV);
        } catch (Exception e) {
            throw new DechiffrementExecutionException("Impossible de déchiffrer les données de l'enveloppe xml : " + e.getMessage(), e);
        }
    }

    /**
     * @return la clé et l'IV en clair du destinataire dont le certificat est celui de la bi-clé.
     */
    public ClefIV dechiffrerClefs(byte[] enveloppe) throws DechiffrementExecutionException {
        if (keyPair == null) {
            throw new DechiffrementExecutionException("Aucune bi-clé n'est fournie pour déchiffrer l'enveloppe xml");
        }
        DonneesXML donneesXML;
        try {
            donneesXML = EnveloppeXML.chargerEnveloppeXml(enveloppe);
        } catch (Exception e) {
            throw new DechiffrementExecutionException("Impossible de charger l'enveloppe xml à déchiffrer : " + e.getMessage(), e);
        }
        // Matching uses certificate equality and the first matching entry wins; an envelope with
        // no entries falls through to the exception below.
        for (ClefIV clefIV : donneesXML.getClefIVs()) {
            if (clefIV.getCertificat().equals(keyPair.getCertificate())) {
                // This is a different AESChiffrement class from the imported one, hence the fully
                // qualified name; it alone decrypts the per-recipient key and IV.
                return new fr.ralvitia.signature.client.commun.securite.chiffrement.AESChiffrement(null)
                        .dechiffrerClefs(new InfosDechiffrement(keyPair, clefIV));
            }
        }
        // The message carries the key pair's subject name and the envelope's string form, which
        // helps tell which certificate was tried.
        throw new CertificatDechiffrementIntrouvableException("Le certificat " + keyPair.getCertificate().getSubjectX500Principal().getName()
                + " n'est pas destinataire de l'enveloppe xml : " + donneesXML);
    }
}
