package fr.ralvitia.signature.applet;

/**
 * Classe exécutée par déclaration de l'applet.
 */
public class SelectionFichierAppletExemple extends SelectionFichierApplet {
	
	
	@Override
	public void init() {		
		super.init();
		
		// Sample setup: multiple selection of PDF files, then executer opens the chooser at once.
		initialiser("identifiant", true, "pdf");
		
		executer();
	}

}
