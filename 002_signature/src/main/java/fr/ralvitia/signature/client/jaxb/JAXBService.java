package fr.ralvitia.signature.client.jaxb;

import fr.ralvitia.commun.exception.RalvitiaRuntimeException;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

/**
 * Passage entre un texte XML et les objets JAXB d'un paquetage (le chemin de contexte : un
 * paquetage qui contient une ObjectFactory). Les contextes, coûteux à construire et sûrs entre
 * threads, sont gardés par chemin ; marshaller et unmarshaller sont créés à chaque appel.
 * Toute erreur remonte en {@link RalvitiaRuntimeException}.
 */
public final class JAXBService {

    private static final JAXBService INSTANCE = new JAXBService();

    private final Map<String, JAXBContext> contextes = new ConcurrentHashMap<String, JAXBContext>();

    private JAXBService() {
    }

    public static JAXBService instance() {
        return INSTANCE;
    }

    /**
     * Lit le XML donné. Le texte est déjà décodé : l'encodage n'intervient pas dans la lecture.
     *
     * @return l'objet racine, ou un JAXBElement quand la classe de la racine n'a pas
     *         d'@XmlRootElement
     */
    public Object getAsObject(String xml, String contextPath, String encoding) {
        try {
            return getContexte(contextPath).createUnmarshaller().unmarshal(new StringReader(xml));
        } catch (JAXBException e) {
            throw new RalvitiaRuntimeException("Lecture XML impossible (contexte " + contextPath + ") : " + decrire(e), e);
        }
    }

    /**
     * Ecrit l'objet en XML sur une ligne. L'encodage est celui que nomme la déclaration XML ; les
     * caractères qu'il ne peut pas représenter sont écrits en références numériques (&amp;#...;).
     */
    public String getAsString(Object jaxbRoot, String contextPath, String encoding) {
        try {
            Marshaller marshaller = getContexte(contextPath).createMarshaller();
            if (encoding != null) {
                marshaller.setProperty(Marshaller.JAXB_ENCODING, encoding);
            }
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.FALSE);
            StringWriter ecrivain = new StringWriter();
            marshaller.marshal(jaxbRoot, ecrivain);
            return ecrivain.toString();
        } catch (JAXBException e) {
            throw new RalvitiaRuntimeException("Ecriture XML impossible (contexte " + contextPath + ") : " + decrire(e), e);
        }
    }

    private JAXBContext getContexte(String contextPath) throws JAXBException {
        JAXBContext contexte = contextes.get(contextPath);
        if (contexte == null) {
            // Chargeur de cette classe plutôt que celui du thread : les appels arrivent aussi des
            // threads de socket.io et de Swing.
            contexte = JAXBContext.newInstance(contextPath, JAXBService.class.getClassLoader());
            contextes.put(contextPath, contexte);
        }
        return contexte;
    }

    /**
     * Les exceptions de JAXB portent souvent leur message sur l'exception liée seulement.
     */
    private static String decrire(Exception e) {
        if (e.getMessage() == null && e instanceof JAXBException && ((JAXBException) e).getLinkedException() != null) {
            return ((JAXBException) e).getLinkedException().getMessage();
        }
        return e.getMessage();
    }
}
