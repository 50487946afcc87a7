/*
 * Implements the client on one OkHttpClient, making each call a synchronous HTTP request. Every
 * request starts in request(), which adds the Authorization header from the volatile field. Calls
 * that need only a success go through executeOk. list requires a 207 reply and turns its body into
 * DavResource objects through parseMultistatus, successfulProp, text and parseDate. exists maps
 * 404 to false. get leaves the response open for the caller's stream. Every IOException, including
 * failures built from the status, is rethrown unchanged through undeclared, so the interface
 * methods need no throws clause.
 */
package webdavimpl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import webdav.DavResource;
import webdav.WebDavClient;

/**
 * WebDAV over OkHttp: PROPFIND (Depth 1) parsed from the multistatus XML, GET, PUT, DELETE,
 * MKCOL and MOVE, each with basic auth when credentials are set.
 */
public class WebDavClientImpl implements WebDavClient {

    /**
     * The namespace URI used for every element lookup; because the parser is namespace-aware, the
     * prefix a server uses does not matter.
     */
    private static final String DAV = "DAV:";
    private static final MediaType XML = MediaType.parse("application/xml; charset=utf-8");
    /**
     * allprop asks for the server's default property set, which carries the displayname, dates,
     * length, etag and resourcetype that parseMultistatus reads.
     */
    private static final String PROPFIND_BODY = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<d:propfind xmlns:d=\"DAV:\"><d:allprop/></d:propfind>";

    /**
     * One client per instance, so its connections are reused across calls. The read and write
     * timeouts limit each wait for data, not the whole transfer.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build();

    /**
     * volatile so credentials set on one thread are seen by requests built on another; request()
     * reads it once, so each request uses one consistent value.
     */
    private volatile String authorization;

    @Override
    public void setCredentials(String username, String password) {
        // A null password is sent as an empty one, and a null username clears the header for later
        // requests.
        authorization = username == null ? null : Credentials.basic(username, password == null ? "" : password);
    }

    private Request.Builder request(String url) {
        Request.Builder builder = new Request.Builder().url(url);
        String auth = authorization;
        if (auth != null) {
            builder.header("Authorization", auth);
        }
        return builder;
    }

    private Response execute(Request request) throws IOException {
        return client.newCall(request).execute();
    }

    /** Runs the request and fails unless the reply is a 2xx. */
    private void executeOk(Request request) {
        // try-with-resources closes the response on every path, releasing its connection.
        try (Response response = execute(request)) {
            if (!response.isSuccessful()) {
                // failure returns an IOException, so the catch below rethrows it through
                // undeclared like a network error.
                throw failure(request, response);
            }
        } catch (IOException e) {
            throw undeclared(e);
        }
    }

    /**
     * Builds a message such as "Unexpected response (404 Not Found) for DELETE" followed by the
     * URL.
     */
    private static IOException failure(Request request, Response response) {
        return new IOException("Unexpected response (" + response.code() + " " + response.message() + ") for "
                + request.method() + " " + request.url());
    }

    /**
     * Depth 0 asks about the resource alone; depth 1 adds its direct children.
     */
    private Request propfind(String url, int depth) {
        return request(url)
                .header("Depth", String.valueOf(depth))
                .method("PROPFIND", RequestBody.create(PROPFIND_BODY, XML))
                .build();
    }

    @Override
    public List<DavResource> list(String url) {
        Request request = propfind(url, 1);
        try (Response response = execute(request)) {
            // Only 207 Multi-Status is accepted, so even a 200 reply fails here.
            if (response.code() != 207) {
                throw failure(request, response);
            }
            ResponseBody body = response.body();
            // A missing body is parsed as empty bytes, which the parser rejects, and that surfaces
            // as an "Invalid multistatus reply" IOException.
            return parseMultistatus(body == null ? new byte[0] : body.bytes());
        } catch (IOException e) {
            throw undeclared(e);
        }
    }

