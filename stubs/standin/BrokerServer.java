/*
 * Stand-in for the servers the app talks to, which are a sign-in service and are not served: the
 * broker list / client info server, the token gateway and each broker's web API, on one port of this
 * machine (the app's server_url setting points at it). A plain stand-in, not a rebuild. Its data are
 * brokers.xml and accounts.csv next to this file, read relative to the project root; the secrets it
 * issues, the codes it "sends" (printed to stdout) and the web logins live in memory only.
 */
package standin;

import com.ebroker.eBrokerKeyApi;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * GET /brokers.xml, GET /clientinfo, GET /gateway?brokerID=X, POST /broker/X (a JSON request,
 * dispatched on its requestHead) and POST /broker/X/weblogin (stands for a web login attempt: makes a
 * pending login). Broker answers echo requestHead, brokerID and userCode, with errorCode 0 when all
 * went well, else an errorMsg.
 */
public class BrokerServer implements HttpHandler {
    private static final String DATA = "stubs/standin/";
    private final int port;
    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final List<String> brokers = new ArrayList<>();
    private final List<Account> accounts = new ArrayList<>();
    private final List<Login> logins = new ArrayList<>();
    /** Decided logins, oldest first. */
    private final List<Login> records = new ArrayList<>();
    private byte[] brokerList;
    private HttpServer server;

    /** An account of a broker, and what was issued for it. */
    private static class Account {
        String brokerID;
        String activationCode;
        String userCode;
        String email;
        String phone;
        String secret;
        String securityKey;
        String otpCode;
    }

    /** A web login attempt; result stays null while it is pending. */
    private static class Login {
        String brokerID;
        String userCode;
        String sessionID;
        String deviceOS;
        String browser;
        String location;
        String time;
        String result;
    }

    public BrokerServer(int port) {
        this.port = port;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18765;
        new BrokerServer(port).start();
        System.out.println("[standin] serving on http://localhost:" + port + "/");
    }

    /**
     * Reads the data files and starts serving.
     */
    public void start() throws Exception {
        brokerList = Files.readAllBytes(Paths.get(DATA + "brokers.xml"));
        NodeList items = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(DATA + "brokers.xml").getElementsByTagName("Broker");
        for (int i = 0; i < items.getLength(); i++) {
            brokers.add(((Element) items.item(i)).getAttribute("name"));
        }
        for (String line : Files.readAllLines(Paths.get(DATA + "accounts.csv"))) {
            String[] cells = line.trim().split(",");
            if (line.startsWith("#") || cells.length < 5) continue;
            Account account = new Account();
            account.brokerID = cells[0];
            account.activationCode = cells[1];
            account.userCode = cells[2];
            account.email = cells[3];
            account.phone = cells[4];
            accounts.add(account);
        }
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", this);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String[] parts = path.split("/");
        Object answer;
        try {
            if ("/brokers.xml".equals(path)) {
                send(exchange, 200, "text/xml; charset=utf-8", brokerList);
                return;
            } else if ("/clientinfo".equals(path)) {
                answer = clientInfo(exchange.getRemoteAddress().getAddress());
            } else if ("/gateway".equals(path)) {
                String query = exchange.getRequestURI().getQuery();
                answer = gateway(query != null && query.startsWith("brokerID=") ? query.substring(9) : "",
                        exchange.getRequestHeaders().getFirst("Host"));
            } else if (path.startsWith("/broker/") && "POST".equals(exchange.getRequestMethod())
                    && (parts.length == 3 || parts.length == 4 && "weblogin".equals(parts[3]))) {
                JsonObject request = gson.fromJson(read(exchange.getRequestBody()), JsonObject.class);
                answer = parts.length == 4 ? webLogin(parts[2], request) : brokerApi(parts[2], request);
            } else {
                send(exchange, 404, "text/plain", "Not found".getBytes("UTF-8"));
                return;
            }
        } catch (Exception e) {
            answer = fail(answer("", "", ""), -1, "Bad request: " + e.getMessage());
        }
        send(exchange, 200, "application/json; charset=utf-8", gson.toJson(answer).getBytes("UTF-8"));
    }

