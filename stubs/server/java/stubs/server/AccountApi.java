package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import static stubs.server.StubServer.ApiError;
import static stubs.server.StubServer.Call;
import static stubs.server.StubServer.o;

/** SMS and WeChat login, the Mine page, account security, feedback, version info, VIP cards. */
class AccountApi {

    static final int ERR = 400;

    static void register(StubServer s) {
        final Store st = s.store;

        s.route("sms/send/index", c -> {
            String mobile = mobile(c.str("mobile"));
            int type = (int) c.num("type", 1);
            if (type != 1 && type != 4 && type != 5) {
                throw new ApiError(ERR, "短信类型错误");
            }
            st.sendSms(mobile, type);
            c.message = "验证码已发送";
            return new JsonObject();
        });

        s.route("customer/login/sms", c -> {
            String mobile = mobile(c.str("mobile"));
            if (!st.checkSms(mobile, 1, c.str("sms_code"))) {
                throw new ApiError(ERR, "验证码错误");
            }
            Store.User u = st.userByMobile(mobile);
            if (u == null) {
                u = st.createUser(mobile);
            }
            String token = st.newToken(u);
            c.outHeaders.put("access-token", token);
            c.message = "登录成功";
            return o("customer_id", u.id);
        });

        s.route("customer/login/wechat-login", c -> {
            String[] wx = wechat(c, c.str("code"));
            Store.User u = st.userByOpenid(wx[0]);
            if (u == null) {
                throw new ApiError(StubServer.NEED_BIND_PHONE, "请绑定手机号",
                        o("openid", wx[0], "unionid", wx[1], "nickname", wx[2], "headimgurl", wx[3], "token", ""));
            }
            c.message = "登录成功";
            return o("openid", wx[0], "unionid", wx[1], "nickname", wx[2], "headimgurl", wx[3], "token", st.newToken(u));
        });

        s.route("customer/login/third-party", c -> {
            String mobile = mobile(c.str("mobile"));
            String openid = c.str("openid");
            if (openid.isEmpty()) {
                throw new ApiError(ERR, "缺少微信授权信息");
            }
            if (!st.checkSms(mobile, 5, c.str("sms_code"))) {
                throw new ApiError(ERR, "验证码错误");
            }
            Store.User owner = st.userByOpenid(openid);
            Store.User u = st.userByMobile(mobile);
            if (owner != null && owner != u) {
                throw new ApiError(ERR, "该微信已绑定其他手机号");
            }
            if (u != null && u.openid != null && !u.openid.equals(openid)) {
                throw new ApiError(ERR, "该手机号已绑定其他微信");
            }
            if (u == null) {
                u = st.createUser(mobile);
            }
            bindWechat(u, openid, c.str("unionid"), c.str("nickname"), c.str("avatar"));
            c.outHeaders.put("access-token", st.newToken(u));
            c.message = "登录成功";
            return o("customer_id", u.id);
        });

        s.route("api/app/customer/getMinePageVo", c -> {
            Store.User u = c.needUser();
            int all = 0, unpaid = 0, undelivered = 0, dispatched = 0, afterSale = 0, coupons = 0;
            for (Store.Order od : st.orders.values()) {
                if (od.userId != u.id) {
                    continue;
                }
                all++;
                if (od.status == 1) {
                    unpaid++;
                } else if (od.status == 3 || od.status == 4) {
                    undelivered++;
                } else if (od.status == 5) {
                    dispatched++;
                } else if (od.status == 11) {
                    afterSale++;
                }
            }
            for (Store.UserCoupon k : st.coupons.values()) {
                if (k.userId == u.id && k.status == 1) {
                    coupons++;
                }
            }
            JsonArray ads = new JsonArray();
            for (JsonElement e : st.cat.getAsJsonArray("mine_ads")) {
                JsonObject a = e.getAsJsonObject();
                ads.add(o("ad_id", a.get("ad_id").getAsInt(), "ad_image", c.img(a.get("image").getAsString()),
                        "ad_url", c.url(a.get("ad_url").getAsString())));
            }
            return o("customer", o("customer_id", u.id, "mobile", u.mobile, "nickname", u.nickname,
                            "avatar", c.img(u.avatar), "is_new", st.isNew(u) ? 1 : 2, "invite_code", u.inviteCode,
                            "vipExpireTime", u.vipExpire),
                    "order", o("all_num", all, "unpaid_num", unpaid, "undelivered_num", undelivered,
                            "dispatched_num", dispatched, "after_sale_num", afterSale),
                    "coupon_num", coupons, "ad", ads, "service", st.cat.get("service_phone").getAsString());
        });

        s.route("customer/account/upload-uuid", c -> {
            Store.User u = c.needUser();
            u.deviceUuid = c.str("uuid");
            u.registrationId = c.str("registration_id");
            return o("is_new", st.isNew(u) ? 1 : 2, "is_machine_pay", 0);
        });

        s.route("customer/account/account-security", c -> {
            Store.User u = c.needUser();
            return o("customer_id", String.valueOf(u.id), "real_mobile", u.mobile,
                    "wx_binding", u.openid == null ? "2" : "1", "avatar", c.img(u.avatar));
        });

        s.route("customer/account/replace-mobile", c -> {
            Store.User u = c.needUser();
            String old = mobile(c.str("old_mobile"));
            String neu = mobile(c.str("new_mobile"));
            if (!old.equals(u.mobile)) {
                throw new ApiError(ERR, "原手机号不正确");
            }
            if (old.equals(neu)) {
                throw new ApiError(ERR, "新手机号不能与原手机号相同");
            }
            if (st.userByMobile(neu) != null) {
                throw new ApiError(ERR, "该手机号已注册");
            }
            if (!st.checkSms(old, 4, c.str("sms_code"))) {
                throw new ApiError(ERR, "原手机号验证码错误");
            }
            if (!st.checkSms(neu, 4, c.str("new_sms_code"))) {
                throw new ApiError(ERR, "新手机号验证码错误");
            }
            for (Store.UserCoupon k : st.coupons.values()) {
                if (k.userId == u.id && old.equals(k.mobile)) {
                    k.mobile = neu;
                }
            }
            u.mobile = neu;
            c.message = "手机号更换成功";
            return new JsonObject();
        });

        s.route("customer/account/third-party-bind", c -> {
            Store.User u = c.needUser();
            String openid, unionid, nickname, avatar;
            if (c.has("code")) {
                String[] wx = wechat(c, c.str("code"));
                openid = wx[0];
                unionid = wx[1];
                nickname = wx[2];
                avatar = wx[3];
            } else {
                openid = c.str("openid");
                unionid = c.str("unionid");
                nickname = c.str("nickname");
                avatar = c.str("avatar");
            }
            if (openid.isEmpty()) {
                throw new ApiError(ERR, "微信授权失败");
            }
            Store.User owner = st.userByOpenid(openid);
            if (owner != null && owner != u) {
                throw new ApiError(ERR, "该微信已绑定其他账号");
            }
            bindWechat(u, openid, unionid, nickname, avatar);
            c.message = "绑定成功";
            return new JsonObject();
        });

        s.route("customer/account/third-party-unbind", c -> {
            Store.User u = c.needUser();
            if (u.openid == null) {
                throw new ApiError(ERR, "尚未绑定微信");
            }
            u.openid = null;
            u.unionid = null;
            c.message = "解绑成功";
            return new JsonObject();
        });

        s.route("customer/feedback/save", c -> {
            String content = c.str("content").trim();
            if (content.isEmpty()) {
                throw new ApiError(ERR, "请填写反馈内容");
            }
            Store.Feedback f = new Store.Feedback();
            Store.User u = c.user();
            f.userId = u == null ? null : u.id;
            f.content = content;
            f.at = System.currentTimeMillis();
            st.feedback.add(f);
            c.message = "感谢您的反馈";
            return new JsonObject();
        });

        s.route("version/index/info", c -> {
            JsonObject v = st.cat.getAsJsonObject("version");
            return o("version_android", o("versionCode", v.get("versionCode").getAsInt(),
                            "versionName", v.get("versionName").getAsString(), "is_force", v.get("is_force").getAsString(),
                            "content", v.getAsJsonArray("content")),
                    "down_url_android", c.url(v.get("down_url_android").getAsString()));
        });

        // Admin: sets what /version/index/info answers (any of versionCode, versionName, is_force, content,
        // down_url_android); the package at down_url_android is served by StubServer.serveGet.
        s.route("admin/version", c -> {
            JsonObject v = st.cat.getAsJsonObject("version");
            for (String k : new String[]{"versionCode", "versionName", "is_force", "content", "down_url_android"}) {
                if (c.has(k)) {
                    v.add(k, c.body.get(k));
                }
            }
            return v;
        });

        // Admin: the device a user's app last reported through upload-uuid.
        s.route("admin/customer/device", c -> {
            Store.User u = st.userByMobile(mobile(c.str("mobile")));
            if (u == null) {
                throw new ApiError(404, "用户不存在");
            }
            return o("uuid", u.deviceUuid, "registration_id", u.registrationId);
        });

        s.route("api/app/vip/cards", c -> {
            JsonArray cards = new JsonArray();
            for (JsonElement e : st.cat.getAsJsonArray("vip_cards")) {
                JsonObject k = e.getAsJsonObject();
                cards.add(o("id", k.get("id").getAsLong(), "name", k.get("name").getAsString(),
                        "price", k.get("price").getAsString(), "strikethroughPrice", k.get("strikethroughPrice").getAsString()));
            }
            return o("vipCards", cards, "vipDescription", st.cat.get("vip_description").getAsString());
        });

        s.route("api/app/vip/submit", c -> {
            Store.User u = c.needUser();
            JsonObject card = vipCard(st, (int) c.num("vipCardId", 0));
            int qty = (int) c.num("quantity", 1);
            if (qty < 1 || qty > 10) {
                throw new ApiError(ERR, "购买数量不正确");
            }
            Store.VipOrder v = st.newVipOrder();
            v.userId = u.id;
            v.cardId = card.get("id").getAsInt();
            v.quantity = qty;
            v.employeeId = c.num("employeeID", 0);
            v.method = (int) c.num("paymentMethod", 1);
            BigDecimal amount = Store.dec(card.get("price").getAsString()).multiply(BigDecimal.valueOf(qty));
            return ShopApi.payment(c, v.no, 0, amount, v.method, v.created + 30 * Store.MINUTE);
        });

        // Admin: the server forgets a token (as when a session ends), so calls with it get 1100003.
        s.route("admin/token/expire", c -> {
            if (st.sessions.remove(c.str("token")) == null) {
                throw new ApiError(404, "token不存在");
            }
            return new JsonObject();
        });

        // Admin: the feedback a user sent, oldest first.
        s.route("admin/feedback", c -> {
            Store.User u = st.userByMobile(c.str("mobile"));
            List<String> sent = new ArrayList<String>();
            for (Store.Feedback f : st.feedback) {
                if (u != null && f.userId != null && f.userId == u.id) {
                    sent.add(f.content);
                }
            }
            return StubServer.j(sent);
        });

        // Admin: a VIP purchase is paid (what the payment notice would do): extends vipExpireTime.
        s.route("admin/vip/paid", c -> {
            Store.VipOrder v = st.vipOrders.get(c.str("order_no"));
            Store.User buyer = c.has("order_no") ? null : st.userByMobile(c.str("mobile"));
            for (Store.VipOrder k : st.vipOrders.values()) { // by mobile: the user's latest unpaid purchase
                if (buyer != null && k.userId == buyer.id && k.paidAt == 0) {
                    v = k;
                }
            }
            if (v == null) {
                throw new ApiError(404, "会员订单不存在");
            }
            if (v.paidAt > 0) {
                throw new ApiError(ERR, "会员订单已支付");
            }
            Store.User u = st.users.get(v.userId);
            long days = vipCard(st, v.cardId).get("days").getAsLong() * v.quantity;
            v.paidAt = System.currentTimeMillis();
            u.vipExpire = Math.max(u.vipExpire, v.paidAt) + days * Store.DAY;
            for (Store.CouponTemplate t : st.templates.values()) {
                if (t.vip) {
                    st.grant(u, t);
                }
            }
            return o("order_no", v.no, "customer_id", u.id, "vipExpireTime", u.vipExpire);
        });
    }

