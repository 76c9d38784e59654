/*
 * Decrypts the symmetric key material of an XML envelope for one recipient, on the client side.
 * dechiffrerClefs loads the envelope, reads its per-recipient ClefIV entries and finds a private
 * key, either from a certificate store through MagasinHandler or from a key pair given at
 * construction. The chosen key pair and entry are bundled as InfosDechiffrement and handed to
 * AESChiffrement, which decrypts the keys. Which key source is used depends on which constructor
 * set the typeProvider and keyPair fields. Failures are reported with a readable list of the
 * envelope's recipient certificates.
 */
package fr.ralvitia.signature.client.processor;

import fr.ralvitia.signature.client.commun.securite.chiffrement.AESChiffrement;
import fr.ralvitia.signature.commun.exception.certificat.RecuperationCertificatException;
import fr.ralvitia.signature.commun.exception.execution.CertificatDechiffrementIntrouvableException;
import fr.ralvitia.signature.commun.exception.execution.DechiffrementExecutionException;
import fr.ralvitia.signature.commun.securite.certificat.KeyPair;
import fr.ralvitia.signature.commun.securite.chiffrement.AbstractChiffrement;
import fr.ralvitia.signature.commun.securite.chiffrement.ClefIV;
import fr.ralvitia.signature.commun.securite.chiffrement.DonneesXML;
import fr.ralvitia.signature.commun.securite.chiffrement.EnveloppeXML;
import fr.ralvitia.signature.commun.securite.chiffrement.InfosDechiffrement;
import fr.ralvitia.signature.commun.securite.provider.TypeProvider;
import fr.ralvitia.signature.commun.securite.provider.magasin.MagasinHandler;
import fr.ralvitia.signature.commun.util.CertificatUtil;
import fr.ralvitia.signature.commun.util.Util;
import fr.ralvitia.signature.logging.LogManager;
import fr.ralvitia.signature.processor.StandardChiffrementProcessor;

import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * Implémentation du chiffrement standard pour le cas du dé-chiffrement
 *
 */
public class StandardChiffrementProcessorClient extends StandardChiffrementProcessor {

    /**
     * Set only by the constructors taking a TypeProvider; it stays null with the certificate-list
     * constructor.
     */
    private TypeProvider typeProvider;
    /**
     * Set only by the two-argument constructor; when present it forces the PKCS12 path even though
     * a provider is also set.
     */
    private KeyPair keyPair;
    private AbstractChiffrement chiffrement;

    public StandardChiffrementProcessorClient(List<X509Certificate> certificats) {
        super(certificats);
    }

    public StandardChiffrementProcessorClient(TypeProvider typeProvider) {
        super(typeProvider);
        this.typeProvider = typeProvider;
    }

