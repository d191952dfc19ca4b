package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import static stubs.server.StubServer.ApiError;
import static stubs.server.StubServer.Call;
import static stubs.server.StubServer.o;

/** Warehouses, home page, activities, discover, categories, product details, search, splash, share. */
class CatalogApi {

    static final int ERR = 400, PAGE = 6;

    static void register(StubServer s) {
        final Store st = s.store;

        s.route("warehouse/info/list", c -> {
            String ad = c.str("adCode");
            List<Store.Warehouse> hits = new ArrayList<Store.Warehouse>();
            for (Store.Warehouse w : st.warehouses) { // the district, else the city, else every warehouse
                if (w.adCode.equals(ad)) {
                    hits.add(w);
                }
            }
            if (hits.isEmpty() && ad.length() >= 4) {
                for (Store.Warehouse w : st.warehouses) {
                    if (w.adCode.startsWith(ad.substring(0, 4))) {
                        hits.add(w);
                    }
                }
            }
            if (hits.isEmpty()) {
                hits.addAll(st.warehouses);
            }
            JsonArray list = new JsonArray();
            for (Store.Warehouse w : hits) {
                JsonArray area = new JsonArray();
                for (double[] p : w.area) {
                    area.add(o("latitude", p[0], "longitude", p[1]));
                }
                list.add(o("id", w.id, "name", w.name, "lat", w.lat, "lon", w.lon, "area", area,
                        "district_info", o("area_info", o("area_code", w.adCode))));
            }
            return o("version_code", st.cat.get("catalog_version").getAsLong(), "list", list);
        });

        s.route("home/index/index-cate", c -> {
            // the tabs as the caller's warehouse names them in its tab config (see getHomeTabConfig)
            JsonObject home = st.cat.getAsJsonObject("home");
            JsonArray tabs = home.getAsJsonArray("tabs").deepCopy();
            JsonArray names = home.getAsJsonObject("tab_config").getAsJsonArray(String.valueOf(c.warehouse().id));
            for (int i = 0; names != null && i < Math.min(tabs.size(), names.size()); i++) {
                tabs.get(i).getAsJsonObject().add("name", names.get(i));
            }
            return tabs;
        });

        s.route("api/app/page/getHomeTabConfig", c -> {
            JsonObject cfg = st.cat.getAsJsonObject("home").getAsJsonObject("tab_config");
            String wid = c.str("warehouseId");
            if (wid.isEmpty()) {
                wid = String.valueOf(c.warehouse().id);
            }
            JsonArray tabs = cfg.has(wid) ? cfg.getAsJsonArray(wid) : new JsonArray();
            return o("tabs", tabs);
        });

        s.route("home/rec/index", c -> {
            JsonObject home = st.cat.getAsJsonObject("home");
            Store.Warehouse w = c.warehouse();
            Store.User u = c.user();
            JsonArray menu = new JsonArray();
            for (JsonElement e : home.getAsJsonArray("menu")) {
                JsonObject m = e.getAsJsonObject();
                menu.add(o("icon", c.img(m.get("icon").getAsString()), "name", m.get("name").getAsString(),
                        "goto_type", m.get("goto_type").getAsInt(), "code", m.get("code").getAsString()));
            }
            JsonArray sections = new JsonArray();
            int size = home.get("section_size").getAsInt();
            for (JsonElement e : home.getAsJsonArray("sections")) {
                Store.Category k = st.categories.get(e.getAsString());
                List<Store.Product> ps = new ArrayList<Store.Product>();
                for (Store.Product p : byHot(st.products(w))) {
                    if (st.under(p.category, k.id) && ps.size() < size) {
                        ps.add(p);
                    }
                }
                JsonArray prods = new JsonArray();
                for (Store.Product p : ps) {
                    prods.add(rec(c, st, p, w, u));
                }
                sections.add(o("category_id", k.id, "name", k.name, "image", c.img("cat_" + k.id),
                        "thumbnail_image", c.img("cat_" + k.id), "parent_id", k.parent,
                        "banner_image", c.img("cat_banner_" + k.id), "discover_image", c.img("discover_" + k.id),
                        "level", String.valueOf(k.level), "default_spec", JsonNull.INSTANCE, "product", prods));
            }
            return o("banner", banners(c, home.getAsJsonArray("banner")),
                    "banner_invite", banners(c, home.getAsJsonArray("banner_invite")),
                    "banner_middle", banners(c, home.getAsJsonArray("banner_middle")),
                    "menu", menu, "list", sections);
        });

        s.route("home/rec/product-list", c -> {
            Store.Warehouse w = c.warehouse();
            int size = st.cat.getAsJsonObject("home").get("rec_page_size").getAsInt();
            JsonArray list = new JsonArray();
            for (Store.Product p : page(byHot(st.products(w)), Math.max(c.page(1), 1), size)) {
                list.add(rec(c, st, p, w, c.user()));
            }
            return list;
        });

        for (final String kind : new String[]{"hot", "special", "new"}) {
            s.route("home/" + kind + "/index", c -> {
                JsonObject lists = st.cat.getAsJsonObject("lists");
                Store.Warehouse w = c.warehouse();
                List<Store.Product> ps = st.products(w);
                if (kind.equals("hot")) {
                    ps = byHot(ps);
                } else if (kind.equals("new")) {
                    ps = byNew(ps);
                } else {
                    List<Store.Product> specials = new ArrayList<Store.Product>();
                    for (Store.Product p : ps) {
                        if (Store.set(p.special)) {
                            specials.add(p);
                        }
                    }
                    ps = specials;
                }
                JsonArray list = new JsonArray();
                for (Store.Product p : page(ps, Math.max(c.page(1), 1), lists.get("page_size").getAsInt())) {
                    list.add(goods(c, st, p, w));
                }
                String banner = lists.getAsJsonObject(kind).get("banner").getAsString();
                JsonArray b = new JsonArray();
                b.add(o("ad_id", 100 + kind.length(), "ad_image", c.img(banner), "ad_url", ""));
                return o("banner", b, "list", list);
            });
        }

        s.route("home/rec/gift-pack", c -> {
            JsonObject pack = st.cat.getAsJsonObject("gift_pack");
            JsonArray coupons = new JsonArray();
            for (JsonElement e : pack.getAsJsonArray("coupons")) {
                Store.CouponTemplate t = st.templates.get(e.getAsString());
                coupons.add(o("coupon_id", t.id, "coupon_name", t.name, "coupon_money", t.money,
                        "minimum_money", t.minimum, "coupon_des", t.des));
            }
            JsonArray list = new JsonArray();
            for (JsonElement e : pack.getAsJsonArray("products")) {
                Store.Product p = st.product(e.getAsString());
                list.add(o("product_id", p.id, "image", c.img(p.image()), "name", p.name,
                        "special_price", p.special, "price", p.price));
            }
            return o("coupon", coupons, "list", list);
        });

        s.route("home/activity/index", c -> {
            JsonObject acts = st.cat.getAsJsonObject("activities");
            String code = c.str("code");
            if (!acts.has(code)) {
                throw new ApiError(ERR, "活动不存在或已结束");
            }
            JsonObject a = acts.getAsJsonObject(code);
            Store.Warehouse w = c.warehouse();
            Store.User u = c.user();
            JsonArray list = new JsonArray();
            for (JsonElement e : a.getAsJsonArray("products")) {
                JsonObject ap = e.getAsJsonObject();
                Store.Product p = st.product(ap.get("id").getAsString());
                if (p == null || !p.stock.containsKey(w.id)) {
                    continue;
                }
                JsonObject r = rec(c, st, p, w, u);
                r.addProperty("is_activity", 1);
                r.addProperty("activity_price", st.unitPrice(p, null));
                r.addProperty("activity_from", (st.startedAt + ap.get("from_hours").getAsLong() * Store.HOUR) / 1000);
                r.addProperty("activity_to", (st.startedAt + ap.get("to_hours").getAsLong() * Store.HOUR) / 1000);
                list.add(r);
            }
            JsonObject head = o("goto_type", 0, "ad_name", a.get("title").getAsString(),
                    "image", a.get("banner").getAsString(), "ad_id", "50");
            JsonArray heads = new JsonArray();
            heads.add(head);
            return o("background_color", a.get("background_color").getAsString(),
                    "status_bar", a.get("status_bar").getAsInt(), "footer_text", a.get("footer_text").getAsString(),
                    "share_title", a.get("share_title").getAsString(), "share_content", a.get("share_content").getAsString(),
                    "share_url", c.baseUrl() + "/h5/activity/" + code,
                    "banner", banners(c, heads), "list", list);
        });

        s.route("home/discover/index", c -> {
            JsonArray topics = st.cat.getAsJsonArray("discover");
            int size = st.cat.get("discover_page_size").getAsInt();
            int from = c.page(0) * size;
            JsonArray list = new JsonArray();
            for (int i = from; i < Math.min(from + size, topics.size()); i++) {
                JsonObject t = topics.get(i).getAsJsonObject();
                Store.Category k = st.categories.get(t.get("category_id").getAsString());
                list.add(o("category_id", k.id, "level", String.valueOf(k.level), "name", t.get("name").getAsString(),
                        "discover_image", c.img("discover_" + k.id)));
            }
            return list;
        });

        s.route("product/category/index", c -> {
            String parent = c.str("parent_id");
            if (parent.isEmpty()) {
                parent = "0";
            }
            JsonArray cats = new JsonArray();
            for (Store.Category k : st.categories.values()) {
                if (k.parent.equals(parent)) {
                    JsonArray child = new JsonArray();
                    for (Store.Category ch : k.children) {
                        child.add(category(c, ch, null));
                    }
                    cats.add(category(c, k, child));
                }
            }
            JsonArray ads = new JsonArray();
            for (JsonElement e : st.cat.getAsJsonArray("category_ad")) {
                JsonObject a = e.getAsJsonObject();
                ads.add(o("ad_id", a.get("ad_id").getAsString(), "position_id", "2", "product_cate_id", parent,
                        "ad_name", a.get("ad_name").getAsString(), "ad_url", c.url(a.get("ad_url").getAsString()),
                        "ad_image", c.img(a.get("image").getAsString()), "start_time", Store.time(st.startedAt - Store.DAY),
                        "end_time", Store.time(st.startedAt + 365 * Store.DAY), "sort_order", "1", "click_num", "0",
                        "status", "1"));
            }
            return o("category", cats, "ad", ads);
        });

        s.route("product/category/product", c -> {
            Store.Warehouse w = c.warehouse();
            List<Store.Product> ps = new ArrayList<Store.Product>();
            if (c.has("couponId")) {
                for (Store.Product p : st.products(w)) {
                    if (p.coupon) {
                        ps.add(p);
                    }
                }
            } else {
                String id = c.str("category_id");
                for (Store.Product p : st.products(w)) {
                    if (st.under(p.category, id)) {
                        ps.add(p);
                    }
                }
            }
            JsonArray list = new JsonArray();
            for (Store.Product p : page(sort(st, ps, c.str("sort_column")), Math.max(c.page(1), 1), PAGE)) {
                list.add(goods(c, st, p, w));
            }
            return list;
        });

        s.route("product/category/list", c -> {
            Store.Category k = st.categories.get(c.str("category_id"));
            if (k == null) {
                throw new ApiError(ERR, "分类不存在");
            }
            Store.Warehouse w = c.warehouse();
            List<Store.Product> ps = new ArrayList<Store.Product>();
            for (Store.Product p : byHot(st.products(w))) {
                if (st.under(p.category, k.id)) {
                    ps.add(p);
                }
            }
            JsonArray list = new JsonArray();
            for (Store.Product p : page(ps, Math.max(c.page(1), 1), PAGE)) {
                list.add(goods(c, st, p, w));
            }
            return o("category_info", o("category_id", k.id, "thumbnail_image", c.img("cat_" + k.id),
                    "image", c.img("cat_" + k.id), "level", k.level, "discover_image", c.img("discover_" + k.id),
                    "name", k.name, "parent_id", k.parent), "product_list", list);
        });

        s.route("product/details/index", c -> {
            Store.Product p = st.product(c.str("product_id"));
            if (p == null) {
                throw new ApiError(ERR, "商品不存在或已下架");
            }
            Store.Warehouse w = c.warehouse();
            Store.User u = c.user();
            JsonArray guess = new JsonArray();
            String top = topCategory(st, p.category);
            for (Store.Product q : byHot(st.products(w))) {
                if (q != p && st.under(q.category, top) && guess.size() < 6) {
                    guess.add(o("name", q.name, "image", c.img(q.image()), "price", q.price, "special_price", q.special,
                            "smallest_unit", q.unit, "qty", st.stock(q, w), "product_id", q.id,
                            "is_new_customer_limit", q.newcomer ? 1 : 2, "new_customer_limit_num", q.newcomerLimit,
                            "customer_limit_num", q.limit));
                }
            }
            int cartNum = 0;
            java.math.BigDecimal cartPrice = java.math.BigDecimal.ZERO;
            if (u != null) {
                for (Store.CartLine l : u.cart.values()) {
                    Store.Product q = st.product(l.productId);
                    if (q == null) {
                        continue;
                    }
                    cartNum += l.num;
                    if (l.active == 1) {
                        cartPrice = cartPrice.add(Store.dec(st.unitPrice(q, u)).multiply(java.math.BigDecimal.valueOf(l.num)));
                    }
                }
            }
            JsonArray specs = new JsonArray();
            specs.add(o("sku", p.sku));
            return o("name", p.name,
                    "thumbnail_img", imgs(c, p.image(), p.image() + "_2"),
                    "image_detail", imgs(c, p.image() + "_d1", p.image() + "_d2", p.image() + "_d3"),
                    "money_off_info", p.moneyOff,
                    "price_info", o("price", o("symbol", "￥", "value", p.price, "code", "CNY"),
                            "special_price", Store.set(p.special) ? o("symbol", "￥", "value", p.special, "code", "CNY") : null,
                            "vip_price", Store.set(p.vip) ? p.vip : ""),
                    "guess_you_like", guess, "product_id", p.id, "sku", p.sku, "product_desc", p.desc,
                    "cart_info", o("cart_num", cartNum, "cart_price", cartPrice),
                    "qty", st.stock(p, w), "is_new_customer_limit", p.newcomer ? 1 : 2,
                    "new_customer_limit_num", p.newcomerLimit, "customer_limit_num", p.limit, "spec", specs);
        });

        s.route("search/hot/index", c -> st.cat.getAsJsonArray("hot_words"));

        s.route("search/index/index", c -> {
            String kw = c.str("keyword").trim().toLowerCase();
            Store.Warehouse w = c.warehouse();
            List<Store.Product> ps = new ArrayList<Store.Product>();
            if (!kw.isEmpty()) {
                for (Store.Product p : st.products(w)) {
                    String hay = (p.name + " " + p.desc + " " + categoryPath(st, p.category) + " " + p.tags).toLowerCase();
                    if (hay.contains(kw)) {
                        ps.add(p);
                    }
                }
            }
            JsonArray list = new JsonArray();
            for (Store.Product p : page(ps, Math.max(c.page(1), 1), PAGE)) {
                list.add(goods(c, st, p, w));
            }
            return o("product_list", list);
        });

        s.route("checkout/cart/guess-you-like", c -> {
            Store.Warehouse w = c.warehouse();
            Store.User u = c.user();
            JsonArray list = new JsonArray();
            for (Store.Product p : byHot(st.products(w))) {
                if ((u == null || !u.cart.containsKey(p.id)) && st.stock(p, w) > 0 && list.size() < 10) {
                    list.add(goods(c, st, p, w));
                }
            }
            return list;
        });

        s.route("api/app/ad/getSplash", c -> {
            JsonArray list = new JsonArray();
            for (JsonElement e : st.cat.getAsJsonArray("splash")) {
                JsonObject a = e.getAsJsonObject();
                list.add(o("id", a.get("id").getAsString(), "image", c.img(a.get("image").getAsString()),
                        "startTime", st.startedAt + a.get("from_hours").getAsLong() * Store.HOUR,
                        "endTime", st.startedAt + a.get("to_hours").getAsLong() * Store.HOUR,
                        "showSkip", a.get("showSkip").getAsInt(), "skipTime", a.get("skipTime").getAsLong()));
            }
            return o("list", list);
        });

        s.route("api/app/share/methods", c -> {
            JsonObject all = st.cat.getAsJsonObject("share_methods");
            String id = String.valueOf(c.num("id", 1));
            JsonArray methods = new JsonArray();
            if (all.has(id)) {
                for (JsonElement e : all.getAsJsonArray(id)) {
                    methods.add(o("id", e.getAsInt()));
                }
            }
            return o("methods", methods);
        });

        s.route("api/app/groupBuy/getGroupBuyInfos", c -> {
            List<JsonElement> all = new ArrayList<JsonElement>();
            st.cat.getAsJsonArray("group_buy").forEach(all::add);
            int page = Math.max(c.page(1), 1);
            JsonArray list = new JsonArray();
            for (JsonElement e : page(all, page, (int) Math.max(c.num("size", PAGE), 1))) {
                JsonObject g = e.getAsJsonObject();
                Store.Product p = st.product(g.get("id").getAsString());
                list.add(o("productImage", c.img(p.image()), "productName", p.name,
                        "productPrice", g.get("group_price").getAsString(), "groupNumber", g.get("group_number").getAsInt(),
                        "minNumber", g.get("min_number").getAsInt(), "maxNumber", g.get("max_number").getAsInt()));
            }
            return o("banner", c.img("banner_group"), "page", o("list", list, "page", page, "total", all.size()));
        });
    }

