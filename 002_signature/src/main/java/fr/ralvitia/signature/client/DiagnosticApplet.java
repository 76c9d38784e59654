/*
 * Collects a snapshot of the workstation as soon as init has run: init calls executer right after
 * the parent's initialisation. initialiserGui gathers system, Java, certificate store and tool
 * details into one JSON object. It logs that object, then passes the same object to appellerSrv
 * with true.
 */
package fr.ralvitia.signature.client;

import fr.ralvitia.signature.client.KSP.MagasinHandlerKSP;
import fr.ralvitia.signature.client.MacOS.MagasinHandlerMacOS;
import fr.ralvitia.signature.commun.securite.provider.TypeOs;
import fr.ralvitia.signature.commun.util.Util;
import fr.ralvitia.signature.logging.LogManager;

import org.json.JSONObject;

/**
 * Diagnostic du poste (action testerConfiguration) : système, Java, magasin de certificats et
 * version de l'outil, envoyés à la page en un seul résultat.
 */
public class DiagnosticApplet extends AbstractClientApplet {

    private static final long serialVersionUID = 1L;

    public DiagnosticApplet(JSONObject json) {
        super(json);
    }

    /**
     * Lance le diagnostic dès l'initialisation.
     */
    @Override
    public void init() {
        super.init();
        // The diagnostic starts straight away, without waiting for any further call from the page.
        executer();
    }

    @Override
    protected void initialiserGui() throws Throwable {
        JSONObject diagnostic = new JSONObject();
        // The callback name obtained during init travels inside the result itself.
        diagnostic.put("methodeJavascriptRenvoiResultat", methodeJavascriptRenvoiResultat);
        diagnostic.put("versionOutil", MainApplication.version);
        diagnostic.put("systeme", System.getProperty("os.name") + " " + System.getProperty("os.version"));
        diagnostic.put("versionJava", System.getProperty("java.version"));
        // The compatibility flag is the result of Util.verifierJavaVersion with 16.
        diagnostic.put("javaCompatible", Util.verifierJavaVersion(16));
        diagnostic.put("magasin", Util.determinerProvider().name());
        // The store details come from the KSP handler on Windows and the MacOS handler on macOS;
        // any other system gets an empty string.
        diagnostic.put("detailsMagasin", os == TypeOs.Windows ? MagasinHandlerKSP.getDiagnosticInfo()
                : os == TypeOs.MacOs ? MagasinHandlerMacOS.getDiagnosticInfo() : "");
        LogManager.getInstance().afficherMessageInfo("Diagnostic du poste : " + diagnostic, getClass());
        appellerSrv(true, diagnostic);
    }
}
