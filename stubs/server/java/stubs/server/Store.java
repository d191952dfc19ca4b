package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/** All of the server's state: the catalogue read from catalog.json, and users, carts, orders, ... in memory. */
class Store {

    static final long MINUTE = 60000L, HOUR = 60 * MINUTE, DAY = 24 * HOUR;
    static final long SMS_VALID = 5 * MINUTE, TOKEN_VALID = 30 * DAY;
    static final TimeZone CHINA = TimeZone.getTimeZone("Asia/Shanghai");

    // ------------------------------------------------------------------ entities

    static class Warehouse {
        int id;
        String name, adCode, phone;
        double lat, lon;
        List<double[]> area = new ArrayList<double[]>();
        BigDecimal deliveryMin, deliveryCost, deliveryFree;
        int[] open = new int[4];

        boolean contains(double la, double lo) { // ray casting over the polygon
            boolean in = false;
            for (int i = 0, k = area.size() - 1; i < area.size(); k = i++) {
                double[] a = area.get(i), b = area.get(k);
                if ((a[1] > lo) != (b[1] > lo) && la < (b[0] - a[0]) * (lo - a[1]) / (b[1] - a[1]) + a[0]) {
                    in = !in;
                }
            }
            return in;
        }
    }

    static class Category {
        String id, parent, name;
        int level;
        List<Category> children = new ArrayList<Category>();
    }

    static class Product {
        String id, sku, name, desc, category, unit, price, special, vip, moneyOff, created;
        Map<Integer, Integer> stock = new HashMap<Integer, Integer>();
        int limit, newcomerLimit, sales;
        boolean newcomer, coupon;
        List<String> tags = new ArrayList<String>();

        String image() {
            return "goods_" + id;
        }
    }

    static class CouponTemplate {
        String id, name, des, minimum, money;
        int validDays;
        boolean newcomer, vip;
    }

    static class CartLine {
        String productId, sku;
        int num, active;
    }

    static class User {
        int id;
        String mobile, nickname = "", avatar = "avatar_default", inviteCode, openid, unionid, wxNickname, wxAvatar;
        String deviceUuid = "", registrationId = "";
        long vipExpire, created;
        LinkedHashMap<String, CartLine> cart = new LinkedHashMap<String, CartLine>();
    }

    static class Address {
        String id, contacts, telephone, address, detail, tag, lat, lng, warehouseId;
        int userId, sex, isDefault;
    }

    static class UserCoupon {
        int id, userId, status = 1; // 1 unused, 2 used, 3 expired
        CouponTemplate t;
        String mobile, orderNo = "";
        long start, end;
    }

    static class OrderLine {
        int itemId, qty;
        String productId, sku, name, image, unit;
        BigDecimal price, rowTotal;
    }

    static class Order {
        int id, userId, warehouseId, status, couponId, payMethod;
        String no, contacts, sex, telephone, address, detail, tag, remark = "", cancelReason = "", deliveryText;
        List<OrderLine> lines = new ArrayList<OrderLine>();
        BigDecimal goods, coupon, shipping, grand;
        long created, waitPayUntil, paidAt, deliveryTime, shippedAt, completedAt;
    }

    static class Return {
        int id, orderId, userId, status = 1; // 0 cancelled, 1 processing, 2 completed
        String sn, reason, explain;
        Map<Integer, Integer> items = new LinkedHashMap<Integer, Integer>(); // item id -> qty
        BigDecimal total;
        long created, refundAt;
    }

    static class VipOrder {
        String no;
        int userId, cardId, quantity, method;
        long employeeId, created, paidAt;
    }

    static class Feedback {
        Integer userId;
        String content;
        long at;
    }

    static class Sms {
        String code;
        long expires;
    }

    static class Session {
        int userId;
        long expires;
    }

    // ------------------------------------------------------------------ state

    final JsonObject cat;
    final long startedAt = System.currentTimeMillis();
    final List<Warehouse> warehouses = new ArrayList<Warehouse>();
    final LinkedHashMap<String, Category> categories = new LinkedHashMap<String, Category>();
    final LinkedHashMap<String, Product> products = new LinkedHashMap<String, Product>();
    final LinkedHashMap<String, CouponTemplate> templates = new LinkedHashMap<String, CouponTemplate>();

