/*
 * Stands in for the drive's open API on a local MockWebServer, keeping every file and folder in
 * memory. Folders are stored at once on create. A file is held in pending after create, its bytes
 * arrive by PUT to the upload URL it was given, and complete joins the two and makes it visible.
 * Listing returns only files of one parent, newest first, so tests can check what was uploaded and
 * in what order.
 */
package me.zhouzhuo810.zznote;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Test double: the few Aliyun drive open-API calls the app makes (create folder/file with one upload
 * part, complete, list newest first, download url, delete), kept in memory on a MockWebServer.
 */
public class FakeAliyunDrive extends Dispatcher {

    /** One stored file or folder. */
    public static class Item {
        /**
         * Built as parent id, slash, name, so a given name under a given parent always gets the
         * same id.
         */
        public final String id;
        public final String parent;
        public final String name;
        public final boolean folder;
        public byte[] content;
        /**
         * Taken from clock at create time; list sorts on it to put the newest first.
         */
        final long created;

        Item(String id, String parent, String name, boolean folder, long created) {
            this.id = id;
            this.parent = parent;
            this.name = name;
            this.folder = folder;
            this.created = created;
        }
    }

    /**
     * Holds only folders and completed files; a file between create and complete is in pending, so
     * find does not see it.
     */
    public final List<Item> items = new ArrayList<>();
    /**
     * Upload bodies keyed by item id, waiting for complete to attach them.
     */
    private final Map<String, byte[]> uploads = new HashMap<>();
    public final MockWebServer server = new MockWebServer();
    /**
     * Starts at 1 and goes up by one on every create that makes a new item.
     */
    private long clock = 1;

    public FakeAliyunDrive() throws Exception {
        server.setDispatcher(this);
        server.start();
    }

    public String url() {
        return server.url("/").toString();
    }

    public void stop() throws Exception {
        server.shutdown();
    }

    /**
     * First item under parent with that name, folder or file, or null.
     */
    public Item find(String parent, String name) {
        for (Item item : items) {
            if (item.parent.equals(parent) && item.name.equals(name)) {
                return item;
            }
        }
        return null;
    }

    private Item byId(String id) {
        for (Item item : items) {
            if (item.id.equals(id)) {
                return item;
            }
        }
        return null;
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        try {
            String path = request.getPath();
            if (path.startsWith("/upload/")) {
                // Eight is the length of "/upload/", so the rest of the path is the item id.
                uploads.put(path.substring(8), request.getBody().readByteArray());
                return new MockResponse();
            }
            if (path.startsWith("/download/")) {
                // Ten is the length of "/download/". An unknown id throws, and the catch below
                // turns that into a 500.
                return new MockResponse().setBody(new Buffer().write(byId(path.substring(10)).content));
            }
            // Every other call carries a JSON body, parsed here before the path decides what to
            // do.
            JSONObject body = new JSONObject(request.getBody().readUtf8());
            JSONObject out = new JSONObject();
            if (path.endsWith("/openFile/create")) {
                String parent = body.getString("parent_file_id");
                String name = body.getString("name");
                boolean folder = "folder".equals(body.getString("type"));
                Item item = find(parent, name);
                // exist tells the client whether the name was already taken. In that case the
                // existing id is returned and nothing new is made; for example, creating "a.txt"
                // twice under "root" gives "root/a.txt" both times.
                out.put("exist", item != null);
                if (item == null) {
                    item = new Item(parent + "/" + name, parent, name, folder, clock++);
                    if (folder) {
                        items.add(item);
                    } else {
                        // Only a new file gets an upload id and a single part whose URL points
                        // back at this server.
                        out.put("upload_id", "up-" + item.id);
                        out.put("part_info_list", new JSONArray().put(new JSONObject().put("upload_url", server.url("/upload/" + item.id).toString())));
                        pending.put(item.id, item);
                    }
                }
                out.put("file_id", item.id).put("drive_id", "drive-1");
            } else if (path.endsWith("/openFile/complete")) {
                // Moves the item out of pending and attaches its uploaded bytes. An unknown file
                // id throws here and becomes a 500.
                Item item = pending.remove(body.getString("file_id"));
                item.content = uploads.remove(item.id);
                items.add(item);
            } else if (path.endsWith("/openFile/list")) {
                String parent = body.getString("parent_file_id");
                int limit = body.getInt("limit");
                List<Item> children = new ArrayList<>();
                for (Item item : items) {
                    if (item.parent.equals(parent) && !item.folder) {
                        children.add(item);
                    }
                }
                // Newest first: with items created at 3, 5 and 4 the order is 5, 4, 3.
                children.sort((a, b) -> Long.compare(b.created, a.created));
                JSONArray array = new JSONArray();
                // At most limit entries are returned; with limit 1 only the newest file is sent.
                for (int i = 0; i < children.size() && i < limit; i++) {
                    array.put(new JSONObject().put("name", children.get(i).name).put("file_id", children.get(i).id).put("drive_id", "drive-1"));
                }
                // An empty next_marker means everything fits in one page.
                out.put("items", array).put("next_marker", "");
            } else if (path.endsWith("/openFile/getDownloadUrl")) {
                out.put("url", server.url("/download/" + body.getString("file_id")).toString());
            } else if (path.endsWith("/openFile/delete")) {
                // Removes by id. An unknown id finds null, and removing null changes nothing, so
                // the reply is still a 200 with an empty object.
                items.remove(byId(body.getString("file_id")));
            } else {
                return new MockResponse().setResponseCode(404);
            }
            return new MockResponse().setBody(out.toString());
        } catch (Exception e) {
            // Any exception, such as a missing JSON key, becomes a 500 whose body is the exception
            // text.
            return new MockResponse().setResponseCode(500).setBody(e.toString());
        }
    }

    /**
     * Files between create and complete, keyed by id. As a field initializer it is set before the
     * constructor body starts the server.
     */
    private final Map<String, Item> pending = new HashMap<>();
}
