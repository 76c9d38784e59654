/*
 * Fetches a signing job from the server as JSON, turns each listed file into PAdES or XAdES input
 * for a SignatureMixteApplet, and runs the signature. processSign chains the two halves:
 * getJsonFromServer streams the response through an ExtracteurContenusPdf, which is kept in a
 * field so that signer can later swap file references in CONTENU_BASE64 for PDFs already written
 * to disk. signer then configures the applet (update URL, optional PKCS#11 list, timestamping),
 * walks the numbered file entries, adds certificate restrictions and calls executer. Failures in
 * either half are logged and swallowed, so nothing reaches the caller of processSign.
 */
package fr.ralvitia.signature.client;

import fr.ralvitia.signature.client.bean.SignaturePadesClient;
import fr.ralvitia.signature.client.srvcrypto.SignatureMixteApplet;
import fr.ralvitia.signature.logging.LogManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Classe principale du client de signature numérique.
 *
 * Rôle :
 * - récupérer un JSON depuis un serveur
 * - préparer les fichiers à signer (PDF, Base64, Hash)
 * - lancer le processus de signature (applet de signature)
 *
 * Modes supportés :
 * - modeBase : contenu Base64
 * - modeHash : signature sur hash
 */
public class SignatureServeurCrypto {

    private final String url;                      // URL serveur principal
    private final String jeton;                    // Clé unique de signature
    private final String modeSignature;            // Mode de signature (base ou hash)
    /**
     * Only set by getJsonFromServer; until that runs it is null and signer falls back to reading
     * real Base64 from CONTENU_BASE64, so getJsonFromServer must run first (as processSign does)
     * when the server streams PDFs.
     */
    private ExtracteurContenusPdf extracteur;      // Gestion des PDF reçus en streaming


    /**
     * Constructeur principal.
     *
     * @param url URL serveur
     * @param jeton jeton de signature
     * @param modeSignature mode de signature (modeBase / modeHash)
     */
    public SignatureServeurCrypto(String url, String jeton, String modeSignature) {
        // No checks are made here; a null url or jeton only shows up later as the text "null"
        // inside built URLs, and a null modeSignature fails with a NullPointerException when
        // signer meets its first PAdES file.
        this.url = url;
        this.jeton = jeton;
        this.modeSignature = modeSignature;
    }

    /**
     * Point d'entrée principal du traitement.
     *
     * Étapes :
     * 1. Appel serveur pour récupérer JSON
     * 2. Envoi du JSON à la méthode signer()
     */
    public void processSign() {

        LogManager.getInstance().afficherMessageInfo(
                "[INFO] Entrée dans processSign()",
                getClass()
        );

        // May be null when the fetch or parse fails; signer then throws a NullPointerException on
        // its first has() call, which its own catch logs, so no signature is attempted.
        JSONObject jsonObject = getJsonFromServer();

        // Lancement signature
        signer(jsonObject);
    }


    /**
     * Récupère le JSON depuis le serveur via streaming.
     *
     * Permet de gérer de gros fichiers PDF sans surcharge mémoire.
     *
     * @return JSONObject contenant métadonnées (hash, base64 ou référence PDF)
     */
    public JSONObject getJsonFromServer() {

        LogManager.getInstance().afficherMessageInfo(
                "[INFO] Entrée dans getJsonFromServer()",
                getClass()
        );

        try {

            LogManager.getInstance().afficherMessageInfo(
                    "[INFO] Appel ProxyHttpClient.callGet()...",
                    getClass()
            );

            // Client HTTP avec support proxy
            ProxyHttpClient proxyHttp = new ProxyHttpClient();

            // Extracteur streaming
            extracteur = new ExtracteurContenusPdf();

            // Appel API serveur
            try (InputStream flux =
                         proxyHttp.callGetFlux(url + "/api.php/ws/signature/get/" +
                                 jeton)) {

                // Lecture streaming des réponses JSON + binaires
                JSONObject jsonObject = extracteur.lire(flux);

                // Sizes are whole kilobytes by integer division: a total of 1536000 bytes logs
                // 1500 Ko, and anything under 1024 bytes logs 0.
                LogManager.getInstance().afficherMessageInfo(
                        "[INFO] Réponse JSON du serveur : "
                                + extracteur.getFichiers().size() + " PDF reçu(s), "
                                + (extracteur.getTailleTotale() / 1024L) + " Ko enregistrés sur disque",
                        getClass()
                );

                LogManager.getInstance().afficherMessageInfo(
                        "[INFO] ✅ JSON récupéré avec succès",
                        getClass());

                // The try-with-resources closes the server stream on this return, after lire has
                // finished reading it.
                return jsonObject;
            }

        } catch (JSONException | IOException | IllegalArgumentException e) {

            LogManager.getInstance().afficherMessageErreur(
                    "[ERREUR] Exception lors de la récupération du JSON",
                    getClass()
            );

            LogManager.getInstance().afficherMessageErreur(
                    e.getMessage(),
                    e,
                    getClass()
            );

            // Nettoyage fichiers temporaires si erreur
            extracteur.supprimerFichiers();

            // Null signals failure to the caller; only JSON, I/O and argument errors are caught
            // here, so any other runtime exception propagates out of processSign.
            return null;
        }
    }


