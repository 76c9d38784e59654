package fr.ralvitia.signature.client.xml.annonce;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Classe Java pour anonymous complex type.
 *
 * <p>
 * Le fragment de schéma spécifie le contenu contenu dans cette classe.
 *
 * <pre>
 * &lt;complexType&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element ref="{}ReponseAnnonce" maxOccurs="unbounded"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "reponseAnnonce"
})
@XmlRootElement(name = "ReponsesAnnonce")
public class ReponsesAnnonce {

    // The list holds ReponseAnnonceType while each entry is written as a ReponseAnnonce element.
    // The schema requires at least one.
    @XmlElement(name = "ReponseAnnonce", required = true)
    protected List<ReponseAnnonceType> reponseAnnonce;

    /**
     * Gets the value of the reponseAnnonce property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the reponseAnnonce property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getReponseAnnonce().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ReponseAnnonceType }
     *
     *
     */
    public List<ReponseAnnonceType> getReponseAnnonce() {
        // Created lazily so the getter never returns null. A document without entries gives an
        // empty list, and callers change this live list directly.
        if (reponseAnnonce == null) {
            reponseAnnonce = new ArrayList<ReponseAnnonceType>();
        }
        return this.reponseAnnonce;
    }

}
