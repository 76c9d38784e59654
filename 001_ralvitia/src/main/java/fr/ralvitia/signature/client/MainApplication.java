package fr.ralvitia.signature.client;

import fr.ralvitia.signature.logging.LogManager;
import fr.ralvitia.signature.logging.LoggerFactory;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JFrame;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONException;
import org.json.JSONObject;

public class MainApplication extends JFrame implements WindowListener, ActionListener {


	private static final long serialVersionUID = 1L;
	public static final String version = "5.0.0";
    public static final String NOM_LOGGER = "IntelSign";


    public static void main(String[] args) {
        System.out.println("-------------  debut Main   -------------------");
        // detecter proxy
        ProxyDetector.getProxy();
        String[] params = args[args.length-1].replace("intelSign:", "").split("#");
        MainApplication myApp = new MainApplication(NOM_LOGGER, params);
        myApp.setSize(800, 600);
        myApp.setVisible(false);
        System.out.println("-------------  fin Main   -------------------");

    }

    public MainApplication(String title, String[] params) {
        super(title);
        LoggerFactory.setNomLogger(NOM_LOGGER);
        LogManager.getInstance().afficherMessageInfo("-------------  debut Main   -------------------", this.getClass());

        if (params[0].contains("srvCrypto")) {
            this.mainServCrypto(params);
        } else if (params[0].contains("generationBiCles")) {
        	try {
    			String data = new String(Base64.decodeBase64(params[1].getBytes()));
    			JSONObject json = new JSONObject(data);
    			
    			//Generation de la bi-cle
    			MpeX509CertificateGenerator signedCertificate = new MpeX509CertificateGenerator(json);
    			signedCertificate.createCertificate();
    			//Installation dans le magasin des certificats Windows
    			signedCertificate.saveCertificate();
    			//envoi du certificat au serveur NodeJs
    			signedCertificate.sendCertificate();
    			
    		} catch (X509GeneratorException e) {
    			LogManager.getInstance().afficherMessageErreur(e.getMessage(), this.getClass());
    		} catch (JSONException e) {
    			e.printStackTrace();
    			LogManager.getInstance().afficherMessageErreur(e.getMessage(), this.getClass());
    		} catch (X509InstallationException e) {
				e.printStackTrace();
				LogManager.getInstance().afficherMessageErreur(e.getMessage(), this.getClass());
			} catch (Exception e) {
    			LogManager.getInstance().afficherMessageErreur(e.getMessage(), this.getClass());
			}			        	
        } else {
            MpeOutilCrypto window = new MpeOutilCrypto(params);
        }

        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent we) {
                System.exit(0);
            }
        });
    }

    /**
     * Methode utilisée pour la signature via le serveur crypto
     *
     * @param params
     */
    public void mainServCrypto(String[] params) {
        if (params[0].contains("srvCryptoSignature")) {
            String jeton = params[1];
            String url = params[2];
            System.out.println("-------------   jeton                             :    ------------------->>  " + jeton);
            System.out.println("-------------   url                               :    ------------------->>  " + url);
            try {
                System.out.println("-----   Serveur Crypto Signature => invoke methode :  SignatureServeurCrypto.processSign()   -------> ");
                SignatureServeurCrypto signatureCrypto = new SignatureServeurCrypto(url, jeton);
                signatureCrypto.processSign();
            } catch (Exception e) {
                System.out.println("-------------   Erreur 3 r\u00c3\u00a9cup\u00c3\u00a9ration Jeton   ------------------> " + jeton);
                e.printStackTrace();
            }
        }

    }


    public void windowOpened(WindowEvent e) {
    }

    public void windowActivated(WindowEvent e) {
    }

    public void windowIconified(WindowEvent e) {
    }

    public void windowDeiconified(WindowEvent e) {
    }

    public void windowDeactivated(WindowEvent e) {
    }

    public void windowClosed(WindowEvent e) {
    }

    public void windowClosing(WindowEvent e) {
    }

    public void actionPerformed(ActionEvent e) {
    }


}
