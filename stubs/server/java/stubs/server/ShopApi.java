/*
 * Registers handlers for the shop's cart, address, coupon, settlement, order, payment and return
 * routes on a StubServer, and each handler reads and changes the shared in-memory Store directly.
 * Order submission prices the active cart lines through quote and checks them with checkLines. It
 * then lowers warehouse stock, drops the bought lines from the cart and marks any applied coupon
 * used. Payment payloads are built locally, so an order becomes paid only through the admin
 * advance route.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static stubs.server.StubServer.ApiError;
import static stubs.server.StubServer.Call;
import static stubs.server.StubServer.o;

/** Cart, addresses, coupons, settlement, orders, payment, returns, purchase history; admin order moves. */
class ShopApi {

    static final int ERR = 400, PAGE = 10;

    static void register(StubServer s) {
        final Store st = s.store;

        // ---------------------------------------------------------------- cart

        s.route("api/app/cart/getCartInfo", c -> {
            Store.User u = cartUser(c);
            Store.Warehouse w = c.warehouse();
            boolean vip = st.isVip(u);
            BigDecimal amount = BigDecimal.ZERO;
            int count = 0;
            JsonArray goods = new JsonArray();
            for (Store.CartLine l : u.cart.values()) {
                Store.Product p = st.product(l.productId);
                String price = st.unitPrice(p, u);
                if (l.active == 1) {
                    amount = amount.add(Store.dec(price).multiply(BigDecimal.valueOf(l.num)));
                    count += l.num;
                }
                goods.add(o("active", l.active, "desc", p.desc, "image", c.img(p.image()), "isCoupon", p.coupon ? 1 : 0,
                        "name", p.name, "num", l.num, "price", price, "priceCache", price,
                        "isVipPrice", vip && Store.set(p.vip) ? 1 : 0, "productId", p.id, "sku", p.sku,
                        "specId", p.sku, "stock", st.stock(p, w), "unit", p.unit));
            }
            return o("activeAmount", amount, "activeCount", count, "deliveryMinPrice", w.deliveryMin, "goods", goods);
        });

        s.route("api/app/cart/cartUpdateAll", c -> {
            Store.User u = cartUser(c);
            LinkedHashMap<String, Store.CartLine> cart = new LinkedHashMap<String, Store.CartLine>();
            if (c.body.has("items") && c.body.get("items").isJsonArray()) {
                for (JsonElement e : c.body.getAsJsonArray("items")) {
                    JsonObject it = e.getAsJsonObject();
                    Store.Product p = st.product(CatalogApi.s(it, "productId"));
                    int num = it.has("num") && !it.get("num").isJsonNull() ? it.get("num").getAsInt() : 0;
                    if (p == null || num <= 0) {
                        continue;
                    }
                    Store.CartLine l = new Store.CartLine();
                    l.productId = p.id;
                    l.sku = p.sku;
                    l.num = num;
                    l.active = it.has("active") && !it.get("active").isJsonNull() && it.get("active").getAsInt() == 0 ? 0 : 1;
                    cart.put(p.id, l);
                }
            }
            u.cart = cart;
            checkLines(st, u, c.warehouse(), activeLines(st, u));
            return null;
        });

        // ---------------------------------------------------------------- addresses

        s.route("customer/address/index", c -> {
            Store.User u = c.needUser();
            List<Store.Address> mine = addresses(st, u);
            JsonArray list = new JsonArray();
            for (Store.Address a : mine) {
                list.add(address(a));
            }
            return list;
        });

        s.route("customer/address/save", c -> {
            Store.User u = c.needUser();
            String id = c.str("address_id").trim();
            Store.Address a;
            if (id.isEmpty() || id.equals("0")) {
                a = new Store.Address();
                a.userId = u.id;
            } else {
                a = st.addresses.get(id);
                if (a == null || a.userId != u.id) {
                    throw new ApiError(ERR, "地址不存在");
                }
            }
            String contacts = c.str("contacts").trim(), phone = c.str("telephone").trim(), addr = c.str("address").trim();
            if (contacts.isEmpty()) {
                throw new ApiError(ERR, "请填写联系人");
            }
            if (!phone.matches("1\\d{10}")) {
                throw new ApiError(ERR, "请填写正确的手机号");
            }
            if (addr.isEmpty()) {
                throw new ApiError(ERR, "请选择收货地址");
            }
            String lat = c.str("latitude").trim(), lng = c.str("longitude").trim();
            String warehouseId = c.str("warehouse_id").trim();
            if (!lat.isEmpty() && !lng.isEmpty()) {
                Store.Warehouse w;
                try {
                    w = st.warehouseAt(Double.parseDouble(lat), Double.parseDouble(lng));
                } catch (NumberFormatException e) {
                    throw new ApiError(ERR, "地址坐标不正确");
                }
                if (w == null) {
                    throw new ApiError(ERR, "该地址超出配送范围");
                }
                warehouseId = String.valueOf(w.id);
            } else {
                warehouseId = String.valueOf(st.warehouse(warehouseId).id);
            }
            a.contacts = contacts;
            a.sex = (int) c.num("sex", 1) == 2 ? 2 : 1;
            a.telephone = phone;
            a.address = addr;
            a.detail = c.str("detail");
            a.tag = c.str("tag");
            a.lat = lat;
            a.lng = lng;
            a.warehouseId = warehouseId;
            a.isDefault = (int) c.num("is_default", 2) == 1 ? 1 : 2;
            if (a.id == null) {
                a.id = String.valueOf(st.newAddressId());
            }
            st.addresses.put(a.id, a);
            if (a.isDefault == 1 || addresses(st, u).size() == 1) {
                for (Store.Address b : addresses(st, u)) {
                    b.isDefault = b == a ? 1 : 2;
                }
            }
            c.message = "保存成功";
            return o("addressId", a.id);
        });

        s.route("customer/address/remove", c -> {
            Store.User u = c.needUser();
            Store.Address a = st.addresses.get(c.str("address_id").trim());
            if (a == null || a.userId != u.id) {
                throw new ApiError(ERR, "地址不存在");
            }
            st.addresses.remove(a.id);
            c.message = "删除成功";
            return null;
        });

        // ---------------------------------------------------------------- coupons

        s.route("customer/coupon/index", c -> {
            Store.User u = c.needUser();
            int status = (int) c.num("coupon_status", 1);
            int size = (int) c.num("size", 100);
            int unused = 0, used = 0, expired = 0;
            List<Store.UserCoupon> hits = new ArrayList<Store.UserCoupon>();
            for (Store.UserCoupon k : st.coupons.values()) {
                if (k.userId != u.id) {
                    continue;
                }
                if (k.status == 1) {
                    unused++;
                } else if (k.status == 2) {
                    used++;
                } else {
                    expired++;
                }
                if (k.status == status) {
                    hits.add(k);
                }
            }
            Collections.reverse(hits);
            JsonArray list = new JsonArray();
            for (Store.UserCoupon k : CatalogApi.page(hits, Math.max(c.page(1), 1), Math.max(size, 1))) {
                list.add(coupon(k));
            }
            return o("unused_num", unused, "use_num", used, "expire_num", expired, "coupon_list", list);
        });

        // ---------------------------------------------------------------- settlement and orders

        s.route("api/app/settlement/settlement", c -> {
            Store.User u = c.needUser();
            Quote q = quote(st, u, c, c.has("addressId") ? c.str("addressId") : null,
                    c.has("couponId") ? c.str("couponId") : null, false);
            JsonArray cart = new JsonArray();
            for (Line l : q.lines) {
                cart.add(o("image", c.img(l.p.image()), "isCoupon", l.p.coupon ? 1 : 0, "name", l.p.name,
                        "num", l.num, "price", l.price, "unit", l.p.unit));
            }
            JsonObject open = openTime(q.w);
            return o("address", q.addr == null ? null : o("address", q.addr.address, "contacts", q.addr.contacts,
                            "detail", q.addr.detail, "sex", q.addr.sex, "telephone", q.addr.telephone,
                            "lon", q.addr.lng == null ? "" : q.addr.lng, "lat", q.addr.lat == null ? "" : q.addr.lat),
                    "couponInfo", o("coupon", couponBrief(q.suggestion), "couponCount", q.usable.size(),
                            "couponSelected", couponBrief(q.selected)),
                    "openTime", open, "paymentMethods", paymentMethods(st), "cart", cart,
                    "canUseCouponSubtotal", q.couponable, "deliveryCost", q.delivery, "grandTotal", q.grand,
                    "amount", q.goods,
                    "warehouseInfo", o("deliveryFree", q.w.deliveryFree, "deliveryMin", q.w.deliveryMin,
                            "deliveryCost", q.w.deliveryCost, "openTime", open),
                    "remark", null); // no notice to show above the order
        });

        s.route("api/app/order/submitAppOrder", c -> {
            Store.User u = c.needUser();
            if (!c.has("addressId")) {
                throw new ApiError(ERR, "请选择收货地址");
            }
            Quote q = quote(st, u, c, c.str("addressId"), c.has("couponId") ? c.str("couponId") : "", true);
            if (q.addr == null) {
                throw new ApiError(ERR, "请选择收货地址");
            }
            if (q.lines.isEmpty()) {
                throw new ApiError(ERR, "请选择要购买的商品");
            }
            checkLines(st, u, q.w, q.lines);
            if (q.goods.compareTo(q.w.deliveryMin) < 0) {
                throw new ApiError(ERR, "未达到起送金额￥" + Store.money(q.w.deliveryMin));
            }
            Store.Order od = st.newOrder();
            od.userId = u.id;
            od.warehouseId = q.w.id;
            od.status = 1;
            od.contacts = q.addr.contacts;
            od.sex = String.valueOf(q.addr.sex);
            od.telephone = q.addr.telephone;
            od.address = q.addr.address;
            od.detail = q.addr.detail;
            od.tag = q.addr.tag;
            od.remark = c.str("remark");
            od.payMethod = (int) c.num("paymentMethod", 1);
            od.deliveryTime = c.num("deliveryTime", 0);
            od.deliveryText = od.deliveryTime > 0 ? Store.fmt("MM-dd HH:mm", od.deliveryTime) + " 送达"
                    : "尽快送达（预计" + Store.fmt("HH:mm", od.created + Store.HOUR) + "前）";
            od.waitPayUntil = od.created + st.cat.get("order_pay_minutes").getAsLong() * Store.MINUTE;
            for (Line l : q.lines) {
                Store.OrderLine ol = new Store.OrderLine();
                ol.itemId = st.newItemId();
                ol.productId = l.p.id;
                ol.sku = l.p.sku;
                ol.name = l.p.name;
                ol.image = l.p.image();
                ol.unit = l.p.unit;
                ol.qty = l.num;
                ol.price = Store.dec(l.price);
                ol.rowTotal = ol.price.multiply(BigDecimal.valueOf(l.num));
                od.lines.add(ol);
                l.p.stock.put(q.w.id, st.stock(l.p, q.w) - l.num);
                u.cart.remove(l.p.id);
            }
            od.goods = q.goods;
            od.shipping = q.delivery;
            od.coupon = q.discount;
            od.grand = q.grand;
            if (q.applied != null) {
                od.couponId = q.applied.id;
                q.applied.status = 2;
                q.applied.orderNo = od.no;
            }
            c.message = "下单成功";
            return payment(c, od.no, od.id, od.grand, od.payMethod, od.waitPayUntil);
        });

        s.route("api/app/order/getPaymentMethods", c -> o("paymentMethods", paymentMethods(st)));

        s.route("api/app/order/getPaymentInfo", c -> {
            Store.User u = c.needUser();
            Store.Order od = st.order(c.str("incrementId"));
            int method = (int) c.num("paymentMethod", 1);
            if (od != null && od.userId == u.id) {
                if (od.status != 1) {
                    throw new ApiError(ERR, od.status == 10 ? "订单已取消" : "订单已支付");
                }
                od.payMethod = method;
                return payment(c, od.no, od.id, od.grand, method, od.waitPayUntil);
            }
            Store.VipOrder v = st.vipOrders.get(c.str("incrementId"));
            if (v != null && v.userId == u.id && v.paidAt == 0) {
                v.method = method;
                BigDecimal amount = Store.dec(AccountApi.vipCard(st, v.cardId).get("price").getAsString())
                        .multiply(BigDecimal.valueOf(v.quantity));
                return payment(c, v.no, 0, amount, method, v.created + 30 * Store.MINUTE);
            }
            throw new ApiError(ERR, "订单不存在");
        });

        s.route("customer/order/index", c -> {
            Store.User u = c.needUser();
            int filter = (int) c.num("order_status", 0);
            List<Store.Order> hits = new ArrayList<Store.Order>();
            for (Store.Order od : st.orders.values()) {
                if (od.userId == u.id && matches(filter, od.status)) {
                    hits.add(od);
                }
            }
            Collections.reverse(hits);
            JsonArray list = new JsonArray();
            for (Store.Order od : CatalogApi.page(hits, Math.max(c.page(1), 1), PAGE)) {
                JsonArray prods = new JsonArray();
                for (Store.OrderLine l : od.lines) {
                    prods.add(o("product_id", l.productId, "name", l.name, "image", c.img(l.image), "qty", l.qty,
                            "price", l.price, "smallest_unit", l.unit));
                }
                list.add(o("increment_id", od.no, "order_id", String.valueOf(od.id), "customer_order_status", od.status,
                        "items_count", count(od), "grand_total", od.grand, "wait_pay_at", Store.time(od.waitPayUntil),
                        "delivery_end_at", od.deliveryText, "created_at", Store.time(od.created), "product_list", prods));
            }
            return o("list", list);
        });

        s.route("customer/order/info", c -> {
            Store.Order od = mine(st, c, c.str("order_id"));
            JsonArray prods = new JsonArray();
            for (Store.OrderLine l : od.lines) {
                prods.add(o("item_id", String.valueOf(l.itemId), "product_id", l.productId, "sku", l.sku, "name", l.name,
                        "image", c.img(l.image), "qty", l.qty, "price", l.price, "row_total", l.rowTotal,
                        "smallest_unit", l.unit));
            }
            boolean paid = od.paidAt > 0 && (od.status == 3 || od.status == 4 || od.status == 5 || od.status == 8);
            return o("increment_id", od.no, "order_id", String.valueOf(od.id), "order_status", statusText(od.status),
                    "customer_order_status", od.status, "items_count", count(od), "grand_total", od.grand,
                    "payment_method", methodName(st, od.payMethod), "order_remark", od.remark,
                    "wait_pay_at", Store.time(od.waitPayUntil), "created_at", Store.time(od.created),
                    "payment_at", Store.time(od.paidAt), "coupon_cost", od.coupon, "delivery_end_at", od.deliveryText,
                    "delivery_telephone", st.warehouse(String.valueOf(od.warehouseId)).phone,
                    "customer_address_contacts", od.contacts, "customer_address_sex", od.sex,
                    "customer_address_telephone", od.telephone, "customer_address", od.address,
                    "customer_address_detail", od.detail, "customer_address_tag", od.tag, "product_list", prods,
                    "shipping_total", od.shipping,
                    "share_red_packet", paid ? o("share_url", c.baseUrl() + "/h5/red-packet?order_no=" + od.no,
                            "share_title", "下单得红包，和好友一起领", "share_desc", "新鲜好货送到家，快来领红包") : null);
        });

        s.route("checkout/order/cancel", c -> {
            Store.Order od = mine(st, c, c.str("order_id"));
            if (od.status == 1) {
                od.status = 10;
                restock(st, od);
                st.releaseCoupon(od);
            } else if (od.status == 3 || od.status == 4 || od.status == 5) {
                od.status = 9;
            } else {
                throw new ApiError(ERR, "当前订单状态不可取消");
            }
            od.cancelReason = c.str("cancel_reason");
            c.message = od.status == 10 ? "订单取消成功" : "取消申请已提交，等待退款";
            return null;
        });

        s.route("checkout/order/confirm", c -> {
            Store.Order od = mine(st, c, c.str("order_id"));
            if (od.status != 5) {
                throw new ApiError(ERR, "当前订单状态不可确认收货");
            }
            od.status = 8;
            od.completedAt = System.currentTimeMillis();
            c.message = "已确认收货";
            return null;
        });

        s.route("api/app/order/buyAgain", c -> {
            Store.User u = c.needUser();
            Store.Order od = mine(st, c, c.str("incrementId"));
            int added = 0;
            for (Store.OrderLine l : od.lines) {
                Store.Product p = st.product(l.productId);
                if (p == null || (p.newcomer && !st.isNew(u))) {
                    continue;
                }
                Store.CartLine cl = u.cart.get(p.id);
                if (cl == null) {
                    cl = new Store.CartLine();
                    cl.productId = p.id;
                    cl.sku = p.sku;
                    u.cart.put(p.id, cl);
                }
                cl.num += l.qty;
                cl.active = 1;
                added++;
            }
            if (added == 0) {
                throw new ApiError(ERR, "订单中的商品已无法购买");
            }
            c.message = "已加入购物车";
            return null;
        });

        s.route("checkout/order/returns", c -> {
            Store.Order od = mine(st, c, c.str("order_id"));
            if (od.status != 8) {
                throw new ApiError(ERR, "当前订单状态不可申请退货");
            }
            String reason = c.str("reason").trim();
            if (reason.isEmpty()) {
                throw new ApiError(ERR, "请选择退货原因");
            }
            Map<Integer, Integer> items = new LinkedHashMap<Integer, Integer>();
            BigDecimal total = BigDecimal.ZERO;
            JsonArray info;
            try {
                JsonElement e = c.body.get("item_info");
                info = (e != null && e.isJsonArray() ? e : JsonParser.parseString(c.str("item_info"))).getAsJsonArray();
            } catch (RuntimeException ex) {
                throw new ApiError(ERR, "退货商品信息错误");
            }
            for (JsonElement e : info) {
                JsonObject it = e.getAsJsonObject();
                int itemId = (int) Store.dec(CatalogApi.s(it, "item_id")).longValue();
                int qty = (int) Store.dec(CatalogApi.s(it, "qty")).longValue();
                Store.OrderLine line = null;
                for (Store.OrderLine l : od.lines) {
                    if (l.itemId == itemId) {
                        line = l;
                    }
                }
                if (line == null || qty < 0 || qty > line.qty) {
                    throw new ApiError(ERR, "退货数量不正确");
                }
                if (qty > 0) {
                    items.put(itemId, qty);
                    total = total.add(line.price.multiply(BigDecimal.valueOf(qty)));
                }
            }
            if (items.isEmpty()) {
                throw new ApiError(ERR, "请选择退货商品");
            }
            Store.Return r = st.newReturn();
            r.orderId = od.id;
            r.userId = od.userId;
            r.reason = reason;
            r.explain = c.str("return_explain");
            r.items = items;
            r.total = total;
            od.status = 11;
            c.message = "退货申请已提交";
            return o("return_id", String.valueOf(r.id));
        });

        s.route("checkout/order/returns-info", c -> {
            Store.Order od = mine(st, c, c.str("order_id"));
            Store.Return r = latestReturn(st, od);
            if (r == null) {
                throw new ApiError(ERR, "退货记录不存在");
            }
            JsonArray prods = new JsonArray();
            int n = 0;
            for (Map.Entry<Integer, Integer> e : r.items.entrySet()) {
                for (Store.OrderLine l : od.lines) {
                    if (l.itemId != e.getKey()) {
                        continue;
                    }
                    Store.Product p = st.product(l.productId);
                    n += e.getValue();
                    prods.add(o("item_id", String.valueOf(l.itemId), "active", 1, "product_id", l.productId, "sku", l.sku,
                            "name", l.name, "image", c.img(l.image), "product_price", l.price, "isVipPrice", 0,
                            "smallest_unit", l.unit, "product_desc", p == null ? "" : p.desc, "qty", e.getValue(),
                            "stock", 0, "remark", "", "is_new_customer_limit", 2, "new_customer_limit_num", 0,
                            "customer_limit_num", 0, "is_can_use_coupon", p != null && p.coupon ? 1 : 0));
                }
            }
            return o("return_id", String.valueOf(r.id), "order_id", String.valueOf(od.id), "return_sn", r.sn,
                    "items_count", n, "total_sum", r.total, "reason", r.reason, "return_explain", r.explain,
                    "return_status", r.status, "refund_at", Store.time(r.refundAt), "created_at", Store.time(r.created),
                    "product_list", prods);
        });

        s.route("checkout/order/returns-cancel", c -> {
            Store.User u = c.needUser();
            Store.Return r = st.returns.get((int) c.num("return_id", -1));
            if (r == null || r.userId != u.id) {
                throw new ApiError(ERR, "退货记录不存在");
            }
            if (r.status != 1) {
                throw new ApiError(ERR, "当前退货状态不可撤销");
            }
            r.status = 0;
            Store.Order od = st.orders.get(r.orderId);
            if (od.status == 11) {
                od.status = 8;
            }
            c.message = "已撤销退货申请";
            return null;
        });

        s.route("customer/account/shopping-history", c -> {
            Store.User u = c.needUser();
            Store.Warehouse w = c.warehouse();
            Set<String> seen = new LinkedHashSet<String>();
            List<Store.Order> mine = new ArrayList<Store.Order>(st.orders.values());
            Collections.reverse(mine);
            for (Store.Order od : mine) {
                if (od.userId == u.id && od.paidAt > 0) {
                    for (Store.OrderLine l : od.lines) {
                        Store.Product p = st.product(l.productId);
                        if (p != null && p.stock.containsKey(w.id)) {
                            seen.add(p.id);
                        }
                    }
                }
            }
            JsonArray list = new JsonArray();
            for (String id : CatalogApi.page(new ArrayList<String>(seen), Math.max(c.page(1), 1), PAGE)) {
                list.add(CatalogApi.goods(c, st, st.product(id), w));
            }
            return list;
        });

        // ---------------------------------------------------------------- legacy group-buy calls

        s.route("checkout/order/settlement", c -> {
            Store.User u = c.needUser();
            Store.Address def = null;
            for (Store.Address a : addresses(st, u)) {
                if (def == null) {
                    def = a;
                }
            }
            Quote q = quote(st, u, c, def == null ? null : def.id, null, false);
            JsonArray prods = new JsonArray();
            int all = 0;
            for (Store.CartLine l : u.cart.values()) {
                Store.Product p = st.product(l.productId);
                all += l.num;
                prods.add(o("item_id", p.id, "active", l.active, "product_id", p.id, "sku", p.sku, "name", p.name,
                        "image", c.img(p.image()), "product_price", st.unitPrice(p, u),
                        "isVipPrice", st.isVip(u) && Store.set(p.vip) ? 1 : 0, "smallest_unit", p.unit,
                        "product_desc", p.desc, "qty", l.num, "stock", st.stock(p, q.w), "remark", "",
                        "is_new_customer_limit", p.newcomer ? 1 : 2, "new_customer_limit_num", p.newcomerLimit,
                        "customer_limit_num", p.limit, "is_can_use_coupon", p.coupon ? 1 : 0));
            }
            JsonArray shops = new JsonArray();
            shops.add(o("product_list", prods, "shipping_money_off", q.w.deliveryFree));
            JsonArray usable = new JsonArray();
            for (Store.UserCoupon k : q.usable) {
                usable.add(coupon(k));
            }
            int activeNum = 0;
            for (Line l : q.lines) {
                activeNum += l.num;
            }
            return o("cartShopList", shops,
                    "cartInfo", o("cart_num", all, "active_cart_num", activeNum, "cart_price", q.goods,
                            "cart_weight", "", "cart_volume_weight", "", "cart_volume", ""),
                    "address", def == null ? null : address(def), "shippingCosts", q.delivery.doubleValue(),
                    "couponList", usable,
                    "deliverTime", o("enableTomorrow", true, "startHour", q.w.open[0], "startMinute", q.w.open[1],
                            "endHour", q.w.open[2], "endMinute", q.w.open[3]));
        });

        s.route("payment/order/pay", c -> {
            Store.Order od = mine(st, c, c.str("increment_id"));
            if (od.status != 1) {
                throw new ApiError(ERR, "订单状态已变更");
            }
            JsonObject p = payment(c, od.no, od.id, od.grand, od.payMethod, od.waitPayUntil);
            if (c.str("payment_method").startsWith("alipay")) {
                return o("alipay_order_sign", p.get("alipayOrderInfo"));
            }
            JsonObject wx = p.getAsJsonObject("wxPayPayment");
            return o("appid", "wx0000000000000000", "partnerid", wx.get("partnerid"), "prepayid", wx.get("prepayid"),
                    "noncestr", wx.get("nonceStr"), "timestamp", wx.get("timestamp"), "package", wx.get("package"),
                    "sign", wx.get("sign"));
        });

        // ---------------------------------------------------------------- admin (never called by the app)

        s.route("admin/order/advance", c -> {
            Store.Order od = st.order(c.str("order_no"));
            if (od == null) {
                throw new ApiError(404, "订单不存在");
            }
            String to = c.str("to");
            long now = System.currentTimeMillis();
            if (to.equals("paid") && od.status == 1) {
                od.status = 3;
                od.paidAt = now;
            } else if (to.equals("shipped") && (od.status == 3 || od.status == 4)) {
                od.status = 5;
                od.shippedAt = now;
            } else if (to.equals("delivered") && od.status == 5) {
                od.status = 8;
                od.completedAt = now;
            } else if (to.equals("refunded") && od.status == 9) {
                od.status = 10;
                restock(st, od);
            } else if (to.equals("returned") && od.status == 11 && latestReturn(st, od).status == 1) {
                Store.Return r = latestReturn(st, od);
                r.status = 2;
                r.refundAt = now;
            } else if (to.equals("expired") && od.status == 1) {
                od.waitPayUntil = now - 1;
                st.tick();
            } else {
                throw new ApiError(ERR, "订单状态" + od.status + "不能变为" + to);
            }
            return o("order_no", od.no, "order_id", od.id, "customer_order_status", od.status);
        });
    }

