/*
 * Checks two client-side helpers against fixed inputs. The display helpers turn byte counts and
 * envelope numbers into labels and folder names, and a helper counts the encryption blocks a file
 * needs. The PKCS#11 library catalogue is fetched over HTTP from a local test server and
 * unmarshalled into typed objects.
 */
package fr.ralvitia.signature.client.commun.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import fr.ralvitia.signature.commun.util.JaxbReponsesAnnonceUtil;
import fr.ralvitia.signature.util.AffichageUtil;
import fr.ralvitia.signature.xml.annonce.ReponseAnnonceType.Enveloppes.Enveloppe;
import fr.ralvitia.signature.xml.annonce.ReponsesAnnonce;
import fr.ralvitia.signature.xml.pkcs11.LibType;
import fr.ralvitia.signature.xml.pkcs11.Pkcs11LibsType;
import fr.ralvitia.signature.test.ServeurHttpDeTest;
import fr.ralvitia.signature.test.ServeurHttpDeTest.Reponse;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.URL;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReponseAnnonceXmlTest {

    private static final String CONTEXTE = ReponsesAnnonce.class.getPackage().getName();

    @TempDir
    File dossier;

    @Test
    void libellesEtTaillesAffiches() throws Exception {
        assertEquals("999 octets", AffichageUtil.getMessageTaille(999));
        // The expected values match a 1024 base: 1500 / 1024 ≈ 1.46 Ko and 1 500 000 / 1 048 576 ≈
        // 1.43 Mo, each kept to two decimals.
        assertEquals("1.46 Ko", AffichageUtil.getMessageTaille(1500));
        assertEquals("1.43 Mo", AffichageUtil.getMessageTaille(1_500_000));
        assertEquals("Enveloppe de candidature", AffichageUtil.getMessageTypeEnveloppeEtNumeroLot(1, 4));
        assertEquals("Anonymat_Lot_3", AffichageUtil.getTypeEnvNomRepertoire(3, 3));
        // For type 5 with lot 0 only non-emptiness is checked, so any label is accepted.
        assertFalse(AffichageUtil.getTypeEnvNomRepertoire(5, 0).isEmpty());

        File vide = new File(dossier, "vide");
        File quatreMo = new File(dossier, "quatre");
        vide.createNewFile();
        try (RandomAccessFile fichier = new RandomAccessFile(quatreMo, "rw")) {
            // 4194305 is 4 × 1048576 + 1, one byte past 4 MiB, which the assertion below expects
            // to take two blocks; setLength gives the file that size without writing its content.
            fichier.setLength(4194305);
        }
        // An empty file is expected to need no block at all, not one.
        assertEquals(0, JaxbReponsesAnnonceUtil.getNombreDeBlocChiffrement(vide));
        assertEquals(2, JaxbReponsesAnnonceUtil.getNombreDeBlocChiffrement(quatreMo));
    }

    @Test
    void chargeLeCataloguePkcs11() throws Exception {
        String catalogue = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><pkcs11Libs><pkcs11Lib fabricant=\"SoftHSM\"><libs>"
                + "<lib chemin=\"/usr/lib/softhsm/libsofthsm2.so\" information=\"jeton logiciel\">SoftHSM 2</lib></libs></pkcs11Lib></pkcs11Libs>";
        // The server answers every request with the same catalogue, so the path in the URL only
        // has to be well formed.
        try (ServeurHttpDeTest serveur = new ServeurHttpDeTest(requete -> new Reponse(200, "application/xml", catalogue))) {
            Pkcs11LibsType libs = JaxbPkcs11Util.getPkcs11LibsType(new URL(serveur.url("/pcks11Libs.xml")));
            assertEquals("SoftHSM", libs.getPkcs11Lib().get(0).getFabricant());
            LibType lib = libs.getPkcs11Lib().get(0).getLibs().getLib().get(0);
            assertEquals("/usr/lib/softhsm/libsofthsm2.so", lib.getChemin());
            assertEquals("SoftHSM 2", lib.getValue());
        }
    }
}
