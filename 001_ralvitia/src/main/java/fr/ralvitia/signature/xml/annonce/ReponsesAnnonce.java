package fr.ralvitia.signature.xml.annonce;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}ReponseAnnonce" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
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

    // The list is typed with the base class, so it accepts ReponseAnnonce instances as well as
    // plain ReponseAnnonceType entries. Each entry is written under the ReponseAnnonce element
    // name.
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
        // The list is created on first access, so this getter never returns null. Entries added to
        // the returned list go straight into this object.
        if (reponseAnnonce == null) {
            reponseAnnonce = new ArrayList<ReponseAnnonceType>();
        }
        return this.reponseAnnonce;
    }

}
