package fr.ralvitia.commun.ldap.securite.recherche;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.Assert;

/**
 * Permet de cumuler le résultat de plusieurs recherches LDAP.
 */
public class RechercheLdapAvecUnion implements RechercheLdap, InitializingBean {
    /**
     * Les différents process de recherche LDAP a exécuté.
     */
    private Set recherches;

    public RechercheLdapAvecUnion() {
    }

    public RechercheLdapAvecUnion(Set recherches) {
        this.recherches = recherches;
    }

    @Override
    public List recherche(Object[] filtreArguments) {
        // effectue l'union des résultats des recherches LDAP
        Set resultats = new HashSet();
        Iterator iter = recherches.iterator();
        while (iter.hasNext()) {
            resultats.addAll(((RechercheLdap) iter.next()).recherche(filtreArguments));
        }
        // The set drops entries returned by several searches, so each appears once. The list order
        // follows the HashSet, not the order of the searches.
        return new ArrayList(resultats);
    }

    public void setRecherches(Set recherches) {
        this.recherches = recherches;
    }

    /* (non-Javadoc)
     * @see org.springframework.beans.factory.InitializingBean#afterPropertiesSet()
     */
    public void afterPropertiesSet() throws Exception {
        // Spring calls this after injection. A null or empty set of searches fails startup with an
        // IllegalArgumentException.
        Assert.notEmpty(recherches);
    }
}
