/*
 * Produces XAdES signatures for either a file on disk or a hexadecimal file hash, then checks
 * them. When a validation module URL is set, a signing call first asks the module for the signing
 * date. It then sends the local signature to the module for enrichment and adopts the enriched XML
 * the module returns. It verifies that XML locally and merges the module's certificate results
 * into the outcome. File signatures are written next to the source file and recorded in this
 * object's fields; hash signatures are stored in base64 in the hash container.
 */
package fr.ralvitia.signature.processor;

import fr.ralvitia.json.reponse.verification.CodeReponse;
import fr.ralvitia.json.reponse.verification.ReponseSignature;
import fr.ralvitia.signature.commun.exception.execution.SignatureExecutionException;
import fr.ralvitia.signature.commun.exception.execution.TransfertExecutionException;
import fr.ralvitia.signature.commun.securite.certificat.KeyPair;
import fr.ralvitia.signature.commun.securite.processor.signature.ConteneurFichierSignatureXML;
import fr.ralvitia.signature.commun.securite.processor.signature.ConteneurHashFichierSignatureXML;
import fr.ralvitia.signature.commun.securite.processor.signature.InfosComplementairesCertificat;
import fr.ralvitia.signature.commun.securite.processor.signature.InfosVerificationCertificat;
import fr.ralvitia.signature.commun.securite.processor.signature.SignatureXadesProcessor;
import fr.ralvitia.signature.commun.securite.signature.SignatureXades;
import fr.ralvitia.signature.commun.securite.signature.TypeAlgorithmHash;
import fr.ralvitia.signature.commun.util.Util;
import fr.ralvitia.signature.commun.util.io.FileUtil;
import fr.ralvitia.signature.commun.util.io.HashUtil;
import fr.ralvitia.signature.commun.util.io.XMLUtil;
import fr.ralvitia.signature.http.ErreurEchange;
import fr.ralvitia.signature.http.JournalEchange;
import fr.ralvitia.signature.logging.LogManager;
import fr.ralvitia.signature.util.ModuleValidationUtil;
import fr.ralvitia.signature.util.TransfertUtil;
import fr.ralvitia.signature.validation.TypeEchange;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import net.iharder.Base64;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds mutable per-call state, both the origin fields and the last written signature file, so one
 * instance should not serve concurrent signings.
 */
public class StandardSignatureXadesProcessor implements SignatureXadesProcessor {

    /**
     * Shared message for every module access failure. lireReponseModule appends the module's own
     * message to it when the module returns a non-OK code.
     */
    private static final String MESSAGE_ACCES_MODULE = "Un problème est survenu lors de la tentative d'accès au module de validation de signature";
    /**
     * Only recorded as the HTTP method label in the exchange journal entries built by
     * lireReponseModule; it is not used to make the request.
     */
    private static final String METHODE_MODULE = "POST";

    /**
     * When Util.estVide treats this as empty, no module call is made: the signing date comes from
     * the local clock and no enrichment or module verification takes place.
     */
    private String urlModuleValidation;
    private TypeAlgorithmHash typeAlgorithmHash;
    private String originePlateforme;
    private String origineOrganisme;
    private String origineItem;
    private String origineContexteMetier;
    /**
     * The next three fields are set only by a successful file signing and keep their values
     * through later hash signings, so the getters report the last file signed by this instance.
     */
    private String cheminFichierSignatureXML;
    private String contenuFichierSignatureXML;
    private File fichierSignatureXML;

    /**
     * The hash algorithm is used both to hash file contents and to label the signature and module
     * exchanges, so it must match any hexadecimal hash a caller supplies.
     */
    public StandardSignatureXadesProcessor(final String urlModuleValidation, final TypeAlgorithmHash typeAlgorithmHash) {
        this.urlModuleValidation = urlModuleValidation;
        this.typeAlgorithmHash = typeAlgorithmHash;
    }

