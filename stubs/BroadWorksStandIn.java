/*
 * BroadWorksStandIn - a stand-in for a BroadWorks application server's OCI-P interface, for tests
 * and local runs of the app. It is not the real server: it serves the OCI-P requests the app sends
 * (OCISession, ChangePassword) from the accounts in a data file (stubs/standin-data.xml), keeps every
 * change in memory for as long as the process lives, and answers in the framing the app reads.
 *
 * Run alone (plain JDK 17, no dependencies):
 *   java stubs/BroadWorksStandIn.java stubs/standin-data.xml [port] [tlsPort]
 * port defaults to 2208; both ports are bound to 127.0.0.1. The TLS port (optional) uses the key in
 * standin-tls.p12 next to the data file (certificate for "localhost", store password "standin"); a
 * client JVM trusts it through -Djavax.net.ssl.trustStore=stubs/standin-trust.p12
 * -Djavax.net.ssl.trustStorePassword=standin.
 *
 * Public API for tests (the class has no package; from a packaged test use reflection, e.g.
 * Class.forName("BroadWorksStandIn").getConstructor(Path.class).newInstance(path)):
 *   new BroadWorksStandIn(Path dataFile)         loads the data file (fresh in-memory state)
 *   int[] start(int port, int tlsPort)           0 = any free port, tlsPort < 0 = no TLS;
 *                                                returns {port, tlsPort or -1}
 *   void stop()                                  closes the listeners and all connections
 *   String setting(userId, service, field)       current stored value ("" if none), e.g.
 *                                                setting("alice@demo.example", "Do Not Disturb", "isActive")
 *   List<String> values(userId, service, path)   every stored value at path, e.g. values(user,
 *                                                "BroadWorks Anywhere", "location/phoneNumber")
 *   List<String> personalPhoneList(userId)       current entries as "name=number"
 *   String password(userId)                      current password
 *
 * Protocol as served: every answer is one document starting <?xml version="1.0" encoding="ISO-8859-1"?>
 * and ending </BroadsoftDocument> followed by exactly one "\n", carrying the request's sessionId and
 * echo, one answer document per request document, in request order. LogoutRequest gets no answer:
 * the session ends and the connection is closed. A document with protocol="CAP" closes the
 * connection (no CAP stand-in). Errors are c:ErrorResponse with "[Error NNNN] text" in summaryEnglish:
 *   4008 unknown user, user not logged in, or data of another user/group asked for
 *   4962 invalid password (login or PasswordModifyRequest's old password)
 *   4650 service not assigned to the user
 *   4807 new password breaks the group's password rules
 *   4980 entry already exists          4981 entry not found
 *   5700 invalid value, unsupported element, unknown request or unreadable XML
 * Licence checks stay in force: whatever the data file says, "Client Call Control", "Client License 3",
 * the RoutIT licence packs (CallControl_Basic_V1, CallControl_Advance_V1, hipper_v1, onderweg_v1, overal_v1,
 * medewerkervast_v1), "N-IPVC-856-Unity-Call-Control" and "Call Notify" are never reported as
 * assigned, and a data file that holds group id 1.16003300 is refused.
 */

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class BroadWorksStandIn {

    /** Names that are never reported as assigned (licences of the app), compared in lower case. */
    static final Set<String> NEVER_ASSIGNED = Set.of("client call control", "client license 3",
            "callcontrol_basic_v1", "callcontrol_advance_v1", "hipper_v1", "onderweg_v1", "overal_v1",
            "medewerkervast_v1", "n-ipvc-856-unity-call-control", "call notify");
    static final String REFUSED_GROUP_ID = "1.16003300";

    /** Request base name (type without "Request" and version) of each setting's Get and Modify. */
    static final String[][] SETTINGS = {
        {"Call Forwarding Always", "UserCallForwardingAlwaysGet", "UserCallForwardingAlwaysModify"},
        {"Call Forwarding Busy", "UserCallForwardingBusyGet", "UserCallForwardingBusyModify"},
        {"Call Forwarding No Answer", "UserCallForwardingNoAnswerGet", "UserCallForwardingNoAnswerModify"},
        {"Call Forwarding Not Reachable", "UserCallForwardingNotReachableGet", "UserCallForwardingNotReachableModify"},
        {"Do Not Disturb", "UserDoNotDisturbGet", "UserDoNotDisturbModify"},
        {"Remote Office", "UserRemoteOfficeGet", "UserRemoteOfficeModify"},
        {"Simultaneous Ring Personal", "UserSimultaneousRingPersonalGet", "UserSimultaneousRingPersonalModify"},
        {"BroadWorks Anywhere", "UserBroadWorksAnywhereGet", "UserBroadWorksAnywhereModify"},
        {"BroadWorks Mobility", "UserBroadWorksMobilityGet", "UserBroadWorksMobilityModify"},
        {"Voice Messaging User", "UserVoiceMessagingUserGetVoiceManagement", "UserVoiceMessagingUserModifyVoiceManagement"},
        {"Call Recording", "UserCallRecordingGet", "UserCallRecordingModify"},
        {"Calling Line ID Delivery Blocking", "UserCallingLineIDDeliveryBlockingGet", "UserCallingLineIDDeliveryBlockingModify"},
        {"CommPilot Express", "UserCommPilotExpressGet", "UserCommPilotExpressModify"},
        {"Voice Portal Calling", "UserVoicePortalCallingGet", "UserVoicePortalCallingModify"},
        {"Call Center", "UserCallCenterGet", "UserCallCenterModify"},
        {"Group Night Forwarding", "UserGroupNightForwardingGet", null},
    };

    /** Number a setting needs before it can be switched on. */
    static final Map<String, String> NUMBER_TO_ACTIVATE = Map.of(
            "Call Forwarding Always", "forwardToPhoneNumber", "Call Forwarding Busy", "forwardToPhoneNumber",
            "Call Forwarding No Answer", "forwardToPhoneNumber", "Call Forwarding Not Reachable", "forwardToPhoneNumber",
            "Remote Office", "remoteOfficePhoneNumber", "BroadWorks Mobility", "mobilePhoneNumber");

    static final Map<String, Set<String>> ENUMS = Map.of(
            "recordingOption", Set.of("Always", "Never", "On Demand", "Always with Pause/Resume",
                    "On Demand with User Initiated Start"),
            "profile", Set.of("", "Available In Office", "Available Out Of Office", "Busy", "Unavailable"),
            "agentACDState", Set.of("Sign-In", "Sign-Out", "Available", "Unavailable", "Wrap-Up"),
            "phonesToRing", Set.of("Fixed", "Mobile", "Both"),
            "incomingCalls", Set.of("Do not Ring if on a Call", "Ring for all Incoming Calls"),
            "processing", Set.of("Unified Voice and Email Messaging", "Deliver To Email Address Only"),
            "fromDnCriteriaSelection", Set.of("Any", "Any Private", "Any External", "Specified Only"));

    static final Set<String> NUMBER_FIELDS = Set.of("forwardToPhoneNumber", "remoteOfficePhoneNumber",
            "mobilePhoneNumber", "transferPhoneNumber", "phoneNumber", "newPhoneNumber",
            "callingLineIdPhoneNumber", "simRingPhoneNumber", "outboundAlternateNumber", "mobileNumber");
    static final Pattern PHONE = Pattern.compile("\\+?[0-9*#]{1,30}|sips?:[^\\s@]+@\\S+");
    static final Pattern VERSIONED = Pattern.compile("^(.*?)Request([0-9][0-9A-Za-z._]*)?$");
    static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    static final byte[] DOC_END = "</BroadsoftDocument>".getBytes(StandardCharsets.ISO_8859_1);

    final Path dataFile;
    final Node data;
    final Map<String, Node> users = new HashMap<>();       // lower-case userId -> <user>
    final Map<Node, Node> groupOf = new HashMap<>();        // <user> -> <group>
    final Map<Node, String> providerOf = new HashMap<>();   // <group> -> serviceProviderId
    final Map<Node, Deque<String>> previousPasswords = new HashMap<>();
    final SecureRandom random = new SecureRandom();
    final List<ServerSocket> listeners = new ArrayList<>();
    final List<Socket> connections = Collections.synchronizedList(new ArrayList<>());
    boolean verbose;

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java stubs/BroadWorksStandIn.java <data file> [port] [tlsPort]");
            System.exit(2);
        }
        BroadWorksStandIn standIn = new BroadWorksStandIn(Paths.get(args[0]));
        standIn.verbose = true;
        int[] ports = standIn.start(args.length > 1 ? Integer.parseInt(args[1]) : 2208,
                args.length > 2 ? Integer.parseInt(args[2]) : -1);
        System.out.println("BroadWorks OCI-P stand-in on 127.0.0.1:" + ports[0]
                + (ports[1] > 0 ? ", TLS on 127.0.0.1:" + ports[1] : "") + " (data: " + args[0] + ")");
        Thread.currentThread().join();
    }

    public BroadWorksStandIn(Path dataFile) throws Exception {
        this.dataFile = dataFile;
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        data = Node.of(f.newDocumentBuilder().parse(dataFile.toFile()).getDocumentElement());
        for (Node sp : data.all("serviceProvider")) {
            for (Node group : sp.all("group")) {
                if (group.attr("id").trim().equals(REFUSED_GROUP_ID))
                    throw new IllegalArgumentException("the stand-in does not serve group id " + REFUSED_GROUP_ID);
                providerOf.put(group, sp.attr("id"));
                for (Node user : group.all("user")) {
                    users.put(user.attr("userId").toLowerCase(Locale.ROOT), user);
                    groupOf.put(user, group);
                    previousPasswords.put(user, new ArrayDeque<>());
                }
            }
        }
    }

    // ---------------------------------------------------------------- listeners and connections

    public synchronized int[] start(int port, int tlsPort) throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        ServerSocket plain = new ServerSocket(port, 50, loopback);
        listen(plain);
        int boundTls = -1;
        if (tlsPort >= 0) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(dataFile.resolveSibling("standin-tls.p12"))) {
                ks.load(in, "standin".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, "standin".toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            ServerSocket tls = ssl.getServerSocketFactory().createServerSocket(tlsPort, 50, loopback);
            listen(tls);
            boundTls = tls.getLocalPort();
        }
        return new int[] {plain.getLocalPort(), boundTls};
    }

    public synchronized void stop() {
        for (ServerSocket s : listeners) close(s);
        listeners.clear();
        synchronized (connections) {
            for (Socket s : connections) close(s);
            connections.clear();
        }
    }

    void listen(ServerSocket server) {
        listeners.add(server);
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    connections.add(s);
                    Thread c = new Thread(() -> serve(s), "standin-connection");
                    c.setDaemon(true);
                    c.start();
                } catch (IOException e) {
                    if (!server.isClosed()) log("accept failed: " + e.getMessage());
                }
            }
        }, "standin-accept-" + server.getLocalPort());
        t.setDaemon(true);
        t.start();
    }

    static void close(java.io.Closeable c) {
        try { c.close(); } catch (IOException ignored) { }
    }

    /** Reads whole BroadsoftDocuments off the stream and answers each in order. */
    void serve(Socket s) {
        Session session = new Session();
        try (s) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            ByteArrayOutputStream pending = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while (!session.closed && (n = in.read(chunk)) > 0) {
                pending.write(chunk, 0, n);
                byte[] all = pending.toByteArray();
                int start = 0, end;
                while (!session.closed && (end = indexOf(all, DOC_END, start)) >= 0) {
                    String doc = decode(all, start, end + DOC_END.length);
                    start = end + DOC_END.length;
                    String answer = handleDocument(doc, session);
                    if (answer != null) {
                        out.write(answer.getBytes(StandardCharsets.ISO_8859_1)); // one write: document + "\n"
                        out.flush();
                    }
                }
                pending.reset();
                pending.write(all, start, all.length - start);
            }
        } catch (IOException e) {
            log("connection ended: " + e.getMessage());
        } finally {
            connections.remove(s);
        }
    }

    static int indexOf(byte[] a, byte[] key, int from) {
        outer:
        for (int i = from; i <= a.length - key.length; i++) {
            for (int j = 0; j < key.length; j++) if (a[i + j] != key[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** The app writes UTF-8 whatever its declaration says; anything that is not UTF-8 is read as ISO-8859-1. */
    static String decode(byte[] a, int from, int to) {
        try {
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(a, from, to - from)).toString();
        } catch (CharacterCodingException e) {
            return new String(a, from, to - from, StandardCharsets.ISO_8859_1);
        }
    }

    void log(String line) {
        if (verbose) System.out.println(line);
    }

    // ---------------------------------------------------------------- documents and commands

    static final class Session {
        Node user;            // logged-in user
        String authUserId;    // userId of the last AuthenticationRequest
        String nonce;
        boolean closed;
    }

    static final class OciError extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;
        OciError(int code, String text) { super(text); this.code = code; }
    }

    static OciError err(int code, String text) { return new OciError(code, text); }

    String handleDocument(String text, Session session) {
        int xmlStart = text.indexOf('<');
        String sessionId = "";
        StringBuilder answer = new StringBuilder();
        try {
            javax.xml.parsers.DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            builder.setErrorHandler(new org.xml.sax.helpers.DefaultHandler()); // errors are answered, not printed
            Node doc = Node.of(builder.parse(new InputSource(new StringReader(text.substring(Math.max(0, xmlStart)))))
                    .getDocumentElement());
            if (doc.attr("protocol").trim().equalsIgnoreCase("CAP")) {
                log("CAP document - no CAP stand-in, closing the connection");
                session.closed = true;
                return null;
            }
            sessionId = doc.get("sessionId");
            for (Node command : doc.all("command")) {
                Node response = handleCommand(command, session);
                if (response != null) response.xml(answer);
            }
        } catch (Exception e) {
            Matcher m = Pattern.compile("echo=\"([^\"]*)\"").matcher(text);
            error(m.find() ? m.group(1) : null, 5700, "Invalid XML document: " + e.getMessage()).xml(answer);
        }
        if (answer.length() == 0) return null;
        return "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<BroadsoftDocument protocol=\"OCI\" xmlns=\"C\" xmlns:xsi=\""
                + XSI + "\"><sessionId xmlns=\"\">" + esc(sessionId) + "</sessionId>" + answer + "</BroadsoftDocument>\n";
    }

    static Node response(String type, String echo) {
        Node c = new Node("command");
        if (echo != null) c.attrs.put("echo", echo);
        c.attrs.put("xsi:type", type);
        if (type.startsWith("c:")) c.attrs.put("xmlns:c", "C");
        c.attrs.put("xmlns", "");
        return c;
    }

    static Node error(String echo, int code, String text) {
        String summary = "[Error " + code + "] " + text;
        return response("c:ErrorResponse", echo).add("summary", summary).add("summaryEnglish", summary);
    }

    Node handleCommand(Node cmd, Session session) {
        String type = cmd.attr("xsi:type");
        if (type.isEmpty()) type = cmd.attr("type");
        String echo = cmd.attrs.get("echo");
        Matcher m = VERSIONED.matcher(type);
        String base = m.matches() ? m.group(1) : type;
        String responseType = base + "Response" + (m.matches() && m.group(2) != null ? m.group(2) : "");
        Node result;
        synchronized (this) {
            try {
                result = dispatch(base, responseType, echo, cmd, session);
            } catch (OciError e) {
                result = error(echo, e.code, e.getMessage());
            }
        }
        log("<- " + type + " (" + echo + ")" + (session.user != null ? " " + session.user.attr("userId") : "")
                + (result == null ? "" : "  -> " + result.attr("xsi:type")
                        + (result.get("summaryEnglish").isEmpty() ? "" : " " + result.get("summaryEnglish"))));
        return result;
    }

    Node dispatch(String base, String responseType, String echo, Node cmd, Session session) throws OciError {
        Node ok = response("c:SuccessResponse", echo);
        Node r = response(responseType, echo);
        switch (base) {
            case "Authentication": {
                Node user = users.get(cmd.get("userId").toLowerCase(Locale.ROOT));
                if (user == null) throw err(4008, "User not found: " + cmd.get("userId"));
                session.authUserId = user.attr("userId");
                session.nonce = Long.toString(1_000_000_000_000L + (random.nextLong() & Long.MAX_VALUE) % 9_000_000_000_000L);
                return r.add("userId", session.authUserId).add("nonce", session.nonce).add("passwordAlgorithm", "MD5");
            }
            case "Login": {
                Node user = users.get(cmd.get("userId").toLowerCase(Locale.ROOT));
                String nonce = session.nonce;
                session.nonce = null; // a nonce signs one login attempt only
                if (user == null) throw err(4008, "User not found: " + cmd.get("userId"));
                if (nonce == null || !user.attr("userId").equals(session.authUserId)
                        || !md5Hex(nonce + ":" + sha1Hex(user.attr("password"))).equalsIgnoreCase(cmd.get("signedPassword")))
                    throw err(4962, "Invalid password");
                session.user = user;
                Node group = groupOf.get(user);
                String userId = user.attr("userId");
                r.add("loginType", "User").add("locale", "en_US").add("encoding", "ISO-8859-1")
                        .add("groupId", group.attr("id")).add("serviceProviderId", providerOf.get(group))
                        .add("isEnterprise", "false");
                if (!user.attr("passwordExpiresDays").isEmpty()) r.add("passwordExpiresDays", user.attr("passwordExpiresDays"));
                return r.add("userDomain", userId.contains("@") ? userId.substring(userId.indexOf('@') + 1) : "");
            }
            case "Logout":
                session.user = null;
                session.closed = true;
                return null;
            default:
        }
        Node user = session.user;
        if (user == null) throw err(4008, "Not logged in");
        Node group = groupOf.get(user);
        // The version is read from the data file's softwareVersion, whereas a real server reports
        // the version it runs.
        if (base.equals("SystemSoftwareVersionGet")) return r.add("version", data.get("softwareVersion"));
        if (base.equals("SystemCallProcessingGetPolicy")) return leaves(r, data.kid("callProcessingPolicy"));
        if (base.startsWith("Group")) {
            if (!cmd.get("serviceProviderId").equals(providerOf.get(group)) || !cmd.get("groupId").equals(group.attr("id")))
                throw err(4008, "Group not found or not authorized: " + cmd.get("serviceProviderId") + "/" + cmd.get("groupId"));
            switch (base) {
                case "GroupGet": return leaves(r, group.kid("info"));
                case "GroupCallProcessingGetPolicy": return leaves(r, group.kid("callProcessingPolicy"));
                case "GroupPasswordRulesGet": return leaves(r, group.kid("passwordRules"));
                case "GroupDepartmentGetList":
                    return r.add(table("departmentTable", group.all("department"), "isEnterpriseDepartment", "Is Enterprise Department",
                            "departmentName", "Department Name", "fullPathName", "Full Path Name",
                            "callingLineIdName", "Calling Line Id Name", "callingLineIdPhoneNumber", "Calling Line Id Phone Number"));
                default: throw err(5700, "Unknown request: " + base + "Request");
            }
        }
        if (!cmd.get("userId").equalsIgnoreCase(user.attr("userId")))
            throw err(4008, "User not found or not authorized: " + cmd.get("userId"));
        switch (base) {
            case "PasswordModify": modifyPassword(user, group, cmd); return ok;
            case "UserGet": return userGet(r, user, group);
            case "UserModify":
                apply(user.kid("info"), cmd, null);
                return ok;
            case "UserServiceIsAssigned": {
                boolean pack = cmd.kid("servicePackName") != null;
                return r.add("isAssigned", Boolean.toString(assigned(user, pack ? cmd.get("servicePackName") : cmd.get("serviceName"), pack)));
            }
            case "UserCallProcessingGetPolicy": return leaves(r, user.kid("callProcessingPolicy"));
            case "UserBasicCallLogsGetList": {
                requireAssigned(user, "Basic Call Logs");
                Node logs = user.kid("callLogs");
                for (String kind : new String[] {"placed", "received", "missed"})
                    if (logs != null) for (Node entry : logs.all(kind)) r.add(entry.copy());
                return r;
            }
            case "UserPhoneDirectoryGetList": return directory(r, user, group, cmd);
            case "UserPersonalPhoneListGetList": {
                Node list = child(user, "personalPhoneList");
                for (Node entry : list.all("entry")) r.add(entry.copy());
                return r;
            }
            case "UserPersonalPhoneListAddList": {
                Node list = child(user, "personalPhoneList");
                List<Node> add = new ArrayList<>();
                for (Node entry : cmd.all("entry")) {
                    String name = entry.get("entryName"), number = entry.get("phoneNumber");
                    if (name.isEmpty() || number.isEmpty()) throw err(5700, "entryName and phoneNumber are required");
                    if (find(list, "entry", "entryName", name) != null || find(add, "entryName", name) != null)
                        throw err(4980, "Entry already exists: " + name);
                    add.add(new Node("entry").add("entryName", name).add("phoneNumber", number));
                }
                for (Node e : add) list.add(e);
                return ok;
            }
            case "UserPersonalPhoneListDeleteList": {
                Node list = child(user, "personalPhoneList");
                List<Node> remove = new ArrayList<>();
                for (Node name : cmd.all("entryName")) {
                    Node e = find(list, "entry", "entryName", name.text);
                    if (e == null) throw err(4981, "Entry not found: " + name.text);
                    remove.add(e);
                }
                list.kids.removeAll(remove);
                return ok;
            }
            case "UserBroadWorksAnywhereGetAvailablePortalList":
                requireAssigned(user, "BroadWorks Anywhere");
                return r.add(table("portalTable", group.all("portal"), "portalId", "Portal ID", "phoneNumber", "Phone Number",
                        "extension", "Extension", "language", "Language"));
            case "UserBroadWorksAnywhereGetPhoneNumber":
            case "UserBroadWorksAnywhereAddPhoneNumber":
            case "UserBroadWorksAnywhereModifyPhoneNumber":
            case "UserBroadWorksAnywhereDeletePhoneNumber":
                return anywhereLocation(base.substring("UserBroadWorksAnywhere".length()), r, ok, user, cmd);
            case "UserBroadWorksMobilityMobileIdentityGet":
            case "UserBroadWorksMobilityMobileIdentityModify": {
                requireAssigned(user, "BroadWorks Mobility");
                Node mobility = setting(user, "BroadWorks Mobility");
                if (cmd.get("mobileNumber").isEmpty() || !cmd.get("mobileNumber").equals(mobility.get("mobilePhoneNumber")))
                    throw err(4981, "Mobile identity not found: " + cmd.get("mobileNumber"));
                Node identity = child(mobility, "mobileIdentity");
                if (base.endsWith("Get")) return leaves(r, identity);
                apply(identity, cmd, "mobileNumber");
                return ok;
            }
            default:
        }
        if (base.startsWith("UserSelectiveCallAcceptance"))
            return selectiveCallAcceptance(base.substring("UserSelectiveCallAcceptance".length()), r, ok, user, cmd);
        for (String[] s : SETTINGS) {
            if (base.equals(s[1])) return getSetting(r, user, group, s[0]);
            if (base.equals(s[2])) return modifySetting(ok, user, s[0], cmd);
        }
        throw err(5700, "Unknown request: " + base + "Request");
    }

    // ---------------------------------------------------------------- users, services, settings

    boolean assigned(Node user, String name, boolean pack) {
        if (NEVER_ASSIGNED.contains(name.trim().toLowerCase(Locale.ROOT))) return false;
        for (Node s : user.all(pack ? "servicePack" : "service")) if (s.text.equals(name.trim())) return true;
        return false;
    }

    void requireAssigned(Node user, String service) throws OciError {
        if (!assigned(user, service, false)) throw err(4650, "Service not assigned to user: " + service);
    }

    /** The user's <setting name="service">, created empty if the data has none. */
    static Node setting(Node user, String service) {
        for (Node s : user.all("setting")) if (s.attr("name").equals(service)) return s;
        Node s = new Node("setting");
        s.attrs.put("name", service);
        user.add(s);
        return s;
    }

    static Node child(Node parent, String name) {
        Node k = parent.kid(name);
        if (k == null) parent.add(k = new Node(name));
        return k;
    }

    static Node find(Node parent, String kind, String keyField, String key) {
        return find(parent.all(kind), keyField, key);
    }

    static Node find(List<Node> nodes, String keyField, String key) {
        for (Node n : nodes) if (n.get(keyField).equals(key)) return n;
        return null;
    }

    /** Adds the non-empty leaf children of source (in data order) to r. */
    static Node leaves(Node r, Node source) {
        if (source != null) for (Node k : source.kids) if (k.leaf() && !k.text.isEmpty()) r.add(k.name, k.text);
        return r;
    }

    static Node table(String name, List<Node> rows, String... fieldsAndHeadings) {
        Node t = new Node(name);
        for (int i = 1; i < fieldsAndHeadings.length; i += 2) t.add("colHeading", fieldsAndHeadings[i]);
        for (Node row : rows) {
            Node r = new Node("row");
            for (int i = 0; i < fieldsAndHeadings.length; i += 2) r.add("col", row.get(fieldsAndHeadings[i]));
            t.add(r);
        }
        return t;
    }

    Node userGet(Node r, Node user, Node group) {
        r.add("serviceProviderId", providerOf.get(group)).add("groupId", group.attr("id"));
        for (Node k : user.kid("info").kids) {
            if (k.name.equals("department") && k.leaf()) {
                if (k.text.isEmpty()) continue;
                Node key = new Node("department").add("serviceProviderId", providerOf.get(group))
                        .add("groupId", group.attr("id")).add("name", k.text);
                key.attrs.put("xsi:type", "GroupDepartmentKey");
                r.add(key);
            } else if (!k.leaf() || !k.text.isEmpty()) {
                r.add(k.copy());
            }
        }
        return r;
    }

    Node getSetting(Node r, Node user, Node group, String service) throws OciError {
        if (!service.equals("Call Center")) requireAssigned(user, service);
        Node s = setting(user, service);
        leaves(r, s);
        switch (service) {
            case "BroadWorks Anywhere":
                r.add(table("phoneNumberTable", s.all("location"), "phoneNumber", "Phone Number", "description", "Description"));
                break;
            case "Call Center":
                r.add(table("callCenterTable", s.all("callCenter"), "serviceUserId", "Service User Id", "phoneNumber", "Phone Number",
                        "extension", "Extension", "available", "Available", "logoffAllowed", "Logoff Allowed"));
                break;
            case "Group Night Forwarding":
                leaves(r, group.kid("nightForwarding"));
                break;
            default:
        }
        return r;
    }

    Node modifySetting(Node ok, Node user, String service, Node cmd) throws OciError {
        Node current = setting(user, service);
        if (service.equals("Call Center")) {
            if (current.all("callCenter").isEmpty()) throw err(4650, "Service not assigned to user: Call Center");
        } else {
            requireAssigned(user, service);
        }
        Node changed = current.copy();
        for (Node f : cmd.kids) {
            if (f.name.equals("userId")) continue;
            if (f.name.equals("simRingPhoneNumberList")) {
                changed.kids.removeAll(changed.all("simRingPhoneNumber"));
                List<Node> numbers = nil(f) ? List.of() : f.all("phoneNumber");
                if (numbers.size() > 10) throw err(5700, "At most 10 simultaneous ring numbers");
                for (Node p : numbers) changed.add("simRingPhoneNumber", checkValue("simRingPhoneNumber", "", p.text));
            } else if (f.name.equals("callCenterAvailability")) {
                Node cc = find(changed, "callCenter", "serviceUserId", f.get("serviceUserId"));
                if (cc == null) throw err(4981, "Call center not found: " + f.get("serviceUserId"));
                if (!cc.get("logoffAllowed").equals("true") && !f.get("available").equals("true"))
                    throw err(5700, "Logoff not allowed for call center " + f.get("serviceUserId"));
                cc.set("available", checkValue("available", cc.get("available"), f.get("available")));
            } else if (f.leaf()) {
                changed.set(f.name, checkValue(f.name, changed.get(f.name), nil(f) ? "" : f.text));
            } else {
                throw err(5700, "Unsupported element: " + f.name);
            }
        }
        String number = NUMBER_TO_ACTIVATE.get(service);
        if (number != null && changed.get("isActive").equals("true") && changed.get(number).isEmpty())
            throw err(5700, service + " cannot be activated without " + number);
        user.kids.set(user.kids.indexOf(current), changed);
        return ok;
    }

    /** Sets every leaf of cmd (except userId and keyField) on target, checked; all or nothing. */
    void apply(Node target, Node cmd, String keyField) throws OciError {
        Node changed = target.copy();
        for (Node f : cmd.kids) {
            if (f.name.equals("userId") || f.name.equals(keyField)) continue;
            if (!f.leaf()) throw err(5700, "Unsupported element: " + f.name);
            changed.set(f.name, checkValue(f.name, changed.get(f.name), nil(f) ? "" : f.text));
        }
        target.kids.clear();
        target.kids.addAll(changed.kids);
    }

    static boolean nil(Node n) {
        return n.attr("xsi:nil").equals("true");
    }

    /** Checks a new value against the kind of the field (flag, number, choice, count). */
    static String checkValue(String field, String old, String value) throws OciError {
        value = value.trim();
        boolean flag = old.equals("true") || old.equals("false");
        if (flag && !(value.equals("true") || value.equals("false")))
            throw err(5700, "Invalid value '" + value + "' for " + field + " (true or false)");
        if (NUMBER_FIELDS.contains(field) && !value.isEmpty() && !PHONE.matcher(value).matches())
            throw err(5700, "Invalid phone number '" + value + "' for " + field);
        if (ENUMS.containsKey(field) && !ENUMS.get(field).contains(value))
            throw err(5700, "Invalid value '" + value + "' for " + field);
        if (field.equals("numberOfRings")) {
            int rings;
            try { rings = Integer.parseInt(value); } catch (NumberFormatException e) { rings = -1; }
            if (rings != 0 && (rings < 2 || rings > 20)) throw err(5700, "Invalid numberOfRings '" + value + "' (0 or 2-20)");
        }
        return value;
    }

    // ---------------------------------------------------------------- lists

    Node anywhereLocation(String op, Node r, Node ok, Node user, Node cmd) throws OciError {
        requireAssigned(user, "BroadWorks Anywhere");
        Node anywhere = setting(user, "BroadWorks Anywhere");
        String number = cmd.get("phoneNumber");
        Node location = find(anywhere, "location", "phoneNumber", number);
        switch (op) {
            case "GetPhoneNumber":
                if (location == null) throw err(4981, "Location not found: " + number);
                for (Node k : location.kids) if (!k.name.equals("phoneNumber") && !k.text.isEmpty()) r.add(k.name, k.text);
                return r;
            case "AddPhoneNumber": {
                if (number.isEmpty()) throw err(5700, "phoneNumber is required");
                if (location != null) throw err(4980, "Location already exists: " + number);
                Node added = new Node("location").add("phoneNumber", checkValue("phoneNumber", "", number))
                        .add("description", "").add("isActive", "false").add("broadworksCallControl", "false")
                        .add("useDiversionInhibitor", "false").add("answerConfirmationRequired", "false");
                apply(added, cmd, "phoneNumber");
                anywhere.add(added);
                return ok;
            }
            case "ModifyPhoneNumber": {
                if (location == null) throw err(4981, "Location not found: " + number);
                String newNumber = cmd.get("newPhoneNumber");
                if (!newNumber.isEmpty() && !newNumber.equals(number) && find(anywhere, "location", "phoneNumber", newNumber) != null)
                    throw err(4980, "Location already exists: " + newNumber);
                Node changed = location.copy();
                apply(changed, cmd, "phoneNumber");
                changed.kids.removeAll(changed.all("newPhoneNumber"));
                if (!newNumber.isEmpty()) changed.set("phoneNumber", newNumber);
                location.kids.clear();
                location.kids.addAll(changed.kids);
                return ok;
            }
            default: // DeletePhoneNumber
                if (location == null) throw err(4981, "Location not found: " + number);
                anywhere.kids.remove(location);
                return ok;
        }
    }

    Node selectiveCallAcceptance(String op, Node r, Node ok, Node user, Node cmd) throws OciError {
        requireAssigned(user, "Selective Call Acceptance");
        Node sca = setting(user, "Selective Call Acceptance");
        String name = cmd.get("criteriaName");
        Node criteria = find(sca, "criteria", "criteriaName", name);
        switch (op) {
            case "GetCriteriaList": {
                Node t = new Node("criteriaTable");
                for (String h : new String[] {"Is Active", "Criteria Name", "Time Schedule", "Calls From", "Blacklisted", "Holiday Schedule"})
                    t.add("colHeading", h);
                for (Node c : sca.all("criteria")) {
                    String from = c.get("fromDnCriteriaSelection");
                    if (from.equals("Specified Only")) {
                        List<String> numbers = new ArrayList<>();
                        for (Node p : c.all("phoneNumber")) numbers.add(p.text);
                        from = String.join(", ", numbers);
                    }
                    // The time schedule, blacklisted and holiday columns are fixed strings here
                    // whatever the criteria holds, whereas a real server fills them from each
                    // criteria's own settings.
                    t.add(new Node("row").add("col", c.get("isActive")).add("col", c.get("criteriaName"))
                            .add("col", "Every Day All Day").add("col", from).add("col", "false").add("col", "None"));
                }
                return r.add(t);
            }
            case "GetCriteria": {
                if (criteria == null) throw err(4981, "Criteria not found: " + name);
                Node from = new Node("fromDnCriteria");
                for (String f : new String[] {"fromDnCriteriaSelection", "includeAnonymousCallers", "includeUnavailableCallers"})
                    from.add(f, criteria.get(f));
                for (Node p : criteria.all("phoneNumber")) from.add("phoneNumber", p.text);
                return r.add(from);
            }
            case "AddCriteria": {
                if (name.isEmpty()) throw err(5700, "criteriaName is required");
                if (criteria != null) throw err(4980, "Criteria already exists: " + name);
                Node added = new Node("criteria").add("criteriaName", name).add("isActive", "true")
                        .add("fromDnCriteriaSelection", "Any").add("includeAnonymousCallers", "false")
                        .add("includeUnavailableCallers", "false");
                fromDnCriteria(added, cmd.kid("fromDnCriteria"));
                sca.add(added);
                return ok;
            }
            case "ModifyActiveCriteriaList": {
                Map<Node, String> changes = new LinkedHashMap<>();
                for (Node a : cmd.all("criteriaActivation")) {
                    Node c = find(sca, "criteria", "criteriaName", a.get("criteriaName"));
                    if (c == null) throw err(4981, "Criteria not found: " + a.get("criteriaName"));
                    changes.put(c, checkValue("isActive", c.get("isActive"), a.get("isActive")));
                }
                changes.forEach((c, v) -> c.set("isActive", v));
                return ok;
            }
            case "ModifyCriteria": {
                if (criteria == null) throw err(4981, "Criteria not found: " + name);
                Node changed = criteria.copy();
                String newName = cmd.get("newCriteriaName");
                if (!newName.isEmpty() && !newName.equals(name)) {
                    if (find(sca, "criteria", "criteriaName", newName) != null) throw err(4980, "Criteria already exists: " + newName);
                    changed.set("criteriaName", newName);
                }
                fromDnCriteria(changed, cmd.kid("fromDnCriteria"));
                sca.kids.set(sca.kids.indexOf(criteria), changed);
                return ok;
            }
            default:
                throw err(5700, "Unknown request: UserSelectiveCallAcceptance" + op + "Request");
        }
    }

    /** Applies a fromDnCriteria element (add form with phoneNumber children, or modify form with phoneNumberList). */
    static void fromDnCriteria(Node criteria, Node from) throws OciError {
        if (from == null) return;
        List<Node> numbers = null;
        for (Node f : from.kids) {
            if (f.name.equals("phoneNumber")) {
                if (numbers == null) numbers = new ArrayList<>();
                numbers.add(f);
            } else if (f.name.equals("phoneNumberList")) {
                numbers = nil(f) ? new ArrayList<>() : f.all("phoneNumber");
            } else if (f.leaf()) {
                criteria.set(f.name, checkValue(f.name, criteria.get(f.name), f.text));
            }
        }
        if (numbers == null) return;
        if (numbers.size() > 12) throw err(5700, "At most 12 phone numbers per criteria");
        criteria.kids.removeAll(criteria.all("phoneNumber"));
        for (Node p : numbers) criteria.add("phoneNumber", checkValue("phoneNumber", "", p.text));
    }

    /** The group's users, its extra entries and (if asked) its common phone list, as directory rows. */
    Node directory(Node r, Node user, Node group, Node cmd) {
        List<Node> rows = new ArrayList<>();
        for (Node u : group.all("user")) {
            Node info = u.kid("info");
            rows.add(new Node("entry").add("name", info.get("lastName") + ", " + info.get("firstName"))
                    .add("number", info.get("phoneNumber")).add("extension", info.get("extension"))
                    .add("mobile", info.get("mobilePhoneNumber")).add("emailAddress", info.get("emailAddress"))
                    .add("department", info.get("department")).add("firstName", info.get("firstName"))
                    .add("lastName", info.get("lastName")).add("userId", u.attr("userId")).add("title", info.get("title")));
        }
        rows.addAll(group.all("directoryEntry"));
        if (cmd.get("includeCommonPhoneList").equals("true") && group.kid("commonPhoneList") != null)
            for (Node e : group.kid("commonPhoneList").all("entry"))
                rows.add(new Node("entry").add("name", e.get("entryName")).add("number", e.get("phoneNumber")));
        Node criteria = cmd.kid("searchCriteriaExactUserDepartment");
        if (criteria != null && criteria.kid("departmentKey") != null) {
            String department = criteria.kid("departmentKey").get("name");
            rows.removeIf(row -> !row.get("department").equals(department));
        }
        return r.add(table("directoryTable", rows, "name", "Name", "number", "Number", "extension", "Extension",
                "mobile", "Mobile", "emailAddress", "Email Address", "department", "Department", "firstName", "First Name",
                "lastName", "Last Name", "userId", "User Id", "title", "Title"));
    }

    // ---------------------------------------------------------------- passwords

    void modifyPassword(Node user, Node group, Node cmd) throws OciError {
        String oldPassword = cmd.get("oldPassword"), newPassword = cmd.get("newPassword");
        if (!oldPassword.equals(user.attr("password"))) throw err(4962, "Invalid password");
        Node rules = group.kid("passwordRules") != null ? group.kid("passwordRules") : new Node("passwordRules");
        List<String> broken = new ArrayList<>();
        String userId = user.attr("userId").toLowerCase(Locale.ROOT);
        String userPart = userId.contains("@") ? userId.substring(0, userId.indexOf('@')) : userId;
        String lower = newPassword.toLowerCase(Locale.ROOT);
        if (newPassword.length() < intRule(rules, "minLength")) broken.add("at least " + rules.get("minLength") + " characters");
        if (flag(rules, "disallowUserId") && (lower.contains(userId) || lower.contains(userPart))) broken.add("must not contain the user id");
        if (flag(rules, "disallowOldPassword") && newPassword.contains(oldPassword)) broken.add("must not contain the old password");
        if (flag(rules, "disallowReversedOldPassword") && newPassword.contains(new StringBuilder(oldPassword).reverse()))
            broken.add("must not contain the old password reversed");
        if (flag(rules, "disallowPreviousPasswords") && previousPasswords.get(user).contains(newPassword))
            broken.add("must not be one of the last " + rules.get("numberOfPreviousPasswords") + " passwords");
        count(rules, "Digits", newPassword.chars().filter(Character::isDigit).count(), broken);
        count(rules, "UpperCaseLetters", newPassword.chars().filter(Character::isUpperCase).count(), broken);
        count(rules, "LowerCaseLetters", newPassword.chars().filter(Character::isLowerCase).count(), broken);
        count(rules, "NonAlphanumericCharacters", newPassword.chars().filter(c -> !Character.isLetterOrDigit(c)).count(), broken);
        if (!broken.isEmpty()) throw err(4807, "The new password does not meet the group's password rules: " + String.join(", ", broken));
        Deque<String> previous = previousPasswords.get(user);
        previous.addFirst(oldPassword);
        while (previous.size() > Math.max(1, intRule(rules, "numberOfPreviousPasswords"))) previous.removeLast();
        user.attrs.put("password", newPassword);
        int expires = intRule(rules, "passwordExpiresDays");
        if (expires > 0) user.attrs.put("passwordExpiresDays", Integer.toString(expires));
        else user.attrs.remove("passwordExpiresDays");
    }

    static boolean flag(Node rules, String name) {
        return rules.get(name).equals("true");
    }

    static int intRule(Node rules, String name) {
        try { return Integer.parseInt(rules.get(name)); } catch (NumberFormatException e) { return 0; }
    }

    static void count(Node rules, String what, long have, List<String> broken) {
        if (flag(rules, "restrictMin" + what) && have < intRule(rules, "min" + what))
            broken.add("at least " + rules.get("min" + what) + " " + what.replaceAll("([A-Z])", " $1").trim().toLowerCase(Locale.ROOT));
    }

    static String sha1Hex(String s) { return hex("SHA-1", s); }

    static String md5Hex(String s) { return hex("MD5", s); }

    static String hex(String algorithm, String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(s.getBytes(StandardCharsets.UTF_8)))
                sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- state for tests

    public synchronized String setting(String userId, String service, String field) {
        Node user = users.get(userId.toLowerCase(Locale.ROOT));
        return user == null ? "" : setting(user, service).get(field);
    }

    public synchronized List<String> values(String userId, String service, String path) {
        List<String> values = new ArrayList<>();
        Node user = users.get(userId.toLowerCase(Locale.ROOT));
        if (user == null) return values;
        List<Node> nodes = List.of(setting(user, service));
        for (String name : path.split("/")) {
            List<Node> next = new ArrayList<>();
            for (Node n : nodes) next.addAll(n.all(name));
            nodes = next;
        }
        for (Node n : nodes) values.add(n.text);
        return values;
    }

    public synchronized List<String> personalPhoneList(String userId) {
        List<String> entries = new ArrayList<>();
        Node user = users.get(userId.toLowerCase(Locale.ROOT));
        if (user != null) for (Node e : child(user, "personalPhoneList").all("entry"))
            entries.add(e.get("entryName") + "=" + e.get("phoneNumber"));
        return entries;
    }

    public synchronized String password(String userId) {
        Node user = users.get(userId.toLowerCase(Locale.ROOT));
        return user == null ? "" : user.attr("password");
    }

    // ---------------------------------------------------------------- a small element tree

    static String esc(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                default:
                    if (c > 0xFF || (c < 0x20 && c != '\n' && c != '\t')) sb.append("&#").append((int) c).append(';');
                    else sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Element with attributes (in order), trimmed text and child elements. */
    static final class Node {
        final String name;
        final Map<String, String> attrs = new LinkedHashMap<>();
        String text = "";
        final List<Node> kids = new ArrayList<>();

        Node(String name) { this.name = name; }

        static Node of(Element e) {
            Node n = new Node(e.getTagName());
            for (int i = 0; i < e.getAttributes().getLength(); i++) {
                org.w3c.dom.Node a = e.getAttributes().item(i);
                n.attrs.put(a.getNodeName(), a.getNodeValue());
            }
            StringBuilder text = new StringBuilder();
            for (org.w3c.dom.Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
                if (c instanceof Element) n.kids.add(of((Element) c));
                else if (c.getNodeType() == org.w3c.dom.Node.TEXT_NODE || c.getNodeType() == org.w3c.dom.Node.CDATA_SECTION_NODE)
                    text.append(c.getNodeValue());
            }
            n.text = text.toString().trim();
            return n;
        }

        boolean leaf() { return kids.isEmpty(); }

        String attr(String a) { return attrs.getOrDefault(a, ""); }

        Node kid(String n) {
            for (Node k : kids) if (k.name.equals(n)) return k;
            return null;
        }

        List<Node> all(String n) {
            List<Node> list = new ArrayList<>();
            for (Node k : kids) if (k.name.equals(n)) list.add(k);
            return list;
        }

        String get(String n) {
            Node k = kid(n);
            return k == null ? "" : k.text;
        }

        Node set(String n, String value) {
            Node k = kid(n);
            if (k == null) kids.add(k = new Node(n));
            k.text = value;
            return this;
        }

        Node add(String n, String value) {
            Node k = new Node(n);
            k.text = value == null ? "" : value;
            kids.add(k);
            return this;
        }

        Node add(Node k) {
            kids.add(k);
            return this;
        }

        Node copy() {
            Node c = new Node(name);
            c.attrs.putAll(attrs);
            c.text = text;
            for (Node k : kids) c.kids.add(k.copy());
            return c;
        }

        /** Compact form, no whitespace between elements (the app keeps only the last text it saw). */
        void xml(StringBuilder sb) {
            sb.append('<').append(name);
            attrs.forEach((k, v) -> sb.append(' ').append(k).append("=\"").append(esc(v)).append('"'));
            if (kids.isEmpty() && text.isEmpty()) {
                sb.append("/>");
                return;
            }
            sb.append('>').append(esc(text));
            for (Node k : kids) k.xml(sb);
            sb.append("</").append(name).append('>');
        }
    }
}