    // -------------------------------------------------------------------- pricing

    static class Line {
        Store.Product p;
        int num;
        String price;
    }

    static class Quote {
        Store.Warehouse w;
        Store.Address addr;
        List<Line> lines = new ArrayList<Line>();
        List<Store.UserCoupon> usable = new ArrayList<Store.UserCoupon>();
        Store.UserCoupon suggestion, selected, applied;
        BigDecimal goods = BigDecimal.ZERO, couponable = BigDecimal.ZERO, delivery = BigDecimal.ZERO,
                discount = BigDecimal.ZERO, grand = BigDecimal.ZERO;
    }

    static List<Line> activeLines(Store st, Store.User u) {
        List<Line> lines = new ArrayList<Line>();
        for (Store.CartLine l : u.cart.values()) {
            Store.Product p = st.product(l.productId);
            if (p != null && l.active == 1) {
                Line x = new Line();
                x.p = p;
                x.num = l.num;
                x.price = st.unitPrice(p, u);
                lines.add(x);
            }
        }
        return lines;
    }

    /**
     * Prices the active cart lines for an address and a coupon choice. couponId: null = nothing chosen
     * (apply the best usable coupon), "-1" or "" = no coupon, else the user-coupon id (the best one if it
     * is not usable, except on submit).
     */
    static Quote quote(Store st, Store.User u, Call c, String addressId, String couponId, boolean submit) {
        Quote q = new Quote();
        if (addressId != null) {
            Store.Address a = st.addresses.get(addressId.trim());
            if (a != null && a.userId == u.id) {
                q.addr = a;
            }
        }
        q.w = q.addr != null ? st.warehouse(q.addr.warehouseId) : c.warehouse();
        q.lines = activeLines(st, u);
        for (Line l : q.lines) {
            BigDecimal row = Store.dec(l.price).multiply(BigDecimal.valueOf(l.num));
            q.goods = q.goods.add(row);
            if (l.p.coupon) {
                q.couponable = q.couponable.add(row);
            }
        }
        String phone = q.addr != null ? q.addr.telephone : u.mobile;
        long now = System.currentTimeMillis();
        for (Store.UserCoupon k : st.coupons.values()) {
            if (k.userId == u.id && k.status == 1 && k.start <= now && now <= k.end && phone.equals(k.mobile)
                    && q.couponable.compareTo(Store.dec(k.t.minimum)) > 0) {
                q.usable.add(k);
                if (q.suggestion == null || Store.dec(k.t.money).compareTo(Store.dec(q.suggestion.t.money)) > 0) {
                    q.suggestion = k;
                }
            }
        }
        String cid = couponId == null ? null : couponId.trim();
        if (cid != null && !cid.isEmpty() && !cid.equals("-1")) {
            for (Store.UserCoupon k : q.usable) {
                if (String.valueOf(k.id).equals(cid)) {
                    q.selected = k;
                }
            }
            if (submit && q.selected == null) {
                throw new ApiError(ERR, "所选红包不可用，请重新选择");
            }
        }
        if (q.selected != null) {
            q.applied = q.selected;
        } else if (cid == null || (!cid.isEmpty() && !cid.equals("-1") && !submit)) {
            q.applied = q.suggestion;
        }
        if (q.applied != null) {
            q.discount = Store.dec(q.applied.t.money).min(q.couponable);
        }
        q.delivery = q.goods.signum() == 0 || q.goods.compareTo(q.w.deliveryFree) >= 0 ? BigDecimal.ZERO : q.w.deliveryCost;
        q.grand = q.goods.add(q.delivery).subtract(q.discount).max(BigDecimal.ZERO);
        return q;
    }

