package fr.ralvitia.signature.client.commun.util;

import fr.ralvitia.signature.logging.LogManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableRowSorter;

/**
 * Tri des fichiers les plus recents en tete dans la vue detaillee d'un JFileChooser.
 */
public final class TriSelecteurFichiers {

    private static final String PREFIXE_LOG = "[TriSelecteurFichiers] ";

    /**
     * Client property marking a chooser that already has the sort, so repeated calls don't stack
     * listeners.
     */
    private static final String PROPRIETE_INSTALLE = "intelsign.triParDateDecroissante";

    /**
     * Compare deux fichiers par date de derniere modification. La date de chaque fichier
     * est lue une seule fois, puis memorisee, pour ne pas relire le systeme de fichiers a
     * chaque comparaison.
     */
    private static final class ComparateurDate implements Comparator<Object> {

        /**
         * Cache keyed by File. It is cleared on every application, so dates are read again after a
         * reload.
         */
        private final Map<File, Long> dates = new HashMap<File, Long>();

        void vider() {
            dates.clear();
        }

        private long date(final Object objet) {
            // The detailed view's date column holds Date values; other non-File rows count as
            // date 0, the oldest.
            if (objet instanceof Date) {
                return ((Date) objet).getTime();
            }
            if (!(objet instanceof File)) {
                return 0L;
            }
            final File fichier = (File) objet;
            Long date = dates.get(fichier);
            if (date == null) {
                date = Long.valueOf(fichier.lastModified());
                dates.put(fichier, date);
            }
            return date.longValue();
        }

        @Override
        public int compare(final Object objet1, final Object objet2) {
            final long date1 = date(objet1);
            final long date2 = date(objet2);
            // Explicit comparison, because subtracting the longs and casting to int could
            // overflow.
            return (date1 < date2) ? -1 : ((date1 == date2) ? 0 : 1);
        }
    }

    private TriSelecteurFichiers() {
    }

    /**
     * Passe le selecteur en vue detaillee et y installe un tri par date de derniere
     * modification, la plus recente en tete. Le tri est reapplique a chaque rechargement
     * du contenu. Sans effet si le selecteur porte deja le tri, ou si la vue detaillee,
     * sa table ou la colonne de date ne sont pas disponibles.
     */
    public static void trierParDateDecroissante(final JFileChooser selecteur) {
        if (selecteur == null || Boolean.TRUE.equals(selecteur.getClientProperty(PROPRIETE_INSTALLE))) {
            return;
        }
        try {
            // Looks-and-feels without this action in the ActionMap get no sort.
            final Action vueDetails = selecteur.getActionMap().get("viewTypeDetails");
            if (vueDetails == null) {
                return;
            }
            // The chooser switches to the detailed view before the table is searched for.
            vueDetails.actionPerformed(new ActionEvent(selecteur, ActionEvent.ACTION_FIRST, "viewTypeDetails"));
            final JTable table = trouverTable(selecteur);
            if (table == null || table.getRowSorter() == null) {
                return;
            }
            final ComparateurDate comparateur = new ComparateurDate();
            final Runnable appliquer = new Runnable() {
                @Override
                public void run() {
                    // Les dates memorisees sont oubliees a chaque application du tri
                    comparateur.vider();
                    final RowSorter<?> trieur = table.getRowSorter();
                    if (trieur == null) {
                        return;
                    }
                    // The date column is found by a header containing "modif", so it depends on
                    // the displayed label. Its index is converted to the model index, which is
                    // what the sorter's keys and comparators use.
                    int colonne = -1;
                    for (int indexVue = 0; indexVue < table.getColumnCount(); indexVue++) {
                        final String nom = String.valueOf(table.getColumnModel().getColumn(indexVue).getHeaderValue())
                                .toLowerCase(Locale.ROOT);
                        if (nom.contains("modif")) {
                            colonne = table.convertColumnIndexToModel(indexVue);
                            break;
                        }
                    }
                    if (colonne < 0) {
                        return;
                    }
                    ajusterColonneNom(table);
                    if (trieur instanceof TableRowSorter) {
                        ((TableRowSorter) trieur).setComparator(colonne, comparateur);
                    }
                    final List<? extends RowSorter.SortKey> cles = trieur.getSortKeys();
                    // Descending order is set only when no sort key exists. An order the user
                    // chose is kept and simply re-sorted.
                    if (cles == null || cles.isEmpty()) {
                        trieur.setSortKeys(Collections.singletonList(
                                new RowSorter.SortKey(colonne, SortOrder.DESCENDING)));
                    } else if (trieur instanceof TableRowSorter) {
                        ((TableRowSorter) trieur).sort();
                    }
                }
            };
            appliquer.run();
            table.getModel().addTableModelListener(new TableModelListener() {
                @Override
                public void tableChanged(final TableModelEvent modif) {
                    // -1 is TableModelEvent.HEADER_ROW, sent when the structure changes; a reload
                    // of the content (data change or rows filled in) starts at row 0. Other
                    // row-level events don't trigger a re-sort.
                    if (modif.getFirstRow() <= 0) {
                        // Reapplication differee, apres le rechargement complet du modele
                        SwingUtilities.invokeLater(appliquer);
                    }
                }
            });
            // The flag is set only after success, so an early return or exception leaves it unset
            // and a later call tries again.
            selecteur.putClientProperty(PROPRIETE_INSTALLE, Boolean.TRUE);
        } catch (final RuntimeException e) {
            // Le selecteur reste utilisable, sans le tri
            LogManager.getInstance().afficherMessageInfo(PREFIXE_LOG + "tri par date indisponible : " + e,
                    TriSelecteurFichiers.class);
        }
    }

    /**
     * Elargit la premiere colonne ("Nom") pour qu'elle occupe la largeur de la vue laissee
     * libre par les autres colonnes.
     */
    private static void ajusterColonneNom(final JTable table) {
        final Container parent = table.getParent();
        final TableColumnModel colonnes = table.getColumnModel();
        if (!(parent instanceof JViewport) || colonnes.getColumnCount() == 0) {
            return;
        }
        final int largeurVue = parent.getWidth();
        // The width is 0 before layout, and then nothing is changed.
        if (largeurVue <= 0) {
            return;
        }
        int autres = 0;
        for (int i = 1; i < colonnes.getColumnCount(); i++) {
            autres += colonnes.getColumn(i).getPreferredWidth();
        }
        final TableColumn nom = colonnes.getColumn(0);
        // The column is only ever widened, never narrowed.
        if (largeurVue - autres > nom.getPreferredWidth()) {
            nom.setPreferredWidth(largeurVue - autres);
        }
    }

    /**
     * Depth-first search returning the first JTable found, or null.
     */
    private static JTable trouverTable(final Container conteneur) {
        for (final Component composant : conteneur.getComponents()) {
            if (composant instanceof JTable) {
                return (JTable) composant;
            }
            if (composant instanceof Container) {
                final JTable resultat = trouverTable((Container) composant);
                if (resultat != null) {
                    return resultat;
                }
            }
        }
        return null;
    }
}
