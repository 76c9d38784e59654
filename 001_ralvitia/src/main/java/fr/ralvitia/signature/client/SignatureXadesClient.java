package fr.ralvitia.signature.client;

import fr.ralvitia.signature.applet.bean.SignatureFichier;
import fr.ralvitia.signature.applet.bean.SignatureHashFichier;
import fr.ralvitia.signature.commun.exception.ParametrageException;
import fr.ralvitia.signature.commun.exception.execution.ExecutionException;
import fr.ralvitia.signature.commun.exception.execution.SignatureExecutionException;
import fr.ralvitia.signature.commun.securite.certificat.KeyPair;
import fr.ralvitia.signature.commun.securite.signature.TypeAlgorithmHash;
import fr.ralvitia.signature.commun.util.I18nUtil;
import fr.ralvitia.signature.logging.LogManager;
import fr.ralvitia.signature.logging.LoggerFactory;
import fr.ralvitia.signature.processor.StandardSignatureXadesProcessor;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JOptionPane;

import org.json.JSONException;
import org.json.JSONObject;

public class SignatureXadesClient extends AbstractInfosModuleValidationApplet
{
    private static final long serialVersionUID = 1L;
    private static final String NOM_LOGGER = "SignatureXadesApplet";
    private static final String PARAM_TYPE_HASH = "typeHash";
    protected static final String PARAM_METHODE_JAVASCRIPT_FIN_TRAITEMENT = "methodeJavascriptFinTraitement";

    public SignatureXadesClient(final JSONObject jsonParams)
    {
        super(jsonParams);
    }

    /**
     * SHA1 stays in use when the typeHash parameter is absent or not a valid constant name.
     */
    private TypeAlgorithmHash typeHash = TypeAlgorithmHash.SHA1;
    private Map<String, SignatureFichier> fichiersEnAttentes = new HashMap<>();
    private Map<String, SignatureHashFichier> empreintesEnAttentes = new HashMap<>();
    private StandardSignatureXadesProcessor signatureXadesProcessor;
    protected String methodeJavascriptFinTraitement;

