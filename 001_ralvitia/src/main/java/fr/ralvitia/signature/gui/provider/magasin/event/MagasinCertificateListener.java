package fr.ralvitia.signature.gui.provider.magasin.event;

import fr.ralvitia.signature.commun.exception.certificat.ManipulationCertificatException;

import java.util.EventListener;

/**
 * onSelection may throw the checked ManipulationCertificatException, so the code that fires the
 * event must catch or propagate it.
 */
public interface MagasinCertificateListener extends EventListener {

	/**
	 * Surcharge de l'interface pour restreindre et typer les parametres
	 * 
	 * Cela force le programmeur qui va implementer ce listener pour son compte
	 * a specifier des parametres bien precis
	 * 
	 * @param event
	 *            evenement emis
	 */
	public void onSelection(MagasinCertificateEvent event) throws ManipulationCertificatException;
}
