/*
 * An immutable value holding one entry of a folder listing, filled in once by the multistatus
 * parser. Only getName derives a value; every other getter returns its field unchanged.
 */
package webdav;

import java.util.Date;

/**
 * One entry of a WebDAV folder listing: a file or a folder, with the properties the server gave
 * for it (missing ones are null, or -1 for the length).
 */
public class DavResource {

    private final String href;
    private final String path;
    private final String displayName;
    /**
     * Either date may be null when the server omitted it or sent a form the parser does not read.
     */
    private final Date creation;
    private final Date modified;
    /**
     * -1 when the length is unknown.
     */
    private final long contentLength;
    private final String etag;
    private final boolean directory;

    public DavResource(String href, String path, String displayName, Date creation, Date modified,
                       long contentLength, String etag, boolean directory) {
        this.href = href;
        this.path = path;
        this.displayName = displayName;
        this.creation = creation;
        this.modified = modified;
        this.contentLength = contentLength;
        this.etag = etag;
        this.directory = directory;
    }

    /** The href as the server sent it: an absolute path, percent-encoded. */
    public String getHref() {
        return href;
    }

    /** The decoded path, e.g. "/dav/ZzNote/backup 1.json". */
    public String getPath() {
        return path;
    }

    /** The last part of the path, without a trailing "/"; "" for the server root. */
    public String getName() {
        // Drops one trailing slash before taking the last segment: "/dav/notes/" gives "notes",
        // "/" gives "", and a path without a slash is returned whole.
        String p = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        return p.substring(p.lastIndexOf('/') + 1);
    }

    public String getDisplayName() {
        return displayName;
    }

    public Date getCreation() {
        return creation;
    }

    public Date getModified() {
        return modified;
    }

    public long getContentLength() {
        return contentLength;
    }

    public String getEtag() {
        return etag;
    }

    public boolean isDirectory() {
        return directory;
    }
}