    /**
     * These four values are forwarded unchanged with every module exchange, whether enrichment or
     * verification; if this is never called, they are sent as null.
     */
    public void ajouterInformationsPourModuleValidation(final String originePlateforme, final String origineOrganisme, final String origineItem, final String origineContexteMetier) {
        this.originePlateforme = originePlateforme;
        this.origineOrganisme = origineOrganisme;
        this.origineItem = origineItem;
        this.origineContexteMetier = origineContexteMetier;
    }

    @Override
    public InfosComplementairesCertificat signerEnXades(KeyPair keyPair, ConteneurHashFichierSignatureXML conteneurHash) throws SignatureExecutionException {
        // Passes a null file container, so the shared method takes the hash path.
        return signerEnXades(keyPair, null, conteneurHash);
    }

    @Override
    public InfosComplementairesCertificat signerEnXades(KeyPair keyPair, ConteneurFichierSignatureXML conteneurFichier) throws SignatureExecutionException {
        // Passes a null hash container; a non-null file container is what selects the file path.
        return signerEnXades(keyPair, conteneurFichier, null);
    }

    /**
     * Runs the steps in a fixed order: hash, signing date, local signature, module enrichment,
     * local verification, then storage. No file is written and no container is changed unless
     * every step before storage succeeds.
     */
    private InfosComplementairesCertificat signerEnXades(KeyPair keyPair, ConteneurFichierSignatureXML conteneurFichier, ConteneurHashFichierSignatureXML conteneurHash) throws SignatureExecutionException {
        final boolean estFichier = conteneurFichier != null;
        String signatureXadesServeurEnBase64 = null;
        // Only the file path embeds a reference to the signed document; the hash path signs with a
        // null URI.
        final URI uriFichier = estFichier ? conteneurFichier.getFichier().toURI() : null;
        final byte[] hash;
        try {
            // A file is hashed from its bytes with the configured algorithm. A supplied hash must
            // be a hexadecimal string, which is decoded into raw bytes before signing.
            hash = estFichier ? HashUtil.genererHashShaBinaire(typeAlgorithmHash, conteneurFichier.getFichier()) : HashUtil.convertirHexadecimalEnBinaire(conteneurHash.getHashFichier());
        } catch (IOException e) {
            throw new SignatureExecutionException("Un problème est survenu lors de la génération du hash du fichier : " + (estFichier ? conteneurFichier.getFichier().getPath() : conteneurHash.getNomFichier()), e);
        }
        Date dateSignature = null;
        if (!Util.estVide(urlModuleValidation)) {
            String reponseDate;
            try {
               reponseDate = TransfertUtil.recupererDateModuleValidation(urlModuleValidation);
            } catch (TransfertExecutionException e) {
                // seule une réponse illisible (HTTP-200-INVALIDE) autorise le repli sur la date du poste
                ErreurEchange erreur = ErreurEchange.trouver(e);
                // Only an unreadable server reply (HTTP_200_INVALIDE) lets signing continue on the
                // local clock. Any other transfer error, such as a network or HTTP status failure,
                // aborts the signing.
                if (erreur != null && ErreurEchange.HTTP_200_INVALIDE.equals(erreur.getCodeErreur())) {
                    LogManager.getInstance().afficherMessageWarning("Date serveur illisible (code " + erreur.getCodeErreur() + ") => repli sur la date du poste", this.getClass());
                    reponseDate = null;
                } else {
                    throw new SignatureExecutionException("Impossible de récupérer la date de signature depuis le module de validation", e);
                }
            }
            // An empty reply, a non-OK code, or a missing or unparsable date all leave
            // dateSignature null, which then triggers the client clock fallback below.
            if (!Util.estVide(reponseDate)) {
                dateSignature = getDateServeur(reponseDate);
            }
            if (dateSignature == null) {
                LogManager.getInstance().afficherMessageWarning("Impossible de récupérer la date de signature depuis le serveur => la date de signature est une date de signature générée côté client", this.getClass());
                dateSignature = new Date();
            }
        } else {
            LogManager.getInstance().afficherMessageInfo("Aucune url de module de validation paramétré => la date de signature est une date de signature générée côté client", this.getClass());
            dateSignature = new Date();
        }
        LogManager.getInstance().afficherMessageInfo("Date de signature : " + dateSignature, this.getClass());

        String contenuSignatureXML;
        try {
            contenuSignatureXML = SignatureXades.signer(keyPair, hash, uriFichier, dateSignature, typeAlgorithmHash);
        } catch (Exception e) {
            final String message = "Un problème est survenu lors de la tentative de création de la signature XAdES" + (estFichier ? " du fichier" + conteneurFichier.getFichier() : " du hash de fichier" + conteneurHash.getHashFichier());
            throw new SignatureExecutionException(message, e);
        }

        // These stay null when no module is configured, and those nulls are copied onto the
        // result, so a null here means the check was not performed.
        Boolean dateSignatureValide = null;
        Boolean periodiciteValide = null;
        Boolean absenceRevocationCRL = null;
        Boolean chaineDeCertificationValide = null;
        Set repertoiresChaineCertification = null;
        Set repertoiresRevocation = null;

        if (!Util.estVide(urlModuleValidation)) {
            final String reponseModule;
            try {
                // The XML is sent as base64 of its UTF-8 bytes and tagged as an enrichment
                // exchange. Any failure while sending is wrapped with the generic module access
                // message.
                reponseModule = TransfertUtil.envoyerAuModuleValidation(urlModuleValidation, Base64.encodeBytes(contenuSignatureXML.getBytes("UTF-8")), TypeEchange.EnrichissementSignature, typeAlgorithmHash, originePlateforme, origineOrganisme, origineItem, origineContexteMetier);
            } catch (Exception e) {
                throw new SignatureExecutionException(MESSAGE_ACCES_MODULE, e);
            }
            // Throws if the reply is empty, unreadable, or carries a non-OK code, so the fields
            // read below come from an accepted response.
            final ReponseSignature reponseSignature = lireReponseModule(reponseModule, true);
            dateSignatureValide = reponseSignature.getDateSignatureValide();
            periodiciteValide = reponseSignature.getPeriodiciteValide();
            chaineDeCertificationValide = reponseSignature.getChaineDeCertificationValide();
            absenceRevocationCRL = reponseSignature.getAbsenceRevocationCRL();
            repertoiresChaineCertification = reponseSignature.getRepertoiresChaineCertification();
            repertoiresRevocation = reponseSignature.getRepertoiresRevocation();
            signatureXadesServeurEnBase64 = reponseSignature.getSignatureXadesServeurEnBase64();

            // récupération du contenu XML de la signature renvoyée par le module à partir de son contenu en base
            // 64
            try {
                // Replaces the locally built signature with the module's enriched version, so
                // everything after this point verifies and stores the server's XML.
                contenuSignatureXML = new String(Base64.decode(signatureXadesServeurEnBase64.getBytes("UTF-8")), "UTF-8");
            } catch (IOException e) {
                throw new SignatureExecutionException("Un problème est survenu lors du décode en base 64 du contenu de la signature enrichi par le module de validation", e);
            }
        }

        // Checks the final XML locally with module verification turned off, since the module has
        // already examined this signature during enrichment. For a hash, the hex string's bytes
        // are passed and turned back into text by the byte overload.
        final InfosComplementairesCertificat infos = estFichier ? verifierConformite(conteneurFichier.getFichier(), contenuSignatureXML, false) : verifierConformite(conteneurHash.getHashFichier().getBytes(), contenuSignatureXML, false);
        // A null verification result ends the call before anything is written or set on the
        // container.
        if (infos == null) {
            return null;
        }

        // Overwrites whatever the local check put in these fields with the module's values, or
        // with null when no module is configured.
        infos.setDateSignatureValide(dateSignatureValide);
        infos.setPeriodiciteValide(periodiciteValide);
        infos.setAbsenceRevocationCRL(absenceRevocationCRL);
        infos.setChaineDeCertificationValide(chaineDeCertificationValide);
        infos.setRepertoiresChaineCertification(repertoiresChaineCertification);
        infos.setRepertoiresRevocation(repertoiresRevocation);

        if (estFichier) {
            // The next free index, together with the signing date formatted as 14 digits
            // (yyyyMMddHHmmss), yields a distinct path each time the same file is signed again.
            final int index = FileUtil.getProchaineIndexFichierSignatureXML(conteneurFichier.getFichier().getPath());
            final String horodatage = Util.formaterDate(dateSignature, "yyyyMMddHHmmss");
            cheminFichierSignatureXML = XMLUtil.construireCheminFichierSignatureXML(conteneurFichier.getFichier().getPath(), horodatage, index);
            fichierSignatureXML = new File(cheminFichierSignatureXML);
            contenuFichierSignatureXML = contenuSignatureXML;
            try {
                FileUtils.writeStringToFile(fichierSignatureXML, contenuSignatureXML, "UTF-8");
            } catch (IOException e) {
                throw new SignatureExecutionException("Un problème est survenu lors de l'enregistrement sur le disque du fichier de signature XML : " + cheminFichierSignatureXML, e);
            }
            // The container is updated only when the file is actually present after the write.
            if (fichierSignatureXML.exists()) {
                conteneurFichier.setFichierSignatureXml(fichierSignatureXML);
            }
        } else {
            // The hash path writes nothing to disk and leaves the file fields untouched; the
            // caller receives the XML as base64 of its UTF-8 bytes.
            conteneurHash.setContenuSignatureXml(Base64.encodeBytes(contenuSignatureXML.getBytes(StandardCharsets.UTF_8)));
        }

        return infos;
    }

