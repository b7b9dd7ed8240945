// Stands in for the SDK's backend: a small local HTTP server for tests and the example.
package com.star.union.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

public final class BackendServer {
    private static final Gson GSON = new Gson();
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** A catalogue row, as in catalogue.json. */
    record Product(String store, String cp_product_id, String product_id, int sale_type, String discount,
                   double usd_price) {}

    /** A kept order; whether it is paid lives in {@code paidAt}. */
    record Order(String id, String cpOrderId, Product product) {}

    /** A failed check, answered with its code and message and no data. */
    static final class ApiError extends Exception {
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final List<Product> catalogue;
    private final Map<String, Order> orders = new ConcurrentHashMap<>();
    private final Map<String, String> paidAt = new ConcurrentHashMap<>(); // order id -> trans date
    private final List<String> reports = new ArrayList<>();
    private final AtomicLong seq = new AtomicLong(1);
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final HttpServer http;
    private volatile boolean checkoutPays;

    private BackendServer(List<Product> catalogue) throws IOException {
        this.catalogue = catalogue;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    /** Binds 127.0.0.1 on a free port; reads stubs/server/catalogue.json from the working dir. */
    public static BackendServer start() throws IOException {
        String json = Files.readString(Path.of("stubs/server/catalogue.json"));
        return new BackendServer(List.copyOf(GSON.<List<Product>>fromJson(json, new TypeToken<List<Product>>() {})));
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Whether GET /checkout pays the order; default false (the buyer cancels). */
    public void setCheckoutPays(boolean pays) {
        checkoutPays = pays;
    }

    /** Bodies received on /report, in order. */
    public List<String> reports() {
        synchronized (reports) {
            return List.copyOf(reports);
        }
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println("[backend] " + ex.getRequestMethod() + " " + ex.getRequestURI() + " " + body);
        if (path.equals("/checkout")) {
            checkout(ex);
            return;
        }
        JsonObject answer;
        try {
            if (!ex.getRequestMethod().equals("POST")) throw new ApiError(40005, "use POST for " + path);
            JsonObject data = switch (path) {
                case "/sku/ids" -> skuIds(parse(body, "body"));
                case "/order/create" -> createOrder(parse(body, "body"));
                case "/order/verify" -> verify(parse(body, "body"));
                case "/checkstand/order" -> checkstandOrder(parse(body, "body"));
                case "/report" -> report(body);
                default -> throw new ApiError(40004, "no endpoint " + path);
            };
            answer = obj("code", 20000, "message", "ok", "data", data);
        } catch (ApiError e) {
            answer = obj("code", e.code, "message", e.getMessage());
        }
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(ex, 200, answer.toString());
    }

    private JsonObject skuIds(JsonObject req) throws ApiError {
        need(req, "game_id");
        String store = need(req, "store");
        JsonArray list = new JsonArray();
        for (String cpId : need(req, "cp_product_ids").split(",")) {
            Product p = find(r -> r.store().equals(store) && r.cp_product_id().equals(cpId.trim()));
            if (p != null) list.add(obj("cp_product_id", p.cp_product_id(), "product_id", p.product_id(),
                    "sale_type", p.sale_type(), "discount", p.discount()));
        }
        return obj("product_ids", list);
    }

    private JsonObject createOrder(JsonObject req) throws ApiError {
        need(req, "game_id");
        need(req, "account_id");
        String payType = need(req, "pay_type"), cpId = need(req, "cp_product_id");
        String store = payType.equals("GOOGLE") ? "GooglePlay" : payType;
        Product p = find(r -> r.store().equals(store) && r.cp_product_id().equals(cpId));
        if (p == null) throw new ApiError(40004, "unknown cp_product_id " + cpId + " for pay_type " + payType);
        return obj("order_id", keep(need(req, "cp_order_id"), p).id());
    }

    private JsonObject verify(JsonObject req) throws ApiError {
        String token = need(req, "purchase_token"), productId = need(req, "product_id");
        JsonObject purchase = parse(need(req, "original_json"), "original_json");
        if (!token.equals(str(purchase, "purchaseToken")))
            throw new ApiError(40001, "purchase_token does not match purchaseToken in original_json");
        if (!productId.equals(str(purchase, "productId")))
            throw new ApiError(40001, "product_id does not match productId in original_json");
        String orderId = str(req, "order_id");
        Order o;
        if (orderId == null || orderId.isEmpty()) {
            // No order made before: make one from the GooglePlay row.
            Product p = find(r -> r.store().equals("GooglePlay") && r.product_id().equals(productId));
            if (p == null) throw new ApiError(40004, "unknown GooglePlay product_id " + productId);
            o = keep(need(req, "cp_order_id"), p);
        } else {
            o = orders.get(orderId);
            if (o == null) throw new ApiError(40004, "unknown order_id " + orderId);
            if (!o.product().product_id().equals(productId))
                throw new ApiError(40001, "product_id " + productId + " is not the product of order " + orderId);
        }
        return obj("order_id", o.id(), "cp_order_id", o.cpOrderId(), "cp_product_id", o.product().cp_product_id(),
                "product_id", o.product().product_id(), "usd_price", o.product().usd_price(), "sand_box", false,
                "trans_date", pay(o));
    }

    private JsonObject checkstandOrder(JsonObject req) throws ApiError {
        need(req, "client_id");
        String cpId = need(req, "cp_product_id");
        // Any store's row will do; prefer Web.
        Product p = find(r -> r.store().equals("Web") && r.cp_product_id().equals(cpId));
        if (p == null) p = find(r -> r.cp_product_id().equals(cpId));
        if (p == null) throw new ApiError(40004, "unknown cp_product_id " + cpId);
        Order o = keep(str(req, "cp_order_id"), p);
        return obj("order_id", o.id(), "url", url() + "/checkout?order_id=" + enc(o.id()));
    }

    private JsonObject report(String body) {
        synchronized (reports) {
            reports.add(body);
        }
        return new JsonObject();
    }

    /** The web checkout page: redirects back with status=cancel, or status=success when it pays. */
    private void checkout(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String back = q.get("redirect_uri");
        Order o = orders.get(q.getOrDefault("order_id", ""));
        if (o == null) {
            send(ex, 404, "unknown order_id " + q.get("order_id"));
        } else if (back == null || back.isEmpty()) {
            send(ex, 400, "missing redirect_uri");
        } else {
            boolean pays = checkoutPays;
            if (pays) pay(o);
            String sep = !back.contains("?") ? "?" : back.endsWith("?") || back.endsWith("&") ? "" : "&";
            String location = back + sep + "order_id=" + enc(o.id()) + "&status=" + (pays ? "success" : "cancel");
            ex.getResponseHeaders().set("Location", location);
            send(ex, 302, "");
        }
    }

    private Order keep(String cpOrderId, Product p) {
        String id = "SU" + System.currentTimeMillis() + String.format("%04d", seq.getAndIncrement());
        Order o = new Order(id, cpOrderId, p);
        orders.put(o.id(), o);
        return o;
    }

    /** Marks the order paid (once) and gives its trans date. */
    private String pay(Order o) {
        return paidAt.computeIfAbsent(o.id(), id -> LocalDateTime.now().format(DATE));
    }

    private Product find(Predicate<Product> test) {
        return catalogue.stream().filter(test).findFirst().orElse(null);
    }

    /** A JSON object from key, value pairs. */
    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], GSON.toJsonTree(kv[i + 1]));
        return o;
    }

    private static JsonObject parse(String json, String what) throws ApiError {
        try {
            return JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new ApiError(40001, what + " is not a JSON object");
        }
    }

    /** A field as a string (numbers too), or null when absent or not a plain value. */
    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    private static String need(JsonObject o, String key) throws ApiError {
        String v = str(o, key);
        if (v == null || v.isEmpty()) throw new ApiError(40001, "missing " + key);
        return v;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) q.put(dec(pair.substring(0, i)), dec(pair.substring(i + 1)));
        }
        return q;
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String dec(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int status, String text) throws IOException {
        String location = ex.getResponseHeaders().getFirst("Location");
        System.out.println("[backend] -> " + status + " " + (location != null ? "Location: " + location : text));
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
