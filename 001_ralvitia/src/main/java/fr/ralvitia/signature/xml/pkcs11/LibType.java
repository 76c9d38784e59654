package fr.ralvitia.signature.xml.pkcs11;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * <p>Classe Java pour libType complex type.
 * 
 * <p>Le fragment de schéma suivant indique le contenu attendu figurant dans cette classe.
 * 
 * <pre>
 * &lt;complexType name="libType">
 *   &lt;simpleContent>
 *     &lt;extension base="&lt;http://www.w3.org/2001/XMLSchema>string">
 *       &lt;attribute name="chemin" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="information" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/extension>
 *   &lt;/simpleContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "libType", propOrder = {
    "value"
})
public class LibType {

    // @XmlValue binds the element's text content. JAXB allows that only while every other field is
    // an attribute, so adding an element field here breaks the binding.
    @XmlValue
    protected String value;
    // chemin is mandatory in the schema, but the setter does not check it, so a null value is only
    // caught by schema validation.
    @XmlAttribute(required = true)
    protected String chemin;
    // information is optional and stays null when the attribute is absent.
    @XmlAttribute
    protected String information;

    /**
     * Obtient la valeur de la propriété value.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getValue() {
        return value;
    }

    /**
     * Définit la valeur de la propriété value.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Obtient la valeur de la propriété chemin.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getChemin() {
        return chemin;
    }

    /**
     * Définit la valeur de la propriété chemin.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setChemin(String value) {
        this.chemin = value;
    }

    /**
     * Obtient la valeur de la propriété information.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getInformation() {
        return information;
    }

    /**
     * Définit la valeur de la propriété information.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setInformation(String value) {
        this.information = value;
    }

}
