/*
 * Stand-in for the web the app reaches over plain http: the feeds and images (files it is given by
 * URL) and Flickr's part as flickrapi 1.1 uses it (REST flickr.auth.checkToken and
 * flickr.people.getPublicPhotos on /services/rest/, uploads on /services/upload/, and the photo
 * URLs http://farm{farm}.static.flickr.com/{server}/{id}_{secret}[_s|_t|_m|_b].jpg).
 * start() points the JVM's http proxy at it, so the app's fixed URLs arrive here in absolute form.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebStandIn {
    /** The Flickr user every given token belongs to. */
    public static final String NSID = "00000000@N00";
    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");
    private static final Pattern PHOTO_PATH = Pattern.compile("/[^/]+/(\\d+)_([0-9a-f]+)(_[a-z])?\\.jpg");

    /** A kept upload; its photo is served at the URLs flickrapi's Photo builds from id and secret. */
    public record Upload(String id, String secret, String title, String description, byte[] bytes) {
    }

    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    private final Map<String, String> types = new ConcurrentHashMap<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final List<Upload> uploads = new CopyOnWriteArrayList<>();
    private HttpServer server;

    /** Starts on an ephemeral loopback port and sets http.proxyHost/http.proxyPort to it. */
    public int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        int port = server.getAddress().getPort();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        return port;
    }

    public void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves body for this exact URL (scheme, host, path and query as the app requests it). */
    public void serve(String url, byte[] body, String contentType) {
        bodies.put(url, body);
        types.put(url, contentType);
    }

    /** Makes token a valid Flickr auth token of user NSID. */
    public void giveToken(String token) {
        tokens.add(token);
    }

    public List<Upload> uploads() {
        return uploads;
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            URI uri = ex.getRequestURI();
            byte[] body = ex.getRequestBody().readAllBytes();
            String url = uri.toString();
            String host = uri.getHost() == null ? "" : uri.getHost();
            String path = uri.getPath() == null ? "" : uri.getPath();
            Matcher photo = PHOTO_PATH.matcher(path);
            if (bodies.containsKey(url)) {
                send(ex, 200, types.get(url), bodies.get(url));
            } else if (path.equals("/services/rest/")) {
                // Neither api_key nor api_sig is checked here, so unsigned calls succeed, unlike
                // Flickr, which refuses methods such as flickr.auth.checkToken without a valid
                // signature.
                Map<String, String> params = form(uri.getRawQuery());
                if (!ex.getRequestMethod().equals("GET")) {
                    params.putAll(form(new String(body, StandardCharsets.ISO_8859_1)));
                }
                sendXml(ex, rest(params));
            } else if (path.equals("/services/upload/") && ex.getRequestMethod().equals("POST")) {
                sendXml(ex, upload(multipart(ex.getRequestHeaders().getFirst("Content-Type"), body)));
            } else if ((host.endsWith("static.flickr.com") || host.endsWith("staticflickr.com")) && photo.matches()) {
                // Any size suffix, or none, serves the same uploaded bytes, whereas Flickr serves
                // a separately scaled image for each size.
                for (Upload u : uploads) {
                    if (u.id().equals(photo.group(1)) && u.secret().equals(photo.group(2))) {
                        send(ex, 200, "image/jpeg", u.bytes());
                        return;
                    }
                }
                send(ex, 404, "text/plain", new byte[0]);
            } else {
                send(ex, 404, "text/plain", new byte[0]);
            }
        }
    }

    private String rest(Map<String, String> params) {
        String method = String.valueOf(params.get("method"));
        if (method.equals("flickr.auth.checkToken")) {
            String token = params.get("auth_token");
            if (token == null || !tokens.contains(token)) {
                return fail(98, "Invalid auth token");
            }
            // Every known token reports write permission for the same user, whatever was granted;
            // Flickr returns the token's own permission level and owner.
            return "<rsp stat=\"ok\"><auth><token>" + esc(token) + "</token><perms>write</perms>"
                    + "<user nsid=\"" + NSID + "\" username=\"tester\" fullname=\"Test User\"/></auth></rsp>";
        }
        if (method.equals("flickr.people.getPublicPhotos")) {
            // All photos come back on one page whatever page or per_page asks for, unlike Flickr,
            // which splits results into pages of 100 by default.
            List<Upload> list = NSID.equals(params.get("user_id")) ? uploads : List.of();
            StringBuilder xml = new StringBuilder("<rsp stat=\"ok\"><photos page=\"1\" pages=\"1\" perpage=\""
                    + list.size() + "\" total=\"" + list.size() + "\">");
            for (Upload u : list) {
                xml.append("<photo id=\"").append(u.id()).append("\" owner=\"").append(NSID)
                        .append("\" secret=\"").append(u.secret()).append("\" server=\"1\" farm=\"1\" title=\"")
                        .append(esc(u.title())).append("\" ispublic=\"1\" isfriend=\"0\" isfamily=\"0\"/>");
            }
            return xml.append("</photos></rsp>").toString();
        }
        return fail(112, "Method \"" + esc(method) + "\" not found");
    }

    private String upload(Map<String, String> fields) {
        if (fields.get("auth_token") == null || !tokens.contains(fields.get("auth_token"))) {
            return fail(98, "Invalid auth token");
        }
        if (fields.get("photo") == null) {
            return fail(2, "No photo specified");
        }
        String id = String.valueOf(1000 + uploads.size());
        uploads.add(new Upload(id, Integer.toHexString(0x5ec00000 + uploads.size()), text(fields.get("title")),
                text(fields.get("description")), fields.get("photo").getBytes(StandardCharsets.ISO_8859_1)));
        // With async=1 the photo is stored at once and the ticket id equals the photo id; Flickr
        // instead returns a separate ticket, and the photo id comes later from
        // flickr.photos.upload.checkTickets.
        return "1".equals(fields.get("async")) ? "<rsp stat=\"ok\"><ticketid>" + id + "</ticketid></rsp>"
                : "<rsp stat=\"ok\"><photoid>" + id + "</photoid></rsp>";
    }

    /** Parts as flickrapi's REST.post writes them, kept as ISO-8859-1 text (one char per byte). */
    private static Map<String, String> multipart(String contentType, byte[] body) {
        Map<String, String> fields = new HashMap<>();
        if (contentType == null || !contentType.contains("boundary=")) {
            return fields;
        }
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            Matcher name = PART_NAME.matcher(head < 0 ? "" : part.substring(0, head));
            if (name.find()) {
                fields.put(name.group(1), part.substring(head + 4, part.length() - (part.endsWith("\r\n") ? 2 : 0)));
            }
        }
        return fields;
    }

    private static Map<String, String> form(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static String text(String isoText) {
        return isoText == null ? "" : new String(isoText.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }

    private static String fail(int code, String msg) {
        return "<rsp stat=\"fail\"><err code=\"" + code + "\" msg=\"" + msg + "\"/></rsp>";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void sendXml(HttpExchange ex, String xml) throws IOException {
        send(ex, 200, "text/xml; charset=utf-8",
                ("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n" + xml).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }
}
