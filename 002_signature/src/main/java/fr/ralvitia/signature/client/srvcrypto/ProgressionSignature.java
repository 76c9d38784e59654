package fr.ralvitia.signature.client.srvcrypto;

import fr.ralvitia.signature.commun.util.I18nUtil;
import fr.ralvitia.signature.logging.LogManager;

import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Barre de progression côté client pendant une signature.
 *
 * Par fichier, elle affiche "Fichier j/N : libellé" et fait avancer le fichier en cours de 0 à 100 %.
 *
 */
class ProgressionSignature {

    //
    // _____________ Attributs
    //

    /** Nombre total de fichiers de la transaction. */
    private final int nombreFichiers;

    /** Fenêtre affichée (null si indisponible). */
    private JFrame fenetre;

    /** 1ère barre : progression des fichiers J/N. */
    private JProgressBar barreFichiers;

    /** 2ème barre : niveau d'avancement de la signature du fichier en cours. */
    private JProgressBar barreFichierEnCours;

    /** 3ème barre : progression globale (sans texte). */
    private JProgressBar barreGlobale;

    /** Fichier en cours de traitement (1..N). */
    private int numeroFichier;

    /** Pourcentage d'avancement déjà affiché pour le fichier courant. */
    private int pourcentageAffiche;

    //
    // _____________ Methodes
    //

    /**
     * Ouvre la fenêtre de progression à l'écran.
     *
     * @param nombreFichiers
     * 	Nombre total de fichiers de la transaction.
     */
    ProgressionSignature(int nombreFichiers) {
	// Clamped to at least 1 so pourcentageGlobal never divides by zero and the first bar gets a
	// positive maximum. A count of 0 or less behaves as a single file.
	this.nombreFichiers = Math.max(nombreFichiers, 1);

	// Any failure while building the window, such as HeadlessException with no display, only
	// disables the display through abandonner. The constructor itself never throws.
	try {
	    Runnable creation = new Runnable() {
		@Override
		public void run() {
		    fenetre = new JFrame(I18nUtil.get("SWING_BARREPROGRESSION_TITRE"));
		    fenetre.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		    fenetre.getContentPane().setLayout(new BoxLayout(fenetre.getContentPane(), BoxLayout.Y_AXIS));

		    barreFichiers = creerBarre(ProgressionSignature.this.nombreFichiers, true);
		    barreFichierEnCours = creerBarre(100, true);
		    barreGlobale = creerBarre(100, false);

		    fenetre.add(barreFichiers);
		    fenetre.add(barreFichierEnCours);
		    fenetre.add(barreGlobale);
		    fenetre.setBounds(320, 240, 600, 100);
		    fenetre.setLocationRelativeTo(null);
		    fenetre.setVisible(true);
		    fenetre.toFront();
		}
	    };

	    // création dans le thread de l'interface
	    if (SwingUtilities.isEventDispatchThread()) {
		creation.run();
	    } else {
		// invokeAndWait blocks until the window exists, so fenetre is already set when the first
		// afficher call checks it.
		SwingUtilities.invokeAndWait(creation);
	    }
	} catch (Throwable t) {
	    // Leaves fenetre null, so every later update is dropped without an error.
	    abandonner(t);
	}
    }

    /**
     * Indique le démarrage de la signature d'un nouveau fichier.
     *
     * @param numero
     * 	Numéro du fichier (1..N).
     * @param total
     * 	Nombre de fichiers.
     * @param libelle
     * 	Libellé du fichier.
     */
    void debuterFichier(int numero, final int total, final String libelle) {
	this.numeroFichier = numero;
	this.pourcentageAffiche = 0;
	// Computed on the calling thread and captured as a final value, because the Runnable runs
	// later on the event thread, when the fields may already hold the next file's values.
	final int global = pourcentageGlobal();

	afficher(new Runnable() {
	    @Override
	    public void run() {
		// The first bar counts files already finished. Starting file 3 of 5 sets it to 2.
		barreFichiers.setValue(numero-1);
		barreFichiers.setString("Fichier " + numero + "/" + total + " : " + libelle);
		barreFichierEnCours.setValue(0);
		barreFichierEnCours.setString("");
		barreGlobale.setValue(global);
	    }
	});
    }