    /** Stock, purchase limits and the newcomer rule for the lines about to be bought. */
    static void checkLines(Store st, Store.User u, Store.Warehouse w, List<Line> lines) {
        int newcomerKinds = 0;
        for (Line l : lines) {
            if (l.num > st.stock(l.p, w)) {
                throw new ApiError(ERR, l.p.name + "库存不足");
            }
            if (l.p.limit > 0 && l.num > l.p.limit) {
                throw new ApiError(ERR, l.p.name + "每单限购" + l.p.limit + "件");
            }
            if (l.p.newcomer) {
                if (!st.isNew(u)) {
                    throw new ApiError(ERR, l.p.name + "仅限新用户购买");
                }
                if (l.p.newcomerLimit > 0 && l.num > l.p.newcomerLimit) {
                    throw new ApiError(ERR, l.p.name + "限购" + l.p.newcomerLimit + "件");
                }
                if (++newcomerKinds > 1) {
                    throw new ApiError(ERR, "新人专享商品限购一种");
                }
            }
        }
    }

    // -------------------------------------------------------------------- payment

    static JsonArray paymentMethods(Store st) {
        JsonArray a = new JsonArray();
        for (JsonElement e : st.cat.getAsJsonArray("payment_methods")) {
            JsonObject m = e.getAsJsonObject();
            a.add(o("activityDescription", m.get("activityDescription").getAsString(), "code", m.get("code").getAsInt()));
        }
        return a;
    }

