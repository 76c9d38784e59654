/*
 * Lets the user pick a certificate and proves its private key can sign. The certificate's Base64
 * text is sent to a remote validation module. The certificate's details, enriched with the
 * module's verdict, go back as JSON to a JavaScript result method. initialiser must supply the
 * module URL before initialiserGui runs, or a ParametrageException is raised instead of the
 * selection. onSelection hands the chosen key pair to verifierCertificat. That method calls the
 * end-of-processing method only when the exchange completes, and always ends with the wait-end
 * method.
 */
package fr.ralvitia.signature.applet;

import fr.ralvitia.json.reponse.applet.InfosCertificat;
import fr.ralvitia.json.reponse.verification.CodeReponse;
import fr.ralvitia.json.reponse.verification.ReponseSignature;
import fr.ralvitia.signature.commun.exception.ParametrageException;
import fr.ralvitia.signature.commun.exception.execution.ExecutionException;
import fr.ralvitia.signature.commun.exception.execution.TransfertExecutionException;
import fr.ralvitia.signature.commun.securite.certificat.KeyPair;
import fr.ralvitia.signature.commun.securite.processor.signature.InfosComplementairesCertificat;
import fr.ralvitia.signature.commun.util.CertificatUtil;
import fr.ralvitia.signature.commun.util.I18nUtil;
import fr.ralvitia.signature.commun.util.Util;
import fr.ralvitia.signature.logging.LogManager;
import fr.ralvitia.signature.logging.LoggerFactory;
import fr.ralvitia.signature.util.ModuleValidationUtil;
import fr.ralvitia.signature.util.TransfertUtil;

import java.io.IOException;
import java.security.Signature;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import javax.swing.JOptionPane;

import net.iharder.Base64;

import org.json.JSONObject;

/**
 * Applet de validation du certificat.
 */
public class ValidationCertificatApplet extends AbstractCertificatApplet {

	private static final long serialVersionUID = -390054591488379740L;

	private static final String NOM_LOGGER = "ValidationCertificatApplet";

	protected static final String PARAM_METHODE_JAVASCRIPT_FIN_TRAITEMENT = "methodeJavascriptFinTraitement";

	/**
	 * Set only through initialiser. initialiserGui refuses to start while it is null.
	 */
	private String urlModuleValidation;

	protected String methodeJavascriptFinTraitement;

	static {

		LoggerFactory.setNomLogger(NOM_LOGGER);

	}

	@Override
	public void init() {
		super.init();

		setMethodeJavascriptFinTraitement(getParameterAvecMessage(PARAM_METHODE_JAVASCRIPT_FIN_TRAITEMENT));

		// Called once loading is done. verifierCertificat calls it again in its finally block.
		appellerMethodeJavascript(methodeJavascriptFinAttente);
		
		LogManager.getInstance().afficherMessageInfo("--------------------- FIN INIT --------------------------", getClass());
	}

	
	public void initialiser(String urlModuleValidation) {
		

        LogManager.getInstance().afficherMessageInfo("Url module validation : "+urlModuleValidation, getClass());

		this.urlModuleValidation = urlModuleValidation;
		
	}

    @Override
    protected void initialiserGui() throws Throwable {
        
        // On vérifie que l'ensemble des paramètres sont corrects
        LogManager.getInstance().afficherMessageInfo("Vérification de l'ensemble des paramétres", getClass());
        
        if (urlModuleValidation==null){
            throw new ParametrageException("L'url du serveur de validation est invalide");
        }
		
        selectionnerCertificat();
         

    }
 
	
	
	/**
	 * Se déclenche après la selection du certificat
	 * @param keyPair
	 */
	@Override
	protected void onSelection(final KeyPair keyPair) throws ExecutionException {
		
		verifierCertificat(keyPair);
		
	}
	
