package fr.ralvitia.signature.xml.pkcs11;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Classe Java pour pkcs11LibType complex type : un fabricant du catalogue PKCS#11 et ses
 * bibliothèques.
 * 
 * <pre>
 * &lt;complexType name="pkcs11LibType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="libs" type="{}libsType"/>
 *       &lt;/sequence>
 *       &lt;attribute name="fabricant" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "pkcs11LibType", propOrder = {
    "libs"
})
public class Pkcs11LibType {

    @XmlElement(required = true)
    protected LibsType libs;
    @XmlAttribute
    protected String fabricant;

    public LibsType getLibs() {
        return libs;
    }

    public String getFabricant() {
        return fabricant;
    }

}