    private Map<String, Object> clientInfo(InetAddress address) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("ip", address.getHostAddress());
        answer.put("location", address.isLoopbackAddress() || address.isSiteLocalAddress() ? "Local network" : "Unknown");
        answer.put("time_zone", ZoneId.systemDefault().getId());
        return answer;
    }

    /**
     * The gateway data of a broker of the list: its web API on the host the gateway was called on.
     */
    private Map<String, Object> gateway(String brokerID, String host) {
        if (!brokers.contains(brokerID)) {
            return fail(answer("", brokerID, ""), 1, "SSM info not found");
        }
        Map<String, Object> answer = answer("getssm", brokerID, "");
        answer.put("webApiURL", "http://" + host + "/broker/" + brokerID);
        return answer;
    }

    private Map<String, Object> webLogin(String brokerID, JsonObject request) {
        Map<String, Object> answer = answer("weblogin", brokerID, text(request, "userCode"));
        if (find(brokerID, text(request, "userCode")) == null) return fail(answer, 10, "User not found");
        Login login = new Login();
        login.brokerID = brokerID;
        login.userCode = text(request, "userCode");
        login.sessionID = UUID.randomUUID().toString();
        login.deviceOS = text(request, "deviceOS");
        login.browser = text(request, "browser");
        login.location = text(request, "location");
        login.time = now();
        logins.add(login);
        answer.put("sessionID", login.sessionID);
        return answer;
    }

    private Object brokerApi(String brokerID, JsonObject request) {
        String head = text(request, "requestHead");
        String userCode = text(request, "userCode");
        Map<String, Object> answer = answer(head, brokerID, userCode);
        if ("acttoken".equals(head)) {
            for (Account account : accounts) {
                if (account.brokerID.equals(brokerID) && account.activationCode.equals(text(request, "activationCode"))) {
                    answer.put("userCode", account.userCode);
                    answer.put("activationCode", account.activationCode);
                    answer.put("deviceToken", text(request, "deviceToken"));
                    return issue(account, answer);
                }
            }
            return fail(answer, 11, "Activation code not found");
        }
        Account account = find(brokerID, userCode);
        if (account == null) return fail(answer, 10, "User not found");
        String securityKey = text(request, "encryptedSecurityKey");
        Login login = null;
        for (Login each : logins) {
            if (each.brokerID.equals(brokerID) && each.userCode.equals(userCode) && each.result == null
                    && (each.sessionID.equals(text(request, "sessionID")) || "reqlogin".equals(head))) {
                login = each;
                break;
            }
        }
        switch (head) {
            case "acktoken":
                if (account.securityKey == null || !account.activationCode.equals(text(request, "activationCode"))) {
                    return fail(answer, 12, "Key not recognised");
                }
                return answer;
            case "deletetoken":
                if (account.securityKey != null && !account.securityKey.equals(securityKey)) {
                    return fail(answer, 12, "Key not recognised");
                }
                account.secret = null;
                account.securityKey = null;
                return answer;
            case "devicetoken":
                answer.put("deviceToken", text(request, "deviceToken"));
                answer.put("deviceID", UUID.nameUUIDFromBytes((brokerID + "/" + userCode + "/"
                        + text(request, "deviceToken")).getBytes()).toString());
                answer.put("status", 1);
                return answer;
            case "requestotp":
                String type = text(request, "notifyType");
                if (!"2".equals(type) && !"3".equals(type)) return fail(answer, 13, "Unknown notify type");
                String address = "2".equals(type) ? account.email : account.phone;
                account.otpCode = String.format(Locale.US, "%06d", random.nextInt(1000000));
                System.out.println("[standin] reactivation code " + account.otpCode + " sent to " + address
                        + " for " + brokerID + "/" + userCode);
                answer.put("notifyType", Integer.parseInt(type));
                answer.put("notifyAddress", address);
                return answer;
            case "reactivate":
                if (account.otpCode == null || !account.otpCode.equals(text(request, "OTP"))) {
                    return fail(answer, 14, "Wrong reactivation code");
                }
                account.otpCode = null;
                return issue(account, answer);
            case "reqlogin":
                if (login == null) return fail(answer, 71, "No pending login");
                Login last = null;
                for (Login each : records) {
                    if (each.brokerID.equals(brokerID) && each.userCode.equals(userCode) && "Approved".equals(each.result)) {
                        last = each;
                    }
                }
                answer.put("sessionID", login.sessionID);
                answer.put("deviceOS", login.deviceOS);
                answer.put("browser", login.browser);
                answer.put("time", login.time);
                answer.put("location", login.location);
                answer.put("lastLoginTime", last == null ? "" : last.time);
                answer.put("lastLoginLocation", last == null ? "" : last.location);
                return answer;
            case "verifytoken":
            case "denylogin":
                if (login == null) return fail(answer, 16, "Login not found");
                answer.put("sessionID", login.sessionID);
                boolean approved = false;
                for (int step = -1; step <= 1 && "verifytoken".equals(head) && account.secret != null; step++) {
                    approved |= eBrokerKeyApi.totp(account.secret, System.currentTimeMillis() + step * 30000L)
                            .equals(text(request, "OTP"));
                }
                login.result = "denylogin".equals(head) ? "Denied" : approved ? "Approved" : "Failed";
                records.add(login);
                return "Failed".equals(login.result) ? fail(answer, 15, "Wrong one-time code") : answer;
            case "loginrecords":
                List<Map<String, Object>> list = new ArrayList<>();
                for (int i = records.size() - 1; i >= 0; i--) {
                    Login each = records.get(i);
                    if (!each.brokerID.equals(brokerID) || !each.userCode.equals(userCode)) continue;
                    Map<String, Object> record = new LinkedHashMap<>();
                    record.put("APPID", each.deviceOS + "/" + each.browser);
                    record.put("Location", each.location);
                    record.put("LoginID", each.sessionID);
                    record.put("LoginTime", each.time);
                    record.put("Result", each.result);
                    list.add(record);
                }
                return list;
            default:
                return fail(answer, -1, "Unknown request");
        }
    }

    /**
     * Issues a fresh secret (hex of 20 random bytes, as the key library reads it) and security key.
     */
    private Map<String, Object> issue(Account account, Map<String, Object> answer) {
        account.secret = hex(20);
        account.securityKey = hex(16);
        answer.put("secret", account.secret);
        answer.put("securityKey", account.securityKey);
        return answer;
    }

    private Account find(String brokerID, String userCode) {
        for (Account account : accounts) {
            if (account.brokerID.equals(brokerID) && account.userCode.equals(userCode)) {
                return account;
            }
        }
        return null;
    }

    private static Map<String, Object> answer(String requestHead, String brokerID, String userCode) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("requestHead", requestHead);
        answer.put("brokerID", brokerID);
        answer.put("userCode", userCode);
        answer.put("time", now());
        answer.put("errorCode", 0);
        answer.put("errorMsg", "");
        return answer;
    }

    private static Map<String, Object> fail(Map<String, Object> answer, int errorCode, String errorMsg) {
        answer.put("errorCode", errorCode);
        answer.put("errorMsg", errorMsg);
        return answer;
    }

    private static String text(JsonObject request, String name) {
        JsonElement element = request == null ? null : request.get(name);
        return element == null || element.isJsonNull() ? "" : element.getAsString();
    }

    private String hex(int bytes) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < bytes; i++) {
            text.append(String.format("%02x", random.nextInt(256)));
        }
        return text.toString();
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            data.write(buffer, 0, n);
        }
        return data.toString("UTF-8");
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, data.length);
        exchange.getResponseBody().write(data);
        exchange.close();
    }
}