    /**
     * The hash bytes are decoded with the platform default charset into a single expected hash.
     * Any exception, including a module rejection from completerAvecModule, is rethrown wrapped in
     * a message that names the hash.
     */
    public InfosComplementairesCertificat verifierConformite(byte[] hashFichier, String contenuSignatureXML, boolean verifierAvecModule) throws SignatureExecutionException {
        try {
            final List<String> hashs = new ArrayList<String>();
            hashs.add(new String(hashFichier));
            final InfosVerificationCertificat infos = SignatureXades.verifier(contenuSignatureXML, hashs);
            if (verifierAvecModule && !Util.estVide(urlModuleValidation)) {
                completerAvecModule(infos, contenuSignatureXML);
            }

            return infos;
        } catch (Exception e) {
            throw new SignatureExecutionException("Un problème est survenu lors de la vérification du hash du fichier [" + new String(hashFichier) + "] avec son fichier de signature XML associé", e);
        }
    }

    /**
     * Same flow as the byte overload, but the signature is checked directly against the file.
     * Every failure is wrapped in a message that names the file path.
     */
    public InfosComplementairesCertificat verifierConformite(File fichier, String contenuSignatureXML, boolean verifierAvecModule) throws SignatureExecutionException {
        try {
            final InfosVerificationCertificat infos = SignatureXades.verifier(contenuSignatureXML, fichier);
            if (verifierAvecModule && !Util.estVide(urlModuleValidation)) {
                completerAvecModule(infos, contenuSignatureXML);
            }

            return infos;
        } catch (Exception e) {
            throw new SignatureExecutionException("Un problème est survenu lors de la vérification du fichier [" + fichier.getPath() + "] avec son fichier de signature XML associé", e);
        }
    }

