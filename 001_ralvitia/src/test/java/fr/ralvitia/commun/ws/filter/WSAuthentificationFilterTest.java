/*
 * Runs the authentication filter in an embedded Jetty server, in front of a servlet that counts
 * the requests it serves. Each test sends GET requests with credentials in an Authorization
 * header, in login and motpasse query parameters, or in both. It then checks the status code and
 * the counter: a 200 plus an increment shows the request reached the servlet, and an unchanged
 * counter shows a refusal stopped it in the filter.
 */
package fr.ralvitia.commun.ws.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Le filtre dans un conteneur de servlets, comme l'application appelante l'enregistre.
 */
class WSAuthentificationFilterTest {

    /** Ce que fournit l'application appelante : la vérification des identifiants. */
    public static class FiltreApplication extends WSAuthentificationFilter {
        @Override
        public boolean login(String login, String pwd) {
            // The password contains a colon, so the tests expect the header value to be split only
            // at its first colon.
            return "agent".equals(login) && "s3cr:et".equals(pwd);
        }
    }

    private static Server serveur;
    /**
     * Shared by all tests and never reset, so each test compares against the value it read at its
     * own start.
     */
    private static int appels;

    @BeforeAll
    static void demarrer() throws Exception {
        // Port 0 lets the system choose a free port, which getURI reports back when requests are
        // built.
        serveur = new Server(0);
        ServletContextHandler contexte = new ServletContextHandler();
        contexte.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws java.io.IOException {
                appels++;
                resp.getWriter().write("ok");
            }
        }), "/ws/*");
        contexte.addFilter(new FilterHolder(FiltreApplication.class), "/ws/*", EnumSet.of(DispatcherType.REQUEST));
        serveur.setHandler(contexte);
        serveur.start();
    }

    @AfterAll
    static void arreter() throws Exception {
        serveur.stop();
    }

    private int appeler(String requete, String autorisation) throws Exception {
        HttpURLConnection connexion = (HttpURLConnection) new URL(serveur.getURI().resolve("/ws/service" + requete).toURL().toString()).openConnection();
        if (autorisation != null) {
            // The credentials are Base64-encoded without the "Basic " prefix; the last test sends
            // the standard prefixed form.
            connexion.setRequestProperty("Authorization", Base64.getEncoder().encodeToString(autorisation.getBytes(StandardCharsets.UTF_8)));
        }
        return connexion.getResponseCode();
    }

    @Test
    void laRequeteAuthentifieeAtteintLeService() throws Exception {
        int avant = appels;
        assertEquals(200, appeler("", "agent:s3cr:et"));
        // %3A is an encoded colon, so the parameter decodes to the same password as the one sent
        // in the header.
        assertEquals(200, appeler("?login=agent&motpasse=s3cr%3Aet", null));
        // sans ":" l'en-tête est ignoré au profit des paramètres
        assertEquals(200, appeler("?login=agent&motpasse=s3cr%3Aet", "agent"));
        assertEquals(avant + 3, appels);
    }

    @Test
    void laRequeteRefuseeNePassePasLaChaine() throws Exception {
        int avant = appels;
        assertEquals(401, appeler("", "agent:faux"));
        // A login without a password, or no credentials at all, must be answered with 401.
        assertEquals(401, appeler("?login=agent", null));
        assertEquals(401, appeler("", null));
        assertEquals(avant, appels);
    }

    @Test
    void lEnTeteBasicStandardEstReconnu() throws Exception {
        HttpURLConnection connexion = (HttpURLConnection) serveur.getURI().resolve("/ws/service").toURL().openConnection();
        connexion.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("agent:s3cr:et".getBytes(StandardCharsets.UTF_8)));
        assertEquals(200, connexion.getResponseCode());
    }
}