    // ------------------------------------------------------------------ shapes shared with ShopApi

    /** GoodsDTO. */
    static JsonObject goods(Call c, Store st, Store.Product p, Store.Warehouse w) {
        return o("name", p.name, "image", c.img(p.image()), "price", p.price, "special_price", p.special,
                "vip_price", p.vip, "smallest_unit", p.unit, "product_id", p.id, "sku", p.sku,
                "tag", Store.strings(p.tags), "product_desc", p.desc, "money_off_info", p.moneyOff,
                "qty", st.stock(p, w), "is_new_customer_limit", p.newcomer ? 1 : 2,
                "new_customer_limit_num", p.newcomerLimit, "customer_limit_num", p.limit,
                "default_spec", o("sku", p.sku));
    }

    /** HomeRecommendProductDTO. */
    static JsonObject rec(Call c, Store st, Store.Product p, Store.Warehouse w, Store.User u) {
        long from = (st.startedAt - 7 * Store.DAY) / 1000, to = (st.startedAt + 30 * Store.DAY) / 1000;
        boolean special = Store.set(p.special);
        return o("product_id", p.id, "image", c.img(p.image()), "name", p.name, "tag", Store.strings(p.tags),
                "activity_price", "", "activity_from", 0, "activity_to", 0, "is_activity", 0,
                "is_special", special ? 1 : 0, "smallest_unit", p.unit, "special_price", p.special,
                "vip_price", p.vip, "is_new_customer_limit", p.newcomer ? 1 : 2,
                "new_customer_limit_num", p.newcomerLimit, "qty", st.stock(p, w), "customer_limit_num", p.limit,
                "price", p.price, "special_from", special ? from : 0, "special_to", special ? to : 0,
                "is_can_use_coupon", p.coupon ? 1 : 0, "money_off_info", p.moneyOff, "product_desc", p.desc,
                "default_spec", o("sku", p.sku));
    }

