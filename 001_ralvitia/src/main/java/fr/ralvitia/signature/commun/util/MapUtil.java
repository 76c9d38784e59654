package fr.ralvitia.signature.commun.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MapUtil<K, V> {

    /**
     * Ajoute la valeur à la liste rangée sous la clé, créée au besoin.
     */
    public void ajouter(Map<K, List<V>> map, K cle, V valeur) {
        map.computeIfAbsent(cle, k -> new ArrayList<V>()).add(valeur);
    }
}