    /**
     * Fait avancer la barre du fichier en cours (jamais en arrière, jamais au-delà de 100 %).
     *
     * @param message
     * 	Message d'avancement.
     * @param pourcentage
     * 	Pourcentage d'avancement.
     */
    void avancer(final String message, int pourcentage) {
	// on borne pour éviter les effets de bord en cas de message inattendu
	pourcentageAffiche = Math.max(pourcentageAffiche, Math.min(Math.max(pourcentage, 0), 100));
	// Snapshot of the clamped value. It only ever rises within a file and is reset to 0 by
	// debuterFichier.
	final int valeur = pourcentageAffiche;
	final int global = pourcentageGlobal();

	afficher(new Runnable() {
	    @Override
	    public void run() {
		// mise à jour de la 2ème barre
		barreFichierEnCours.setValue(valeur);
		barreFichierEnCours.setString(message);
		// mise à jour de la 3ème barre (globale)
		barreGlobale.setValue(global);
	    }
	});
    }

    /**
     * Indique que le fichier en cours de traitement est traité (100 %).
     */
    void terminerFichier(String message) {
	// The second bar goes to 100 before the file is counted as done on the first bar.
	avancer(message, 100);

	final int numero = numeroFichier;
	afficher(new Runnable() {
	    @Override
	    public void run() {
		barreFichiers.setValue(numero);
	    }
	});
    }

    /**
     * Affiche l'étape d'envoi.
     *
     * @param message
     * 	Message d'avancement.
     */
    void afficherEnvoi(final String message) {
        afficher(new Runnable() {
            @Override
            public void run() {
        	// mise à jour de la 1ère barre (validée)
        	barreFichiers.setValue(barreFichiers.getMaximum());
        	barreFichiers.setString(message);
        	// mise à jour de la 2ème barre (en attente)
        	barreFichierEnCours.setIndeterminate(true);
        	barreFichierEnCours.setString(message);
        	// mise à jour de la 3ème barre (validée)
        	barreGlobale.setValue(100);
            }
        });
    }

    /**
     * Ferme la fenêtre de progression.
     */
    void fermer() {
	final JFrame fenetreOuverte = fenetre;
	afficher(new Runnable() {
	    @Override
	    public void run() {
		fenetreOuverte.dispose();
	    }
	});
    }

    /**
     * Pourcentage global cumulé : fichiers déjà signés + avancement du fichier en cours.
     *
     * @return pourcentage global de la transaction (0..100).
     */
    private int pourcentageGlobal() {
	// Example with 4 files and the third at 50 %: ((3 - 1) * 100 + 50) / 4 = 62. Before any
	// debuterFichier, numeroFichier is 0 and counts as file 1. The result is capped at 100 when
	// numero exceeds the file count.
	return Math.min(100, ((Math.max(numeroFichier, 1) - 1) * 100 + pourcentageAffiche) / nombreFichiers);
    }

    /**
     * Crée une barre de progression (en pourcentage).
     *
     * @param maximum
     * 	Valeur maximum de progression.
     * @param texteActif
     * 	Indique si l'on affiche le texte ou non.
     * @return La barre de progression constituée.
     */
    private static JProgressBar creerBarre(int maximum, boolean texteActif) {
	JProgressBar barre = new JProgressBar(0, maximum);
	barre.setStringPainted(true);
	if (texteActif) {
	    // Only bars with text start blank. The global bar keeps a null string, so JProgressBar
	    // paints its default percentage.
	    barre.setString("");
	}
	return barre;
    }

    /**
     * Applique une mise à jour sur la fenêtre dans le thread de l'interface.
     *
     * @param miseAJour
     * 	Mise à jour à réaliser.
     */
    private void afficher(Runnable miseAJour) {
	// (fenêtre indisponible => rien à afficher)
	if (fenetre == null) {
	    // fenetre is null after a failed creation or after abandonner.
	    return;
	}

	try {
	    SwingUtilities.invokeLater(miseAJour);
	} catch (Throwable t) {
	    abandonner(t);
	}
    }

    /**
     * Désactive définitivement la fenêtre (sans remonter l'erreur à l'utilisateur).
     *
     * @param t
     * 	Erreur à l'origine de l'abandon.
     */
    private void abandonner(Throwable t) {
	// Once null, every afficher call returns early.
	fenetre = null;
	LogManager.getInstance().afficherMessageWarning("Fenêtre de progression indisponible : " + t.getMessage(), getClass());
    }
}
