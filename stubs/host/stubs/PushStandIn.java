/*
 * Stands in for the SDK's push notification server: a small XMPP server on loopback that Smack 3.2.1
 * logs into anonymously (SASL ANONYMOUS, no TLS, resource bind + session). It answers <registration>
 * (success for the cpIds it was given, else errorCode 2003), keeps the <location> and <statistics> it
 * receives and pushes notifications read from a file to the connections registered for their cpId.
 */
package stubs;

import java.io.*;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;

/**
 * Push server stand-in. start() returns the port, push(file) sends the notifications of a file
 * (blocks of KEY=VALUE lines, blank line between blocks) and returns how many messages went out.
 */
public class PushStandIn {
    private static final String NS = "http://notification.ralnevan.com/sdk";
    private static final String PROPERTIES_NS = "http://www.jivesoftware.com/xmlns/xmpp/properties";

    private final Set<String> validCpIds;
    private final List<String> locations = new CopyOnWriteArrayList<>();
    private final List<String> statistics = new CopyOnWriteArrayList<>();
    private final List<Client> clients = new CopyOnWriteArrayList<>();
    private final AtomicInteger counter = new AtomicInteger();
    private ServerSocket server;

    public PushStandIn(String... validCpIds) {
        this.validCpIds = new HashSet<>(Arrays.asList(validCpIds));
    }