    /**
     * Vérifie si une URL est accessible.
     *
     * Utilisé pour valider PKCS#11.
     *
     * @param urlString URL à tester
     * @return true si accessible
     */
    public boolean isUrlReachable(String urlString) {

        try {

            // Any failure, from a malformed URL to a timeout or a non-HTTP URL failing the cast,
            // lands in the catch below and reads as unreachable.
            URL url = new URL(urlString);

            HttpURLConnection connection =
                    (HttpURLConnection) url.openConnection();

            // HEAD asks only for the status line and headers, so the XML body is not downloaded
            // just to test it.
            connection.setRequestMethod("HEAD");

            // Both timeouts are 3000 ms, bounding how long signer waits on a host that does not
            // answer.
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);

            int responseCode = connection.getResponseCode();

            // 2xx and 3xx count as reachable: 200 or 302 gives true, 404 or 500 gives false.
            return (responseCode >= 200 && responseCode < 400);

        } catch (Exception e) {
            return false;
        }
    }


    /**
     * Méthode principale de signature.
     *
     * Étapes :
     * 1. Initialisation de l’applet (SignatureMixteApplet)
     * 2. Configuration PKCS#11
     * 3. Préparation des fichiers :
     *    - PAdES
     *    - XAdES
     * 4. Injection des données dans l’applet
     * 5. Exécution de la signature
     *
     * @param jsonObject données JSON contenant les fichiers à signer
     */
    public void signer(JSONObject jsonObject) {

        try {

            LogManager.getInstance().afficherMessageInfo(
                    "[INFO] Début de la méthode signer()",
                    getClass()
            );

            // ÉTAPE 1 : Création de l'applet
            LogManager.getInstance().afficherMessageInfo(
                    "[ETAPE 1] Création de l'applet de signature",
                    getClass()
            );

            // The applet receives the same mode string that later picks between Base64 and hash
            // input for PAdES files.
            SignatureMixteApplet signApplet =
                    new SignatureMixteApplet(this.modeSignature);


            // ÉTAPE 2 : Initialisation
            LogManager.getInstance().afficherMessageInfo(
                    "[ETAPE 2] Initialisation de l'applet",
                    getClass()
            );

            // init is called before the locale, URLs and data are set on the applet.
            signApplet.init();
            signApplet.setLocale("fr");


            // ÉTAPE 3 : Configuration URLs
            LogManager.getInstance().afficherMessageInfo(
                    "[ETAPE 3] Configuration des URLs serveur",
                    getClass()
            );

            // URL de mise à jour du serveur
            signApplet.setUrlServeur(
                    url + "/api.php/ws/signature/update/" +
                            jeton
            );

            // Configuration PKCS#11
            LogManager.getInstance().afficherMessageInfo(
                    "[DEBUG] About to call setUrlPkcs11() with: " +
                            url + "/pcks11Libs.xml",
                    getClass()
            );

            String pkcs11Url = url + "/pcks11Libs.xml";

            // Costs one HEAD request; when it fails the applet never gets a PKCS#11 URL and
            // signing carries on.
            if (isUrlReachable(pkcs11Url)) {

                LogManager.getInstance().afficherMessageInfo(
                        "[INFO] pcks11Libs.xml accessible. Setting PKCS#11 URL.",
                        getClass()
                );

                signApplet.setUrlPkcs11(pkcs11Url);

            } else {

                LogManager.getInstance().afficherMessageErreur(
                        "[AVERTISSEMENT] pcks11Libs.xml non accessible. Ignoré.",
                        getClass()
                );
            }


            // Transmission directe des données JSON à l'applet
            signApplet.setLegacyJsonData(jsonObject);

            LogManager.getInstance().afficherMessageInfo(
                    "[INFO] ✅ Données JSON transmises directement à l'applet",
                    getClass()
            );


            // Détection structure JSON
            JSONObject fichiers;

            // Accepts both shapes: files nested under "fichiers", or numbered keys directly at the
            // top level next to imageSignature and TIME_STAMPING.
            if (jsonObject.has("fichiers")) {
                LogManager.getInstance().afficherMessageInfo(
                        "[INFO] Clé 'fichiers' trouvée dans le JSON",
                        getClass()
                );
                fichiers = jsonObject.getJSONObject("fichiers");
            } else {
                LogManager.getInstance().afficherMessageInfo(
                        "[INFO] Clé 'fichiers' absente, utilisation du JSON complet",
                        getClass()
                );
                fichiers = jsonObject;
            }


            // Image signature optionnelle
            String imageSignature = "";
            // One image, defaulting to the empty string, is shared by every PAdES file of this
            // job.
            if (jsonObject.has("imageSignature")) {
                imageSignature = jsonObject.getString("imageSignature");
                LogManager.getInstance().afficherMessageInfo(
                        "[INFO] Image de signature détectée",
                        getClass()
                );
            }


            // Timestamping
            if (jsonObject.has("TIME_STAMPING")) {

                // URL_TIMESTAMP, LOGIN and PASSWORD are all required once TIME_STAMPING is
                // present; a missing one throws JSONException and aborts the whole signing through
                // the outer catch.
                JSONObject infosTimeStamping =
                        jsonObject.getJSONObject("TIME_STAMPING");

                signApplet.signaturePadesClient =
                        new SignaturePadesClient(
                                infosTimeStamping.getString("URL_TIMESTAMP"),
                                infosTimeStamping.getString("LOGIN"),
                                infosTimeStamping.getString("PASSWORD")
                        );

                LogManager.getInstance().afficherMessageInfo(
                        "[INFO] Configuration du client de timestamping effectuée",
                        getClass()
                );

            } else {

                // Without TIME_STAMPING the no-argument client is installed, so
                // signaturePadesClient is set on both paths before any file is added.
                signApplet.signaturePadesClient =
                        new SignaturePadesClient();

                LogManager.getInstance().afficherMessageInfo(
                        "[INFO] Timestamping non configuré, client par défaut utilisé",
                        getClass()
                );
            }


            // Makes initialiserSignatureXades run once, just before the first XAdES hash is added,
            // however many XAdES files follow; a job with no XAdES type never triggers it.
            boolean initialiseXades = false;


            // BOUCLE PRINCIPALE : Traitement de chaque fichier
            for (int i = 1; fichiers.has(Integer.toString(i)); i++) {

                // Files are keyed "1" to "n" with no gap; other keys of the same object
                // (imageSignature, TIME_STAMPING) are not files.
                JSONObject fichier =
                        fichiers.getJSONObject(Integer.toString(i));

                // ID_BLOB and TYPE_SIGNATURE are mandatory for every entry; a missing one throws
                // and ends the loop, so later files are not added and executer is never reached.
                String idBlob = fichier.getString("ID_BLOB");
                // Types are matched by case-sensitive substring and the XAdES and PAdES tests are
                // independent: a value containing both "Xades" and "Pades" is added twice, once as
                // hash and once as PAdES, while "xades" matches neither.
                String typeSignature =
                        fichier.getString("TYPE_SIGNATURE");

                LogManager.getInstance().afficherMessageInfo(
                        "[INFO] Traitement fichier ID_BLOB=" + idBlob +
                                ", TYPE_SIGNATURE=" + typeSignature,
                        getClass()
                );


                // XADES
                if (typeSignature.contains("Xades")
                        && !initialiseXades) {

                    signApplet.initialiserSignatureXades();
                    initialiseXades = true;

                    LogManager.getInstance().afficherMessageInfo(
                            "[INFO] Initialisation XAdES effectuée",
                            getClass()
                    );
                }


                // XADES HASH
                if (typeSignature.contains("Xades")) {

                    // XAdES entries always go by hash, whatever modeSignature says, and need both
                    // NOM_FICHIER and HASH.
                    String nomFichier =
                            fichier.getString("NOM_FICHIER");

                    String hashFichier =
                            fichier.getString("HASH");

                    signApplet.ajouterHashFichier(
                            idBlob,
                            hashFichier,
                            nomFichier
                    );

                    LogManager.getInstance().afficherMessageInfo(
                            "[INFO] Hash XAdES ajouté pour ID=" + idBlob,
                            getClass()
                    );
                }


                // PAdES
                if (typeSignature.contains("Pades")) {

                    // Exactly one of these three ends up non-null, because each mode branch either
                    // assigns one or throws; the injection chain below relies on that.
                    String contenuBase64 = null;
                    String hashFichier = null;
                    File fichierPdf = null;

                    // The mode is compared ignoring case, so "MODEBASE" also works; it is only
                    // checked when a PAdES file is met.
                    if (modeSignature.equalsIgnoreCase("modeBase")) {

                        // Streaming : contenu remplacé par une référence au fichier temp
                        fichierPdf = (extracteur != null)
                                ? extracteur.getFichiers().get(
                                fichier.optString("CONTENU_BASE64"))
                                : null;

                        // Null when no extractor exists or when the CONTENU_BASE64 value is not a
                        // key of its file map (optString gives "" for a missing key); the value is
                        // then taken as real Base64, and getString throws if the key is absent.
                        if (fichierPdf == null) {
                            // Rétro-compatibilité : la clé contient encore du vrai Base64
                            contenuBase64 =
                                    fichier.getString("CONTENU_BASE64");
                        }

                    } else if (modeSignature.equalsIgnoreCase("modeHash")) {

                        // In hash mode only HASH is read and CONTENU_BASE64 is ignored.
                        hashFichier =
                                fichier.getString("HASH");

                    } else {

                        // Caught by signer's own catch, so an invalid mode ends the run with a log
                        // entry and no call to executer.
                        throw new RuntimeException(
                                "[ERREUR] mode de signature invalide");
                    }


                    // Paramètres par défaut
                    String typePosition = "pdf";
                    String signataire = "";
                    String dateSignature = "";
                    String styleSignature = "standard";

                    // Defaults used when INFOS_SIGNATURE or its position is missing: a box from
                    // (10, 10) to (210, 60) on page 1, positioned in "pdf" mode with the
                    // "standard" style.
                    float x1 = 10f;
                    float x2 = 210f;
                    float y1 = 10f;
                    float y2 = 60f;

                    int page = 1;


                    // Style signature
                    if (fichier.has("STYLE_SIGNATURE")) {
                        styleSignature =
                                fichier.getString("STYLE_SIGNATURE");
                    }


                    // INFOS_SIGNATURE
                    if (fichier.has("INFOS_SIGNATURE")) {

                        JSONObject infosSignature =
                                fichier.getJSONObject("INFOS_SIGNATURE");

                        if (infosSignature.has("signataire")) {
                            signataire =
                                    infosSignature.getString("signataire");
                        }

                        if (infosSignature.has("dateSignature")) {
                            dateSignature =
                                    infosSignature.getString("dateSignature");
                        }


                        // Position signature
                        if (infosSignature.has("position")) {

                            JSONObject infosPosition =
                                    infosSignature.getJSONObject("position");

                            // Each coordinate overrides its default only when the key exists and
                            // its text is neither empty nor "null"; e.g. basseX "" keeps x1 at 10
                            // while hauteX "150" sets x2 to 150.
                            if (infosPosition.has("basseX")
                                    && !infosPosition.getString("basseX").equals("")
                                    && !infosPosition.getString("basseX").equals("null")) {

                                x1 = (float) infosPosition.getDouble("basseX");
                            }

                            if (infosPosition.has("hauteX")
                                    && !infosPosition.getString("hauteX").equals("")
                                    && !infosPosition.getString("hauteX").equals("null")) {

                                x2 = (float) infosPosition.getDouble("hauteX");
                            }

                            if (infosPosition.has("basseY")
                                    && !infosPosition.getString("basseY").equals("")
                                    && !infosPosition.getString("basseY").equals("null")) {

                                y1 = (float) infosPosition.getDouble("basseY");
                            }

                            if (infosPosition.has("hauteY")
                                    && !infosPosition.getString("hauteY").equals("")
                                    && !infosPosition.getString("hauteY").equals("null")) {

                                y2 = (float) infosPosition.getDouble("hauteY");
                            }


                            // page is read from INFOS_SIGNATURE itself, not from position, yet
                            // only when a position object is present; otherwise it stays 1.
                            if (infosSignature.has("page")) {
                                page = infosSignature.getInt("page");
                            }


                            if (infosPosition.has("typePosition")) {
                                typePosition =
                                        infosPosition.getString("typePosition");
                            }


                            // Signature invisible
                            if (x1 == 0f && x2 == 0f && y1 == 0f && y2 == 0f) {
                                // All four coordinates at 0 mean an invisible signature and
                                // override any STYLE_SIGNATURE; since the defaults are non-zero,
                                // all four must be sent as 0, and basseX 0 alone keeps the visible
                                // style.
                                styleSignature = "invisible";
                            }
                        }
                    }


                    // Injection PAdES dans l'applet
                    if (fichierPdf != null) {

                        // A streamed PDF takes precedence and is handed over as the on-disk File
                        // rather than as a string.
                        signApplet.ajouterPadesFichier(
                                idBlob,
                                fichierPdf,
                                signataire,
                                dateSignature,
                                imageSignature,
                                x1, y1, x2, y2,
                                page,
                                typePosition,
                                styleSignature
                        );

                        // Size is shown in whole kilobytes, e.g. a 20480-byte PDF logs 20 Ko.
                        LogManager.getInstance().afficherMessageInfo(
                                "[INFO] PAdES ajouté pour ID=" + idBlob +
                                        " (" + (fichierPdf.length() / 1024L) + " Ko)",
                                getClass()
                        );

                    } else if (contenuBase64 != null) {

                        // Inline Base64 path, taken when the CONTENU_BASE64 value did not name a
                        // streamed file.
                        signApplet.ajouterPadesFichier(
                                idBlob,
                                contenuBase64,
                                signataire,
                                dateSignature,
                                imageSignature,
                                x1, y1, x2, y2,
                                page,
                                typePosition,
                                styleSignature
                        );

                        LogManager.getInstance().afficherMessageInfo(
                                "[INFO] PAdES ajouté pour ID=" + idBlob,
                                getClass()
                        );

                    } else if (hashFichier != null) {

                        // Hash-mode path: only the hash and the layout settings go to the applet.
                        signApplet.ajouterPadesHashFichier(
                                idBlob,
                                hashFichier,
                                signataire,
                                dateSignature,
                                imageSignature,
                                x1, y1, x2, y2,
                                page,
                                typePosition,
                                styleSignature
                        );

                        LogManager.getInstance().afficherMessageInfo(
                                "[INFO] PAdES hash ajouté pour ID=" + idBlob,
                                getClass()
                        );
                    }
                }
            }


            // Restriction certificat
            LogManager.getInstance().afficherMessageInfo(
                    "[INFO] Application des restrictions de certificat",
                    getClass()
            );

            // Restrictions are added once, after every file is queued and just before executer.
            signApplet.ajouterRestrictionTypeCertificatSignatureElectronique();


            // ÉTAPE 4 : Exécution
            LogManager.getInstance().afficherMessageInfo(
                    "[INFO] Exécution de la signature",
                    getClass()
            );

            // Reached only if every previous step succeeded; any exception before it skips the
            // signature.
            signApplet.executer();

        } catch (Exception e) {

            // Every exception, checked or not, ends here and is only logged, so processSign
            // returns normally whether or not the signature ran.
            LogManager.getInstance().afficherMessageErreur(
                    "[ERREUR] Exception dans la méthode signer()",
                    getClass()
            );

            LogManager.getInstance().afficherMessageErreur(
                    e.getMessage(),
                    e,
                    getClass()
            );
        }
    }
}
