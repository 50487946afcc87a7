/*
 * Serves a small WebDAV tree from memory on a local MockWebServer, so sync code can be tested
 * against real HTTP. Every request path is decoded and stripped of trailing slashes, then looked
 * up in entries, where a null value marks a folder. Writes need an existing parent, as a real
 * server would. Each request is logged before the auth check, so tests can assert the exact calls
 * made, including refused ones.
 */
package me.zhouzhuo810.zznote;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * Test double: a small in-memory WebDAV server on a MockWebServer (PROPFIND depth 0/1, MKCOL, PUT,
 * GET, DELETE, MOVE), with basic auth checked when credentials are given.
 */
public class FakeWebDav extends Dispatcher {

    /** Path (decoded, no trailing slash) to content; a null value is a folder. */
    public final Map<String, byte[]> entries = new TreeMap<>();
    /**
     * Last-modified times, set by putFile, PUT and MOVE; PROPFIND reports a file's time only when
     * one is stored here.
     */
    public final Map<String, Date> modified = new TreeMap<>();
    /**
     * Each entry is "METHOD /decoded/path".
     */
    public final List<String> requests = new ArrayList<>();
    public final MockWebServer server = new MockWebServer();
    /**
     * Null disables the Authorization check entirely.
     */
    private final String auth;

    public FakeWebDav(String user, String password) throws Exception {
        auth = user == null ? null : Credentials.basic(user, password);
        // The root folder exists from the start, so MKCOL and PUT directly under /dav find their
        // parent.
        entries.put("/dav", null);
        server.setDispatcher(this);
        server.start();
    }

    /** The WebDAV root, e.g. http://127.0.0.1:1234/dav/ */
    public String url() {
        return server.url("/dav/").toString();
    }

    /**
     * Stores without checking that the parent exists, so a test can seed any path directly.
     */
    public void putFile(String path, byte[] content, Date time) {
        entries.put(path, content);
        modified.put(path, time);
    }

    public void stop() throws Exception {
        server.shutdown();
    }

    /**
     * Decodes, then drops trailing slashes but keeps a lone "/". For example "/dav/my%20notes/"
     * becomes "/dav/my notes".
     */
    private static String normalize(String path) {
        String p = URLDecoder.decode(path, StandardCharsets.UTF_8);
        while (p.length() > 1 && p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }

    /**
     * Everything before the last slash: "/dav/a/b.txt" gives "/dav/a", and "/dav" gives "".
     */
    private static String parent(String path) {
        return path.substring(0, Math.max(0, path.lastIndexOf('/')));
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        String path = normalize(request.getRequestUrl().encodedPath());
        requests.add(request.getMethod() + " " + path);
        // The header must equal the expected basic-auth value exactly; any other value or a
        // missing one gets 401.
        if (auth != null && !auth.equals(request.getHeader("Authorization"))) {
            return new MockResponse().setResponseCode(401);
        }
        switch (request.getMethod()) {
            case "PROPFIND": {
                if (!entries.containsKey(path)) {
                    return new MockResponse().setResponseCode(404);
                }
                StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><d:multistatus xmlns:d=\"DAV:\">");
                appendResponse(xml, path);
                // Children are listed only for Depth 1 on a folder, and only direct children.
                // TreeMap order makes them come out sorted by path.
                if ("1".equals(request.getHeader("Depth")) && entries.get(path) == null) {
                    for (String child : entries.keySet()) {
                        if (parent(child).equals(path) && !child.equals(path)) {
                            appendResponse(xml, child);
                        }
                    }
                }
                xml.append("</d:multistatus>");
                return new MockResponse().setResponseCode(207).setBody(xml.toString());
            }
            case "MKCOL":
                // An existing path, file or folder, gets 405, and a missing parent gets 409,
                // matching WebDAV's MKCOL rules.
                if (entries.containsKey(path)) {
                    return new MockResponse().setResponseCode(405);
                }
                if (!entries.containsKey(parent(path))) {
                    return new MockResponse().setResponseCode(409);
                }
                entries.put(path, null);
                return new MockResponse().setResponseCode(201);
            case "PUT":
                if (!entries.containsKey(parent(path))) {
                    return new MockResponse().setResponseCode(409);
                }
                // Overwrites any existing file and stamps it with the current time.
                putFile(path, request.getBody().readByteArray(), new Date());
                return new MockResponse().setResponseCode(201);
            case "GET":
                // A folder also has a null value, so GET on a folder answers 404 like a missing
                // path.
                if (entries.get(path) == null) {
                    return new MockResponse().setResponseCode(404);
                }
                return new MockResponse().setBody(new Buffer().write(entries.get(path)));
            case "DELETE":
                if (entries.remove(path) == null && !entries.containsKey(path)) {
                    return new MockResponse().setResponseCode(404);
                }
                return new MockResponse().setResponseCode(204);
            case "MOVE": {
                if (!entries.containsKey(path)) {
                    return new MockResponse().setResponseCode(404);
                }
                // Destination is a full URL; only its path is kept, normalized like the request
                // path.
                String dest = normalize(HttpUrl.get(request.getHeader("Destination")).encodedPath());
                if (!entries.containsKey(parent(dest))) {
                    return new MockResponse().setResponseCode(409);
                }
                // Moves the one entry and its time. Other keys beginning with the old path are
                // left where they are.
                entries.put(dest, entries.remove(path));
                modified.put(dest, modified.remove(path));
                return new MockResponse().setResponseCode(201);
            }
            default:
                return new MockResponse().setResponseCode(405);
        }
    }

    /**
     * Writes one response element for a path: a folder gets a collection type and an href ending
     * in "/", while a file gets its length and, if known, an RFC 1123 date in GMT.
     */
    private void appendResponse(StringBuilder xml, String path) {
        boolean folder = entries.get(path) == null;
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        // The throwaway host only lets HttpUrl percent-encode the path, so "/dav/my notes" comes
        // out as "/dav/my%20notes".
        xml.append("<d:response><d:href>").append(HttpUrl.get("http://h" + path + (folder ? "/" : "")).encodedPath())
                .append("</d:href><d:propstat><d:prop>");
        if (folder) {
            xml.append("<d:resourcetype><d:collection/></d:resourcetype>");
        } else {
            xml.append("<d:resourcetype/><d:getcontentlength>").append(entries.get(path).length)
                    .append("</d:getcontentlength>");
            Date time = modified.get(path);
            if (time != null) {
                xml.append("<d:getlastmodified>").append(format.format(time)).append("</d:getlastmodified>");
            }
        }
        xml.append("</d:prop><d:status>HTTP/1.1 200 OK</d:status></d:propstat></d:response>");
    }
}
