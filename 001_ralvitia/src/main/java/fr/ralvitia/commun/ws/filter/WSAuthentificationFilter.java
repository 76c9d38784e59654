/*
 * Authenticates each request from a login and password before it goes further down the filter
 * chain. doFilter reads the pair from the Authorization header through getHeaderContent, falls
 * back to request parameters when that yields nothing, and passes it to the abstract login method;
 * success continues the chain, anything else answers 401.
 */
package fr.ralvitia.commun.ws.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

import org.apache.commons.codec.binary.Base64;

public abstract class WSAuthentificationFilter implements Filter {

    private static final String PARAM_LOGIN = "login";
    private static final String PARAM_MOT_PASSE = "motpasse";
    private static final String AUTHORIZATION_HEADER = "Authorization";

    private static final String AUTHORIZATION_SEPARATOR = ":";

    @Override
    public void init(final FilterConfig filterConfig) throws ServletException {

    }

    @Override
    public void doFilter(final ServletRequest request,
            final ServletResponse response, final FilterChain chain)
            throws IOException, ServletException {

        // Null covers an absent or empty header and decoded text without a colon; each of these
        // falls back to the parameters.
        final String[] headerContent = getHeaderContent(request);
        String login = null;
        String pwd = null;
        if (headerContent != null) {
            login = headerContent[0];
            pwd = headerContent[1];
        } else {
            login = request.getParameter(PARAM_LOGIN);
            pwd = request.getParameter(PARAM_MOT_PASSE);
        }

        // A missing login or password answers 401 without calling login, and the chain is not
        // continued after sendError.
        if (login == null || pwd == null || !login(login, pwd))
            ((HttpServletResponse) response).sendError(Response.Status.UNAUTHORIZED.getStatusCode());
        else {
            chain.doFilter(request, response);
        }
    }

    /**
     * Called only with two non-null values; returning true lets the request through.
     */
    public abstract boolean login(String login, String pwd);

    private String[] getHeaderContent(final ServletRequest request) {
        final String authContent = ((HttpServletRequest) request)
                .getHeader(AUTHORIZATION_HEADER);

        if (authContent == null || authContent.isEmpty())
            return null;

        // Le schéma "Basic " de l'en-tête standard n'est pas décodé avec les identifiants
        final String decodeHeaderString = new String(Base64.decodeBase64(authContent
                .replaceFirst("(?i)^Basic\\s+", "").getBytes()));

        // Decoded text such as "bob:" still passes this check and yields a present but empty
        // password.
        if (decodeHeaderString.indexOf(AUTHORIZATION_SEPARATOR) < 0)
            return null;

        // only the first separator splits login from password
        return decodeHeaderString.split(AUTHORIZATION_SEPARATOR, 2);
    }

}