    static
    {
        // Initialisation du nom du logger de l'applet pour son identification a posteriori
        LoggerFactory.setNomLogger(NOM_LOGGER);
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void init()
    {
        // Initialisation Standard
        super.init();

        // Lecture des paramètres propore à la signature
        String typeHash = getParameterAvecMessage(PARAM_TYPE_HASH);
        setTypeHash(typeHash);

        setMethodeJavascriptFinTraitement(getParameterAvecMessage(PARAM_METHODE_JAVASCRIPT_FIN_TRAITEMENT));

        // On considere que le demarrage de l'init est une nouvelle signature faire l'appel javascript pour raz du statut et notifier le début d'attente de traitement applet
        appellerMethodeJavascript(methodeJavascriptFinAttente);
        LogManager.getInstance().afficherMessageInfo("--------------------- FIN INIT --------------------------", getClass());
    }

    @Override
    protected void initialiserGui() throws Throwable
    {
        // Action à réaliser par l'applet au démarrage
        try
        {
            // Vérification des paramètres
            LogManager.getInstance().afficherMessageInfo("Vérification de l'ensemble des paramétres", getClass());
            // Stops with a ParametrageException when neither a file nor a hash is queued. So
            // initialiser and the ajouter methods must have run before this GUI setup, and
            // initialiser must have created signatureXadesProcessor, which is used just below.
            if (fichiersEnAttentes.isEmpty() && empreintesEnAttentes.isEmpty())
                throw new ParametrageException("Aucun fichier ou hash de fichier à signer n'est présent");
            for (SignatureFichier signatureFichier : fichiersEnAttentes.values())
            {
                if (signatureFichier == null || !signatureFichier.getFichier().exists() || !signatureFichier.getFichier().canRead())
                    throw new ParametrageException("Le fichier [" + signatureFichier.getFichier().getPath() + "] est soit inexistant ou bien inaccessible en lecture");
            }

            // Ajout des informations de contexte à la signature Xades. Elles seront ensuite
            // utilisées par le module de validation pour déterminer le référentiel documentaire de la signature
            signatureXadesProcessor.ajouterInformationsPourModuleValidation(originePlateforme, origineOrganisme, origineItem, origineContexteMetier);
            // Certificate selection comes only after every check has passed; a successful
            // selection triggers onSelection, which starts the signing.
            selectionnerCertificat();
        }
        catch (ParametrageException e)
        {
            LogManager.getInstance().afficherMessageInfo(e.getMessage(), getClass());
            JOptionPane.showMessageDialog(null, e.getMessage(), I18nUtil.get("INFORMATION_MESSAGE_ALERTE"), JOptionPane.WARNING_MESSAGE);
            lireLogs(getClass());
            // On any parameter error this shows a warning dialog, dumps the logs and ends the
            // whole JVM with status 0; certificate selection is never reached.
            System.exit(0);
        }
    }

    @Override
    protected void onSelection(KeyPair keyPair) throws ExecutionException
    {
        // La sélection du certificat a été effectuée avec succès, on déclenche le processus de signature
        signer(keyPair);
    }

    /**
     * Signe les fichiers et les hash en attente avec le keypair sélectionné puis transmet les résultats.
     */
    private void signer(KeyPair keyPairSignature) throws ExecutionException
    {
        // The finally block notifies end of waiting even when signing fails, so the page is always
        // told the applet is free again.
        try
        {
            // Every queued file and hash is signed before any result is sent. A
            // SignatureExecutionException on one item therefore means no result is sent for any
            // item.
            if (!fichiersEnAttentes.isEmpty())
            {
                for (String identifiant : fichiersEnAttentes.keySet())
                {
                    SignatureFichier signatureFichier = fichiersEnAttentes.get(identifiant);
                    signerFichier(signatureFichier, keyPairSignature);
                }
            }

            if (!empreintesEnAttentes.isEmpty())
            {
                for (String identifiant : empreintesEnAttentes.keySet())
                {
                    SignatureHashFichier signatureHashFichier = empreintesEnAttentes.get(identifiant);
                    signerHashFichier(signatureHashFichier, keyPairSignature);
                }
            }

            // On envoie la signature des fichiers
            if (!fichiersEnAttentes.isEmpty())
            {
                for (String identifiant : fichiersEnAttentes.keySet())
                {
                    SignatureFichier signatureFichier = fichiersEnAttentes.get(identifiant);
                    // File results send the identifier, "true" and the absolute path of the XML
                    // signature file. Hash results, below, go through the three-argument overload,
                    // which posts the XML content to the server.
                    appellerMethodeJavascript(methodeJavascriptRenvoiResultat, new String[]{identifiant, Boolean.TRUE.toString(), signatureFichier.getFichierSignatureXml().getAbsolutePath()});
                }
            }

            // On envoie la signature des hash
            if (!empreintesEnAttentes.isEmpty())
            {
                for (String identifiant : empreintesEnAttentes.keySet())
                {
                    SignatureHashFichier signatureHashFichier = empreintesEnAttentes.get(identifiant);
                    appellerMethodeJavascript(methodeJavascriptRenvoiResultat, identifiant, signatureHashFichier.getContenuSignatureXml());
                }
            }
            // The queues are emptied only after all signing and sending succeed; on an exception
            // they keep their entries.
            fichiersEnAttentes.clear();
            empreintesEnAttentes.clear();
            appellerMethodeJavascript(methodeJavascriptFinTraitement);
        }
        finally
        {
            // On notifie que l'applet est disponible pour une nouvelle signature 
            appellerMethodeJavascript(methodeJavascriptFinAttente);
        }
    }

    /**
     * Appelle la méthode javascript via le serveur (N.B. on ne l'appelle que si elle est définie)
     */
    protected void appellerMethodeJavascript(String methodeJavascript, String identifiant, String signatureHashXml)
    {
        // A null method name means nothing is sent.
        if (methodeJavascript != null)
        {
            appellerServeur(methodeJavascript, identifiant, signatureHashXml);
        }
    }


    /**
     * Transmet au serveur le résultat de signature d'un hash.
     */
    protected void appellerServeur(String methodeJavascript, String identifiant, String signatureHashXml)
    {
        LogManager.getInstance().afficherMessageInfo(" ------------  Debut appellerServeur ---------------", this.getClass());

        try
        {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("methodeJavascriptRenvoiResultat", methodeJavascript);

            jsonObject.put("identifiant", identifiant);
            jsonObject.put("signatureHashXml", signatureHashXml);
            // Both token values are read from the parameters again on every call.
            jsonObject.put("token", getParameterAvecMessage("token"));
            jsonObject.put("hashToken",getParameterAvecMessage("hashToken"));
            // A JSONException is only logged here, so the caller gets no failure signal.
            appellerSrv(true, jsonObject);
        }
        catch (JSONException e)
        {
            LogManager.getInstance().afficherMessageInfo("Une Erreur est survenue lors de la creation du jsonObject d'appel NodeJs", this.getClass());
            e.printStackTrace();
        }

        LogManager.getInstance().afficherMessageInfo(" ------------  Fin appellerServeur ---------------", this.getClass());
    }


    /**
     * Signe le fichier passé en paramètre
     */
    private void signerFichier(SignatureFichier signatureFichier, KeyPair keyPairSignature) throws SignatureExecutionException
    {
        LogManager.getInstance().afficherMessageInfo("Signature du fichier [" + signatureFichier.getFichier().getAbsolutePath() + "]", getClass());
        signatureXadesProcessor.signerEnXades(keyPairSignature, signatureFichier);
    }

    /**
     * Signe le hash fourni
     */
    private void signerHashFichier(SignatureHashFichier signatureHashFichier, KeyPair keyPairSignature) throws SignatureExecutionException
    {
        LogManager.getInstance().afficherMessageInfo("Signature du hash du fichier [" + signatureHashFichier.getHashFichier() + "]", getClass());
        signatureXadesProcessor.signerEnXades(keyPairSignature, signatureHashFichier);
    }

    // ===========================================================================
    // METHODES SPECIFIQUES A L'APPLET

    public void initialiser(String urlModuleValidation)
    {
        LogManager.getInstance().afficherMessageInfo("Url module validation : " + urlModuleValidation, getClass());
        // The processor keeps the hash type current at this moment; a later setTypeHash does not
        // affect it. Clearing both queues makes each call start a new batch.
        signatureXadesProcessor = new StandardSignatureXadesProcessor(urlModuleValidation, typeHash);
        fichiersEnAttentes.clear();
        empreintesEnAttentes.clear();
    }

    public boolean ajouterFichier(String identifiantFichier, String cheminAccesFichier)
    {
        LogManager.getInstance().afficherMessageInfo("Identifiant du fichier : " + identifiantFichier, getClass());
        LogManager.getInstance().afficherMessageInfo("Chemin du fichier : " + cheminAccesFichier, getClass());
        try
        {
            if (cheminAccesFichier != null)
            {
                SignatureFichier signatureFichier = new SignatureFichier(new File(cheminAccesFichier));
                // A repeated identifier replaces the earlier entry. The file's existence is not
                // checked here; initialiserGui checks it.
                fichiersEnAttentes.put(identifiantFichier, signatureFichier);
                return true;
            }
            else
            {
                // Aucun chemin de fichier n'est fourni, le fichier n'est pas ajouté
                LogManager.getInstance().afficherMessageWarning("Le fichier " + cheminAccesFichier + " n'est pas accessible", getClass());
                return false;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }


    public boolean ajouterHashFichier(String identifiantHashFichier, String hashFichier, String nomFichier)
    {
        LogManager.getInstance().afficherMessageInfo("Identifiant du hash : " + identifiantHashFichier, getClass());
        LogManager.getInstance().afficherMessageInfo("Valeur du hash : " + hashFichier, getClass());
        try
        {
            // A repeated identifier replaces the earlier hash entry.
            empreintesEnAttentes.put(identifiantHashFichier, new SignatureHashFichier(nomFichier, hashFichier));
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    public void setTypeHash(String typeHash)
    {
        if (typeHash != null)
        {
            try
            {
                // valueOf needs the exact, case-sensitive constant name. An unknown name keeps the
                // current type, SHA1 by default, and only logs a warning; a null parameter is
                // ignored silently.
                TypeAlgorithmHash typeAlgorithmHash = TypeAlgorithmHash.valueOf(typeHash);
                if (typeAlgorithmHash != null)
                    this.typeHash = typeAlgorithmHash;
            }
            catch (IllegalArgumentException e)
            {
                LogManager.getInstance().afficherMessageWarning("Le type de hash spécifié en paramétre n'est pas valide, du coup on utilise le type de hash par defaut : " + this.typeHash, getClass());
            }
        }
    }

    public void setTypeHash(TypeAlgorithmHash typeHash)
    {
        this.typeHash = typeHash;
    }



    public void setMethodeJavascriptFinTraitement(String methodeJavascriptFinTraitement)
    {
        this.methodeJavascriptFinTraitement = methodeJavascriptFinTraitement;
    }
}
