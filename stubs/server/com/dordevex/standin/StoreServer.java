// Stand-in for the store's server, which is not part of this code and can't be had, and for the two
// outside services the app calls by fixed host (the bit.ly URL shortener and Google's driving-distance
// service). A small HTTP server on 127.0.0.1 port 80; stubs/hosts points every host the app fetches at
// it. Its data is stubs/server/data/store.json, its pages stubs/server/html, its images and files
// stubs/server/images and stubs/server/files. Lists, likes, comments, arguments, reports, uploaded
// images and subscriptions are kept for the run and change what later reads return.
package com.dordevex.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreServer {
    static final File ROOT = new File("stubs/server");
    static final String[] ITEM_FIELDS = {"ItemNumber", "ItemText1", "ItemText2", "ItemDescription", "Price", "ItemImage",
            "PDFLink", "MediaLink", "ExternalLink", "ExternalLinkImage", "ItemInfo1", "ItemInfo2", "ItemInfo3", "Filter1",
            "Filter2", "Grouping", "GroupImage", "FromDate", "ToDate", "NormalPrice", "BubbleText", "BubbleImage"};
    static final String[] ITEM_INTS = {"Priority", "SortOrder", "GroupPriority", "GroupSortOrder"};

    public JSONObject data;
    public final Map<String, List<String[]>> lists = new HashMap<>();      // userid/listtype -> {itemnumber, wished}
    public final Map<String, JSONObject> listHeaders = new HashMap<>();
    public final Map<String, Integer> likes = new HashMap<>();             // datatype/id -> count
    public final Map<String, Integer> reports = new HashMap<>();
    public final Map<String, byte[]> uploads = new HashMap<>();
    final List<String> shortLinks = new ArrayList<>();
    public final List<String> tokens = new ArrayList<>();
    public final List<String> pageViews = java.util.Collections.synchronizedList(new ArrayList<>());
    final Random random = new Random();
    String lastRandom = "";
    int nextId = 1000;

    private static StoreServer running;

    /** Starts the server once per JVM; later calls hand back the one that runs. */
    public static synchronized StoreServer start() throws IOException, JSONException {
        if (running == null && System.getProperty("storeserver.running") == null) {
            running = new StoreServer();
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
            http.createContext("/", running::handle);
            http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "store-server");
                t.setDaemon(true);
                return t;
            }));
            http.start();
            System.setProperty("storeserver.running", "1");
        }
        return running;
    }

    StoreServer() throws IOException, JSONException {
        reset();
    }

    /** Back to the data as shipped, as for a new run. */
    public synchronized void reset() throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(new File(ROOT, "data/store.json").toPath()), "UTF-8"));
        for (Map<?, ?> state : List.of(lists, listHeaders, likes, reports, uploads))
            state.clear();
        shortLinks.clear();
        tokens.clear();
        pageViews.clear();
    }

    void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String file = path.substring(path.lastIndexOf('/') + 1);
            if (path.startsWith("/html/"))
                pageViews.add(path + (ex.getRequestURI().getQuery() == null ? "" : "?" + ex.getRequestURI().getQuery()));
            if (path.startsWith("/html/") || path.startsWith("/images/") || path.startsWith("/files/")) {
                if (file.equals("upload.php")) {
                    uploads.put("/images/" + q.get("format") + "/" + q.get("file"), readAll(ex.getRequestBody()));
                    send(ex, 200, "text/plain", "OK".getBytes());
                    return;
                }
                byte[] upload = uploads.get(path);
                File f = new File(ROOT, path.substring(1).replaceAll("\\.\\.", ""));
                if (upload != null)
                    send(ex, 200, "image/jpeg", upload);
                else if (f.isFile())
                    send(ex, 200, type(file), Files.readAllBytes(f.toPath()));
                else if (path.startsWith("/html/"))
                    send(ex, 200, "text/html", "<html><body></body></html>".getBytes());
                else
                    send(ex, 404, "text/plain", "not found".getBytes());
                return;
            }
            if (path.equals("/shorten")) {
                send(ex, 200, "application/json", shorten(q.get("longUrl")).toString().getBytes("UTF-8"));
                return;
            }
            if (path.matches("/s\\d+")) {
                ex.getResponseHeaders().add("Location", shortLinks.get(Integer.parseInt(path.substring(2))));
                send(ex, 302, "text/plain", new byte[0]);
                return;
            }
            if (path.endsWith("/distancematrix/json")) {
                send(ex, 200, "application/json", distance(q.get("origins"), q.get("destinations")).toString().getBytes("UTF-8"));
                return;
            }
            if (file.equals("showUserList.php")) {
                send(ex, 200, "text/html", userListPage(q).getBytes("UTF-8"));
                return;
            }
            if (file.equals("ompaStoreView.php") && "articletext".equals(q.get("action"))) {
                send(ex, 200, "text/html", articlePage(q.get("id")).getBytes("UTF-8"));
                return;
            }
            if (file.equals("ompaMonitor.php")) {
                String page = "<html><head><title>Monitor</title></head><body><h2>" + q.get("monitor") + "</h2><p>" + q.get("place")
                        + "</p><p>" + q.get("subtype") + "</p></body></html>";
                send(ex, 200, "text/html", page.getBytes("UTF-8"));
                return;
            }
            JSONArray reply;
            synchronized (this) {
                reply = answer(file, q.getOrDefault("action", ""), q);
            }
            send(ex, reply == null ? 404 : 200, "application/json", (reply == null ? "[]" : reply.toString()).getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", e.toString().getBytes("UTF-8"));
        }
    }

    JSONArray answer(String file, String action, Map<String, String> q) throws JSONException {
        switch (file) {
            case "ompaStoreView.php":
            case "storeView.php":
            case "pitchviews.php":
                return view(action, q);
            case "ompaStoreUpdate.php":
                return update(action, q);
            case "ompaUserListView.php":
                return listRows(q.get("userid"), q.get("listtype"));
            case "ompaUserListUpdate.php":
                return listUpdate(action, q);
            case "ompaNotificView.php":
                if (action.equals("reg") && !tokens.contains(q.get("token")))
                    tokens.add(q.get("token"));
                if (action.equals("unreg"))
                    tokens.remove(q.get("token"));
                return updated(1);
            default:
                return null;
        }
    }

    JSONArray view(String action, Map<String, String> q) throws JSONException {
        JSONArray out = new JSONArray();
        switch (action) {
            case "coupons":
            case "allstores":
            case "jobs":
                return orNone(data.getJSONArray(action.equals("allstores") ? "stores" : action));
            case "categories":
                return data.getJSONArray("categories");
            case "itemgroups":
                for (JSONObject g : each(data.getJSONArray("itemgroups"))) {
                    int n = 0;
                    for (JSONObject i : each(data.getJSONArray("items")))
                        if (i.optString("ItemGroup").equals(g.getString("ItemGroup")))
                            n++;
                    out.put(new JSONObject(g.toString()).put("NoOfItems", Integer.toString(n)));
                }
                return out;
            case "offers": {
                List<JSONObject> offers = new ArrayList<>();
                for (JSONObject i : each(data.getJSONArray("items")))
                    if (i.optInt("GroupPriority") > 0 && campaignRuns(i)
                            && (q.get("group") == null || q.get("group").equals(i.getString("Grouping"))))
                        offers.add(i);
                offers.sort((a, b) -> a.optInt("GroupSortOrder") != b.optInt("GroupSortOrder") ? a.optInt("GroupSortOrder") - b.optInt("GroupSortOrder") : a.optInt("SortOrder") - b.optInt("SortOrder"));
                for (JSONObject i : offers)
                    out.put(item(i));
                return orNone(out);
            }
            case "itemgroup":
                for (JSONObject i : each(data.getJSONArray("items")))
                    if (i.optString("ItemGroup").equals(q.get("itemgroup")))
                        out.put(item(i));
                return orNone(out);
            case "itemsearch":
            case "searchallmob":
                String text = q.getOrDefault(action.equals("itemsearch") ? "searchtext" : "item", "");
                for (JSONObject i : each(data.getJSONArray("items")))
                    if (matches(i, text, "ItemNumber", "ItemText1", "ItemText2", "ItemDescription"))
                        out.put(item(i));
                return orNone(out);
            case "filtereditemsearch":
                for (JSONObject i : each(data.getJSONArray("items")))
                    if (matches(i, q.getOrDefault("searchtext1", ""), "ItemText1", "ItemNumber") && matches(i, q.getOrDefault("searchtext2", ""), "ItemText2", "ItemDescription")
                            && filter(i, "Filter1", q.get("filter1")) && filter(i, "Filter2", q.get("filter2")))
                        out.put(item(i));
                return orNone(out);
            case "filter1":
            case "filter2": {
                String key = action.equals("filter1") ? "Filter1" : "Filter2";
                List<String> seen = new ArrayList<>();
                for (JSONObject i : each(data.getJSONArray("items")))
                    if (i.optString(key).length() > 0 && !seen.contains(i.getString(key))) {
                        seen.add(i.getString(key));
                        out.put(new JSONObject().put(key, i.getString(key)));
                    }
                return out;
            }
            case "adviceitems":
                for (JSONObject a : each(data.getJSONArray("articles")))
                    if (a.getString("ID").equals(q.get("adviceid")))
                        for (JSONObject i : each(data.getJSONArray("items")))
                            if (a.optJSONArray("Items") != null && a.getJSONArray("Items").toString().contains("\"" + i.getString("ItemNumber") + "\""))
                                out.put(item(i));
                return orNone(out);
            case "item":
            case "itemprid":
                String id = q.getOrDefault(action.equals("item") ? "item" : "id", "");
                for (JSONObject i : each(data.getJSONArray("items")))
                    if (i.getString("ItemNumber").equals(id) || i.optString("Barcode").equals(id))
                        out.put(item(i));
                return orNone(out);
            case "randomitem": {
                List<JSONObject> media = new ArrayList<>();
                for (JSONObject i : each(data.getJSONArray("items")))
                    if (i.optString("MediaLink").length() > 0 && !(i.getString("ItemNumber").equals(lastRandom)))
                        media.add(i);
                JSONObject pick = media.get(random.nextInt(media.size()));
                lastRandom = pick.getString("ItemNumber");
                return out.put(item(pick));
            }
            case "mastersearch": {
                String t = q.getOrDefault("searchtext", "");
                for (JSONObject i : each(data.getJSONArray("items")))
                    if (matches(i, t, "ItemNumber", "ItemText1", "ItemText2", "ItemDescription"))
                        out.put(new JSONObject().put("DataType", "item").put("DataType2", "item").put("ID", i.getString("ItemNumber"))
                                .put("Text", i.getString("ItemText1")).put("Text2", i.optString("Price")));
                for (String type : new String[]{"advice", "faq", "news"})
                    for (JSONObject a : each(data.getJSONArray("articles")))
                        if (a.getString("Type").equals(type) && matches(a, t, "Header", "Teaser", "Content"))
                            out.put(new JSONObject().put("DataType", "article").put("DataType2", type).put("ID", a.getString("ID"))
                                    .put("Text", a.getString("Header")).put("Text2", a.getString("Teaser")));
                return orNone(out);
            }
            case "articlesprid":
            case "articles":
                String type = q.getOrDefault("type", "").toLowerCase().replace("search", "").replace("faqs", "faq");
                for (JSONObject a : each(data.getJSONArray("articles"))) {
                    boolean keep = q.get("id") != null ? a.getString("ID").equals(q.get("id"))
                            : a.getString("Type").equals(type) && (filter(a, "Category", q.get("category")) || q.get("category").equals(categoryName(a)))
                            && filter(a, "Theme", q.get("theme"))
                            && matches(a, q.getOrDefault("searchtext", ""), "Header", "Teaser", "Content");
                    if (keep) {
                        JSONObject r = new JSONObject();
                        for (String k : new String[]{"ID", "Header", "Image", "Teaser", "Content", "Category", "Type"})
                            r.put(k, a.optString(k));
                        out.put(r);
                    }
                }
                return orNone(out);
            case "articlecategories": {
                String t = q.getOrDefault("type", "").toLowerCase().replace("faqs", "faq");
                for (JSONObject c : each(data.getJSONArray("articlecategories")))
                    for (JSONObject a : each(data.getJSONArray("articles")))
                        if (a.getString("Type").equals(t) && a.getString("Category").equals(c.getString("categoryid"))) {
                            out.put(c);
                            break;
                        }
                return out;
            }
            case "arguments":
                for (JSONObject a : each(data.getJSONArray("arguments")))
                    if (a.getString("Theme").equals(q.get("theme")))
                        out.put(withCounts(a, "arguments/" + a.getString("ArgumentID")));
                return orNone(reverse(out));
            case "images":
                return orNone(reverse(data.getJSONArray("images")));
            case "numoflikes":
                return out.put(new JSONObject().put("numoflikes", Integer.toString(likes.getOrDefault(q.get("datatype") + "/" + q.get("id1"), 0))));
            case "comments":
                for (JSONObject c : each(data.getJSONArray("comments")))
                    if (c.getString("Datatype").equals(q.get("datatype")) && c.getString("ID1").equals(q.get("id1")))
                        out.put(withCounts(c, "comments/" + c.getString("CommentID")));
                return orNone(out);
            case "imagegallery":
                for (JSONObject s : each(data.getJSONArray("gallery")))
                    if (s.getString("GalleryID").equals(q.get("galleryid")))
                        out.put(s);
                return orNone(out);
            case "monitorregions":
            case "monitorsubtypes":
            case "monitorsymbols":
                return orNone(data.getJSONObject("monitor").getJSONObject(action.substring(7)).optJSONArray(q.getOrDefault("monitor", "")));
            case "monitornotifications":
                for (JSONObject n : each(data.getJSONArray("notifications")))
                    if (n.getString("token").equals(q.get("token")) && n.getString("type").equals(q.get("monitor")))
                        out.put(new JSONObject().put("MSubType", n.getString("subtype")).put("Place", n.getString("place")).put("Limit", n.getString("limit")));
                return out;
            default:
                return none();
        }
    }

    JSONArray update(String action, Map<String, String> q) throws JSONException {
        String datatype = q.getOrDefault("datatype", "");
        if (action.equals("filereport")) {
            String key = datatype + "/" + (datatype.equals("images") ? q.get("ipath") : q.get("id"));
            reports.merge(key, 1, Integer::sum);
            return updated(1);
        }
        if (datatype.equals("monitornotifications")) {
            JSONArray notifications = data.getJSONArray("notifications");
            for (int i = notifications.length() - 1; i >= 0; i--) {
                JSONObject n = notifications.getJSONObject(i);
                if (n.getString("token").equals(q.get("token")) && n.getString("type").equals(q.get("type"))
                        && n.getString("subtype").equals(q.get("subtype")) && n.getString("place").equals(q.get("place")))
                    notifications.remove(i);
            }
            if (action.equals("add"))
                notifications.put(new JSONObject().put("token", q.get("token")).put("type", q.get("type")).put("subtype", q.get("subtype"))
                        .put("place", q.get("place")).put("limit", q.get("limit")));
            return updated(1);
        }
        if (!action.equals("add"))
            return none();
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        switch (datatype) {
            case "likes":
                likes.merge(q.get("cdatatype") + "/" + q.get("id1"), 1, Integer::sum);
                return updated(1);
            case "arguments":
                data.getJSONArray("arguments").put(new JSONObject().put("ArgumentID", Integer.toString(nextId++)).put("Theme", q.get("theme"))
                        .put("UserID", "").put("Name", q.get("name")).put("email", "").put("Created", now).put("Header", "").put("Teaser", "")
                        .put("Content", q.get("content")).put("Image", "").put("Category", "").put("Reports", "0").put("Likes", 0));
                return updated(1);
            case "comments":
                data.getJSONArray("comments").put(new JSONObject().put("CommentID", Integer.toString(nextId++)).put("Datatype", q.get("cdatatype"))
                        .put("ID1", q.get("id1")).put("ID2", "").put("Name", q.get("name")).put("Created", now).put("email", "")
                        .put("Header", q.getOrDefault("header", "")).put("Comment", q.get("comment")).put("Reports", "0").put("Likes", 0));
                return updated(1);
            case "images":
                if (!q.getOrDefault("plu", "").equals(data.getString("updatepass")))
                    return updated(0);
                String path = q.get("ipath").startsWith("http") ? q.get("ipath") : "http://" + q.get("ipath");
                data.getJSONArray("images").put(new JSONObject().put("FilePath", path).put("Content", q.get("content")).put("Place", q.get("place"))
                        .put("Name", q.get("name")).put("email", q.get("email")).put("Longitude", q.get("longitude")).put("Latitude", q.get("latitude"))
                        .put("Created", now).put("Header", "").put("Teaser", "").put("Category", ""));
                return updated(1);
            default:
                return updated(0);
        }
    }

    JSONArray listRows(String userid, String listtype) throws JSONException {
        JSONArray out = new JSONArray();
        for (String[] line : lists.getOrDefault(userid + "/" + listtype, new ArrayList<>()))
            for (JSONObject i : each(data.getJSONArray("items")))
                if (i.getString("ItemNumber").equals(line[0]))
                    out.put(item(i).put("Wished", line[1]));
        return orNone(out);
    }

    JSONArray listUpdate(String action, Map<String, String> q) throws JSONException {
        List<String[]> list = lists.computeIfAbsent(q.get("userid") + "/" + q.get("listtype"), k -> new ArrayList<>());
        int n = 0;
        switch (action) {
            case "addline":
                list.removeIf(l -> l[0].equals(q.get("itemnumber")));
                list.add(new String[]{q.get("itemnumber"), q.getOrDefault("wished", "1")});
                return updated(1);
            case "deleteline":
                return updated(list.removeIf(l -> l[0].equals(q.get("itemnumber"))) ? 1 : 0);
            case "deleteall":
                n = list.size();
                list.clear();
                return updated(n);
            case "addheader":
                listHeaders.put(q.get("userid") + "/" + q.get("listtype"), new JSONObject().put("fullname", q.get("fullname"))
                        .put("listname", q.get("listname")).put("expierydate", q.get("expierydate")));
                return updated(1);
            default:
                return none();
        }
    }

    /** The public page of a list that the short link leads to. */
    String userListPage(Map<String, String> q) throws JSONException {
        JSONObject header = listHeaders.getOrDefault(q.get("wid") + "/" + q.get("listtype"), new JSONObject());
        StringBuilder page = new StringBuilder("<html><head><title>" + header.optString("listname") + "</title></head><body><h2>"
                + header.optString("fullname") + "</h2><ul>");
        JSONArray rows = listRows(q.get("wid"), q.get("listtype"));
        for (JSONObject r : each(rows))
            page.append("<li>").append(r.optString("ItemText1")).append(" ").append(r.optString("Price")).append("</li>");
        return page.append("</ul></body></html>").toString();
    }

    /** An article as AdviceDetail shows it: its image above its content. */
    synchronized String articlePage(String id) throws JSONException {
        for (JSONObject a : each(data.getJSONArray("articles")))
            if (a.getString("ID").equals(id))
                return "<head><meta http-equiv='Content-Type' content='text/html; charset=UTF-8' /></head><body>"
                        + (a.optString("Image").length() > 2 ? "<img style='display:block;margin-left:auto;margin-right:auto' src='http://" + a.getString("Image") + "'/>" : "")
                        + a.getString("Content") + "</body>";
        return "<html><body></body></html>";
    }

    JSONObject shorten(String longUrl) throws JSONException {
        shortLinks.add(longUrl);
        String shortUrl = "http://bit.ly/s" + (shortLinks.size() - 1);
        return new JSONObject().put("errorCode", 0).put("errorMessage", "").put("statusCode", "OK")
                .put("results", new JSONObject().put(longUrl, new JSONObject().put("hash", "s" + (shortLinks.size() - 1)).put("shortUrl", shortUrl)));
    }

    /** Road distance taken as 1.3 times the great-circle distance, driven at 70 km/h. */
    JSONObject distance(String origins, String destinations) throws JSONException {
        // Unlike Google's Distance Matrix service, which routes along real roads, accepts
        // addresses as well as coordinates and takes several '|'-separated origins and
        // destinations, this reads only the first "lat,lng" pair of each, so anything else throws
        // and the request gets a 500. It estimates the distance instead of routing it. For
        // example, 100 km of great-circle distance becomes 130 km of road and round(130 / 70 * 60)
        // = 111 minutes, sent as the text "130,0 km" with the value 130000 m, and as "111 min"
        // with the value 6660 s.
        String[] a = origins.split(","), b = destinations.split(",");
        double lat1 = Math.toRadians(Double.parseDouble(a[0])), lat2 = Math.toRadians(Double.parseDouble(b[0]));
        double dLon = Math.toRadians(Double.parseDouble(b[1]) - Double.parseDouble(a[1]));
        double air = 6371 * Math.acos(Math.min(1, Math.sin(lat1) * Math.sin(lat2) + Math.cos(lat1) * Math.cos(lat2) * Math.cos(dLon)));
        double road = air * 1.3;
        long minutes = Math.round(road / 70 * 60);
        // The element status and the top-level status are always "OK", and exactly one row holding
        // one element is sent. Google's service instead reports statuses such as NOT_FOUND or
        // ZERO_RESULTS for places it cannot resolve, and sends one row per origin with one element
        // per destination.
        JSONObject element = new JSONObject().put("status", "OK")
                .put("distance", new JSONObject().put("text", String.format("%.1f km", road).replace('.', ',')).put("value", Math.round(road * 1000)))
                .put("duration", new JSONObject().put("text", minutes + " min").put("value", minutes * 60));
        return new JSONObject().put("status", "OK").put("rows", new JSONArray().put(new JSONObject().put("elements", new JSONArray().put(element))));
    }

    /** A copy of the record with the likes and reports kept for it this run. */
    JSONObject withCounts(JSONObject record, String key) throws JSONException {
        return new JSONObject(record.toString()).put("Likes", likes.getOrDefault(key, 0)).put("Reports", Integer.toString(reports.getOrDefault(key, 0)));
    }

    String categoryName(JSONObject article) throws JSONException {
        for (JSONObject c : each(data.getJSONArray("articlecategories")))
            if (c.getString("categoryid").equals(article.getString("Category")))
                return c.getString("categoryname");
        return "";
    }

    /**
     * An item record with every field the app reads: "" or 0 where the data has none. Outside its
     * campaign's FromDate-ToDate an item goes as a plain item, without priorities or offer fields.
     */
    JSONObject item(JSONObject i) throws JSONException {
        JSONObject r = new JSONObject();
        for (String k : ITEM_FIELDS)
            r.put(k, i.optString(k));
        for (String k : ITEM_INTS)
            r.put(k, i.optInt(k));
        if (!campaignRuns(i))
            r.put("Priority", 0).put("GroupPriority", 0).put("NormalPrice", "").put("BubbleText", "").put("BubbleImage", "");
        return r;
    }

    /** Whether today lies within the item's campaign, FromDate to ToDate. */
    static boolean campaignRuns(JSONObject i) {
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        return i.optString("FromDate").compareTo(today) <= 0 && i.optString("ToDate").compareTo(today) >= 0;
    }

    static boolean matches(JSONObject o, String text, String... keys) {
        if (text == null || text.isEmpty() || text.equals("null"))
            return true;
        for (String k : keys)
            if (o.optString(k).toLowerCase().contains(text.toLowerCase()))
                return true;
        return false;
    }

    static boolean filter(JSONObject o, String key, String value) {
        return value == null || value.isEmpty() || value.equals("null") || value.equals("All") || o.optString(key).equals(value);
    }

    static List<JSONObject> each(JSONArray a) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++)
            out.add(a.getJSONObject(i));
        return out;
    }

    static JSONArray reverse(JSONArray a) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = a.length() - 1; i >= 0; i--)
            out.put(a.get(i));
        return out;
    }

    static JSONArray orNone(JSONArray a) throws JSONException {
        return a == null || a.length() == 0 ? none() : a;
    }

    static JSONArray none() throws JSONException {
        return new JSONArray().put(new JSONObject().put("Message", "no records found"));
    }

    static JSONArray updated(int n) throws JSONException {
        return new JSONArray().put(new JSONObject().put("Message", n + " record(s) updated"));
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null)
            return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                q.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
        }
        return q;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s.replace("%%", "%25%"), "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static String type(String file) {
        return file.endsWith(".png") ? "image/png" : file.endsWith(".pdf") ? "application/pdf" : file.endsWith(".mp3") ? "audio/mpeg" : file.endsWith(".html") ? "text/html" : "application/octet-stream";
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().add("Content-Type", type + (type.startsWith("text") || type.contains("json") ? "; charset=utf-8" : ""));
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}