    @Override
    public InputStream get(String url) {
        Request request = request(url).get().build();
        // The response is not closed here, because the returned stream reads from it; the caller's
        // close releases it.
        try {
            Response response = execute(request);
            if (!response.isSuccessful()) {
                // Closed before throwing, because the caller never receives this response; the
                // failure message uses only the code, message and URL.
                response.close();
                throw failure(request, response);
            }
            ResponseBody body = response.body();
            return body == null ? new ByteArrayInputStream(new byte[0]) : body.byteStream();
        } catch (IOException e) {
            throw undeclared(e);
        }
    }

    @Override
    public void put(String url, File file, String contentType) {
        // A null content type sends the file without a media type.
        MediaType type = contentType == null ? null : MediaType.parse(contentType);
        executeOk(request(url).put(RequestBody.create(file, type)).build());
    }

    @Override
    public void delete(String url) {
        executeOk(request(url).delete().build());
    }

    @Override
    public void createDirectory(String url) {
        executeOk(request(url).method("MKCOL", null).build());
    }

    @Override
    public boolean exists(String url) {
        Request request = propfind(url, 0);
        try (Response response = execute(request)) {
            // Any 2xx counts as existing, including the 207 a PROPFIND normally returns; 404 means
            // absent, and any other status, such as 401, throws.
            if (response.isSuccessful()) {
                return true;
            }
            if (response.code() == 404) {
                return false;
            }
            throw failure(request, response);
        } catch (IOException e) {
            throw undeclared(e);
        }
    }

    @Override
    public void move(String sourceUrl, String destinationUrl) {
        // HttpUrl.get normalises the destination and throws IllegalArgumentException for a
        // malformed URL before any request is sent. Overwrite T lets the move replace an existing
        // target.
        executeOk(request(sourceUrl)
                .header("Destination", okhttp3.HttpUrl.get(destinationUrl).toString())
                .header("Overwrite", "T")
                .method("MOVE", null)
                .build());
    }

