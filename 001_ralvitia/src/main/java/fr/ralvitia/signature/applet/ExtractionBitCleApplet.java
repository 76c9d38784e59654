/*
 * Lets the user pick a certificate and checks that its key pair works by encrypting a fixed sample
 * string with the certificate and decrypting it with the key pair. When the check passes, the
 * certificate's Base64 text goes to a JavaScript result method. initialiserGui starts the
 * selection, and onSelection receives the chosen key pair. The JavaScript wait-end method is
 * called once after init and again whenever onSelection finishes.
 */
package fr.ralvitia.signature.applet;

import fr.ralvitia.signature.commun.exception.execution.ExecutionException;
import fr.ralvitia.signature.commun.securite.certificat.KeyPair;
import fr.ralvitia.signature.commun.securite.processor.chiffrement.ChiffrementProcessor;
import fr.ralvitia.signature.commun.securite.processor.chiffrement.DechiffrementProcessor;
import fr.ralvitia.signature.commun.util.I18nUtil;
import fr.ralvitia.signature.logging.LogManager;
import fr.ralvitia.signature.logging.LoggerFactory;
import fr.ralvitia.signature.processor.StandardChiffrementProcessor;

import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

import net.iharder.Base64;

/**
 * Applet d'extraction du certificat en base 64 après un test de chiffrement / déchiffrement.
 */
public class ExtractionBitCleApplet extends AbstractCertificatApplet {

	private static final String NOM_LOGGER = "ExtractionBitCleApplet";

	/**
	 * Known plaintext for the round trip. It is plain ASCII, so the bytes from getBytes decode
	 * back to the same string and the equality check can match.
	 */
	private static final String EXEMPLE_DONNEES_CHIFFRER_DECHIFFRER = "ralvitia";

	static {

		// Runs once when the class loads, so the logger name is set before any instance is
		// created.
		LoggerFactory.setNomLogger(NOM_LOGGER);

	}

	@Override
	public void init() {
		super.init();

		// Calls the page's wait-end method once initialisation is done. onSelection calls it again
		// at the end of each selection.
		appellerMethodeJavascript(methodeJavascriptFinAttente);

		LogManager.getInstance().afficherMessageInfo("--------------------- FIN INIT --------------------------", getClass());
	}
	
	@Override
	protected void initialiserGui() throws Throwable {	
        selectionnerCertificat();				
	}

	
	/**
	 * Se déclenche après la selection du certificat
	 * @param keyPair
	 */
	@Override
	protected void onSelection(final KeyPair keyPair) throws ExecutionException {
		
		try {

			List<X509Certificate> certificats = new ArrayList<X509Certificate>();

			certificats.add(keyPair.getCertificate());

			String chaineCertificatEnBase64 = null;

			try {

				byte[] contenuCertificat = keyPair.getCertificate().getEncoded();
				// The certificate's DER bytes, encoded as Base64 with line breaks inserted. An
				// encoding failure only shows a dialog, and the encryption test below still runs.
				chaineCertificatEnBase64 = Base64.encodeBytes(contenuCertificat, 0, contenuCertificat.length, Base64.DO_BREAK_LINES);

				LogManager.getInstance().afficherMessageInfo("Base 64 du certificat : " + chaineCertificatEnBase64, getClass());

			} catch (CertificateEncodingException e) {
				
				LogManager.getInstance().afficherMessageErreur(e.getMessage(), e, getClass());
				
				JOptionPane.showMessageDialog(null,
						I18nUtil.get("INFORMATION_MESSAGE_ERREUR_SOUCI_EXTRACTION_CERTIFICAT"),
						I18nUtil.get("INFORMATION_MESSAGE_ERREUR"), JOptionPane.ERROR_MESSAGE);
			}

			catch (IOException e) {
				
				LogManager.getInstance().afficherMessageErreur(e.getMessage(), e, getClass());
				
				JOptionPane.showMessageDialog(null,
						I18nUtil.get("INFORMATION_MESSAGE_ERREUR_SOUCI_ENCODAGE_BASE64"),
						I18nUtil.get("INFORMATION_MESSAGE_ERREUR"), JOptionPane.ERROR_MESSAGE);

			}

			// Chiffrement
			LogManager.getInstance().afficherMessageInfo("Test de chiffrement", getClass());
			
			// Encrypts for a list holding only the selected certificate. Decryption below uses
			// that same certificate's key pair and the inherited provider, so matching text shows
			// that both halves fit together.
			ChiffrementProcessor chiffrementProcessor = new StandardChiffrementProcessor(certificats);
			byte[] resultatChiffrement = chiffrementProcessor.chiffrer(EXEMPLE_DONNEES_CHIFFRER_DECHIFFRER.getBytes());

			// Déchiffrement
			LogManager.getInstance().afficherMessageInfo("Test de déchiffrement", getClass());
			
			DechiffrementProcessor dechiffrementProcessor = new StandardChiffrementProcessor(provider, keyPair);
			byte[] resultatDechiffrement = dechiffrementProcessor.dechiffrer(resultatChiffrement);

			// Decodes with the platform default charset, the same one getBytes used before
			// encrypting.
			String contenuDechiffrement = new String(resultatDechiffrement);
			
			boolean resultatChiffrementDechiffrement = EXEMPLE_DONNEES_CHIFFRER_DECHIFFRER.equals(contenuDechiffrement);

			if (resultatChiffrementDechiffrement) {
				
				LogManager.getInstance().afficherMessageInfo("Le test de chiffrement / déchiffrement s'est déroulé comme il le devait, la chaine de certification va être générée", getClass());				

				// The certificate text, followed by a newline, is passed as the single argument.
				appellerMethodeJavascript(methodeJavascriptRenvoiResultat, new String[]{
						chaineCertificatEnBase64+"\n"});

			} else {
				LogManager.getInstance().afficherMessageWarning("Le test de chiffrement / déchiffrement ne s'est pas déroulé comme il le devait", getClass());
			}
		}
		finally {
			// Runs even when encryption or decryption throws, so the page always receives the
			// wait-end call.
			appellerMethodeJavascript(methodeJavascriptFinAttente);
		}
	}

}
