/*
 * Declares the remote operations the app performs against a WebDAV server: listing, download,
 * upload, delete, folder creation, existence checks and moves. Each takes an absolute URL. Results
 * are returned directly, so every call blocks until the reply arrives and belongs off the main
 * thread.
 */
package webdav;

import java.io.File;
import java.io.InputStream;
import java.util.List;

/**
 * A WebDAV client: every call is one HTTP request to the given absolute URL, sent with the basic
 * auth credentials set last. A failed request, or a reply that is not a success, ends the call with
 * an IOException naming the status. As in the Sardine build the app was compiled against, the
 * IOException is not declared: callers catch it as IOException or Exception.
 */
public interface WebDavClient {

    /** Credentials sent with every later request; a null username sends none. */
    void setCredentials(String username, String password);

    /** The folder itself followed by its direct children (PROPFIND, Depth 1). */
    List<DavResource> list(String url);

    /** The body of the resource; the caller closes the stream. */
    InputStream get(String url);

    /** Uploads the file, replacing the resource at url. */
    void put(String url, File file, String contentType);

    /**
     * Deletes the resource at url; like every other call, it fails on a reply that is not a
     * success.
     */
    void delete(String url);

    /** Creates the folder at url (MKCOL); its parent must exist. */
    void createDirectory(String url);

    /** Whether a file or folder exists at url. */
    boolean exists(String url);

    /** Moves the resource at sourceUrl to destinationUrl, replacing what is there. */
    void move(String sourceUrl, String destinationUrl);
}
