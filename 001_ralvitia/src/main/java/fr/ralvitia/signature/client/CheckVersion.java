/*
 * Compares the version the platform requires, read from the JSON parameters in init, with the
 * running tool's MainApplication.version and shows the outcome in an HTML dialog styled after a
 * default label's font. initialiserGui relies on versionRequise and url having been filled in by
 * init. On a mismatch the dialog carries a link that opens the download URL in the system browser,
 * and nothing else follows. On a match the dialog is shown and then appellerServeur passes the
 * result method name to appellerSrv.
 */
package fr.ralvitia.signature.client;

import fr.ralvitia.signature.logging.LogManager;

import java.awt.Desktop;
import java.awt.Font;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckVersion extends AbstractClientApplet {

    /**
     * Keys that init looks up in params: the download link and the version the platform expects.
     */
    protected static final String PARAM_URL_TELECHARGEMENT = "urlTelechargement";
    protected static final String PARAM_VERSION = "version";
    /**
     * Read by init but assigned in this class only through setParams, so it has to hold a value
     * before init runs.
     */
    private JSONObject params;
    private String versionRequise;
    private String url;
    private static final long serialVersionUID = 3135333028474386784L;

    public CheckVersion(final JSONObject json) {
        super(json);
    }


    @Override
    public void init() {
        super.init();

        try {
            // A missing version key throws before the URL is read, so both fields can stay null
            // after the catch below logs the error.
            versionRequise = params.getString(PARAM_VERSION);
            url = params.getString(PARAM_URL_TELECHARGEMENT);
        } catch (JSONException ex) {
            LogManager.getInstance().afficherMessageErreur("-------------  Une erreur est survenue lors de l'initialisation des attributs de CheckVersion  ------------------",getClass());
            ex.printStackTrace();
        }
    }

    @Override
    protected void initialiserGui() throws Throwable {


        LogManager.getInstance().afficherMessageInfo("-------------  debut methode : Check version  -------------------", getClass());
        String versionApp = MainApplication.version;

        LogManager.getInstance().afficherMessageInfo(new StringBuilder("-------------  version compatible avec PF MPE : ").append(versionRequise).toString(), getClass());
        LogManager.getInstance().afficherMessageInfo(new StringBuilder("-------------  version de l'outil de Signature/Chiffrement : ").append(versionApp).toString(), getClass());

        // The comparison is plain text, not numeric. "1.2.0" against "1.2.0" matches, but "1.2.1"
        // against "1.2.0" is treated as incompatible even though it is newer.
        if (!versionRequise.equalsIgnoreCase(versionApp)) {

            // The label is created only to borrow the look-and-feel's default font and background,
            // so the HTML pane reads like ordinary dialog text.
            final JLabel label = new JLabel();
            final Font font = label.getFont();

            // create some css from the label's font
            final StringBuffer style = new StringBuffer(
                    new StringBuilder("font-family:").append(font.getFamily()).append(";").toString());
            style.append(
                    new StringBuilder("font-weight:").append(font.isBold() ? "bold" : "normal").append(";").toString());
            // With a plain 12-point Dialog font the style ends up as
            // font-family:Dialog;font-weight:normal;font-size:12pt;
            style.append(new StringBuilder("font-size:").append(font.getSize()).append("pt;").toString());

            // html content
            final JEditorPane ep = new JEditorPane("text/html",
                    new StringBuilder("<html><body style=\"").append(style).append("\">")
                            .append(
                                    "La version de l'outil de signature n'est pas compatible avec la platforme, merci de Télécharger la dernière version <a href=\"")
                            .append(url).append("\">ici</a>").append("</body></html>").toString());

            // handle link events
            ep.addHyperlinkListener(new HyperlinkListener() {
                @Override
                public void hyperlinkUpdate(final HyperlinkEvent e) {
                    try {
                        // Only clicks (ACTIVATED) open the browser; hover enter and exit events
                        // are ignored.
                        if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
                            Desktop.getDesktop().browse(new URI(e.getURL().toString()));
                        }
                    } catch (IOException ex) {
                        // A browse or URI failure is only logged; the dialog stays open.
                        LogManager.getInstance().afficherMessageErreur("-------------  Une erreur est survenue lors de la verification de la version de l'outil de signature  ------------------",getClass());
                        ex.printStackTrace();
                    } catch (URISyntaxException ex) {
                        LogManager.getInstance().afficherMessageErreur("-------------  Une erreur est survenue lors de la verification de la version de l'outil de signature  ------------------",getClass());
                        ex.printStackTrace();
                    }
                }
            });
            // A JEditorPane fires hyperlink events only when it is not editable, so without this
            // the link would not react.
            ep.setEditable(false);
            // Matching the label background keeps the pane from showing as a white text box inside
            // the option pane.
            ep.setBackground(label.getBackground());

            // show
            JOptionPane.showMessageDialog(null, ep);
        } else {
            final JLabel label = new JLabel();
            final Font font = label.getFont();

            // create some css from the label's font
            final StringBuffer style = new StringBuffer(
                    new StringBuilder("font-family:").append(font.getFamily()).append(";").toString());
            style.append(
                    new StringBuilder("font-weight:").append(font.isBold() ? "bold" : "normal").append(";").toString());
            style.append(new StringBuilder("font-size:").append(font.getSize()).append("pt;").toString());

            // html content
            final JEditorPane ep = new JEditorPane("text/html",
                    new StringBuilder("<html><body style=\"").append(style).append("\">")
                            .append(
                                    "La version de l'outil de signature est compatible avec la platforme").append("</body></html>").toString());
            ep.setEditable(false);
            ep.setBackground(label.getBackground());

            // show
            JOptionPane.showMessageDialog(null, ep);
            // showMessageDialog is modal, so this log and the server call run only after the user
            // closes the compatibility dialog.
            LogManager.getInstance().afficherMessageInfo("-------------  Check version \"OK\" -------------------", getClass());
            appellerServeur();
        }
    }

    /**
     * Sends the name of the inherited result JavaScript method to appellerSrv. A JSONException is
     * logged and swallowed, so callers always return normally.
     */
    protected void appellerServeur() {

        LogManager.getInstance().afficherMessageInfo(
                " ------------  Debut appellerServeur ---------------", getClass());
        try {
            final JSONObject jsonObject = new JSONObject();
            // methodeJavascriptRenvoiResultat is inherited from the parent applet class, not set
            // here.
            jsonObject.put("methodeJavascriptRenvoiResultat", methodeJavascriptRenvoiResultat);
            // token et hashToken sont ajoutés par appelerServeurNodeJs, après la trace des paramètres
            appellerSrv(true, jsonObject);
        } catch (JSONException e) {
            LogManager.getInstance().afficherMessageInfo("Une Erreur est survenue lors de la creation du jsonObject",
                    getClass());
            e.printStackTrace();
        }

        LogManager.getInstance().afficherMessageInfo(" ------------  Fin appellerServeur ---------------",
                getClass());

    }

    public JSONObject getParams() {
        return params;
    }

    /**
     * init reads its version and download URL keys from the object given here.
     */
    public void setParams(JSONObject p) {
        this.params = p;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getVersionRequise() {
        return versionRequise;
    }

    public void setVersionRequise(String versionRequise) {
        this.versionRequise = versionRequise;
    }
}