    static JsonArray banners(Call c, JsonArray src) {
        JsonArray out = new JsonArray();
        for (JsonElement e : src) {
            JsonObject b = e.getAsJsonObject();
            out.add(o("goto_type", b.get("goto_type").getAsInt(), "ad_id", s(b, "ad_id"), "click_num", "0",
                    "ad_name", s(b, "ad_name"), "ad_image", c.img(s(b, "image")), "ad_url", c.url(s(b, "ad_url")),
                    "product_id", s(b, "product_id"), "category_id", s(b, "category_id"), "code", s(b, "code"),
                    "share_icon", c.img(s(b, "image")), "share_title", s(b, "ad_name"),
                    "share_content", s(b, "ad_name"), "share_url", c.url(s(b, "ad_url"))));
        }
        return out;
    }

    static JsonObject category(Call c, Store.Category k, JsonArray child) {
        return o("category_id", k.id, "level", k.level, "name", k.name, "parent_id", k.parent,
                "thumbnail_image", c.img("cat_" + k.id), "child", child);
    }

    static String s(JsonObject o, String k) {
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    static JsonArray imgs(Call c, String... names) {
        JsonArray a = new JsonArray();
        for (String n : names) {
            a.add(c.img(n));
        }
        return a;
    }

    static String topCategory(Store st, String id) {
        Store.Category k = st.categories.get(id);
        while (k != null && !k.parent.equals("0") && st.categories.containsKey(k.parent)) {
            k = st.categories.get(k.parent);
        }
        return k == null ? id : k.id;
    }

    static String categoryPath(Store st, String id) {
        StringBuilder b = new StringBuilder();
        for (Store.Category k = st.categories.get(id); k != null; k = st.categories.get(k.parent)) {
            b.append(k.name).append(' ');
        }
        return b.toString();
    }

    static <T> List<T> page(List<T> all, int page, int size) {
        int from = (page - 1) * size;
        if (from >= all.size() || from < 0) {
            return Collections.emptyList();
        }
        return all.subList(from, Math.min(from + size, all.size()));
    }

    static List<Store.Product> byHot(List<Store.Product> ps) {
        List<Store.Product> l = new ArrayList<Store.Product>(ps);
        Collections.sort(l, new Comparator<Store.Product>() {
            public int compare(Store.Product a, Store.Product b) {
                return b.sales - a.sales;
            }
        });
        return l;
    }

    static List<Store.Product> byNew(List<Store.Product> ps) {
        List<Store.Product> l = new ArrayList<Store.Product>(ps);
        Collections.sort(l, new Comparator<Store.Product>() {
            public int compare(Store.Product a, Store.Product b) {
                return b.created.compareTo(a.created);
            }
        });
        return l;
    }

    /** Sort keys: "new", "low-to-high", "high-to-low", "hot"; anything else keeps catalogue order. */
    static List<Store.Product> sort(final Store st, List<Store.Product> ps, String key) {
        if (key.equals("new")) {
            return byNew(ps);
        } else if (key.equals("hot")) {
            return byHot(ps);
        } else if (key.equals("low-to-high") || key.equals("high-to-low")) {
            final int sign = key.equals("low-to-high") ? 1 : -1;
            List<Store.Product> l = new ArrayList<Store.Product>(ps);
            Collections.sort(l, new Comparator<Store.Product>() {
                public int compare(Store.Product a, Store.Product b) {
                    return sign * Store.dec(st.unitPrice(a, null)).compareTo(Store.dec(st.unitPrice(b, null)));
                }
            });
            return l;
        }
        return ps;
    }
}