    /**
     * Throws the IOException without declaring it (see {@link WebDavClient}); the return type only
     * lets callers write "throw undeclared(e)".
     */
    private static RuntimeException undeclared(IOException e) {
        // throwAs always throws, so the original IOException leaves here unchanged; the return
        // below never runs and only satisfies the compiler.
        WebDavClientImpl.<RuntimeException>throwAs(e);
        return new IllegalStateException(e);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void throwAs(Throwable t) throws T {
        // The cast to a type parameter is erased at run time, so no ClassCastException occurs, and
        // the compiler sees only an unchecked RuntimeException.
        throw (T) t;
    }

    /** Every d:response of a multistatus document, in document order. */
    static List<DavResource> parseMultistatus(byte[] xml) throws IOException {
        Document document;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace awareness is needed for the getElementsByTagNameNS lookups below.
            factory.setNamespaceAware(true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            // External entities and DTDs read as empty, so a reply cannot make the parser open a
            // local file or another URL.
            builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            document = builder.parse(new ByteArrayInputStream(xml));
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException("Invalid multistatus reply", e);
        }
        List<DavResource> resources = new ArrayList<>();
        // Searches all descendants, so the responses come back in document order.
        NodeList responses = document.getElementsByTagNameNS(DAV, "response");
        for (int i = 0; i < responses.getLength(); i++) {
            Element response = (Element) responses.item(i);
            String href = text(response, "href");
            // A response without an href cannot be located and is skipped.
            if (href == null) {
                continue;
            }
            Element prop = successfulProp(response);
            // Both paths default to the href itself, kept when it does not parse as a URI or has
            // no path.
            String rawPath = href;
            String path = href;
            try {
                // "/dav/ZzNote/backup%201.json" yields that raw path and the decoded path
                // "/dav/ZzNote/backup 1.json"; an absolute href with scheme and host keeps only
                // its path.
                URI uri = new URI(href);
                if (uri.getRawPath() != null) {
                    rawPath = uri.getRawPath();
                    path = uri.getPath();
                }
            } catch (URISyntaxException ignored) {
                // An href with unencoded characters is used as it is.
            }
            // With no prop element, every property stays null and the length stays -1.
            String displayName = prop == null ? null : text(prop, "displayname");
            Date creation = prop == null ? null : parseDate(text(prop, "creationdate"));
            Date modified = prop == null ? null : parseDate(text(prop, "getlastmodified"));
            // Stays -1 when the length is absent or not a whole number, for example "12kB".
            long length = -1;
            String lengthText = prop == null ? null : text(prop, "getcontentlength");
            if (lengthText != null) {
                try {
                    length = Long.parseLong(lengthText);
                } catch (NumberFormatException ignored) {
                    // left unknown
                }
            }
            String etag = prop == null ? null : text(prop, "getetag");
            boolean directory = false;
            if (prop != null) {
                NodeList types = prop.getElementsByTagNameNS(DAV, "resourcetype");
                // A collection element inside the first resourcetype marks a folder; an empty or
                // missing resourcetype means a file.
                directory = types.getLength() > 0
                        && ((Element) types.item(0)).getElementsByTagNameNS(DAV, "collection").getLength() > 0;
            }
            // The resource's href is the raw path, not the href text as sent, so an absolute href
            // loses its scheme and host.
            resources.add(new DavResource(rawPath, path, displayName, creation, modified, length, etag, directory));
        }
        return resources;
    }

    /** The d:prop of the d:propstat whose status is 200, or the first d:prop. */
    private static Element successfulProp(Element response) {
        // Holds the first prop as a fallback when no propstat reports 200, for example when the
        // only propstat is a 404.
        Element first = null;
        NodeList propstats = response.getElementsByTagNameNS(DAV, "propstat");
        for (int i = 0; i < propstats.getLength(); i++) {
            Element propstat = (Element) propstats.item(i);
            NodeList props = propstat.getElementsByTagNameNS(DAV, "prop");
            if (props.getLength() == 0) {
                continue;
            }
            Element prop = (Element) props.item(0);
            String status = text(propstat, "status");
            // Status lines read like "HTTP/1.1 200 OK", which contains " 200"; a propstat without
            // a status is treated as successful.
            if (status == null || status.contains(" 200")) {
                return prop;
            }
            if (first == null) {
                first = prop;
            }
        }
        return first;
    }

    /** Trimmed text of the first DAV: child element of that name anywhere below parent. */
    private static String text(Element parent, String localName) {
        // Matches descendants at any depth, not only direct children, and takes the first in
        // document order.
        NodeList nodes = parent.getElementsByTagNameNS(DAV, localName);
        if (nodes.getLength() == 0) {
            return null;
        }
        Node node = nodes.item(0);
        String text = node.getTextContent();
        return text == null ? null : text.trim();
    }

    /**
     * Tried in order, and the first pattern that parses strictly wins. The forms are RFC 1123, ISO
     * 8601 with milliseconds and an offset, ISO 8601 with an offset, the two ISO forms with a
     * literal Z, RFC 850, and asctime.
     */
    private static final String[] DATE_FORMATS = {
            "EEE, dd MMM yyyy HH:mm:ss zzz",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "EEEE, dd-MMM-yy HH:mm:ss zzz",
            "EEE MMM d HH:mm:ss yyyy",
    };

    /** RFC 1123 (getlastmodified), ISO 8601 (creationdate) and the older HTTP date forms. */
    static Date parseDate(String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        for (String pattern : DATE_FORMATS) {
            // A new formatter for each attempt, because SimpleDateFormat is not thread-safe;
            // Locale.US keeps day and month names in English.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            // GMT applies to the patterns with a literal Z, which parse no zone of their own.
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            // Strict parsing rejects out-of-range fields instead of rolling them into the next
            // unit.
            format.setLenient(false);
            try {
                return format.parse(value);
            } catch (ParseException ignored) {
                // try the next form
            }
        }
        // Null when no pattern matches, the same as when the property is absent.
        return null;
    }
}