    final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
    final Map<String, Session> sessions = new HashMap<String, Session>();
    final Map<String, Sms> sms = new HashMap<String, Sms>();
    final Map<String, Address> addresses = new LinkedHashMap<String, Address>();
    final Map<Integer, UserCoupon> coupons = new LinkedHashMap<Integer, UserCoupon>();
    final Map<Integer, Order> orders = new LinkedHashMap<Integer, Order>();
    final Map<Integer, Return> returns = new LinkedHashMap<Integer, Return>();
    final Map<String, VipOrder> vipOrders = new LinkedHashMap<String, VipOrder>();
    final List<Feedback> feedback = new ArrayList<Feedback>();

    private final SecureRandom random = new SecureRandom();
    private int nextUser = 10001, nextAddress = 101, nextCoupon = 5001, nextOrder = 1001, nextItem = 1,
            nextReturn = 301, nextVip = 1;

    Store() {
        InputStream in = Store.class.getResourceAsStream("/stubs/server/catalog.json");
        if (in == null) {
            throw new IllegalStateException("catalog.json is missing from the class path");
        }
        cat = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement e : cat.getAsJsonArray("warehouses")) {
            JsonObject w = e.getAsJsonObject();
            Warehouse h = new Warehouse();
            h.id = w.get("id").getAsInt();
            h.name = w.get("name").getAsString();
            h.lat = w.get("lat").getAsDouble();
            h.lon = w.get("lon").getAsDouble();
            h.adCode = w.get("adCode").getAsString();
            h.phone = w.get("delivery_telephone").getAsString();
            for (JsonElement p : w.getAsJsonArray("area")) {
                h.area.add(new double[]{p.getAsJsonArray().get(0).getAsDouble(), p.getAsJsonArray().get(1).getAsDouble()});
            }
            h.deliveryMin = dec(w.get("deliveryMin").getAsString());
            h.deliveryCost = dec(w.get("deliveryCost").getAsString());
            h.deliveryFree = dec(w.get("deliveryFree").getAsString());
            for (int i = 0; i < 4; i++) {
                h.open[i] = w.getAsJsonArray("open").get(i).getAsInt();
            }
            warehouses.add(h);
        }
        for (JsonElement e : cat.getAsJsonArray("categories")) {
            JsonObject c = e.getAsJsonObject();
            Category k = new Category();
            k.id = c.get("id").getAsString();
            k.parent = c.get("parent").getAsString();
            k.name = c.get("name").getAsString();
            Category parent = categories.get(k.parent);
            k.level = parent == null ? 1 : parent.level + 1;
            if (parent != null) {
                parent.children.add(k);
            }
            categories.put(k.id, k);
        }
        for (JsonElement e : cat.getAsJsonArray("products")) {
            JsonObject p = e.getAsJsonObject();
            Product d = new Product();
            d.id = p.get("id").getAsString();
            d.sku = "SKU" + d.id;
            d.name = p.get("name").getAsString();
            d.desc = p.get("desc").getAsString();
            d.category = p.get("category").getAsString();
            d.unit = p.get("unit").getAsString();
            d.price = p.get("price").getAsString();
            d.special = p.get("special_price").getAsString();
            d.vip = p.get("vip_price").getAsString();
            d.moneyOff = p.get("money_off").getAsString();
            d.created = p.get("created").getAsString();
            for (Map.Entry<String, JsonElement> s : p.getAsJsonObject("stock").entrySet()) {
                d.stock.put(Integer.parseInt(s.getKey()), s.getValue().getAsInt());
            }
            d.limit = p.get("limit").getAsInt();
            d.newcomer = p.get("newcomer").getAsInt() == 1;
            d.newcomerLimit = p.has("newcomer_limit") ? p.get("newcomer_limit").getAsInt() : 0;
            d.coupon = p.get("coupon").getAsInt() == 1;
            d.sales = p.get("sales").getAsInt();
            for (JsonElement t : p.getAsJsonArray("tags")) {
                d.tags.add(t.getAsString());
            }
            products.put(d.id, d);
        }
        for (JsonElement e : cat.getAsJsonArray("coupon_templates")) {
            JsonObject t = e.getAsJsonObject();
            CouponTemplate c = new CouponTemplate();
            c.id = t.get("coupon_id").getAsString();
            c.name = t.get("coupon_name").getAsString();
            c.des = t.get("coupon_des").getAsString();
            c.minimum = t.get("minimum_money").getAsString();
            c.money = t.get("coupon_money").getAsString();
            c.validDays = t.get("valid_days").getAsInt();
            c.newcomer = t.has("newcomer") && t.get("newcomer").getAsInt() == 1;
            c.vip = t.has("vip") && t.get("vip").getAsInt() == 1;
            templates.put(c.id, c);
        }
    }

    /** Lazy time-based transitions: unpaid orders past their deadline are cancelled, old coupons expire. */
    void tick() {
        long now = System.currentTimeMillis();
        for (Order o : orders.values()) {
            if (o.status == 1 && now > o.waitPayUntil) {
                o.status = 10;
                o.cancelReason = "超时未支付";
                releaseCoupon(o);
                ShopApi.restock(this, o);
            }
        }
        for (UserCoupon c : coupons.values()) {
            if (c.status == 1 && now > c.end) {
                c.status = 3;
            }
        }
    }

    void releaseCoupon(Order o) {
        UserCoupon c = coupons.get(o.couponId);
        if (c != null && c.status == 2) {
            c.status = System.currentTimeMillis() > c.end ? 3 : 1;
            c.orderNo = "";
        }
    }

    // ------------------------------------------------------------------ users, sessions, SMS

    User userByToken(String token) {
        if (token == null) {
            return null;
        }
        Session s = sessions.get(token);
        if (s == null || s.expires < System.currentTimeMillis()) {
            return null;
        }
        return users.get(s.userId);
    }

    String newToken(User u) {
        String token = UUID.randomUUID().toString().replace("-", "");
        Session s = new Session();
        s.userId = u.id;
        s.expires = System.currentTimeMillis() + TOKEN_VALID;
        sessions.put(token, s);
        return token;
    }

    User userByMobile(String mobile) {
        for (User u : users.values()) {
            if (mobile.equals(u.mobile)) {
                return u;
            }
        }
        return null;
    }

    User userByOpenid(String openid) {
        for (User u : users.values()) {
            if (openid.equals(u.openid)) {
                return u;
            }
        }
        return null;
    }

    /** A new customer; newcomer coupons are granted bound to the phone. */
    User createUser(String mobile) {
        User u = new User();
        u.id = nextUser++;
        u.mobile = mobile;
        u.created = System.currentTimeMillis();
        u.inviteCode = Integer.toString(u.id * 7919 + 100000, 36).toUpperCase();
        users.put(u.id, u);
        for (CouponTemplate t : templates.values()) {
            if (t.newcomer) {
                grant(u, t);
            }
        }
        return u;
    }

    UserCoupon grant(User u, CouponTemplate t) {
        UserCoupon c = new UserCoupon();
        c.id = nextCoupon++;
        c.userId = u.id;
        c.t = t;
        c.mobile = u.mobile;
        c.start = dayStart(System.currentTimeMillis());
        c.end = c.start + t.validDays * DAY - 1000;
        coupons.put(c.id, c);
        return c;
    }

    String sendSms(String mobile, int type) {
        int len = 4 + random.nextInt(3);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < len; i++) {
            b.append(random.nextInt(10));
        }
        String code = b.toString();
        Sms s = new Sms();
        s.code = code;
        s.expires = System.currentTimeMillis() + SMS_VALID;
        sms.put(mobile + "|" + type, s);
        StubServer.recordSms(mobile, type, code);
        return code;
    }

    /** Checks (and on success uses up) the code last sent to the phone for that purpose. */
    boolean checkSms(String mobile, int type, String code) {
        Sms s = sms.get(mobile + "|" + type);
        if (s == null || code == null || s.expires < System.currentTimeMillis() || !s.code.equals(code.trim())) {
            return false;
        }
        sms.remove(mobile + "|" + type);
        return true;
    }

    boolean isVip(User u) {
        return u != null && u.vipExpire >= System.currentTimeMillis();
    }

    /** New until the first paid order. */
    boolean isNew(User u) {
        if (u == null) {
            return true;
        }
        for (Order o : orders.values()) {
            if (o.userId == u.id && o.paidAt > 0) {
                return false;
            }
        }
        return true;
    }

    // ------------------------------------------------------------------ catalogue

    Warehouse warehouse(String id) {
        for (Warehouse w : warehouses) {
            if (String.valueOf(w.id).equals(id)) {
                return w;
            }
        }
        return warehouses.get(0);
    }

    Warehouse warehouseAt(double lat, double lng) {
        for (Warehouse w : warehouses) {
            if (w.contains(lat, lng)) {
                return w;
            }
        }
        return null;
    }

    Product product(String id) {
        return id == null ? null : products.get(id.trim());
    }

    /** Products the warehouse carries (it has a stock entry for them), in catalogue order. */
    List<Product> products(Warehouse w) {
        List<Product> list = new ArrayList<Product>();
        for (Product p : products.values()) {
            if (p.stock.containsKey(w.id)) {
                list.add(p);
            }
        }
        return list;
    }

    int stock(Product p, Warehouse w) {
        Integer s = p.stock.get(w.id);
        return s == null ? 0 : s;
    }

    static boolean set(String price) {
        return price != null && !price.trim().isEmpty() && dec(price).signum() > 0;
    }

    /** The unit price a user pays: VIP price for VIPs, else a special price, else the price. */
    String unitPrice(Product p, User u) {
        if (isVip(u) && set(p.vip)) {
            return p.vip;
        }
        return set(p.special) ? p.special : p.price;
    }

    /** True if the category is the given one or lies below it. */
    boolean under(String categoryId, String ancestor) {
        Category c = categories.get(categoryId);
        while (c != null) {
            if (c.id.equals(ancestor)) {
                return true;
            }
            c = categories.get(c.parent);
        }
        return false;
    }

    // ------------------------------------------------------------------ ids and formats

    int newAddressId() {
        return nextAddress++;
    }

    int newItemId() {
        return nextItem++;
    }

    Order newOrder() {
        Order o = new Order();
        o.id = nextOrder++;
        o.created = System.currentTimeMillis();
        o.no = fmt("yyyyMMdd", o.created)
                + String.format("%06d", o.id);
        orders.put(o.id, o);
        return o;
    }

    Return newReturn() {
        Return r = new Return();
        r.id = nextReturn++;
        r.created = System.currentTimeMillis();
        r.sn = "R" + fmt("yyyyMMdd", r.created)
                + String.format("%05d", r.id);
        returns.put(r.id, r);
        return r;
    }

    VipOrder newVipOrder() {
        VipOrder v = new VipOrder();
        v.created = System.currentTimeMillis();
        v.no = "VIP" + fmt("yyyyMMdd", v.created)
                + String.format("%05d", nextVip++);
        vipOrders.put(v.no, v);
        return v;
    }

    Order order(String idOrNo) {
        if (idOrNo == null) {
            return null;
        }
        String k = idOrNo.trim();
        for (Order o : orders.values()) {
            if (k.equals(o.no) || k.equals(String.valueOf(o.id))) {
                return o;
            }
        }
        return null;
    }

    static BigDecimal dec(String s) {
        if (s == null || s.trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(s.trim());
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    static String money(BigDecimal d) {
        return d.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    static String time(long ms) {
        return ms <= 0 ? "" : fmt("yyyy-MM-dd HH:mm:ss", ms);
    }

    static String fmt(String pattern, long ms) {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setTimeZone(CHINA);
        return f.format(new Date(ms));
    }

    static long dayStart(long ms) {
        long offset = CHINA.getOffset(ms);
        return (ms + offset) / DAY * DAY - offset;
    }

    static JsonArray strings(List<String> list) {
        JsonArray a = new JsonArray();
        for (String s : list) {
            a.add(s);
        }
        return a;
    }
}