	/**
	 * Each early return below skips the end-of-processing call but still reaches the finally
	 * block. The outer handler catches any exception other than a transfer failure, including the
	 * ExecutionException thrown for a bad response code. It rethrows it wrapped in a new
	 * ExecutionException with the same message.
	 */
	private void verifierCertificat(final KeyPair keyPair) throws ExecutionException{
		
        try {

            String chaineCertificatEnBase64 = null;
            final X509Certificate certificate = keyPair.getCertificate();

            try {

                byte[] contenuCertificat = certificate.getEncoded();
                // Base64 of the DER-encoded certificate, with line breaks inserted. This string is
                // what the validation module receives.
                chaineCertificatEnBase64 = Base64.encodeBytes(contenuCertificat, 0, contenuCertificat.length, Base64.DO_BREAK_LINES);
                LogManager.getInstance().afficherMessageInfo("Base 64 du certificat : " + chaineCertificatEnBase64, getClass());

            } catch (CertificateEncodingException e) {

                LogManager.getInstance().afficherMessageErreur(e.getMessage(), e, getClass());

                JOptionPane.showMessageDialog(null, I18nUtil.get("INFORMATION_MESSAGE_ERREUR_SOUCI_EXTRACTION_CERTIFICAT"),
                        I18nUtil.get("INFORMATION_MESSAGE_ERREUR"), JOptionPane.ERROR_MESSAGE);

                return;

            }

            catch (IOException e) {

                LogManager.getInstance().afficherMessageErreur(e.getMessage(), e, getClass());

                JOptionPane.showMessageDialog(null, I18nUtil.get("INFORMATION_MESSAGE_ERREUR_SOUCI_ENCODAGE_BASE64"),
                        I18nUtil.get("INFORMATION_MESSAGE_ERREUR"), JOptionPane.ERROR_MESSAGE);

                return;

            }

            // Vérification de l'accès à la clé privée par une signature de test

            try {

                // Signs a throwaway value with the private key and discards the signature, only to
                // check that the key can be used to sign. Any failure shows the same dialog as a
                // certificate extraction failure and stops here without contacting the module.
                final Signature instance = Signature.getInstance("SHA1withRSA");

                instance.initSign(keyPair.getPrivateKey());

                instance.update("foo".getBytes());
                instance.sign();

            } catch (Exception e) {
                JOptionPane.showMessageDialog(null, I18nUtil.get("INFORMATION_MESSAGE_ERREUR_SOUCI_EXTRACTION_CERTIFICAT"),
                        I18nUtil.get("INFORMATION_MESSAGE_ERREUR"), JOptionPane.ERROR_MESSAGE);

                return;
            }

            // Récupération du résultat du module de validation
            try {

                // The certificate text is sent to the configured URL. A blank reply is treated as
                // no result rather than as an error.
                String reponseJson = TransfertUtil.validerCertificat(urlModuleValidation, chaineCertificatEnBase64);

                if (!Util.estVide(reponseJson)) {

                    LogManager.getInstance().afficherMessageInfo("Réponse JSON : " + reponseJson, getClass());
                    
                    // Certificate details are read locally from the certificate. The module's
                    // answer only adds the validity flags copied below.
                    InfosComplementairesCertificat infosVerificationCertificat = CertificatUtil.extraireInformations(certificate, new InfosCertificat());

                    ReponseSignature reponseSignature = ModuleValidationUtil.getReponseSignature(reponseJson, false);

                    if (Util.estVide(reponseJson)) {
                        throw new ExecutionException("Un problème est survenu lors de la tentative d'accès au module de validation de certificat");
                    }

                    // A response code other than Ok aborts with the module's message.
                    if (reponseSignature.getCodeRetour() != CodeReponse.Ok.getCode()) {
                        throw new ExecutionException("Un problème est survenu lors de la tentative d'accès au module de validation de certificat : "
                                + reponseSignature.getMessage());
                    }

                    //On ajoute les infos sur la validation du certificat
                    infosVerificationCertificat.setDateSignatureValide(reponseSignature.getDateSignatureValide());
                    infosVerificationCertificat.setPeriodiciteValide(reponseSignature.getPeriodiciteValide());
                    infosVerificationCertificat.setChaineDeCertificationValide(reponseSignature.getChaineDeCertificationValide());
                    infosVerificationCertificat.setAbsenceRevocationCRL(reponseSignature.getAbsenceRevocationCRL());
                    infosVerificationCertificat.setRepertoiresChaineCertification(reponseSignature.getRepertoiresChaineCertification());
                    infosVerificationCertificat.setRepertoiresRevocation(reponseSignature.getRepertoiresRevocation());

                    // The enriched details replace the raw module response, so the page receives
                    // one JSON object combining both.
                    reponseJson = new JSONObject(infosVerificationCertificat, false).toString();

                    LogManager.getInstance().afficherMessageInfo("JSON Enrichi : " + reponseJson, getClass());

                    appellerMethodeJavascript(methodeJavascriptRenvoiResultat, new String[] { reponseJson });

                } else {

                    // An empty response sends nothing to the result method, but the
                    // end-of-processing method is still called.
                    LogManager.getInstance().afficherMessageWarning("La réponse de la validation est vide.", getClass());

                }

            } catch (TransfertExecutionException e) {

                // A transfer failure is only logged, so the flow continues to the
                // end-of-processing call without any result.
                LogManager.getInstance().afficherMessageWarning(e.getMessage(), e, getClass());

            }

            appellerMethodeJavascript(methodeJavascriptFinTraitement);

        } catch (Exception e) {

            throw new ExecutionException(e.getMessage(), e);

        } finally {
			
			// Runs on every path, including early returns and rethrown errors.
			appellerMethodeJavascript(methodeJavascriptFinAttente);
			
		}
	}

	public void setMethodeJavascriptFinTraitement(String methodeJavascriptFinTraitement) {
		this.methodeJavascriptFinTraitement = methodeJavascriptFinTraitement;
	}


}
