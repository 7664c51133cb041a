package org.obredor.atlaskerb.hostapp;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Wraps the response of a request that passes on to the product without a login (REST calls,
 * anonymous comments), keeping the status the product answers with. When asked to, it offers
 * Kerberos to the client on a 401 answer by adding "WWW-Authenticate: Negotiate" unless the
 * product already offers it.
 */
public class StatusPreservableHeaderAwareResponse extends HttpServletResponseWrapper {
    private static final String WWW_AUTHENTICATE = "WWW-Authenticate";
    private static final String NEGOTIATE = "Negotiate";

    private final boolean offerNegotiate;

    public StatusPreservableHeaderAwareResponse(HttpServletResponse response) {
        this(response, true);
    }

    public StatusPreservableHeaderAwareResponse(HttpServletResponse response, boolean offerNegotiate) {
        super(response);
        this.offerNegotiate = offerNegotiate;
    }

    @Override
    public void setStatus(int sc) {
        offerNegotiateIfUnauthorized(sc);
        super.setStatus(sc);
    }

    @Override
    public void sendError(int sc) throws IOException {
        offerNegotiateIfUnauthorized(sc);
        super.sendError(sc);
    }

    @Override
    public void sendError(int sc, String msg) throws IOException {
        offerNegotiateIfUnauthorized(sc);
        super.sendError(sc, msg);
    }

    private void offerNegotiateIfUnauthorized(int sc) {
        if (offerNegotiate && sc == SC_UNAUTHORIZED && !isCommitted()
                && getHeaders(WWW_AUTHENTICATE).stream().noneMatch(value -> value.startsWith(NEGOTIATE))) {
            addHeader(WWW_AUTHENTICATE, NEGOTIATE);
        }
    }
}
