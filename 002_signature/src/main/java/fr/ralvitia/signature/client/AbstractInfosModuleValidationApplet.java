package fr.ralvitia.signature.client;

import org.json.JSONObject;

/**
 * Base des traitements qui signent avec le certificat choisi et passent par le module de
 * validation : l'origine de la demande (plateforme, organisme, élément, contexte métier) lui est
 * transmise avec chaque signature.
 */
public abstract class AbstractInfosModuleValidationApplet extends AbstractCertificatApplet {

    private static final long serialVersionUID = 1L;

    protected String originePlateforme;

    protected String origineOrganisme;

    protected String origineItem;

    protected String origineContexteMetier;

    /** Alias du certificat à utiliser sans passer par le choix de l'utilisateur. */
    protected String aliasSearched;

    public AbstractInfosModuleValidationApplet(JSONObject json) {
        super(json);
    }

    @Override
    public void init() {
        super.init();
        originePlateforme = getParameterAvecMessage("originePlateforme");
        origineOrganisme = getParameterAvecMessage("origineOrganisme");
        origineItem = getParameterAvecMessage("origineItem");
        origineContexteMetier = getParameterAvecMessage("origineContexteMetier");
    }
}
