/*
 * Wraps a request and, at construction, builds one unmodifiable parameter map from two sources:
 * first the wrapped request's own parameters, then each named form field of the multipart body,
 * appended under its name in body order. The whole body is read into memory and split at the
 * boundary taken from the Content-Type. All four parameter getters read only that map.
 */
package org.obredor.atlaskerb;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.io.IOUtils;

/**
 * A multipart/form-data post whose form fields are read as request parameters, next to the
 * parameters of the query string. File parts (those with a filename) are not parameters.
 */
public class MultipartHttpRequest extends HttpServletRequestWrapper {

    /**
     * The boundary may be quoted (group 1) or bare up to a semicolon or space (group 2), so both
     * boundary="ab" and boundary=ab give ab.
     */
    private static final Pattern BOUNDARY = Pattern.compile("boundary=(?:\"([^\"]+)\"|([^;\\s]+))", Pattern.CASE_INSENSITIVE);
    /**
     * MULTILINE lets ^ match each header line, and name= must follow a semicolon, so the name
     * inside filename= is not taken for it.
     */
    private static final Pattern NAME = Pattern.compile("^content-disposition:.*?;\\s*name=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    /**
     * A part with a filename is a file and is skipped even when it also has a name.
     */
    private static final Pattern FILENAME = Pattern.compile("^content-disposition:.*?;\\s*filename=\"", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    private static final byte[] HEADER_END = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);

    /**
     * Query-string values come before body values of the same name.
     */
    private final Map<String, String[]> parameters;

    public MultipartHttpRequest(HttpServletRequest request) throws IOException {
        super(request);
        Map<String, List<String>> values = new LinkedHashMap<>();
        request.getParameterMap().forEach((name, vals) -> values.computeIfAbsent(name, n -> new ArrayList<>()).addAll(Arrays.asList(vals)));

        Charset charset = request.getCharacterEncoding() == null ? StandardCharsets.UTF_8 : Charset.forName(request.getCharacterEncoding());
        // String.valueOf turns a missing content type into "null", which has no boundary, so only
        // the query parameters remain.
        Matcher boundary = BOUNDARY.matcher(String.valueOf(request.getContentType()));
        if (boundary.find()) {
            byte[] body = IOUtils.toByteArray(request.getInputStream());
            // The delimiter between parts is CRLF, two dashes and the boundary; ISO-8859-1 gives
            // one byte per character.
            byte[] delimiter = ("\r\n--" + (boundary.group(1) != null ? boundary.group(1) : boundary.group(2))).getBytes(StandardCharsets.ISO_8859_1);
            // The first delimiter has no line break before it.
            int start = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
            // For body "--b\r\nheaders\r\n\r\n1\r\n--b--", start is 0 and partStart is 3, the CRLF
            // that the trim on the headers removes.
            int partStart = start < 0 ? -1 : start + delimiter.length - 2;
            // A delimiter followed by "--" closes the body.
            while (partStart >= 0 && partStart + 2 <= body.length && !(body[partStart] == '-' && body[partStart + 1] == '-')) {
                int headersEnd = indexOf(body, HEADER_END, partStart);
                // The CRLF before the next delimiter belongs to the delimiter, so the content "1"
                // carries no line break.
                int next = headersEnd < 0 ? -1 : indexOf(body, delimiter, headersEnd + HEADER_END.length);
                if (next < 0) {
                    // A part with no blank line or no following delimiter ends the parsing, and
                    // the fields already read are kept.
                    break;
                }
                // Headers are decoded as UTF-8, while contents use the request's charset, which is
                // UTF-8 when none is given.
                String headers = new String(body, partStart, headersEnd - partStart, StandardCharsets.UTF_8).trim();
                Matcher name = NAME.matcher(headers);
                if (name.find() && !FILENAME.matcher(headers).find()) {
                    int contentStart = headersEnd + HEADER_END.length;
                    values.computeIfAbsent(name.group(1), n -> new ArrayList<>())
                            .add(new String(body, contentStart, next - contentStart, charset));
                }
                // The next two bytes are CRLF for another part, or "--" for the end.
                partStart = next + delimiter.length;
            }
        }

        Map<String, String[]> parameters = new LinkedHashMap<>();
        values.forEach((name, vals) -> parameters.put(name, vals.toArray(new String[0])));
        this.parameters = Collections.unmodifiableMap(parameters);
    }

    /**
     * This is a plain byte search that returns the first match at or after from, or -1; a negative
     * from counts as 0.
     */
    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    @Override
    public String getParameter(String name) {
        String[] vals = parameters.get(name);
        // Only the first value is returned, or null when the name is unknown.
        return vals == null || vals.length == 0 ? null : vals[0];
    }

    @Override
    public String[] getParameterValues(String name) {
        return parameters.get(name);
    }

    @Override
    public Map<String, String[]> getParameterMap() {
        return parameters;
    }

    @Override
    public Enumeration<String> getParameterNames() {
        return Collections.enumeration(parameters.keySet());
    }
}