    public StandardChiffrementProcessorClient(TypeProvider typeProvider, KeyPair keyPair) {
        super(typeProvider, keyPair);
        this.typeProvider = typeProvider;
        this.keyPair = keyPair;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ClefIV dechiffrerClefs(byte[] contenuFichierXML) throws DechiffrementExecutionException {
        // On charge l'enveloppe XML
        DonneesXML donneesXML = null;
        try {
            // Any parsing failure is rewrapped as DechiffrementExecutionException, with the
            // cause's message appended to the text.
            donneesXML = EnveloppeXML.chargerEnveloppeXml(contenuFichierXML);
        } catch (Exception e) {
            throw new DechiffrementExecutionException("Un problème est survenu lors de la tentative de chargement de l'enveloppe xml à déchiffrer" + e.getMessage(), e);
        }
        LogManager.getInstance().afficherMessageInfo("******     donneesXml : " + donneesXML.toString(), this.getClass());
        InfosDechiffrement infosDechiffrement = null;
        AESChiffrement chiffrementSymetrique = null;
        try {
            if (donneesXML != null) {
                chiffrementSymetrique = new AESChiffrement(null);
                // The store lookup is used only when a provider exists and no key pair was
                // supplied; every other combination, including both fields null, goes to the
                // PKCS12 matching.
                if ((typeProvider != null) && (keyPair == null)) {
                    LogManager.getInstance().afficherMessageInfo("******     Depuis le magasin ", this.getClass());
                    infosDechiffrement = getInfosDechiffrementDepuisMagasin(typeProvider, donneesXML.getClefIVs());
                } else {
                    LogManager.getInstance().afficherMessageInfo("******     cas pkcs12 ", this.getClass());
                    infosDechiffrement = getInfosDechiffrementDepuisPkcs12(keyPair, donneesXML.getClefIVs());
                }
            }

        } catch (Exception e) {
            // Any lookup error, including a store failure, becomes a
            // DechiffrementExecutionException whose message lists the envelope's recipient
            // certificates, so the user can see which key is expected.
            LogManager.getInstance().afficherMessageInfo("******     error :  " + e.getMessage(), this.getClass());
            throw new DechiffrementExecutionException("Impossible d'extraire / récupérer le certificat nécessaire au déchiffrement de l'enveloppe xml : "
                    + extraireCertificatInformations(donneesXML), e);
        }

        // A null result means no entry matched a usable private key, or the envelope was null;
        // this is reported with the dedicated not-found exception rather than a generic failure.
        if (infosDechiffrement == null) {
            throw new CertificatDechiffrementIntrouvableException("Impossible d'accéder à au moins l'un des bi-clés attendus pour le déchiffrement des plis de la consultation. Veuillez vous assurer qu'au moins l'un des certificats suivants soit installé sur votre poste : \n"
                    + extraireCertificatInformations(donneesXML));
        }

        // chiffrementSymetrique is non-null here because infosDechiffrement can only be set inside
        // the branch that creates it.
        return chiffrementSymetrique.dechiffrerClefs(infosDechiffrement);
    }

    /**
     * Builds one line per entry that carries a certificate, giving the subject CN, the issuer CN
     * and the expiry formatted as yyyy-MM-dd HH:mm; entries without a certificate are skipped.
     * Lines are prefixed with "- " and joined by newlines with no trailing one, so two
     * certificates give "- A\n- B" and none gives an empty string.
     */
    private String extraireCertificatInformations(DonneesXML donneesXML) {
        List<String> certificats = new ArrayList<String>();
        if (donneesXML != null) {
            for (ClefIV clefIV : donneesXML.getClefIVs()) {
                if (clefIV.getCertificat() != null) {
                    String signataire = CertificatUtil.getCN(clefIV.getCertificat().getSubjectX500Principal());
                    String emetteur = CertificatUtil.getCN(clefIV.getCertificat().getIssuerX500Principal());

                    String infos = "Émis à : " + signataire + " / Émis par : " + emetteur + " / Expire le : " + Util.formaterDate(clefIV.getCertificat().getNotAfter(), "yyyy-MM-dd HH:mm");
                    certificats.add(infos);
                }
            }
        }

        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < certificats.size(); i++) {
            String info = certificats.get(i);
            stringBuilder.append("- ");
            stringBuilder.append(info);
            if (i != certificats.size() - 1) {
                stringBuilder.append("\n");
            }
        }

        return stringBuilder.toString();
    }

    /**
     * Retourner les informations de déchiffrement à partie du magasin
     */
    private InfosDechiffrement getInfosDechiffrementDepuisMagasin(TypeProvider provider, List<ClefIV> clefIVs) throws RecuperationCertificatException {

        // Entries are tried in envelope order, and the first whose certificate resolves to a key
        // pair with a private key wins; later entries are not consulted.
        for (ClefIV clefIV : clefIVs) {
            X509Certificate certificat = clefIV.getCertificat();
            if (certificat != null) {
                BigInteger serial = certificat.getSerialNumber();
                String signataire = certificat.getSubjectDN().toString();
                String emetteur = certificat.getIssuerDN().toString();
                LogManager.getInstance().afficherMessageInfo("Recherche dans le magasin de certificats du signataire " + signataire + " à partir de son emetteur  " + emetteur + " et son serial " + serial, getClass());
                // The store is searched by serial number and issuer DN, the pair that identifies a
                // certificate under its issuer.
                KeyPair keyPair = MagasinHandler.getInstance().getKeyPair(provider, serial, emetteur);
                LogManager.getInstance().afficherMessageInfo("Le certificat a été trouvé dans le magasin et utilisé pour effectuer le déchiffrement", this.getClass());
                // A key pair without a private key cannot decrypt, so it is treated like a miss
                // and the loop moves on to the next entry.
                if (keyPair != null && keyPair.getPrivateKey() != null) {
                    return new InfosDechiffrement(keyPair, clefIV);
                } else {
                    LogManager.getInstance().afficherMessageWarning("Le certificat (couple clé public/clé privée) n'a pas été trouvé dans le magasin et utilisé", getClass());
                }

            }
        }

        LogManager.getInstance().afficherMessageInfo("Aucun KeyIv trouvé ", this.getClass());
        // Null tells dechiffrerClefs that no usable recipient was found in the store.
        return null;

    }

    /**
     * Retourner les informations de déchiffrement à partir d'un certificat PKCS12 de l'agent
     */
    private InfosDechiffrement getInfosDechiffrementDepuisPkcs12(final KeyPair keyPair, final List<ClefIV> clefIVs) {
        // On prend la clef chiffrée pour le certificat de la bi-clé, null s'il n'est pas destinataire
        for (ClefIV clefIV : clefIVs) {
            // The first entry whose certificate equals the key pair's certificate is returned,
            // using X509Certificate equality rather than serial or name comparison.
            if (keyPair.getCertificate().equals(clefIV.getCertificat())) {
                return new InfosDechiffrement(keyPair, clefIV);
            }
        }
        // Null means the supplied key pair's certificate is not among the envelope's recipients.
        return null;

    }

}
