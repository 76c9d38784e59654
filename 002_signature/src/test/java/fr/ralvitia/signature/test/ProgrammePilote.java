package fr.ralvitia.signature.test;

import fr.ralvitia.signature.client.MainApplication;
import fr.ralvitia.signature.test.PiloteFenetres.RepondeurMessages;

import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Le programme lancé comme par le gestionnaire d'URL, dans une JVM à part (il finit par
 * System.exit), avec un utilisateur simulé : il choisit le fichier PKCS#12 (propriétés
 * pilote.p12 et pilote.motDePasse), choisit dans les sélecteurs de fichiers les fichiers de
 * pilote.fichiers (séparés par le séparateur de chemins), et ferme les boîtes de message en
 * écrivant leur texte sur la sortie.
 */
public final class ProgrammePilote {

    private ProgrammePilote() {
    }

    public static void main(String[] args) throws Exception {
        new RepondeurMessages();
        Thread utilisateur = new Thread(() -> {
            while (true) {
                try {
                    Window fenetre = PiloteFenetres.attendre(c -> "cheminFichierP12".equals(c.getName())
                            || c instanceof javax.swing.JFileChooser, 86_400_000L);
                    if (PiloteFenetres.trouver(fenetre, c -> "cheminFichierP12".equals(c.getName())) != null) {
                        PiloteFenetres.saisir(fenetre, "cheminFichierP12", System.getProperty("pilote.p12"));
                        PiloteFenetres.saisir(fenetre, "motDePasse", System.getProperty("pilote.motDePasse"));
                        PiloteFenetres.cliquer(fenetre, "valider");
                    } else {
                        List<File> fichiers = new ArrayList<>();
                        for (String chemin : System.getProperty("pilote.fichiers").split(File.pathSeparator)) {
                            fichiers.add(new File(chemin));
                        }
                        PiloteFenetres.choisirFichiers(1000, fichiers.toArray(new File[0]));
                    }
                    while (fenetre.isShowing()) {
                        Thread.sleep(100);
                    }
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        utilisateur.setDaemon(true);
        utilisateur.start();
        MainApplication.main(args);
    }

    /**
     * Lance le programme sur l'action et ses paramètres, attend qu'il finisse, ou que sa sortie
     * remplisse la condition donnée, 2 minutes au plus, et rend sa sortie.
     */
    public static String executer(File dossier, Map<String, String> pilote, java.util.function.Predicate<String> fini,
            String action, String... parametres) throws Exception {
        File journal = File.createTempFile("programme", ".log", dossier);
        Process processus = lancer(journal, pilote, "ralvitiaSign:" + action + "#" + String.join("#", parametres));
        long fin = System.currentTimeMillis() + 120_000;
        String sortie;
        do {
            Thread.sleep(200);
            sortie = new String(java.nio.file.Files.readAllBytes(journal.toPath()), java.nio.charset.StandardCharsets.UTF_8);
        } while (processus.isAlive() && !fini.test(sortie) && System.currentTimeMillis() < fin);
        processus.destroyForcibly().waitFor();
        return sortie;
    }

    /**
     * Lance le programme avec l'argument donné, dans le dossier du fichier journal, où va sa sortie.
     */
    public static Process lancer(File journal, Map<String, String> pilote, String argument) throws Exception {
        List<String> commande = new ArrayList<>();
        commande.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        commande.add("-cp");
        commande.add(System.getProperty("java.class.path"));
        for (Map.Entry<String, String> reglage : pilote.entrySet()) {
            commande.add("-Dpilote." + reglage.getKey() + "=" + reglage.getValue());
        }
        commande.add(ProgrammePilote.class.getName());
        commande.add(argument);
        return new ProcessBuilder(commande).directory(journal.getParentFile()).redirectErrorStream(true).redirectOutput(journal).start();
    }
}
