/*
 * Adds the visitor details to an anonymous comment by wrapping the incoming request, with the
 * isRest flag choosing which side of the request is changed. For a form post, getParameter,
 * getParameterValues and getParameterMap append the details each time they are called and leave
 * the stored parameters alone. For a REST call, getRestBody reads the wrapped body once, rewrites
 * its JSON and caches the bytes. getInputStream, getReader, getContentLength and
 * getCharacterEncoding then all describe those cached bytes. A null userdetails turns every
 * override into a plain pass-through.
 */
package org.obredor.atlaskerb;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An anonymous comment on an issue, with the details of the visitor who wrote it (known from the
 * single sign-on) added below the comment text: the "comment" parameter of the form post, or the
 * "body" of the REST call's JSON. Without details the request is left as it is.
 */
public class UserdetailsInCommentRequestWrapper extends HttpServletRequestWrapper {
    private static final String COMMENT_PARAMETER = "comment";
    private static final String REST_BODY_FIELD = "body";

    /**
     * Null means the request is passed on unchanged.
     */
    private final String userdetails;
    /**
     * True selects the JSON body, false the form parameters; the other side is never touched.
     */
    private final boolean isRest;
    /**
     * Null until the first body access, then shared by every body accessor, so the wrapped stream
     * is consumed only once.
     */
    private byte[] restBody;

    public UserdetailsInCommentRequestWrapper(HttpServletRequest request, String userdetails, boolean isRest) {
        super(request);
        this.userdetails = userdetails;
        this.isRest = isRest;
    }

    private String withUserdetails(String comment) {
        // For example, comment "Hi" with details "d" gives "Hi\n\nComment by: d".
        return comment + "\n\n" + "Comment by: " + userdetails;
    }

    private boolean changesForm() {
        return userdetails != null && !isRest;
    }

    private boolean changesRestBody() {
        return userdetails != null && isRest;
    }

    @Override
    public String getParameter(String name) {
        String value = super.getParameter(name);
        // A missing comment stays null, so an absent parameter never turns into text.
        return changesForm() && COMMENT_PARAMETER.equals(name) && value != null ? withUserdetails(value) : value;
    }

    @Override
    public String[] getParameterValues(String name) {
        String[] values = super.getParameterValues(name);
        if (changesForm() && COMMENT_PARAMETER.equals(name) && values != null) {
            // Each value of a repeated comment parameter gets its own copy of the details.
            return Arrays.stream(values).map(this::withUserdetails).toArray(String[]::new);
        }
        return values;
    }

    @Override
    public Map<String, String[]> getParameterMap() {
        Map<String, String[]> parameters = super.getParameterMap();
        if (!changesForm() || !parameters.containsKey(COMMENT_PARAMETER)) {
            return parameters;
        }
        // Changes a copy, so the wrapped request's map stays as it was.
        Map<String, String[]> changed = new HashMap<>(parameters);
        // Goes through getParameterValues so the map and the single-value accessors always agree.
        changed.put(COMMENT_PARAMETER, getParameterValues(COMMENT_PARAMETER));
        return changed;
    }

    @Override
    public ServletInputStream getInputStream() throws IOException {
        if (!changesRestBody()) {
            return super.getInputStream();
        }
        // A fresh stream over the cached bytes on each call, so the body can be read more than
        // once.
        ByteArrayInputStream in = new ByteArrayInputStream(getRestBody());
        return new ServletInputStream() {
            @Override
            public boolean isFinished() {
                return in.available() == 0;
            }

            @Override
            public boolean isReady() {
                // All the data is already in memory, so reads never block.
                return true;
            }

            @Override
            public void setReadListener(ReadListener readListener) {
                try {
                    // All data is present, so the listener is told at once that data is available
                    // and that reading is done.
                    readListener.onDataAvailable();
                    readListener.onAllDataRead();
                } catch (IOException e) {
                    readListener.onError(e);
                }
            }

            @Override
            public int read() {
                // Returns -1 at the end, as ByteArrayInputStream does.
                return in.read();
            }
        };
    }

    @Override
    public BufferedReader getReader() throws IOException {
        if (!changesRestBody()) {
            return super.getReader();
        }
        // The cached bytes are always UTF-8 (see getRestBody), whatever encoding the client sent.
        return new BufferedReader(new InputStreamReader(getInputStream(), StandardCharsets.UTF_8));
    }

    @Override
    public int getContentLength() {
        if (!changesRestBody()) {
            return super.getContentLength();
        }
        try {
            // The length of the rewritten bytes, which is longer than the client's original once
            // the details are added; -1 if the body could not be read.
            return getRestBody().length;
        } catch (IOException e) {
            return -1;
        }
    }

    @Override
    public long getContentLengthLong() {
        return getContentLength();
    }

    @Override
    public String getCharacterEncoding() {
        // Matches the UTF-8 encoding of the cached bytes rather than the client's declared one.
        return changesRestBody() ? StandardCharsets.UTF_8.name() : super.getCharacterEncoding();
    }

    /**
     * The JSON body with the details added to its "body" text; a body that is no JSON object, or
     * has no text, passes unchanged.
     */
    private byte[] getRestBody() throws IOException {
        if (restBody == null) {
            // The original text is decoded with the request's declared encoding, or UTF-8 when it
            // declares none.
            String encoding = super.getCharacterEncoding() == null ? StandardCharsets.UTF_8.name() : super.getCharacterEncoding();
            String original = IOUtils.toString(super.getInputStream(), encoding);
            String changed = original;
            try {
                JSONObject json = new JSONObject(original);
                // Only a string "body" is changed; a missing field or one holding a number keeps
                // the original text byte for byte, since changed stays as original.
                if (json.opt(REST_BODY_FIELD) instanceof String) {
                    json.put(REST_BODY_FIELD, withUserdetails(json.getString(REST_BODY_FIELD)));
                    changed = json.toString();
                }
            } catch (JSONException e) {
                // not a JSON object: passes unchanged
            }
            // Re-encoded as UTF-8 in every case, which is why getCharacterEncoding reports UTF-8.
            restBody = changed.getBytes(StandardCharsets.UTF_8);
        }
        return restBody;
    }
}