    /**
     * Sends the signature as a client verification exchange and copies the six certificate results
     * onto infos. Unlike enrichment, it does not read back or replace the signature XML.
     */
    private void completerAvecModule(InfosVerificationCertificat infos, String contenuSignatureXML) throws SignatureExecutionException {
        final String reponseModule;
        try {
            reponseModule = TransfertUtil.envoyerAuModuleValidation(urlModuleValidation, Base64.encodeBytes(contenuSignatureXML.getBytes("UTF-8")), TypeEchange.VerificationSignatureClient, typeAlgorithmHash, originePlateforme, origineOrganisme, origineItem, origineContexteMetier);
        } catch (Exception e) {
            throw new SignatureExecutionException(MESSAGE_ACCES_MODULE, e);
        }

        final ReponseSignature reponseSignature = lireReponseModule(reponseModule, false);
        infos.setDateSignatureValide(reponseSignature.getDateSignatureValide());
        infos.setPeriodiciteValide(reponseSignature.getPeriodiciteValide());
        infos.setChaineDeCertificationValide(reponseSignature.getChaineDeCertificationValide());
        infos.setAbsenceRevocationCRL(reponseSignature.getAbsenceRevocationCRL());
        infos.setRepertoiresChaineCertification(reponseSignature.getRepertoiresChaineCertification());
        infos.setRepertoiresRevocation(reponseSignature.getRepertoiresRevocation());
    }