    public int start() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            try {
                while (true) {
                    daemon(new Client(server.accept()));
                }
            }
            catch (IOException closed) {
                // stopped
            }
        });
        return server.getLocalPort();
    }

    public int push(File notifications) throws IOException {
        int pushed = 0;
        for (String block : Files.readString(notifications.toPath()).split("\\n\\s*\\n")) {
            Properties notification = new Properties();
            notification.load(new StringReader(block));
            StringBuilder xml = new StringBuilder("<properties xmlns=\"" + PROPERTIES_NS + "\">");
            for (String key : notification.stringPropertyNames()) {
                xml.append("<property><name>").append(escape(key)).append("</name><value type=\"string\">")
                        .append(escape(notification.getProperty(key))).append("</value></property>");
            }
            xml.append("</properties>");
            for (Client client : clients) {
                if (client.cpIds.contains(notification.getProperty("NOTIFICATION_CP_ID", ""))) {
                    client.send("<message to=\"" + escape(client.jid) + "\" id=\"push" + counter.incrementAndGet()
                            + "\">" + xml + "</message>");
                    pushed++;
                }
            }
        }
        return pushed;
    }

    /** Inner XML of each <location> received. */
    public List<String> locations() {
        return new ArrayList<>(locations);
    }

    /** Inner XML of each <statistics> received. */
    public List<String> statistics() {
        return new ArrayList<>(statistics);
    }

    /** cpIds some open connection registered successfully for. */
    public List<String> registeredCpIds() {
        List<String> cpIds = new ArrayList<>();
        for (Client client : clients) {
            for (String cpId : client.cpIds) {
                if (!cpIds.contains(cpId)) {
                    cpIds.add(cpId);
                }
            }
        }
        return cpIds;
    }

    public void stop() throws IOException {
        server.close();
        for (Client client : clients) {
            client.socket.close();
        }
    }

    private static void daemon(Runnable runnable) {
        Thread thread = new Thread(runnable, "PushStandIn");
        thread.setDaemon(true);
        thread.start();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * Reads up to the end tag of the current element; returns its inner XML and puts the text of
     * each element holding text into leaves.
     */
    private static String inner(XmlPullParser parser, Map<String, String> leaves) throws Exception {
        StringBuilder xml = new StringBuilder();
        int depth = parser.getDepth();
        String open = null;
        for (int event = parser.next(); event != XmlPullParser.END_TAG || parser.getDepth() > depth;
                event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                open = parser.getName();
                xml.append('<').append(open);
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    xml.append(' ').append(parser.getAttributeName(i)).append("=\"")
                            .append(escape(parser.getAttributeValue(i))).append('"');
                }
                xml.append('>');
            }
            else if (event == XmlPullParser.END_TAG) {
                open = null;
                xml.append("</").append(parser.getName()).append('>');
            }
            else if (event == XmlPullParser.TEXT) {
                xml.append(escape(parser.getText()));
                if (open != null) {
                    leaves.put(open, parser.getText());
                }
            }
        }
        return xml.toString();
    }

    /** One client connection, served by its own thread. */
    private class Client implements Runnable {
        final Socket socket;
        final Writer out;
        final Set<String> cpIds = ConcurrentHashMap.newKeySet();
        volatile String jid;
        String domain = "localhost";

        Client(Socket socket) throws IOException {
            this.socket = socket;
            out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            clients.add(this);
        }

        public void run() {
            try (Socket closing = socket) {
                Reader in = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8);
                XmlPullParser parser = new MXParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                parser.setInput(in);
                boolean authenticated = false;
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    if (event == XmlPullParser.END_TAG && parser.getDepth() == 1) {
                        send("</stream:stream>");
                        break;
                    }
                    if (event != XmlPullParser.START_TAG) {
                        continue;
                    }
                    if (parser.getDepth() == 1) {
                        openStream(parser.getAttributeValue(null, "to"), authenticated);
                    }
                    else if (parser.getName().equals("auth")) {
                        // Any <auth> is answered with success, whatever mechanism it names and
                        // without looking at its payload, unlike an XMPP server, which answers a
                        // mechanism it did not offer with a SASL failure.
                        inner(parser, new HashMap<>());
                        send("<success xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\"/>");
                        authenticated = true;
                        // the client now opens a new stream on the same socket
                        parser.setInput(in);
                    }
                    else if (parser.getName().equals("iq")) {
                        iq(parser);
                    }
                    else {
                        // Presence, message and other top-level stanzas are read and dropped here,
                        // whereas an XMPP server would route or answer them.
                        inner(parser, new HashMap<>());
                    }
                }
            }
            catch (Exception e) {
                // connection gone
            }
            finally {
                clients.remove(this);
            }
        }

        void openStream(String to, boolean authenticated) throws IOException {
            if (to != null) {
                domain = to;
            }
            send("<?xml version='1.0'?><stream:stream xmlns=\"jabber:client\""
                    + " xmlns:stream=\"http://etherx.jabber.org/streams\" id=\"s" + counter.incrementAndGet()
                    + "\" from=\"" + escape(domain) + "\" version=\"1.0\"><stream:features>"
                    + (authenticated
                            ? "<bind xmlns=\"urn:ietf:params:xml:ns:xmpp-bind\"/><session xmlns=\"urn:ietf:params:xml:ns:xmpp-session\"/>"
                            : "<mechanisms xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\"><mechanism>ANONYMOUS</mechanism></mechanisms>")
                    + "</stream:features>");
        }

        void iq(XmlPullParser parser) throws Exception {
            String id = parser.getAttributeValue(null, "id");
            String type = parser.getAttributeValue(null, "type");
            String child = "";
            String body = "";
            Map<String, String> leaves = new HashMap<>();
            for (int event = parser.next(); event != XmlPullParser.END_TAG; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    child = child.isEmpty() ? parser.getName() : child;
                    body = inner(parser, leaves);
                }
            }
            if (!"get".equals(type) && !"set".equals(type)) {
                return;
            }
            String answer = "";
            switch (child) {
                case "bind":
                    jid = "anonymous" + counter.incrementAndGet() + "@" + domain + "/"
                            + leaves.getOrDefault("resource", "push");
                    answer = "<bind xmlns=\"urn:ietf:params:xml:ns:xmpp-bind\"><jid>" + escape(jid) + "</jid></bind>";
                    break;
                case "session":
                case "ping":
                    break;
                case "location":
                    locations.add(body);
                    break;
                case "statistics":
                    statistics.add(body);
                    break;
                case "registration":
                    String cpId = leaves.get("cpId");
                    boolean valid = validCpIds.contains(cpId);
                    if (valid) {
                        cpIds.add(cpId);
                    }
                    answer = "<registration xmlns=\"" + NS + "\"><registrationSuccesful>" + valid
                            + "</registrationSuccesful><errorCode>" + (valid ? 0 : 2003) + "</errorCode><errorMessage>"
                            + (valid ? "" : "Invalid cpId") + "</errorMessage></registration>";
                    break;
                default:
                    send("<iq type=\"error\" id=\"" + escape(id) + "\"><error type=\"cancel\"><service-unavailable"
                            + " xmlns=\"urn:ietf:params:xml:ns:xmpp-stanzas\"/></error></iq>");
                    return;
            }
            send("<iq type=\"result\" id=\"" + escape(id) + "\">" + answer + "</iq>");
        }

        void send(String xml) throws IOException {
            synchronized (out) {
                out.write(xml);
                out.flush();
            }
        }
    }
}