    static JsonObject vipCard(Store st, int id) {
        JsonObject first = null;
        for (JsonElement e : st.cat.getAsJsonArray("vip_cards")) {
            JsonObject k = e.getAsJsonObject();
            if (k.get("id").getAsInt() == id) {
                return k;
            }
            if (first == null) {
                first = k;
            }
        }
        if (id == 0 && first != null) {
            return first;
        }
        throw new ApiError(ERR, "会员卡不存在");
    }

    static void bindWechat(Store.User u, String openid, String unionid, String nickname, String avatar) {
        u.openid = openid;
        u.unionid = unionid;
        u.wxNickname = nickname;
        u.wxAvatar = avatar;
        if (u.nickname.isEmpty() && nickname != null) {
            u.nickname = nickname;
        }
        if (avatar != null && !avatar.isEmpty()) {
            u.avatar = avatar;
        }
    }

    /** Plays WeChat's part: an OAuth code stands for one WeChat account (openid, unionid, nickname, avatar). */
    static String[] wechat(Call c, String code) {
        if (code == null || code.trim().isEmpty()) {
            throw new ApiError(ERR, "微信授权失败");
        }
        // Unlike WeChat, whose OAuth codes are exchanged with its servers and work only once, any
        // non-blank code is accepted here and the account is derived from the SHA-256 hex of the
        // trimmed code: openid is "o" plus the first 27 hex digits, unionid is "u" plus the next
        // 27, and the nickname and avatar come from its first few digits. The same code therefore
        // always yields the same account, and logging in again with one code still succeeds.
        String h = sha256(code.trim());
        return new String[]{"o" + h.substring(0, 27), "u" + h.substring(27, 54), "微信用户" + h.substring(0, 4),
                c.img("wx_" + h.substring(0, 8))};
    }

    static String mobile(String m) {
        m = m.trim();
        if (!m.matches("1\\d{10}")) {
            throw new ApiError(ERR, "请输入正确的手机号");
        }
        return m;
    }

    static String sha256(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder b = new StringBuilder();
            for (byte x : d) {
                b.append(String.format("%02x", x & 0xff));
            }
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static List<String> list(JsonArray a) {
        List<String> l = new ArrayList<String>();
        for (JsonElement e : a) {
            l.add(e.getAsString());
        }
        return l;
    }
}
