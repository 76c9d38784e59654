/*
 * JUnit tests of the LDAP search helpers: the union of several searches, the search parameter
 * factory, account identifiers built from a DN, and the printable connection settings. The
 * searches are lambdas returning fixed DN lists, so no directory server is involved. Each object
 * gets afterPropertiesSet before use, and that call is where invalid configurations are expected
 * to be rejected.
 */
package fr.ralvitia.commun.ldap;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.ralvitia.commun.ldap.securite.recherche.RechercheLdap;
import fr.ralvitia.commun.ldap.securite.recherche.RechercheLdapAvecUnion;
import fr.ralvitia.commun.ldap.securite.recherche.RechercheLdapParametres;
import fr.ralvitia.commun.ldap.securite.recherche.RechercheLdapParametresFactoryImpl;
import fr.ralvitia.commun.ldap.securite.recherche.RechercheLdapVide;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

class RechercheLdapTest {

    @Test
    void lUnionCumuleLesRecherchesSansDoublon() throws Exception {
        // The first search echoes its argument, so "agent" gives cn=agent and cn=commun; the
        // second also returns cn=commun, making four results with one duplicate.
        RechercheLdap agents = arguments -> Arrays.asList("cn=" + arguments[0], "cn=commun");
        RechercheLdap valideurs = arguments -> Arrays.asList("cn=commun", "cn=valideur");
        RechercheLdapAvecUnion union = new RechercheLdapAvecUnion(
                new HashSet<>(Arrays.asList(agents, valideurs, new RechercheLdapVide())));
        union.afterPropertiesSet();

        List<?> resultats = union.recherche(new Object[] {"agent"});
        assertEquals(new HashSet<>(Arrays.asList("cn=agent", "cn=commun", "cn=valideur")), new HashSet<>(resultats));
        // Checking the size apart from the set contents shows that the duplicate was dropped: 3
        // results instead of 4, and the empty search adds none.
        assertEquals(3, resultats.size());
        assertTrue(new RechercheLdapVide().recherche(new Object[0]).isEmpty());
        // An empty set of searches is expected to pass the constructor and be refused only at
        // afterPropertiesSet.
        assertThrows(IllegalArgumentException.class, () -> new RechercheLdapAvecUnion(Collections.emptySet()).afterPropertiesSet());
    }

    @Test
    void lUsineDonneLesParametresDeChaqueRecherche() throws Exception {
        RechercheLdapParametresFactoryImpl usine = new RechercheLdapParametresFactoryImpl("ou=comptes", "(uid={0})");
        usine.afterPropertiesSet();
        RechercheLdapParametres parametres = usine.creerParametres(new Object[] {"agent"});
        assertEquals("ou=comptes", parametres.getBase());
        assertEquals("(uid={0})", parametres.getFiltre());
        assertArrayEquals(new Object[] {"agent"}, parametres.getFiltreArguments());
        // An empty base and an empty filter are expected to fail validation with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new RechercheLdapParametresFactoryImpl("", "").afterPropertiesSet());
    }

    @Test
    void lIdentifiantDuCompteSuitLesParametres() {
        // The full path is expected to be cn=<login> followed by the accounts base DN; the roles
        // base takes no part in it.
        IdentifiantCompte identifiant = new IdentifiantCompte(new LDAPParametresCompte("ou=comptes,dc=ralvitia", "ou=roles"), "u1");
        assertEquals("cn=u1,ou=comptes,dc=ralvitia", identifiant.getCheminComplet());
        assertEquals("u1", new IdentifiantCompte("cn=u1,ou=comptes,dc=ralvitia").getLogin());
        // Equality is expected to follow the DN alone, since a different second argument still
        // gives an equal identifier.
        assertEquals(identifiant, new IdentifiantCompte("cn=u1,ou=comptes,dc=ralvitia", "autre"));
    }

    @Test
    void lesParametresDeConnexionAffichesTaisentLeMotDePasse() {
        String affiche = new LDAPParametresConnexion("localhost:389", "cn=admin,dc=ralvitia", "s3cret").toString();
        assertTrue(affiche.contains("cn=admin,dc=ralvitia"), affiche);
        assertFalse(affiche.contains("s3cret"), affiche);
    }
}
