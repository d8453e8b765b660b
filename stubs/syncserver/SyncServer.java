/*
 * Stand-in for the sync server and the licence server that the app talks to, small enough to run
 * on this machine: accounts, client tokens and each account's objects live in memory only.
 * - /sync/register, /sync/activate, /sync/relogin: accounts (RegistrationResponse XML).
 * - /sync/upload: stores the uploader's trickles under server ids and answers each of them, then
 *   hands back the other devices' changes since the upload's LastUpdated (UploadResponse XML).
 * - /subscription/status: no subscription; it hands out no activation code and no recurring status.
 * - /purchase/addgoogleplay: stores the purchase record.
 * - /bb/activate_viira.php: the licence server, which always refuses (status 3, not a buyer).
 * Start: java -cp target/classes syncserver.SyncServer [port]; point the app at it with
 * -Dviira.sync.server=http://127.0.0.1:port -Dviira.activation.url=http://127.0.0.1:port/bb/activate_viira.php
 */
package syncserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SyncServer {

    /** Object types in the order a client must receive them: referenced objects first. */
    private static final String[] TYPES = {"project", "context", "task", "task_context", "contact", "email"};

    private static class Account {
        String pwHash;
        List<String> clientTokens = new ArrayList<>();
        Map<Integer, StoredObject> objects = new LinkedHashMap<>();
    }

    private static class StoredObject {
        String type;
        String xml;
        boolean deleted;
        long changeNumber;
        String changedBy;
    }

    private final Map<String, Account> m_accounts = new HashMap<>();
    /** client token + type + the client's own object id, to the server id */
    private final Map<String, Integer> m_clientObjectIds = new HashMap<>();
    private final List<Map<String, String>> m_purchases = new ArrayList<>();
    private int m_lastServerId;
    private long m_lastChangeNumber;
    private HttpServer m_httpServer;

    public static void main(String[] args) throws IOException {
        SyncServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Sync server stand-in on http://127.0.0.1:" + server.getPort());
    }

    /** Starts a server on the port of this machine's loopback address; 0 takes a free port. */
    public static SyncServer start(int port) throws IOException {
        SyncServer server = new SyncServer();
        server.m_httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.m_httpServer.createContext("/", server::handle);
        server.m_httpServer.start();
        return server;
    }

    public int getPort() {
        return m_httpServer.getAddress().getPort();
    }

    public void stop() {
        m_httpServer.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (nameValue.length == 2) {
                form.put(URLDecoder.decode(nameValue[0], "UTF-8"), URLDecoder.decode(nameValue[1], "UTF-8"));
            }
        }
        String response;
        try {
            switch (exchange.getRequestURI().getPath()) {
                case "/sync/register": response = register(form); break;
                case "/sync/activate": response = login(form, true); break;
                case "/sync/relogin": response = login(form, false); break;
                case "/sync/upload": response = upload(form.get("delta")); break;
                case "/subscription/status": response = subscriptionStatus(form); break;
                case "/purchase/addgoogleplay": m_purchases.add(form); response = ""; break;
                case "/bb/activate_viira.php": response = "{\"status\":3}"; break;
                default: response = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            response = null;
        }
        byte[] body = response == null ? new byte[0] : response.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(response == null ? 404 : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String registrationResponse(int status, String clientToken) {
        return "<RegistrationResponse Status=\"" + status + "\">"
                + (clientToken == null ? "" : "<ClientToken>" + clientToken + "</ClientToken><subscription><state>0</state></subscription>")
                + "</RegistrationResponse>";
    }

    private String register(Map<String, String> form) {
        if (m_accounts.containsKey(form.get("email"))) {
            return registrationResponse(-2, null);
        }
        Account account = new Account();
        account.pwHash = form.get("pwhash");
        m_accounts.put(form.get("email"), account);
        return registrationResponse(1, newClientToken(account));
    }

    /** Activation hands the device a client token of its own; relogin only checks the password. */
    private String login(Map<String, String> form, boolean newDevice) {
        Account account = authenticate(form.get("email"), form.get("pwhash"));
        if (account == null) {
            return registrationResponse(-3, null);
        }
        return newDevice ? registrationResponse(1, newClientToken(account)) : "<RegistrationResponse Status=\"1\"/>";
    }

    private static String newClientToken(Account account) {
        String clientToken = UUID.randomUUID().toString();
        account.clientTokens.add(clientToken);
        return clientToken;
    }

    private Account authenticate(String email, String pwHash) {
        Account account = m_accounts.get(email);
        return account != null && account.pwHash.equals(pwHash) ? account : null;
    }

    private String subscriptionStatus(Map<String, String> form) {
        if (authenticate(form.get("email"), form.get("pwhash")) == null) {
            return systemMessage(-1, "Login failed. Please log in again.");
        }
        return "<subscription><state>0</state></subscription>";
    }

    private static String systemMessage(int type, String message) {
        return "<SystemMessage Type=\"" + type + "\"><ServerMessage>" + message + "</ServerMessage></SystemMessage>";
    }

    private String upload(String deltaXml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document delta = factory.newDocumentBuilder().parse(new ByteArrayInputStream(deltaXml.getBytes(StandardCharsets.UTF_8)));
        Element deltaEl = delta.getDocumentElement();
        Element authEl = (Element) deltaEl.getElementsByTagName("Auth").item(0);
        String clientToken = text(authEl, "ClientToken");
        Account account = authenticate(text(authEl, "User"), text(authEl, "UserHash"));
        if (account == null) {
            return systemMessage(-1, "Login failed. Please log in again.");
        }
        if (!account.clientTokens.contains(clientToken)) {
            return systemMessage(-2, "Invalid client token.");
        }
        String lastUpdated = deltaEl.getAttribute("LastUpdated");
        long since = lastUpdated.isEmpty() ? 0 : Long.parseLong(lastUpdated);

        StringBuilder trickleResponses = new StringBuilder();
        Element tricklesEl = (Element) deltaEl.getElementsByTagName("Trickles").item(0);
        for (Node trickle = tricklesEl.getFirstChild(); trickle != null; trickle = trickle.getNextSibling()) {
            Element objectEl = firstElement(trickle);
            String type = objectEl.getTagName();
            Integer serverId = resolveId(account, clientToken, objectEl);
            StoredObject stored = serverId == null ? null : account.objects.get(serverId);
            String operation = trickle.getNodeName();
            if ("Delete".equals(operation)) {
                if (stored != null) {
                    stored.deleted = true;
                    changed(stored, clientToken);
                }
            } else {
                // An Add of an object that the server already holds, as after a relogin, updates it
                if (stored == null) {
                    stored = new StoredObject();
                    stored.type = type;
                    serverId = ++m_lastServerId;
                    account.objects.put(serverId, stored);
                }
                m_clientObjectIds.put(clientToken + "/" + type + "/" + objectEl.getAttribute("CL_OBJ_ID"), serverId);
                toServerIds(account, clientToken, objectEl, serverId);
                stored.xml = toXml(objectEl);
                stored.deleted = false;
                changed(stored, clientToken);
            }
            String answer = "Delete".equals(operation) ? "Deleted" : "Add".equals(operation) ? "Added" : "Updated";
            trickleResponses.append("<").append(answer).append(" TR_ID=\"").append(((Element) trickle).getAttribute("TR_ID"))
                    .append("\"><").append(type).append(" id=\"").append(objectEl.getAttribute("id")).append("\"/></").append(answer).append(">");
        }

        // The other devices' changes, referenced objects first, never the uploader's own
        StringBuilder addsOrUpdates = new StringBuilder();
        StringBuilder deletes = new StringBuilder();
        for (String type : TYPES) {
            for (Map.Entry<Integer, StoredObject> entry : account.objects.entrySet()) {
                StoredObject stored = entry.getValue();
                if (stored.type.equals(type) && stored.changeNumber > since && !stored.changedBy.equals(clientToken)) {
                    if (stored.deleted) {
                        deletes.append("<").append(type).append(" id=\"").append(entry.getKey()).append("\"/>");
                    } else {
                        addsOrUpdates.append(stored.xml);
                    }
                }
            }
        }
        return "<UploadResponse LastUpdated=\"" + m_lastChangeNumber + "\"><ServerDelta><AddsUpdates>" + addsOrUpdates
                + "</AddsUpdates><Deletes>" + deletes + "</Deletes></ServerDelta><DeltaResponse>" + trickleResponses
                + "</DeltaResponse></UploadResponse>";
    }

    private void changed(StoredObject stored, String clientToken) {
        stored.changeNumber = ++m_lastChangeNumber;
        stored.changedBy = clientToken;
    }

    /** The server id of an object element: its id, or the id given to its CL_OBJ_ID from this client. */
    private Integer resolveId(Account account, String clientToken, Element objectEl) {
        String id = objectEl.getAttribute("id");
        if (!id.isEmpty() && account.objects.containsKey(Integer.valueOf(id))) {
            return Integer.valueOf(id);
        }
        return m_clientObjectIds.get(clientToken + "/" + objectEl.getTagName() + "/" + objectEl.getAttribute("CL_OBJ_ID"));
    }

    /** Gives the object and the objects it references their server ids, for the other devices. */
    private void toServerIds(Account account, String clientToken, Element objectEl, int serverId) {
        for (Node child = objectEl.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && List.of(TYPES).contains(child.getNodeName())) {
                Integer referencedId = resolveId(account, clientToken, (Element) child);
                if (referencedId != null) {
                    ((Element) child).setAttribute("id", referencedId.toString());
                }
                ((Element) child).removeAttribute("CL_OBJ_ID");
            }
        }
        objectEl.setAttribute("id", Integer.toString(serverId));
        objectEl.removeAttribute("CL_OBJ_ID");
    }

    private static Element firstElement(Node node) {
        Node child = node.getFirstChild();
        while (!(child instanceof Element)) {
            child = child.getNextSibling();
        }
        return (Element) child;
    }

    private static String text(Element parent, String name) {
        Node node = parent.getElementsByTagName(name).item(0);
        return node == null ? null : node.getTextContent();
    }

    private static String toXml(Element element) throws Exception {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(element), new StreamResult(writer));
        return writer.toString();
    }
}
