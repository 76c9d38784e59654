package fr.ralvitia.signature.test;

import fr.ralvitia.signature.commun.securite.certificat.KeyPair;

import java.io.File;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

/**
 * Base des tests qui lancent le programme : un serveur de remplacement, et l'agent "Agent Test"
 * dont le fichier PKCS#12 est choisi dans la fenêtre du programme.
 */
public abstract class AvecServeurEtAgent {

    @TempDir
    protected static File dossier;

    protected static ServeurRemplacement serveur;
    protected static KeyPair agent;
    protected static Map<String, String> pilote;

    @BeforeAll
    static void demarrer() throws Exception {
        serveur = new ServeurRemplacement(new File(dossier, "serveur"));
        agent = CertificatsDeTest.biCle("Agent Test");
        pilote = Map.of("p12", CertificatsDeTest.pkcs12(agent, new File(dossier, "agent.p12")).getPath(),
                "motDePasse", CertificatsDeTest.MOT_DE_PASSE);
    }

    @AfterAll
    static void arreter() {
        serveur.close();
    }
}