    /**
     * Applies three checks in order: an empty reply is recorded as HTTP_200_VIDE, a null parse
     * result or missing code as HTTP_200_INVALIDE, and a non-OK code as MODULE_PREFIXE followed by
     * that code. Each one logs a journal entry and throws.
     */
    private ReponseSignature lireReponseModule(final String reponseModule, final boolean enrichissement) throws SignatureExecutionException {
        if (Util.estVide(reponseModule)) {
            ErreurEchange erreur = JournalEchange.reponseNonConforme(ErreurEchange.HTTP_200_VIDE, null, METHODE_MODULE, urlModuleValidation, HttpURLConnection.HTTP_OK, -1, null, null, this.getClass());
            throw new SignatureExecutionException(MESSAGE_ACCES_MODULE, erreur);
        }

        final ReponseSignature reponseSignature = ModuleValidationUtil.getReponseSignature(reponseModule, enrichissement);
        if (reponseSignature == null || reponseSignature.getCodeRetour() == null) {
            // Only the reply's length goes into the journal, not its content; for example, a
            // 12-character unreadable body is logged as "(12 caracteres)".
            ErreurEchange erreur = JournalEchange.reponseNonConforme(ErreurEchange.HTTP_200_INVALIDE, null, METHODE_MODULE, urlModuleValidation, HttpURLConnection.HTTP_OK, -1, null, "reponse du module de validation illisible (" + reponseModule.length() + " caracteres)", this.getClass());
            throw new SignatureExecutionException(MESSAGE_ACCES_MODULE, erreur);
        }

        if (reponseSignature.getCodeRetour() != CodeReponse.Ok.getCode()) {
            ErreurEchange erreur = JournalEchange.reponseNonConforme(ErreurEchange.MODULE_PREFIXE + reponseSignature.getCodeRetour(), null, METHODE_MODULE, urlModuleValidation, HttpURLConnection.HTTP_OK, -1, null, "codeRetour=" + reponseSignature.getCodeRetour() + " message=" + reponseSignature.getMessage(), this.getClass());
            // For verification the module message follows " :", while for enrichment it is
            // appended directly to the generic message.
            throw new SignatureExecutionException(MESSAGE_ACCES_MODULE + (enrichissement ? "" : " :") + reponseSignature.getMessage(), erreur);
        }
        return reponseSignature;
    }

    /**
     * Returns null instead of throwing when the JSON is malformed, when codeRetour is missing or
     * not OK, or when dateISO8601 is absent. In org.json a missing key throws a JSONException,
     * which is caught here and printed.
     */
    public Date getDateServeur(String reponse) {
        Date date = null;
        try {
            JSONObject json = new JSONObject(reponse);
            Integer codeRetour = json.getInt("codeRetour");
            if (codeRetour == CodeReponse.Ok.getCode()) {
                String dateISO8601 = json.getString("dateISO8601");
                if (dateISO8601 != null) {
                    date = Util.convertirISO8601DateTime(dateISO8601);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Null until a file signing succeeds; after that, it returns the most recently written
     * signature file.
     */
    public File getFichierSignatureXML() {
        return fichierSignatureXML;
    }

    public String getCheminFichierSignatureXML() {
        return cheminFichierSignatureXML;
    }

    /**
     * Holds the XML written to disk, which is the module's enriched version whenever a module URL
     * was configured.
     */
    public String getContenuFichierSignatureXML() {
        return contenuFichierSignatureXML;
    }
}
