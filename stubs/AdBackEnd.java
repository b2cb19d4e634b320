/*
 * A stand-in for the SDK's ad and offerwall back end, which is an ad service that cannot be had
 * here. It is not that service: it serves the ads configuration, ad lists from
 * stubs/inventory.txt, takes impression and install posts, and answers the offerwall's settings,
 * list page, install reports, reward confirmations and error reports, enough for the SDK's code to
 * run. It prints one line for each request it gets.
 *
 * Run from the repository's root: java stubs/AdBackEnd.java 8080
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AdBackEnd {

    private final HttpServer server;
    private final List<Map<String, String>> entries = new ArrayList<>();
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private final Set<String> installs = Collections.synchronizedSet(new HashSet<>());

    private AdBackEnd(int port) throws IOException {
        for (String line : Files.readAllLines(Paths.get("stubs", "inventory.txt"))) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            Map<String, String> entry = new LinkedHashMap<>();
            String[] fields = line.trim().split("\\s+");
            entry.put("kind", fields[0]);
            for (int i = 1; i < fields.length; i++) {
                String[] pair = fields[i].split("=", 2);
                entry.put(pair[0], pair[1]);
            }
            entries.add(entry);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static AdBackEnd start(int port) throws IOException {
        return new AdBackEnd(port);
    }

    public static void main(String[] args) throws IOException {
        AdBackEnd backEnd = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in back end on " + backEnd.url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The lines printed so far, one a request. */
    public List<String> requests() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String line = exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query) + " " + body;
        received.add(line);
        System.out.println(line);
        Map<String, String> params = parseForm(body.isEmpty() || body.startsWith("{") ? query : body);
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        String[] parts = path.split("/");
        try {
            switch (parts.length > 2 ? parts[1] + "/" + parts[2] : path) {
                case "ads/config":
                    send(exchange, 200, "application/json", config(base));
                    break;
                case "ads/list":
                    send(exchange, 200, "application/json", adList(base, parts[4], params));
                    break;
                case "ads/impression":
                case "ads/install":
                    boolean valid = body.startsWith("{") && body.contains(parts[2].equals("install") ? "\"click\"" : "\"impression_id\"");
                    send(exchange, 200, "application/json", valid ? "{\"code\":\"200\"}"
                            : "{\"code\":\"400\",\"message\":\"malformed " + parts[2] + "\",\"no_retry\":true}");
                    break;
                case "ads/image":
                    send(exchange, 200, "image/svg+xml", "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"320\" height=\"50\">"
                            + "<rect width=\"100%\" height=\"100%\" fill=\"#1e88e5\"/></svg>");
                    break;
                case "offerwall/settings":
                    send(exchange, 200, "application/json", settings(base, params.get("said")));
                    break;
                case "offerwall/list":
                    send(exchange, 200, "text/html", offerList(base, params));
                    break;
                case "offerwall/report_install":
                    boolean known = find("offer", "app_id", params.get("aid")) != null;
                    if (known) {
                        installs.add(params.get("cuid") + "/" + params.get("aid"));
                    }
                    send(exchange, 200, "text/plain", known ? "OK" : "NG");
                    break;
                case "offerwall/get_reward":
                    send(exchange, 200, "application/json", reward(params));
                    break;
                case "offerwall/report_error":
                    send(exchange, 200, "text/plain", "OK");
                    break;
                default:
                    // Click and jump URLs: the page a tap opens.
                    send(exchange, 200, "text/html", "<html><body>" + path + "</body></html>");
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", e.toString());
        }
    }

    private String config(String base) {
        return "{\"list\":\"" + base + "/ads/list/{app_key}/{spot_code}\","
                + "\"click\":\"" + base + "/ads/click/{app_key}/{ad_code}\","
                + "\"impression\":\"" + base + "/ads/impression/{app_key}\","
                + "\"install\":\"" + base + "/ads/install/{app_key}/{ad_code}\","
                + "\"ads.notif.validity\":86400,\"ads.notif.sleep\":1,\"ads.api.retry\":60,"
                + "\"offerwall_bootstrap\":\"wall-1\"}";
    }

    /** The spot's ads, at most ads_count, and its page with a slot for each. */
    private String adList(String base, String spotCode, Map<String, String> params) {
        if (params.get("device_id") == null) {
            return "{\"code\":\"400\",\"message\":\"device_id is missing\",\"no_retry\":true}";
        }
        int count = Integer.parseInt(params.getOrDefault("ads_count", "1"));
        Map<String, String> spot = find("spot", "code", spotCode);
        StringBuilder ads = new StringBuilder();
        StringBuilder slots = new StringBuilder();
        int n = 0;
        for (Map<String, String> entry : entries) {
            if (n < count && entry.get("kind").equals("ad") && entry.get("spot").equals(spotCode)) {
                n++;
                ads.append(n > 1 ? "," : "").append("{\"image_url\":\"").append(base).append("/ads/image/")
                        .append(entry.get("code")).append("\"");
                for (String key : List.of("ad_type", "code", "conversion_action", "detect_via", "creative_id", "detect_value", "default")) {
                    if (entry.containsKey(key)) {
                        ads.append(",\"").append(key).append("\":\"").append(entry.get(key)).append("\"");
                    }
                }
                ads.append("}");
            }
        }
        for (int i = 1; i <= count; i++) {
            slots.append("<a style='{style_ad_").append(i).append("}' onclick=\"CyvenorAdsJS.tapAppProcess('{code_ad_")
                    .append(i).append("}')\"><img src='{url_ad_").append(i).append("}'></a>");
        }
        String page = spot != null && spot.get("page").equals("icon")
                ? "<div style='height:{table_size}'>" + slots + "</div>" : "<div>" + slots + "</div>";
        return "{\"code\":\"200\",\"creative_type\":" + (spot == null ? "0" : spot.get("creative_type"))
                + ",\"ads\":[" + ads + "],\"html\":\"<html><body>" + page.replace("\"", "\\\"") + "</body></html>\"}";
    }

    /** The offerwall's URLs, the wall's settings and the checklist of the invalid checks. */
    private String settings(String base, String said) {
        Map<String, String> wall = find("wall", "said", said);
        if (wall == null) {
            return "{\"result\":\"NG\",\"message\":\"No offerwall for " + said + "\"}";
        }
        String urls = "";
        for (String key : List.of("list_view", "report_install", "get_reward", "report_error")) {
            urls += (urls.isEmpty() ? "" : ",") + "\"" + key + "\":\"" + base + "/offerwall/" + (key.equals("list_view") ? "list" : key) + "\"";
        }
        String settings = "";
        for (Map.Entry<String, String> setting : wall.entrySet()) {
            if (!setting.getKey().equals("kind") && !setting.getKey().equals("said")) {
                settings += (settings.isEmpty() ? "" : ",") + "\"" + setting.getKey() + "\":\"" + setting.getValue() + "\"";
            }
        }
        return "{\"result\":\"OK\",\"expire\":\"300000\",\"primary_uid\":\"google_aid\",\"urls\":{" + urls + "},"
                + "\"settings\":{" + settings + "},"
                + "\"checklist\":{\"processes\":[\"^com\\\\.cheat\\\\.\"],\"executables\":[\"cheat-tool\"],"
                + "\"files\":[\"/data/local/cheat.cfg\"],\"package_names\":[\"com.cheat.tool\"]}}";
    }

    /** The offer list: each offer's tap calls the SDK's CyvenorJs.launchCampaign. */
    private String offerList(String base, Map<String, String> params) {
        String cuid = jsText(params.get("cuid"));
        String scn = jsText(params.get("scn"));
        StringBuilder page = new StringBuilder("<html><body><h1>Offers</h1>");
        for (Map<String, String> offer : entries) {
            if (offer.get("kind").equals("offer")) {
                String jump = base + "/offerwall/jump?aid=" + offer.get("app_id") + "&cuid=" + cuid;
                page.append("<p onclick=\"CyvenorJs.launchCampaign('").append(offer.get("name")).append("','")
                        .append(offer.get("campaign")).append("','").append(offer.get("app_id")).append("','")
                        .append(offer.get("package")).append("','").append(jump).append("',")
                        .append(offer.get("sdk_flag")).append(",'").append(cuid).append("','").append(scn).append("',")
                        .append(offer.get("use_receiver")).append(",'").append(offer.get("data")).append("')\">")
                        .append(offer.get("name")).append(": ").append(offer.get("ucur")).append(" points</p>");
            }
        }
        return page.append("</body></html>").toString();
    }

    /** A reward is given only once the install of that offer was reported for that user. */
    private String reward(Map<String, String> params) {
        Map<String, String> offer = find("offer", "app_id", params.get("aid"));
        if (offer == null || !installs.contains(params.get("cuid") + "/" + params.get("aid"))) {
            return "{\"result\":\"WAIT\",\"message\":\"The install is not reported yet\",\"next_call\":60000}";
        }
        return "{\"result\":\"OK\",\"point\":" + offer.get("point") + ",\"ucur\":" + offer.get("ucur") + "}";
    }

    private Map<String, String> find(String kind, String key, String value) {
        for (Map<String, String> entry : entries) {
            if (entry.get("kind").equals(kind) && entry.get(key) != null && entry.get(key).equals(value)) {
                return entry;
            }
        }
        return null;
    }

    private static String jsText(String value) {
        return value == null ? "" : value.replaceAll("[^A-Za-z0-9_.:-]", "");
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> params = new LinkedHashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