    static String methodName(Store st, int code) {
        for (JsonElement e : st.cat.getAsJsonArray("payment_methods")) {
            if (e.getAsJsonObject().get("code").getAsInt() == code) {
                return e.getAsJsonObject().get("name").getAsString();
            }
        }
        return "在线支付";
    }

    /** SubmitOrderDTO with every SDK payload filled in; nothing here completes a payment. */
    static JsonObject payment(Call c, String no, long orderId, BigDecimal amount, int method, long expire) {
        long now = System.currentTimeMillis();
        // The nonce, prepay id and sign are all derived locally from a SHA-256 digest of the order
        // number and the current time, and no payment service is contacted. Real WeChat Pay prepay
        // ids are issued by its order API. Real Alipay app order strings carry an RSA2 signature
        // made with the merchant's private key.
        String nonce = AccountApi.sha256(no + now).substring(0, 32);
        String prepay = "wx" + Store.fmt("yyyyMMddHHmmss", now) + nonce.substring(0, 16);
        String sign = AccountApi.sha256(prepay + nonce).substring(0, 32).toUpperCase();
        String tn = Store.fmt("yyyyMMddHHmmss", now) + nonce.substring(0, 10).replaceAll("[a-f]", "7");
        String biz = "{\"out_trade_no\":\"" + no + "\",\"total_amount\":\"" + Store.money(amount)
                + "\",\"subject\":\"订单" + no + "\",\"product_code\":\"QUICK_MSECURITY_PAY\"}";
        String alipay;
        try {
            alipay = "app_id=2021000000000000&biz_content=" + URLEncoder.encode(biz, "UTF-8")
                    + "&charset=utf-8&method=alipay.trade.app.pay&sign_type=RSA2&timestamp="
                    + URLEncoder.encode(Store.time(now), "UTF-8") + "&version=1.0&sign=" + sign;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        JsonObject app = o("tn", tn, "orderNo", no, "amount", Store.money(amount), "merchantId", "898000000000000");
        return o("incrementId", no, "orderId", orderId > 0 ? orderId : null, "expireTime", expire, "paymentType", method,
                "wxPayPayment", o("package", "Sign=WXPay", "timestamp", String.valueOf(now / 1000), "sign", sign,
                        "prepayid", prepay, "nonceStr", nonce, "partnerid", "1900000109", "signType", "MD5"),
                "alipayOrderInfo", alipay, "appPayRequest", app.toString());
    }

    // -------------------------------------------------------------------- helpers

    static Store.User cartUser(Call c) {
        Store.User u = c.user();
        if (u == null) {
            throw new ApiError(StubServer.UNAUTHORIZED, "请先登录");
        }
        return u;
    }

    static Store.Order mine(Store st, Call c, String idOrNo) {
        Store.User u = c.needUser();
        Store.Order od = st.order(idOrNo);
        if (od == null || od.userId != u.id) {
            throw new ApiError(ERR, "订单不存在");
        }
        return od;
    }

    static Store.Return latestReturn(Store st, Store.Order od) {
        Store.Return last = null;
        for (Store.Return r : st.returns.values()) {
            if (r.orderId == od.id) {
                last = r;
            }
        }
        return last;
    }

    static void restock(Store st, Store.Order od) {
        for (Store.OrderLine l : od.lines) {
            Store.Product p = st.product(l.productId);
            if (p != null && p.stock.containsKey(od.warehouseId)) {
                p.stock.put(od.warehouseId, p.stock.get(od.warehouseId) + l.qty);
            }
        }
    }

    static int count(Store.Order od) {
        int n = 0;
        for (Store.OrderLine l : od.lines) {
            n += l.qty;
        }
        return n;
    }

    /** Order-list filter: 0 all, 1 unpaid, 2 awaiting shipment, 3 on the way, 4 returns. */
    static boolean matches(int filter, int status) {
        switch (filter) {
            case 1:
                return status == 1;
            case 2:
                return status == 3 || status == 4;
            case 3:
                return status == 5 || status == 6;
            case 4:
                return status == 11;
            default:
                return true;
        }
    }

    static String statusText(int status) {
        switch (status) {
            case 1:
                return "待付款";
            case 3:
            case 4:
                return "待发货";
            case 5:
                return "配送中";
            case 6:
            case 7:
            case 8:
                return "已完成";
            case 9:
                return "取消中";
            case 10:
                return "已取消";
            case 11:
                return "退货";
            default:
                return "";
        }
    }

    static List<Store.Address> addresses(Store st, Store.User u) {
        List<Store.Address> list = new ArrayList<Store.Address>();
        for (Store.Address a : st.addresses.values()) {
            if (a.userId == u.id) {
                list.add(a);
            }
        }
        Collections.reverse(list);
        for (Iterator<Store.Address> it = list.iterator(); it.hasNext(); ) {
            Store.Address a = it.next();
            if (a.isDefault == 1) {
                it.remove();
                list.add(0, a);
                break;
            }
        }
        return list;
    }

    static JsonObject address(Store.Address a) {
        return o("address_id", a.id, "contacts", a.contacts, "sex", a.sex, "telephone", a.telephone,
                "address", a.address, "detail", a.detail, "tag", a.tag, "is_default", a.isDefault,
                "latitude", a.lat, "longitude", a.lng, "warehouse_id", a.warehouseId);
    }

    static JsonObject coupon(Store.UserCoupon k) {
        return o("id", String.valueOf(k.id), "coupon_id", k.t.id, "restrict_mobile", k.mobile,
                "start_at", Store.fmt("yyyy.MM.dd", k.start), "end_at", Store.fmt("yyyy.MM.dd", k.end),
                "coupon_status", k.status,
                "valid_date", Store.fmt("yyyy.MM.dd", k.start) + "-" + Store.fmt("yyyy.MM.dd", k.end),
                "coupon", o("coupon_id", k.t.id, "coupon_des", k.t.des, "coupon_name", k.t.name,
                        "minimum_money", k.t.minimum, "coupon_money", k.t.money, "shop_id", "1", "category_id", "0",
                        "shop_name", "自营", "category_name", "全品类"));
    }

    static JsonObject couponBrief(Store.UserCoupon k) {
        return k == null ? null : o("couponId", k.id, "discount", k.t.money, "enough", k.t.minimum);
    }

    static JsonObject openTime(Store.Warehouse w) {
        return o("beginHour", w.open[0], "beginMinute", w.open[1], "endHour", w.open[2], "endMinute", w.open[3]);
    }
}
