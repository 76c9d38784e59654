package fr.ralvitia.signature.client;

import fr.ralvitia.signature.client.mpe.MpeChiffrementApplet;
import fr.ralvitia.signature.client.mpe.MpeDechiffrementApplet;
import fr.ralvitia.signature.commun.exception.ParametrageException;
import fr.ralvitia.signature.commun.exception.execution.ExecutionException;
import fr.ralvitia.signature.commun.util.I18nUtil;
import fr.ralvitia.signature.gui.barreprogression.BarreDeProgression;
import fr.ralvitia.signature.logging.LogManager;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import io.socket.engineio.client.Transport;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.swing.JOptionPane;

import net.iharder.Base64;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MpeOutilCrypto {


    protected static final String PARAM_SHA1_XML_REPONSE = "sha1XmlReponse";
    public static final String PARAM_URL_MODULE_VALIDATION = "urlModuleValidation";
    protected static final String PARAM_URL_IDENTIFIANT = "identifiant";

    protected static final String PARAM_MULTIFILE = "multiFile";
    protected static final String PARAM_EXTENSIONS = "extensions";
    protected static final String PARAM_SIGNATURE_REQUISE = "signatureRequise";
    protected static final String PARAM_CHIFFREMENT_REQUIS = "chiffrementRequis";
    protected static final String PARAM_URL_DEPOT_REPONSE = "urlDepotReponse";
    protected static final String PARAM_URL_MODULE_REPONSE = "urlModuleReponse";
    protected static final String PARAM_URI_SIGNALISATION = "uriSignalisation";
    protected static final String PARAM_HOST_NAME = "hostname";


    public MpeOutilCrypto(String[] params) {
        // params[0] : checkVersion, selectionFichier, etc ...
        // params[1] : Json encode en BASE 64
        String myStringJson = "";
        try {
            String json = params[1];
            myStringJson =   new String(Base64.decode(json));
            JSONObject jsonObject = new JSONObject(myStringJson);
            ProxyHttpClient proxyHttp = new ProxyHttpClient();
            JSONObject initialisation = jsonObject.getJSONObject("initialisation");
            String url = initialisation.getString(PARAM_HOST_NAME) + "/validation/page/";
            proxyHttp.callGet(url);
            if (params[0].contains("checkVersion")) {
                checkVersion(jsonObject);
            }
            if (params[0].contains("testerConfiguration")) {
                try {
                    LogManager.getInstance().afficherMessageInfo("-----   Diagnistic Poste   -------> ", getClass());
                    testerConfiguration(jsonObject);
                    JSONObject jsonCheckVersion = new JSONObject(jsonObject.getString("jsonCheckVersion"));
                    checkVersion(jsonCheckVersion);
                } catch (Exception e) {
                    LogManager.getInstance().afficherMessageErreur("-------------   Erreur survenue lors du Diagnistic Poste   ------------------> " + myStringJson, getClass());
                    e.printStackTrace();
                }
            }
            if (params[0].contains("selectionFichier")) {
                try {
                    SelectionFichierApplet(jsonObject);
                } catch (Exception e) {
                    LogManager.getInstance().afficherMessageErreur("-------------  Erreur 1 récupération JSON  ------------------> " + myStringJson, getClass());
                    e.printStackTrace();
                }
            }
            if (params[0].contains("signature")) {
                try {
                    LogManager.getInstance().afficherMessageInfo("-----   Signer Fichier => appeler methode :  getParamJsonSignerFichierFromServeurNodeJs()   -------> ", getClass());
                    getParamJsonSignerFichierFromServeurNodeJs(jsonObject);
                } catch (Exception e) {
                    LogManager.getInstance().afficherMessageErreur("-------------   Erreur 3 récupération JSON  [ new JSONObject(myStringJson) ]   ------------------> " + myStringJson, getClass());
                    e.printStackTrace();
                }
            }
            if (params[0].contains("signerSha1XmlReponse")) {
                try {
                    LogManager.getInstance().afficherMessageInfo("------------   signerSha1XmlReponse   ------------ ", getClass());
                    signatureSha1XmlReponse(jsonObject);
                } catch (Exception e) {
                    LogManager.getInstance().afficherMessageErreur("-------------   Erreur 3 récupération JSON  [ new JSONObject(myStringJson) ]   ------------------> " + myStringJson, getClass());
                    e.printStackTrace();
                }
            }

            if (params[0].contains("envoyerReponse")) {
                try {
                    LogManager.getInstance().afficherMessageInfo("-----   Envoyer Reponse => appeler methode :  getParamJsonEnvoyerReponseFromServeurNodeJs()   -------> ", getClass());
                    getParamJsonEnvoyerReponseFromServeurNodeJs(jsonObject);

                } catch (Exception e) {
                    LogManager.getInstance().afficherMessageErreur("-------------   Erreur 4 récupération JSON  [ new JSONObject(myStringJson) ]   ------------------> " + myStringJson, getClass());
                    e.printStackTrace();
                }
            }

            if (params[0].contains("envoyerPieces")) {
                try {
                    LogManager.getInstance().afficherMessageInfo("-----   Reception Reponse => appeler methode :  getParamJsonReceptionReponseFromServeurNodeJs()   -------> ", getClass());
                    getParamJsonReceptionReponseFromServeurNodeJs(jsonObject);

                } catch (Exception e) {
                    LogManager.getInstance().afficherMessageErreur("-------------   Erreur 4 récupération JSON  [ new JSONObject(myStringJson) ]   ------------------> " + myStringJson, getClass());
                    e.printStackTrace();
                }
            }

            if (params[0].contains("dechiffrerEnLigne")) {
                try {
                    LogManager.getInstance().afficherMessageInfo("-----   dechiffrer En Ligne => invoke methode :  getParamJsonDechiffrementEnLigneFromServeurNodeJs()   -------> ", getClass());
                    getParamJsonDechiffrementEnLigneFromServeurNodeJs(jsonObject);
                } catch (Exception e) {
                    LogManager.getInstance().afficherMessageErreur("-------------   Erreur 5 récupération JSON  [ new JSONObject(myStringJson) ]   ------------------> " + myStringJson, getClass());
                    e.printStackTrace();
                }
            }

            if (params[0].contains("genererBiCle")) {
                try {
                    LogManager.getInstance().afficherMessageInfo("-----   generer BiCle => appeler methode :    -------> ", getClass());
                    genererBiCle(jsonObject);
                } catch (Exception e) {
                    LogManager.getInstance().afficherMessageErreur("-------------   Erreur 5 récupération JSON  [ new JSONObject(myStringJson) ]   ------------------> " + myStringJson, getClass());
                    e.printStackTrace();

                }
            }

        } catch (IOException e) {
            LogManager.getInstance().afficherMessageErreur("-------------   Erreur 6 récupération JSON  [ new JSONObject(myStringJson) ]   ------------------> " + myStringJson + "\n" + e.getMessage(), getClass());
            e.printStackTrace();
        } catch (JSONException e) {
            LogManager.getInstance().afficherMessageErreur("-------------   Erreur 7 récupération JSON  [ new JSONObject(myStringJson) ]   ------------------> " + myStringJson + "\n" + e.getMessage(), getClass());
            e.printStackTrace();
        }

    }

    public void checkVersion(final JSONObject jsonObject) {
        try {
            CheckVersion checkVersion = new CheckVersion(jsonObject);
            checkVersion.setParams(jsonObject);
            checkVersion.init();
            checkVersion.executer();
        } catch (Exception e) {
            LogManager.getInstance().afficherMessageErreur("-------------  Check version : Erreur de récupération JSON  ------------------> " + e.getMessage(), getClass());
            e.printStackTrace();
        }
        LogManager.getInstance().afficherMessageInfo("-------------  Fin methode : Check version  -------------------", getClass());
    }

    public void signatureSha1XmlReponse(final JSONObject jsonObject) {
        try {
            LogManager.getInstance().afficherMessageInfo("-------------  debut methode : signatureSha1XmlReponse   -------------------", getClass());
            String sha1XmlReponse = jsonObject.getString(PARAM_SHA1_XML_REPONSE);
            SignatureXadesClient signatureXadesClient = new SignatureXadesClient(jsonObject);
            signatureXadesClient.init();
            signatureXadesClient.initialiser(signatureXadesClient.getParameterAvecMessage(PARAM_URL_MODULE_VALIDATION));
            signatureXadesClient.ajouterHashFichier(PARAM_SHA1_XML_REPONSE, sha1XmlReponse, "");
            signatureXadesClient.executer();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void SelectionFichierApplet(final JSONObject jsonObject) {
        try {
            LogManager.getInstance().afficherMessageInfo("-------------  debut methode : SelectionFichierApplet   -------------------", getClass());
            String identifiantHashFichier = jsonObject.getString(PARAM_URL_IDENTIFIANT);
            boolean multipleFile = jsonObject.getBoolean(PARAM_MULTIFILE);
            String[] extensions = jsonObject.getString(PARAM_EXTENSIONS).split(",");
            LogManager.getInstance().afficherMessageInfo(" Parametres: " + identifiantHashFichier + " - " + multipleFile + " - " + jsonObject.getString(PARAM_EXTENSIONS), getClass());
            SelectionFichierApplet selectionFichier = new SelectionFichierApplet(jsonObject);
            selectionFichier.init();
            selectionFichier.initialiser(identifiantHashFichier, multipleFile, extensions);
            selectionFichier.executer();
            // lancer la signature seulement si signatureRequise=true
            if (Boolean.valueOf(selectionFichier.getParameterAvecMessage(PARAM_SIGNATURE_REQUISE))) {
                initialiserListenerTermineGui(selectionFichier);
            }
        } catch (Exception e) {
            LogManager.getInstance().afficherMessageErreur(" Une erreur est survenue lors de la selection d'un fichier : " + e.getMessage() + "\n Json Parameter : " + jsonObject.toString(), getClass());
            e.printStackTrace();
        }
    }

    public void mpeSignatureClient(final JSONObject jsonObject) {
        try {
            LogManager.getInstance().afficherMessageInfo("-------------  debut methode : mpeSignatureClient   -------------------", getClass());
            MpeChiffrementApplet mpeChiffrementApplet = new MpeChiffrementApplet(jsonObject);
            mpeChiffrementApplet.init();
            mpeChiffrementApplet.setEcraserJavaPolicy("1");
            String signaturePades = mpeChiffrementApplet.getParameterAvecMessage("signaturePades");
            if (signaturePades.equals("")) {
                mpeChiffrementApplet.initialiser(false, null, null, true, false, false, mpeChiffrementApplet.getParameterAvecMessage(PARAM_URL_MODULE_REPONSE), true);
            } else {
                mpeChiffrementApplet.initialiser(false, null, null, true, true, false, mpeChiffrementApplet.getParameterAvecMessage(PARAM_URL_MODULE_REPONSE), true);
            }
            JSONArray jsonPieces = jsonObject.getJSONArray("pieces");
            for (int i = 0; i < jsonPieces.length(); i++) {
                JSONObject fichier = (JSONObject) jsonPieces.get(i);
                int typeEnveloppe = fichier.getInt("typeEnveloppe");
                int numLot = fichier.getInt("numeroLot");
                int identifiant = fichier.getInt("identifiant");
                String cheminFichier = fichier.getString("cheminFichier");
                String orgineFichier = fichier.getString("orgineFichier");
                LogManager.getInstance().afficherMessageInfo("  ------  Ajout Fichier : " + "Traitement du type d'enveloppe  -------  :  " + typeEnveloppe, getClass());
                mpeChiffrementApplet.ajouterFichier(typeEnveloppe, numLot, identifiant, String.valueOf(identifiant), cheminFichier, "SEC", orgineFichier, null,true);
            }
            mpeChiffrementApplet.ajouterRestrictionTypeCertificatSignatureElectronique();
            mpeChiffrementApplet.executer();
        } catch (Exception e) {
            LogManager.getInstance().afficherMessageErreur(" Une erreur est survenue lors de la signature d'un fichier : " + e.getMessage() + "\n Json Parameter : " + jsonObject.toString(), getClass());
            e.printStackTrace();
        }
    }

    public void envoyerReponse(final JSONObject jsonObject) {
        try {
            JSONObject initialisationObj = jsonObject.getJSONObject("initialisation");
            LogManager.getInstance().afficherMessageInfo("Debut methode : mpeChiffrementClient", getClass());
            Boolean signatureRequise = initialisationObj.getBoolean(PARAM_SIGNATURE_REQUISE);
            Boolean chiffrementRequis = initialisationObj.getBoolean(PARAM_CHIFFREMENT_REQUIS);
            String urlDepotReponse = initialisationObj.getString(PARAM_URL_DEPOT_REPONSE);
            String urlModuleValidation = initialisationObj.getString(MpeOutilCrypto.PARAM_URL_MODULE_VALIDATION);
            String uid = initialisationObj.getString("token");
            MpeChiffrementApplet mpeChiffrementApplet = new MpeChiffrementApplet(jsonObject);
            mpeChiffrementApplet.init();
            mpeChiffrementApplet.initialiser(chiffrementRequis, urlDepotReponse, uid, signatureRequise, false, signatureRequise, urlModuleValidation, true);
            if (chiffrementRequis) {
                JSONArray jsonCertificats = jsonObject.getJSONArray("certificats");
                LogManager.getInstance().afficherMessageInfo("Nombre de certificats : " + jsonCertificats.length(), getClass());
                for (int i = 0; i < jsonCertificats.length(); i++) {
                    JSONObject certificatsEnv = (JSONObject) jsonCertificats.get(i);
                    Integer typeEnveloppe = certificatsEnv.getInt("typeEnveloppe");
                    LogManager.getInstance().afficherMessageInfo("Traitement du type d'enveloppe :  " + typeEnveloppe, getClass());
                    JSONArray jsonCertificatsEnv = certificatsEnv.getJSONArray("certificatsEnv");
                    for (int j = 0; j < jsonCertificatsEnv.length(); j++) {
                        String certificatEnv = (String) jsonCertificatsEnv.get(j);
                        mpeChiffrementApplet.ajouterCertificat(typeEnveloppe, certificatEnv);
                    }
                }
            }
            JSONObject dataSourceObject = jsonObject.getJSONObject("dataSource");
            Iterator cles = dataSourceObject.keys();
            JSONArray dataSourceArray = new JSONArray();
            while (cles.hasNext()) {
                String key = (String) cles.next();
                dataSourceArray.put(dataSourceObject.get(key));
            }
            int ordreFichier = 1;
            LogManager.getInstance().afficherMessageInfo("Nombre d'enveloppe : " + dataSourceArray.length(), getClass());
            for (int i = 0; i < dataSourceArray.length(); i++) {
                JSONObject fichiersEnv = (JSONObject) dataSourceArray.get(i);
                // Verifier si KEY pièces Libres exist
                if (fichiersEnv.has("pieceLibre")) {
                    JSONObject piecesLibres = fichiersEnv.getJSONObject("pieceLibre");
                    Iterator clesPiecesLibres = piecesLibres.keys();
                    JSONArray arrayPiecesLibres = new JSONArray();
                    while (clesPiecesLibres.hasNext()) {
                        String key = (String) clesPiecesLibres.next();
                        arrayPiecesLibres.put(piecesLibres.get(key));

                    }
                    LogManager.getInstance().afficherMessageInfo("Nombre de Fichiers : " + arrayPiecesLibres.length(), getClass());
                    for (int j = 0; j < arrayPiecesLibres.length(); j++) {
                        JSONObject fichierEnv = (JSONObject) arrayPiecesLibres.get(j);
                        int typeEnv = fichierEnv.getInt("typeEnveloppe");
                        // true si un chemin de signature XML est renseigne pour le fichier
                        boolean generationXadesNecessaire = false;
                        String cheminSignatureXML = fichierEnv.getString("cheminSignatureXML");
                        if (cheminSignatureXML != null && !cheminSignatureXML.equals("")) {
                            generationXadesNecessaire = true;
                            LogManager.getInstance().afficherMessageInfo("Ajouter Fichier => fichier signature exist-il => " + String.valueOf(generationXadesNecessaire), getClass());
                        }
                        LogManager.getInstance().afficherMessageInfo("Ajouter Fichier => chemin signature : " + cheminSignatureXML, getClass());
                        mpeChiffrementApplet.ajouterFichier(typeEnv, fichierEnv.getInt("numeroLot"), ordreFichier, fichierEnv.getString("identifiant"),
                                fichierEnv.getString("cheminFichier"), "PRI", fichierEnv.getString("orgineFichier"), fichierEnv.getString("cheminSignatureXML"), generationXadesNecessaire);
                        ordreFichier++;
                    }
                }
            }
            mpeChiffrementApplet.executer();
        } catch (Exception e) {
            LogManager.getInstance().afficherMessageErreur(" Une erreur est survenue lors de l'envoie de la réponse : " + e.getMessage() + "\n Json Parameter : " + jsonObject.toString(), getClass());
            e.printStackTrace();
        }
    }

    public void dechiffrerEnLigne(final JSONObject jsonObject) {
        try {
            LogManager.getInstance().afficherMessageInfo("-------------  debut methode : mpeDechiffrementClient   -------------------", getClass());
            MpeDechiffrementApplet mpedechiffrementApplet = new MpeDechiffrementApplet(jsonObject);
            mpedechiffrementApplet.init();
            mpedechiffrementApplet.initialiserEnLigne(jsonObject.getString("xmlReponse"), jsonObject.getString("acronymeOrg"));
            JSONArray jsonIdsEnveloppe = jsonObject.getJSONArray("idsEnveloppe");
            LogManager.getInstance().afficherMessageInfo("-------------  nombre d'enveloppes :    ------------------- : " + jsonIdsEnveloppe.length(), getClass());
            for (int i = 0; i < jsonIdsEnveloppe.length(); i++) {
                int idEnveloppe = jsonIdsEnveloppe.getInt(i);
                mpedechiffrementApplet.ajouterIdEnveloppe(idEnveloppe);
            }
            mpedechiffrementApplet.executer();
        } catch (Exception e) {
            LogManager.getInstance().afficherMessageErreur(" Une erreur est survenue lors du déchiffrement en ligne : " + e.getMessage() + "\n Json Parameter : " + jsonObject.toString(), getClass());
            e.printStackTrace();
        }
    }

    public void genererBiCle(final JSONObject jsonObject) {
        try {
            LogManager.getInstance().afficherMessageInfo("-------------  debut methode : mpeDechiffrementClient   -------------------", getClass());
            ExtractionBitCleApplet extractionBiCle = new ExtractionBitCleApplet(jsonObject);
            extractionBiCle.init();
            extractionBiCle.ajouterRestrictionTypeCertificatChiffrement();
            extractionBiCle.executer();
        } catch (Exception e) {
            LogManager.getInstance().afficherMessageErreur(" Une erreur est survenue lors da generation du BiCle : " + e.getMessage() + "\n Json Parameter : " + jsonObject.toString(), getClass());
            e.printStackTrace();
        }
    }

    public void testerConfiguration(final JSONObject jsonObject) {
        try {
            LogManager.getInstance().afficherMessageInfo("-------------  debut methode : testerConfiguration   -------------------", getClass());
            DiagnosticApplet diagnosticApplet = new DiagnosticApplet(jsonObject);
            diagnosticApplet.init();
        } catch (Exception e) {
            LogManager.getInstance().afficherMessageErreur(" Une erreur est survenue lors da generation du test de la Configuration : " + e.getMessage() + "\n Json Parameter : " + jsonObject.toString(), getClass());
            e.printStackTrace();
        }
    }


    /**
     * Initialisation du thread de capture la fin des sélections de fichier
     *
     * @param selectionFichier
     */
    protected void initialiserListenerTermineGui(SelectionFichierApplet selectionFichier) {
        final Class clazz = this.getClass();
        final SelectionFichierApplet selectionObject = selectionFichier;
        Thread listenerTermine = new Thread() {

            public void run() {
                while (true) {
                    try {
                        while (selectionObject.termine) {
                            MpeChiffrementApplet mpeChiffrementApplet = new MpeChiffrementApplet(selectionObject.params);
                            mpeChiffrementApplet.init();
                            mpeChiffrementApplet.setUrlPkcs11LibRefXml(mpeChiffrementApplet.getParameterAvecMessage("urlPkcs11LibRefXml"));
                            mpeChiffrementApplet.setModeRestrictionRGS(false);
                            mpeChiffrementApplet.setLocale(mpeChiffrementApplet.getParameterAvecMessage("locale"));
                            mpeChiffrementApplet.setEcraserJavaPolicy("1");
                            mpeChiffrementApplet.setMethodeJavascriptRenvoiResultat(mpeChiffrementApplet.getParameterAvecMessage("methodeJavascriptRenvoiResultatVerifSignature"));
                            String signaturePades = mpeChiffrementApplet.getParameterAvecMessage("signaturePades");
                            if (signaturePades.equals("")) {
                                mpeChiffrementApplet.initialiser(false, null, null, false, false, true, mpeChiffrementApplet.getParameterAvecMessage(PARAM_URL_MODULE_VALIDATION), false);
                            } else {
                                mpeChiffrementApplet.initialiser(false, null, null, false, true, true, mpeChiffrementApplet.getParameterAvecMessage(PARAM_URL_MODULE_VALIDATION), false);
                            }
                            List<File> listFichiers = selectionObject.fichiersEnAttentes;
                            for (File fichier : listFichiers) {
                                if (fichier instanceof File) {
                                    mpeChiffrementApplet.ajouterFichier(selectionObject.params.getInt("typeEnveloppe"), 0, 1, selectionObject.params.getString("identifiant"), fichier.getAbsolutePath(),
                                            selectionObject.params.getString("typeFichier"), null, null, true);
                                }
                            }
                            mpeChiffrementApplet.executer();
                            selectionObject.termine = false;
                        }

                        this.sleep(500);
                    } catch (Throwable e) {
                        if (!(e instanceof InterruptedException)) {
                            LogManager.getInstance().afficherMessageErreur(e.getMessage(), e, clazz);
                            boolean parametrage = e instanceof ParametrageException;
                            boolean execution = e instanceof ExecutionException;
                            if (parametrage) {
                                JOptionPane.showMessageDialog(null, e.getMessage(), I18nUtil.get("INFORMATION_MESSAGE_ALERTE"), JOptionPane.WARNING_MESSAGE);
                            } else if (execution) {
                                JOptionPane.showMessageDialog(null, e.getMessage(), I18nUtil.get("INFORMATION_MESSAGE_ERREUR"), JOptionPane.ERROR_MESSAGE);
                            }
                        }
                        selectionObject.termine = false;
                    }
                }
            }
        };
        listenerTermine.start();
    }

    public void getParamJsonEnvoyerReponseFromServeurNodeJs(final JSONObject jsonObject) {
        try {
            SSLContext mySSLContext = SSLContext.getInstance("SSL");
            // gestionnaires de confiance par defaut : le certificat du serveur est verifie
            mySSLContext.init(null, null, new SecureRandom());
            IO.Options opts = new IO.Options();
            opts.sslContext = mySSLContext;

            String uriSignalisation = jsonObject.getJSONObject("initialisation").getString(PARAM_URI_SIGNALISATION);
            final String stickyName = getParameterAvecMessage(jsonObject.getJSONObject("initialisation"), "stickyName");
            final String stickyVal = getParameterAvecMessage(jsonObject.getJSONObject("initialisation"), "stickyVal");
            opts.path = "/" + uriSignalisation + "socket.io";
            String hostname = jsonObject.getJSONObject("initialisation").getString(PARAM_HOST_NAME);
            final Socket socket = IO.socket(hostname, opts);
            socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                }
            }).on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                }
            }).on("json_param", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    String s = (String) args[args.length - 1];
                    String myStringJson = null;
                    try {
                        myStringJson = new String(Base64.decode(s));
                        JSONObject jsonObject = new JSONObject(myStringJson);
                        LogManager.getInstance().afficherMessageInfo("---------------   methode   getParamJsonEnvoyerReponseFromServeurNodeJs => Parametre json recupere avec succes", getClass());
                        socket.disconnect();
                        envoyerReponse(jsonObject);
                        LogManager.getInstance().afficherMessageInfo("--------------   fin   -----------------", getClass());
                    } catch (IOException e) {
                        LogManager.getInstance().afficherMessageErreur("call json_param (IOException) : " + e.getMessage(), getClass());
                    } catch (JSONException e) {
                        LogManager.getInstance().afficherMessageErreur("call json_param (JSONException) : " + e.getMessage(), getClass());
                    }
                }
            });
            socket.io().on("transport", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Transport transport = (Transport) args[0];
                    LogManager.getInstance().afficherMessageInfo("transport ", getClass());
                    transport.on(Transport.EVENT_REQUEST_HEADERS, new Emitter.Listener() {
                        @Override
                        public void call(Object... args) {
                            Map<String, List<String>> headers = (Map<String, List<String>>) args[0];
                            // modify request headers
                            if (!stickyName.isEmpty()) {
                                headers.put("Cookie", Arrays.asList(stickyName + "=" + stickyVal + ";"));
                            }
                        }
                    });
                    transport.on(Transport.EVENT_RESPONSE_HEADERS, new Emitter.Listener() {
                        @Override
                        public void call(Object... args) {
                            Map<String, List<String>> headers = (Map<String, List<String>>) args[0];
                            // access response headers
                            String cookie = headers.get("Set-Cookie").get(0);
                        }
                    });

                }
            });

            socket.connect();
            while (!socket.connected()) {
                Thread.sleep(3000);
            }

            String jsonString = jsonObject.toString();
            LogManager.getInstance().afficherMessageInfo("---------------   methode getParamJsonEnvoyerReponseFromServeurNodeJs => connecxion etablie  -------------", getClass());
            socket.emit("get_json", jsonString);
            LogManager.getInstance().afficherMessageInfo("---------------   methode getParamJsonEnvoyerReponseFromServeurNodeJs => le parametre json est demandé au serveur   ---------------", getClass());
            LogManager.getInstance().afficherMessageInfo("---------------   fin   ----------------", getClass());
        } catch (URISyntaxException e) {
            LogManager.getInstance().afficherMessageErreur(" Erreur methode getParamJsonEnvoyerReponseFromServeurNodeJs (URISyntaxException) : " + e.getMessage(), getClass());
        } catch (Exception e) {
            LogManager.getInstance().afficherMessageErreur(" Une erreur est survenue lors da recuperation du param_json pour l'envoie de la reponse : " + e.getMessage() + "\n Json Parameter : " + jsonObject.toString(), getClass());
        }
    }

    public void getParamJsonSignerFichierFromServeurNodeJs(final JSONObject jsonObject) throws InterruptedException {
        try {
            SSLContext mySSLContext = SSLContext.getInstance("SSL");
            // gestionnaires de confiance par defaut : le certificat du serveur est verifie
            mySSLContext.init(null, null, new SecureRandom());

            IO.Options opts = new IO.Options();


            opts.sslContext = mySSLContext;
            String uriSignalisation = jsonObject.getJSONObject("initialisation").getString(PARAM_URI_SIGNALISATION);
            opts.path = "/" + uriSignalisation + "socket.io";
            String stickyName = getParameterAvecMessage(jsonObject.getJSONObject("initialisation"), "stickyName");
            String stickyVal = getParameterAvecMessage(jsonObject.getJSONObject("initialisation"), "stickyVal");
            String hostname = jsonObject.getJSONObject("initialisation").getString(PARAM_HOST_NAME);
            Socket socket = IO.socket(hostname, opts);


            socket.on("json_param", new Emitter.Listener() {
                @Override
                public void call(Object... args) {

                    String s = (String) args[args.length - 1];
                    String myStringJson = null;
                    try {
                        myStringJson = new String(Base64.decode(s));
                        JSONObject jsonObject = new JSONObject(myStringJson);
                        LogManager.getInstance().afficherMessageInfo("----------------------  methode getParamJsonSignerFichierFromServeurNodeJs => Parametre json recupere avec succes", getClass());
                        socket.disconnect();
                        mpeSignatureClient(jsonObject);
                        LogManager.getInstance().afficherMessageInfo("--------------   fin   -----------------", getClass());
                    } catch (IOException e) {
                        LogManager.getInstance().afficherMessageErreur("call json_param (IOException) : " + e.getMessage(), getClass());
                    } catch (JSONException e) {
                        LogManager.getInstance().afficherMessageErreur("call json_param (JSONException) : " + e.getMessage(), getClass());
                    }

                }
            });

            socket.io().on("transport", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Transport transport = (Transport) args[0];
                    LogManager.getInstance().afficherMessageInfo("transport ", getClass());
                    transport.on(Transport.EVENT_REQUEST_HEADERS, new Emitter.Listener() {
                        @Override
                        public void call(Object... args) {
                            Map<String, List<String>> headers = (Map<String, List<String>>) args[0];
                            // modify request headers
                            if (!stickyName.isEmpty()) {
                                headers.put("Cookie", Arrays.asList(stickyName + "=" + stickyVal + ";"));
                            }
                        }
                    });
                    transport.on(Transport.EVENT_RESPONSE_HEADERS, new Emitter.Listener() {
                        @Override
                        public void call(Object... args) {
                            Map<String, List<String>> headers = (Map<String, List<String>>) args[0];
                            // access response headers
                            String cookie = headers.get("Set-Cookie").get(0);
                        }
                    });
                }
            });

            socket.connect();
            String jsonString = jsonObject.toString();
            while (!socket.connected()) {
                Thread.sleep(3000);
            }
            LogManager.getInstance().afficherMessageInfo("----------------------   methode getParamJsonSignerFichierFromServeurNodeJs => connexion etablie   ----------------------", getClass());
            socket.emit("get_json", jsonString);
            LogManager.getInstance().afficherMessageInfo("----------------------   methode getParamJsonSignerFichierFromServeurNodeJs => le parametre json est demandé au serveur ----------------------", getClass());
        } catch (URISyntaxException e) {
            LogManager.getInstance().afficherMessageErreur("----------------------   methode getParamJsonSignerFichierFromServeurNodeJs (URISyntaxException) : " + e.getMessage(), getClass());
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            LogManager.getInstance().afficherMessageInfo("----------------------   Erreur de recuperation d'un parametre : " + e.getMessage(), getClass());
        }
    }

    public void getParamJsonDechiffrementEnLigneFromServeurNodeJs(final JSONObject jsonObject) throws InterruptedException {
        try {

            SSLContext mySSLContext = SSLContext.getInstance("SSL");
            // gestionnaires de confiance par defaut : le certificat du serveur est verifie
            mySSLContext.init(null, null, new SecureRandom());

            IO.Options opts = new IO.Options();
            opts.sslContext = mySSLContext;

            String uriSignalisation = jsonObject.getJSONObject("initialisation").getString(PARAM_URI_SIGNALISATION);
            opts.path = "/" + uriSignalisation + "socket.io";
            String stickyName = getParameterAvecMessage(jsonObject.getJSONObject("initialisation"), "stickyName");
            String stickyVal = getParameterAvecMessage(jsonObject.getJSONObject("initialisation"), "stickyVal");
            String hostname = jsonObject.getJSONObject("initialisation").getString(PARAM_HOST_NAME);
            final Socket socket = IO.socket(hostname, opts);


            socket.on("json_param", new Emitter.Listener() {
                @Override
                public void call(Object... args) {

                    String s = (String) args[args.length - 1];
                    String myStringJson = null;
                    try {
                        myStringJson = new String(Base64.decode(s));
                        JSONObject jsonObject = new JSONObject(myStringJson);
                        LogManager.getInstance().afficherMessageInfo("----------------------   methode getParamJsonDechiffrementEnLigneFromServeurNodeJs : le parametre json est recupere du serveur ----------------------", getClass());
                        socket.disconnect();
                        dechiffrerEnLigne(jsonObject);
                        LogManager.getInstance().afficherMessageInfo("--------------   fin   -----------------", getClass());
                    } catch (IOException e) {
                        LogManager.getInstance().afficherMessageErreur("call json_param (IOException) : " + e.getMessage(), getClass());
                    } catch (JSONException e) {
                        LogManager.getInstance().afficherMessageErreur("call json_param (JSONException) : " + e.getMessage(), getClass());
                    }

                }
            });


            socket.io().on("transport", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Transport transport = (Transport) args[0];
                    LogManager.getInstance().afficherMessageInfo("transport ", getClass());
                    transport.on(Transport.EVENT_REQUEST_HEADERS, new Emitter.Listener() {
                        @Override
                        public void call(Object... args) {
                            Map<String, List<String>> headers = (Map<String, List<String>>) args[0];
                            // modify request headers
                            if (!stickyName.isEmpty()) {
                                headers.put("Cookie", Arrays.asList(stickyName + "=" + stickyVal + ";"));
                            }
                        }
                    });
                    transport.on(Transport.EVENT_RESPONSE_HEADERS, new Emitter.Listener() {
                        @Override
                        public void call(Object... args) {
                            Map<String, List<String>> headers = (Map<String, List<String>>) args[0];
                            // access response headers
                            String cookie = headers.get("Set-Cookie").get(0);
                        }
                    });

                }
            });

            socket.connect();

            String jsonString = jsonObject.toString();
            while (!socket.connected()) {
                Thread.sleep(3000);
            }

            LogManager.getInstance().afficherMessageInfo("----------------------   methode getParamJsonDechiffrementEnLigneFromServeurNodeJs : connexion etablie : ", getClass());
            socket.emit("get_json", jsonString);
            LogManager.getInstance().afficherMessageInfo("----------------------   methode getParamJsonDechiffrementEnLigneFromServeurNodeJs : le parametre json est demandé au serveur ----------------------", getClass());
        } catch (URISyntaxException e) {
            LogManager.getInstance().afficherMessageErreur("----------------------   methode getParamJsonDechiffrementEnLigneFromServeurNodeJs (URISyntaxException) : " + e.getMessage(), getClass());
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            LogManager.getInstance().afficherMessageInfo("----------------------   Erreur de recuperation d'un parametre : " + e.getMessage(), getClass());
        }
    }

    public void getParamJsonReceptionReponseFromServeurNodeJs(final JSONObject jsonObject) {
        try {
            SSLContext mySSLContext = SSLContext.getInstance("SSL");
            // gestionnaires de confiance par defaut : le certificat du serveur est verifie
            mySSLContext.init(null, null, new SecureRandom());
            IO.Options opts = new IO.Options();
            opts.sslContext = mySSLContext;

            String uriSignalisation = jsonObject.getJSONObject("initialisation").getString(PARAM_URI_SIGNALISATION);
            opts.path = "/" + uriSignalisation + "socket.io";
            String stickyName = getParameterAvecMessage(jsonObject.getJSONObject("initialisation"), "stickyName");
            String stickyVal = getParameterAvecMessage(jsonObject.getJSONObject("initialisation"), "stickyVal");
            String hostname = jsonObject.getJSONObject("initialisation").getString(PARAM_HOST_NAME);
            final Socket socket = IO.socket(hostname, opts);
            socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {

                @Override
                public void call(Object... args) {
                    try {
                        LogManager.getInstance().afficherMessageErreur("EVENT_CONNECT : ", getClass());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {

                @Override
                public void call(Object... args) {
                }
            }).on("json_param", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    String s = (String) args[args.length - 1];
                    String myStringJson = null;
                    try {
                        myStringJson = new String(Base64.decode(s));
                        JSONObject jsonObject = new JSONObject(myStringJson);
                        LogManager.getInstance().afficherMessageInfo("---------------   methode   getParamJsonReceptionReponseFromServeurNodeJs => Parametre json recupere avec succes", getClass());
                        receptionReponse(jsonObject, socket);

                        LogManager.getInstance().afficherMessageInfo("--------------   fin   -----------------", getClass());
                    } catch (IOException e) {
                        LogManager.getInstance().afficherMessageErreur("call json_param (IOException) : " + e.getMessage(), getClass());
                    } catch (JSONException e) {
                        LogManager.getInstance().afficherMessageErreur("call json_param (JSONException) : " + e.getMessage(), getClass());
                    }
                }
            });

            socket.io().on("transport", new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    Transport transport = (Transport) args[0];
                    LogManager.getInstance().afficherMessageInfo("transport ", getClass());
                    transport.on(Transport.EVENT_REQUEST_HEADERS, new Emitter.Listener() {
                        @Override
                        public void call(Object... args) {
                            Map<String, List<String>> headers = (Map<String, List<String>>) args[0];
                            // modify request headers
                            if (!stickyName.isEmpty()) {
                                headers.put("Cookie", Arrays.asList(stickyName + "=" + stickyVal + ";"));
                            }
                        }
                    });
                    transport.on(Transport.EVENT_RESPONSE_HEADERS, new Emitter.Listener() {
                        @Override
                        public void call(Object... args) {
                            Map<String, List<String>> headers = (Map<String, List<String>>) args[0];
                            // access response headers
                            String cookie = headers.get("Set-Cookie").get(0);
                        }
                    });
                }
            });
            socket.connect();


            while (!socket.connected()) {
                Thread.sleep(3000);
            }
            String jsonString = jsonObject.toString();
            LogManager.getInstance().afficherMessageInfo("---------------   methode getParamJsonEnvoyerReponseFromServeurNodeJs => connecxion etablie  -------------", getClass());
            socket.emit("get_json", jsonString);
            LogManager.getInstance().afficherMessageInfo("---------------   methode getParamJsonEnvoyerReponseFromServeurNodeJs => le parametre json est demandé au serveur   ---------------", getClass());
            LogManager.getInstance().afficherMessageInfo("---------------   fin   ----------------", getClass());
        } catch (URISyntaxException e) {
            LogManager.getInstance().afficherMessageErreur(" Erreur methode getParamJsonEnvoyerReponseFromServeurNodeJs (URISyntaxException) : " + e.getMessage(), getClass());
        } catch (Exception e) {
            LogManager.getInstance().afficherMessageErreur(" Une erreur est survenue lors da recuperation du param_json pour l'envoie de la reponse : " + e.getMessage() + "\n Json Parameter : " + jsonObject.toString(), getClass());
        }
    }

    public void receptionReponse(final JSONObject jsonObject, Socket socket) {
        try {
            JSONObject initialisationObj = jsonObject.getJSONObject("initialisation");
            LogManager.getInstance().afficherMessageInfo("Debut methode : receptionReponse", getClass());
            Boolean signatureRequise = initialisationObj.getBoolean(PARAM_SIGNATURE_REQUISE);
            Boolean chiffrementRequis = initialisationObj.getBoolean(PARAM_CHIFFREMENT_REQUIS);
            String urlDepotReponse = initialisationObj.getString(PARAM_URL_DEPOT_REPONSE);
            String urlModuleValidation = initialisationObj.getString(MpeOutilCrypto.PARAM_URL_MODULE_VALIDATION);

            String uid = initialisationObj.getString("token");
            String hashTocken = initialisationObj.getString("hashToken");
            String urlRedirection = initialisationObj.getString("methodeJavascriptRenvoiResultat");

            JSONArray jsonPieces = jsonObject.getJSONArray("pieces");
            int nombreFichier = jsonPieces.length();
            BarreDeProgression barreDeProgression = new BarreDeProgression("Barre de progression", nombreFichier);
            ProxyHttpClient proxyHttp = new ProxyHttpClient();
            for (int i =0; i < nombreFichier; i++) {
                JSONObject fichier = (JSONObject) jsonPieces.get(i);
                String cheminFichier = fichier.getString("cheminFichier");
                File file = new File(cheminFichier);
                int progression = i + 1;
                barreDeProgression.setMessageProgressionTraitementFichier("Fichier " + file.getName() + " :(" + progression + "/" + nombreFichier + ")");
                barreDeProgression.incrementerProgressionTraitementFichier();
                barreDeProgression.incrementerProgressionGlobale();
                barreDeProgression.setMessageProgressionGlobale(I18nUtil.get("TRANSFERT_EN_COURS"));
                barreDeProgression.initialiserFichier(false, false, true, true, signatureRequise, 1);
                initialisationObj.put("pieces", fichier);
                InputStream inputStream = proxyHttp.callPostFile(urlDepotReponse, file, initialisationObj.toString());
                String json_string = IOUtils.toString(inputStream);
                // Reponse du Serveur MPE
                System.out.println("-------------   JSON   ------------------>> "+json_string);
                LogManager.getInstance().afficherMessageInfo("  ------  Ajout Fichier :   -------  :  " + cheminFichier, getClass());
            }
            LogManager.getInstance().afficherMessageInfo("  ------  Fin  ------- ", getClass());

            barreDeProgression.dispose();
            // envoyer la meme reponse recue
            JSONObject jsonParameter = initialisationObj;
            jsonParameter.put("token", uid);
            jsonParameter.put("hashToken", hashTocken);

            while (!socket.connected()) {
                Thread.sleep(3000);
            }
            socket.emit("refresh_nav", initialisationObj.toString());
        } catch (Exception e) {
            LogManager.getInstance().afficherMessageErreur(" Une erreur est survenue lors de l'envoie de la réponse : " + e.getMessage() + "\n Json Parameter : " + jsonObject.toString(), getClass());
            e.printStackTrace();
        }
    }

    public String getParameterAvecMessage(JSONObject params, String name) {

        String value = "";

        try {
            value = params.getString(name);
        } catch (JSONException e) {
            LogManager.getInstance().afficherMessageInfo(" Erreur de recuperation du parametre : [" + name + "] => " + e.getMessage(), getClass());
        }

        return value;
    }

}
