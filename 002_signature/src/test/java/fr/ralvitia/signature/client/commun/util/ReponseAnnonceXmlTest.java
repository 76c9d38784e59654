package fr.ralvitia.signature.client.commun.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.ralvitia.signature.client.jaxb.JAXBService;
import fr.ralvitia.signature.client.commun.util.JaxbReponsesAnnonceUtilClient.FichierBloc;
import fr.ralvitia.signature.commun.util.JaxbReponsesAnnonceUtil;
import fr.ralvitia.signature.util.AffichageUtil;
import fr.ralvitia.signature.xml.annonce.ReponseAnnonce;
import fr.ralvitia.signature.xml.annonce.ReponseAnnonceType.Enveloppes.Enveloppe;
import fr.ralvitia.signature.xml.annonce.ReponseAnnonceType.Enveloppes.Enveloppe.Fichier;
import fr.ralvitia.signature.xml.annonce.ReponsesAnnonce;
import fr.ralvitia.signature.xml.pkcs11.LibType;
import fr.ralvitia.signature.xml.pkcs11.Pkcs11LibsType;
import fr.ralvitia.signature.test.ServeurHttpDeTest;
import fr.ralvitia.signature.test.ServeurHttpDeTest.Reponse;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReponseAnnonceXmlTest {

    private static final String CONTEXTE = ReponsesAnnonce.class.getPackage().getName();

    @TempDir
    File dossier;

    /** Réponse telle que l'envoi la construit : une enveloppe d'offre du lot 2, un fichier de deux blocs. */
    private static String reponseEnvoyee() {
        ReponseAnnonce reponse = JaxbReponsesAnnonceUtil.creerReponseAnnonce();
        Enveloppe enveloppe = JaxbReponsesAnnonceUtil.creerEnveloppe(2, 2, true, true, "ATR");
        enveloppe.setIdEnveloppe(41);
        reponse.getEnveloppes().getEnveloppe().add(enveloppe);
        Fichier fichier = JaxbReponsesAnnonceUtil.creerFichier("offre é.pdf", "PRI", "depot", 1, 5_000_000, "AB01", null, null, true, false, 2);
        enveloppe.getFichier().add(fichier);
        fichier.getBlocsChiffrement().getBlocChiffrement().add(JaxbReponsesAnnonceUtil.creerBlocChiffrement(true, "11", 4194304, 5600000, 1));
        fichier.getBlocsChiffrement().getBlocChiffrement().add(JaxbReponsesAnnonceUtil.creerBlocChiffrement(true, "22", 805696, 1100000, 2));
        return JAXBService.instance().getAsString(reponse, CONTEXTE, "ISO-8859-1");
    }

    @Test
    void construitEtRelitUneReponse() {
        String xml = reponseEnvoyee();
        assertTrue(xml.startsWith("<?xml version=\"1.0\" encoding=\"ISO-8859-1\""));
        // la plateforme renvoie les réponses reçues sous une racine ReponsesAnnonce
        String reponses = "<ReponsesAnnonce>" + xml.substring(xml.indexOf("?>") + 2)
                .replaceFirst("<ReponseAnnonce", "<ReponseAnnonce idReponseAnnonce=\"9\"") + "</ReponsesAnnonce>";

        ReponsesAnnonce relues = JaxbReponsesAnnonceUtilClient.getReponsesAnnonceClient(reponses, "ISO-8859-1");
        Map<Integer, List<FichierBloc>> parEnveloppe = JaxbReponsesAnnonceUtilClient.extraireFichierBlocChiffrementsClient(relues, null);
        FichierBloc fichier = parEnveloppe.get(41).get(0);
        assertEquals("offre é.pdf", fichier.getNomFichier());
        assertEquals(5_000_000, fichier.getTaille());
        assertEquals(2, fichier.getTypeEnveloppe());
        assertEquals(2, fichier.getBlocsClient().size());
        assertEquals(Integer.valueOf(2), fichier.getBlocsClient().get(1).getNumero());
        assertEquals(1_100_000, fichier.getBlocsClient().get(1).getTailleChiffre());
        assertTrue(fichier.getBlocsClient().get(0).isChiffre());
        assertEquals("Enveloppe d'offre Lot 2", AffichageUtil.getMessageTypeEnveloppeEtNumeroLot(fichier));

        assertTrue(JaxbReponsesAnnonceUtilClient.extraireFichierBlocChiffrementsClient(relues, Collections.singleton(7)).isEmpty());
    }

    @Test
    void libellesEtTaillesAffiches() throws Exception {
        assertEquals("999 octets", AffichageUtil.getMessageTaille(999));
        assertEquals("1.46 Ko", AffichageUtil.getMessageTaille(1500));
        assertEquals("1.43 Mo", AffichageUtil.getMessageTaille(1_500_000));
        assertEquals("Enveloppe de candidature", AffichageUtil.getMessageTypeEnveloppeEtNumeroLot(1, 4));
        assertEquals("Anonymat_Lot_3", AffichageUtil.getTypeEnvNomRepertoire(3, 3));
        assertFalse(AffichageUtil.getTypeEnvNomRepertoire(5, 0).isEmpty());

        File vide = new File(dossier, "vide");
        File quatreMo = new File(dossier, "quatre");
        vide.createNewFile();
        try (RandomAccessFile fichier = new RandomAccessFile(quatreMo, "rw")) {
            fichier.setLength(4194305);
        }
        assertEquals(0, JaxbReponsesAnnonceUtil.getNombreDeBlocChiffrement(vide));
        assertEquals(2, JaxbReponsesAnnonceUtil.getNombreDeBlocChiffrement(quatreMo));
    }

    @Test
    void chargeLeCataloguePkcs11() throws Exception {
        String catalogue = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><pkcs11Libs><pkcs11Lib fabricant=\"SoftHSM\"><libs>"
                + "<lib chemin=\"/usr/lib/softhsm/libsofthsm2.so\" information=\"jeton logiciel\">SoftHSM 2</lib></libs></pkcs11Lib></pkcs11Libs>";
        try (ServeurHttpDeTest serveur = new ServeurHttpDeTest(requete -> new Reponse(200, "application/xml", catalogue))) {
            Pkcs11LibsType libs = JaxbPkcs11Util.getPkcs11LibsType(new URL(serveur.url("/pcks11Libs.xml")));
            assertEquals("SoftHSM", libs.getPkcs11Lib().get(0).getFabricant());
            LibType lib = libs.getPkcs11Lib().get(0).getLibs().getLib().get(0);
            assertEquals("/usr/lib/softhsm/libsofthsm2.so", lib.getChemin());
            assertEquals("SoftHSM 2", lib.getValue());
        }
    }
}
