package org.obredor.atlaskerb.hostapp;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Wraps the response of a request that passes on to the product without a login (REST calls,
 * anonymous comments). It remembers the status the product answers with, also one given through
 * sendError or sendRedirect, and, when asked to, offers Kerberos to the client on a 401 answer by
 * adding "WWW-Authenticate: Negotiate" unless the product already offers it.
 */
public class StatusPreservableHeaderAwareResponse extends HttpServletResponseWrapper {
    private static final String WWW_AUTHENTICATE = "WWW-Authenticate";
    private static final String NEGOTIATE = "Negotiate";

    private final boolean offerNegotiate;
    private int status = SC_OK;

    public StatusPreservableHeaderAwareResponse(HttpServletResponse response) {
        this(response, true);
    }

    public StatusPreservableHeaderAwareResponse(HttpServletResponse response, boolean offerNegotiate) {
        super(response);
        this.offerNegotiate = offerNegotiate;
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public void setStatus(int sc) {
        status = sc;
        offerNegotiateIfUnauthorized();
        super.setStatus(sc);
    }

    @Override
    public void sendError(int sc) throws IOException {
        status = sc;
        offerNegotiateIfUnauthorized();
        super.sendError(sc);
    }

    @Override
    public void sendError(int sc, String msg) throws IOException {
        status = sc;
        offerNegotiateIfUnauthorized();
        super.sendError(sc, msg);
    }

    @Override
    public void sendRedirect(String location) throws IOException {
        status = SC_FOUND;
        super.sendRedirect(location);
    }

    private void offerNegotiateIfUnauthorized() {
        if (offerNegotiate && status == SC_UNAUTHORIZED && !isCommitted()
                && getHeaders(WWW_AUTHENTICATE).stream().noneMatch(value -> value.startsWith(NEGOTIATE))) {
            addHeader(WWW_AUTHENTICATE, NEGOTIATE);
        }
    }
}
