// Backend stand-in's business logic: every /api/ route of the app over in-memory state seeded from seed.json.
package com.brinonor.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;

import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

@SuppressWarnings("unchecked")
final class Shop {
    /** A business error: HTTP 200 with a non-zero returnValue and this message. */
    static final class Fail extends RuntimeException { Fail(String m) { super(m, null, false, false); } }

    /** A JSON-ish record: seed rows, entities and response beans alike. */
    static final class M extends LinkedHashMap<String, Object> {
        String s(String k) { Object v = get(k); return v == null ? "" : v instanceof Double && (Double) v % 1 == 0 ? "" + ((Double) v).longValue() : v.toString(); }
        int i(String k) { Object v = get(k); return v instanceof Number ? ((Number) v).intValue() : v == null || v.toString().isEmpty() ? 0 : Integer.parseInt(v.toString()); }
        double d(String k) { Object v = get(k); return v instanceof Number ? ((Number) v).doubleValue() : Double.parseDouble(s(k)); }
        BigDecimal n(String k) { return new BigDecimal(s(k).isEmpty() ? "0" : s(k)); }
        M with(Object... kv) { for (int j = 0; j < kv.length; j += 2) put((String) kv[j], kv[j + 1]); return this; }
    }

    /** One API call's query parameters and JSON body (body first). */
    static final class Req {
        final Map<String, String> q; final JsonObject b;
        Req(Map<String, String> q, JsonObject b) { this.q = q; this.b = b; }
        String s(String k) { JsonElement e = b.get(k); return e != null && !e.isJsonNull() ? e.getAsString() : q.getOrDefault(k, ""); }
        int i(String k, int def) { String v = s(k).trim(); return v.isEmpty() ? def : (int) Double.parseDouble(v); }
        int i(String k) { return i(k, 0); }
        List<JsonElement> a(String k) { JsonElement e = b.get(k); List<JsonElement> l = new ArrayList<>(); if (e != null && e.isJsonArray()) e.getAsJsonArray().forEach(l::add); return l; }
    }

    private final BackendServer srv;
    private final Map<String, Function<Req, Object>> routes = new HashMap<>();
    private final Random rnd = new Random();
    private int seq = 1000;
    final Map<String, String> codes = new HashMap<>();
    private final M sys, rules;
    private final List<M> vips, pois, express, agents, stores, categories, products, banners, articles, videoCats, videos, rooms, users;
    private final List<M> addresses = new ArrayList<>(), cart = new ArrayList<>(), orders = new ArrayList<>(), comments = new ArrayList<>(),
        ledger = new ArrayList<>(), videoComments = new ArrayList<>();
    private final List<String> cities;
    private final Set<String> follows = new HashSet<>(), likes = new HashSet<>();
    private final String expressUrl;

    Shop(BackendServer srv) {
        this.srv = srv;
        Map<String, Object> seed = new com.google.gson.GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create().fromJson(
            new InputStreamReader(Shop.class.getResourceAsStream("/seed.json"), StandardCharsets.UTF_8), new TypeToken<Map<String, Object>>() {}.getType());
        Function<String, List<M>> rows = k -> ((List<Map<String, Object>>) seed.get(k)).stream().map(r -> { M m = new M(); m.putAll(r); return m; }).collect(Collectors.toList());
        M s = new M(); s.putAll((Map<String, Object>) seed.get("sys")); sys = s;
        M r = new M(); r.putAll((Map<String, Object>) seed.get("rules")); rules = r;
        vips = rows.apply("vip_levels"); pois = rows.apply("pois"); express = rows.apply("express"); agents = rows.apply("agents");
        stores = rows.apply("stores"); categories = rows.apply("categories"); products = rows.apply("products"); banners = rows.apply("banners");
        articles = rows.apply("articles"); videoCats = rows.apply("video_categories"); videos = rows.apply("videos"); rooms = rows.apply("rooms");
        users = rows.apply("users");
        cities = (List<String>) seed.get("cities");
        expressUrl = (String) seed.get("express_url");
        for (M p : products) { p.putIfAbsent("status", "active"); p.putIfAbsent("content", "<p>" + p.s("description") + "</p>"); p.putIfAbsent("image_url", "seed/product" + p.s("product_id") + ".png"); }
        register();
    }
    Object call(String route, Req r) { Function<Req, Object> h = routes.get(route); return h == null ? null : h.apply(r); }

    // ---------- helpers ----------
    private static M m(Object... kv) { return new M().with(kv); }
    private static final M NOTHING = new M();
    private static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()); }
    private static String today() { return now().substring(0, 10); }
    private int nextId() { return ++seq; }
    private static M find(List<M> l, String k, Object v) { for (M x : l) if (x.s(k).equals(String.valueOf(v))) return x; return null; }
    private static M need(List<M> l, String k, Object v, String what) { M x = find(l, k, v); if (x == null) throw new Fail(what + "不存在"); return x; }
    private static <T> List<T> page(List<T> all, Req r) {
        int size = r.i("page_size", 20); if (size <= 0) size = 20;
        int from = Math.max(0, r.i("page_start")) * size;
        return from >= all.size() ? new ArrayList<>() : new ArrayList<>(all.subList(from, Math.min(all.size(), from + size)));
    }
    private static <T> List<T> where(List<T> l, Predicate<T> p) { return l.stream().filter(p).collect(Collectors.toList()); }
    private static boolean has(String text, String kw) { return kw.isEmpty() || text.contains(kw); }
    private static void check(boolean ok, String msg) { if (!ok) throw new Fail(msg); }
    private static String blank(String v, String msg) { check(v != null && !v.trim().isEmpty(), msg); return v.trim(); }
    private M user(int id) { return need(users, "user_id", id, "用户"); }
    private void on(String route, Function<Req, Object> h) { routes.put(route, h); }
    private M levelFor(int growth) { M best = vips.get(0); for (M v : vips) if (growth >= v.i("growth_value")) best = v; return best; }
    private void log(String owner, String desc, String count) { ledger.add(0, m("owner", owner, "description", desc, "count", count, "add_time", now())); }
    private List<M> ledgerOf(String owner, Req r) { return page(where(ledger, l -> l.s("owner").equals(owner)), r).stream().map(l -> m("description", l.s("description"), "count", l.s("count"), "add_time", l.s("add_time"))).collect(Collectors.toList()); }

    private void register() {
        users(); stores(); products(); cartAndAddresses(); orders(); agents(); misc(); live(); videos();
    }

    // ---------- users ----------
    private M userInfo(M u) {
        return m("user_id", u.i("user_id"), "loginname", u.s("loginname"), "jifen", u.i("jifen"), "avatar_url", srv.media(u.s("avatar_url")),
            "nickname", u.s("nickname"), "sex", u.i("sex"), "vip_level", levelFor(u.i("growth_value")).i("vip_level"),
            "is_agent", find(agents, "user_id", u.i("user_id")) != null ? 1 : 0, "is_shop", find(stores, "owner_id", u.i("user_id")) != null ? 1 : 0,
            "is_speaker", u.i("is_speaker"), "is_course", u.i("is_course"));
    }

    private void takeCode(String phone, String code) {
        check(!code.isEmpty() && code.equals(codes.get(phone)), "验证码错误");
        codes.remove(phone);
    }

    private Object sendCode(Req r, String typeKey, String how) {
        String phone = r.s("cellphone");
        check(phone.matches("1\\d{10}"), "手机号格式不正确");
        check(r.s("authcode").equals(BackendServer.md5((phone + r.s(typeKey)).getBytes(StandardCharsets.UTF_8))), "非法请求");
        String code = String.format("%06d", rnd.nextInt(1000000));
        codes.put(phone, code);
        System.out.println("[" + how + "] " + phone + " code " + code);
        return NOTHING;
    }

    private void users() {
        on("misc/getSmsCode", r -> sendCode(r, "smstype", "sms"));
        on("misc/getVoiceCode", r -> sendCode(r, "voicetype", "voice"));
        on("user/register", r -> {
            String phone = r.s("loginname");
            check(phone.matches("1\\d{10}"), "手机号格式不正确");
            check(find(users, "loginname", phone) == null, "该手机号已注册");
            String pw = blank(r.s("password"), "请输入密码");
            takeCode(phone, r.s("smscode"));
            M u = m("user_id", nextId(), "loginname", phone, "password", pw, "nickname", "用户" + phone.substring(7), "jifen", 0, "growth_value", 0,
                "avatar_url", "", "sex", 0, "is_speaker", 0, "is_course", 0,
                "register_from", r.s("register_from"));
            users.add(u);
            return m("id", u.i("user_id"));
        });
        on("user/login", r -> {
            M u = find(users, "loginname", r.s("loginname"));
            check(u != null, "该手机号未注册");
            check(u.s("password").equalsIgnoreCase(r.s("password")), "密码错误");
            return m("id", u.i("user_id"));
        });
        on("user/passwordForget", r -> {
            M u = find(users, "loginname", r.s("loginname"));
            check(u != null, "该手机号未注册");
            String pw = blank(r.s("password"), "请输入密码");
            takeCode(u.s("loginname"), r.s("smscode"));
            u.put("password", pw);
            return NOTHING;
        });
        on("user/getUserInfo", r -> userInfo(user(r.i("target_user_id", r.i("user_id")))));
        on("user/userInfoUpdate", r -> {
            M u = user(r.i("user_id"));
            String v = r.s("value");
            switch (r.s("type")) {
                case "avatar": u.put("avatar_url", srv.key(blank(v, "头像不能为空"))); break;
                case "nickname": u.put("nickname", blank(v, "昵称不能为空")); break;
                case "sex": check(v.matches("[012]"), "性别不正确"); u.put("sex", Integer.parseInt(v)); break;
                default: throw new Fail("不支持的修改类型");
            }
            return NOTHING;
        });
        on("user/getUserVipLevelInfo", r -> {
            M u = user(r.i("user_id")), cur = levelFor(u.i("growth_value")), next = cur;
            for (M v : vips) if (v.i("growth_value") > cur.i("growth_value")) { next = v; break; }
            return m("growth_value", u.i("growth_value"), "next_growth_value", Math.max(1, next.i("growth_value")), "next_vip_level", next.i("vip_level"),
                "user_id", u.i("user_id"), "vip_level", cur.i("vip_level"));
        });
        on("user/farmLogin", r -> m("farm_url", srv.baseUrl() + sys.s("farm_url") + "?user_id=" + user(r.i("user_id")).i("user_id")));
    }

    // ---------- stores ----------
    private static boolean isOpen(M st) {
        String t = now().substring(11, 16);
        return st.i("is_close") == 0 && t.compareTo(st.s("open_time")) >= 0 && t.compareTo(st.s("close_time")) <= 0;
    }

    private M store(int id) { return need(stores, "store_id", id, "店铺"); }

    private void stores() {
        on("user/getNearbyStoreList", r -> {
            double lng = r.s("lng").isEmpty() ? 0 : Double.parseDouble(r.s("lng")), lat = r.s("lat").isEmpty() ? 0 : Double.parseDouble(r.s("lat"));
            double la = lat, ln = lng;
            List<M> l = where(stores, st -> st.i("is_active") == 1 && (r.s("city").isEmpty() || st.s("city").equals(r.s("city")))
                && (has(st.s("name"), r.s("keywords")) || has(st.s("address"), r.s("keywords"))));
            Function<M, Double> dist = st -> { // haversine, metres
                double p1 = Math.toRadians(la), p2 = Math.toRadians(st.d("lat")), dp = p2 - p1, dl = Math.toRadians(st.d("lng") - ln);
                double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
                return 2 * 6371000 * Math.asin(Math.sqrt(h));
            };
            l.sort(Comparator.comparing(dist));
            return page(l, r).stream().map(st -> { double d = dist.apply(st);
                return m("distance", d < 1000 ? Math.round(d) + "m" : String.format("%.1fkm", d / 1000), "store_id", st.i("store_id"), "name", st.s("name"),
                    "address", st.s("address"), "open_time", st.s("open_time"), "close_time", st.s("close_time"), "is_open", isOpen(st) ? 1 : 0); })
                .collect(Collectors.toList());
        });
        on("user/getStoreDetail", r -> { M st = store(r.i("store_id"));
            return m("address", st.s("address"), "agent_id", st.i("agent_id"), "city", st.s("city"), "close_time", st.s("close_time"), "district", st.s("district"),
                "image_url", srv.media(st.s("image_url")), "is_open", isOpen(st) ? 1 : 0, "is_close", st.i("is_close"), "lat", st.d("lat"), "lng", st.d("lng"),
                "name", st.s("name"), "open_time", st.s("open_time"), "province", st.s("province")); });
        on("store/addStore", r -> {
            M agent = need(agents, "agent_id", r.i("agent_id"), "代理");
            M owner = find(users, "loginname", r.s("loginname"));
            check(owner != null, "店铺账号未注册");
            check(find(stores, "owner_id", owner.i("user_id")) == null, "该账号已开通店铺");
            M st = m("store_id", nextId(), "agent_id", agent.i("agent_id"), "owner_id", owner.i("user_id"), "name", blank(r.s("name"), "请输入店铺名称"),
                "image_url", srv.key(r.s("image")), "address", blank(r.s("address"), "请选择店铺地址"), "province", r.s("province"), "city", r.s("city"),
                "district", r.s("district"), "lat", Double.parseDouble(blank(r.s("lat"), "请选择店铺位置")), "lng", Double.parseDouble(blank(r.s("lng"), "请选择店铺位置")),
                "open_time", r.s("open_time").isEmpty() ? "08:00" : r.s("open_time"), "close_time", r.s("close_time").isEmpty() ? "22:00" : r.s("close_time"),
                "is_close", r.i("is_close"), "is_active", 1);
            stores.add(st);
            return m("store_id", st.i("store_id"));
        });
        on("store/storeInfoUpdate", r -> {
            M st = store(r.i("store_id"));
            String type = r.s("type"), v = r.s("value");
            switch (type) {
                case "is_close": check(v.matches("[01]"), "参数错误"); st.put(type, Integer.parseInt(v)); break;
                case "name": case "address": st.put(type, blank(v, "内容不能为空")); break;
                case "image": st.put("image_url", srv.key(blank(v, "图片不能为空"))); break;
                case "open_time": case "close_time": check(v.matches("\\d\\d:\\d\\d"), "时间格式不正确"); st.put(type, v); break;
                case "lat": case "lng": st.put(type, Double.parseDouble(v)); break;
                default: throw new Fail("不支持的修改类型");
            }
            return NOTHING;
        });
        on("store/getStoreTodaySummary", r -> {
            M st = find(stores, "owner_id", r.i("user_id"));
            check(st != null, "您还没有店铺");
            List<M> l = where(orders, o -> o.i("store_id") == st.i("store_id") && paid(o) && o.s("add_time").startsWith(today()));
            return m("store_info", m("close_time", st.s("close_time"), "image_url", srv.media(st.s("image_url")), "is_active", st.i("is_active"),
                "is_close", st.i("is_close"), "name", st.s("name"), "open_time", st.s("open_time"), "store_id", st.i("store_id")),
                "total_order", l.size(), "total_price", sum(l));
        });
    }

    // ---------- products ----------
    private M product(int id) { M p = need(products, "product_id", id, "商品"); check(p.i("is_delete") == 0, "商品不存在"); return p; }
    private List<M> onSale() { return where(products, p -> p.i("is_delete") == 0); }
    private M brief(M p) {
        return m("image_url", srv.media(p.s("image_url")), "join_discount", p.i("join_discount"), "name", p.s("name"), "price", p.s("price"),
            "product_id", p.i("product_id"), "sold_count", p.i("sold_count"));
    }

    private void products() {
        on("prod/getBannerList", r -> where(banners, b -> b.i("banner_kind") == r.i("banner_kind")).stream().sorted(Comparator.comparing(b -> b.i("sort")))
            .map(b -> m("add_time", "", "article_id", b.i("article_id"), "banner_kind", b.i("banner_kind"), "category_id", b.i("category_id"), "content", "",
                "id", b.i("id"), "image_url", srv.media(b.s("image_url")), "modify_time", "", "name", b.s("name"), "product_id", b.i("product_id"),
                "sort", b.i("sort"), "sub_category_id", 0, "type", b.i("type"))).collect(Collectors.toList()));
        on("prod/getProductCategoryList", r -> categories.stream().sorted(Comparator.comparing(c -> c.i("sort")))
            .map(c -> m("category_id", c.i("category_id"), "name", c.s("name"), "sort", c.i("sort"))).collect(Collectors.toList()));
        on("prod/getProductListByCategoryId", r -> page(where(onSale(), p -> p.i("category_id") == r.i("category_id")), r).stream()
            .map(p -> m("description", p.s("description"), "image_url", srv.media(p.s("image_url")), "is_delete", p.i("is_delete"), "join_discount", p.i("join_discount"),
                "name", p.s("name"), "price", p.s("price"), "product_id", p.i("product_id"), "status", p.s("status"))).collect(Collectors.toList()));
        on("prod/getProductList", r -> page(where(onSale(), p -> has(p.s("name") + p.s("description"), r.s("keywords").trim())), r).stream().map(this::brief).collect(Collectors.toList()));
        on("prod/getRecommendProductPage", r -> { List<M> l = where(onSale(), p -> p.s("status").equals("active"));
            l.sort(Comparator.comparing((M p) -> -p.i("sold_count"))); return page(l, r).stream().map(this::brief).collect(Collectors.toList()); });
        on("prod/getProductDetail", r -> { M p = product(r.i("product_id"));
            return m("content", p.s("content"), "description", p.s("description"), "image_url", srv.media(p.s("image_url")),
                "images", List.of(m("image_url", srv.media(p.s("image_url")), "sort", 1)), "is_delete", p.i("is_delete"), "join_discount", p.i("join_discount"),
                "name", p.s("name"), "price", p.s("price"), "product_id", p.i("product_id"), "sold_count", p.i("sold_count"), "status", p.s("status")); });
        on("prod/getProductShareUrl", r -> { M p = product(r.i("product_id"));
            return m("share_url", srv.baseUrl() + "share/product?product_id=" + p.i("product_id"), "image_url", srv.media(p.s("image_url")),
                "name", p.s("name"), "description", p.s("description")); });
        on("prod/getArticleList", r -> articles.stream().map(a -> m("article_id", a.i("article_id"), "image_url", srv.media(a.s("image_url")), "name", a.s("name")))
            .collect(Collectors.toList()));
        on("prod/getArticleDetail", r -> { M a = need(articles, "article_id", r.i("article_id"), "文章");
            return m("name", a.s("name"), "type", a.i("type"), "content", a.s("content"), "url", a.s("url").isEmpty() ? "" : srv.baseUrl() + a.s("url")); });
        on("prod/getProductCommentList", r -> {
            int level = r.i("level");
            List<M> l = where(comments, c -> c.i("product_id") == r.i("product_id") && (level == 0 || c.i("level") == level));
            return page(l, r).stream().map(c -> { M u = user(c.i("user_id"));
                return m("add_time", c.s("add_time"), "avatar_url", srv.media(u.s("avatar_url")), "desc", c.s("desc"), "id", c.i("id"),
                    "images", ((List<String>) c.get("images")).stream().map(k -> m("image_url", srv.media(k), "small_image_url", srv.media(k))).collect(Collectors.toList()),
                    "level", c.i("level"), "nickname", u.s("nickname"), "star_num", c.i("star_num")); }).collect(Collectors.toList());
        });
        on("prod/getProductCommentCount", r -> {
            List<M> l = where(comments, c -> c.i("product_id") == r.i("product_id"));
            return m("total_count", l.size(), "good_count", where(l, c -> c.i("level") == 1).size(), "mid_count", where(l, c -> c.i("level") == 2).size(),
                "bad_count", where(l, c -> c.i("level") == 3).size());
        });
        on("ord/orderComment", r -> {
            M o = customerOrder(r);
            check(o.s("order_status").equals("received"), "订单当前不能评价");
            for (JsonElement e : r.a("products")) {
                JsonObject p = e.getAsJsonObject();
                int star = p.has("star_num") ? p.get("star_num").getAsInt() : 5;
                List<String> imgs = new ArrayList<>();
                if (p.has("images") && p.get("images").isJsonArray()) p.getAsJsonArray("images").forEach(i -> imgs.add(srv.key(i.getAsString())));
                comments.add(0, m("id", nextId(), "product_id", p.get("product_id").getAsInt(), "user_id", r.i("user_id"), "star_num", star,
                    "level", star >= 4 ? 1 : star == 3 ? 2 : 3, "desc", p.has("desc") && !p.get("desc").isJsonNull() ? p.get("desc").getAsString() : "",
                    "images", imgs, "add_time", now()));
            }
            complete(o);
            return NOTHING;
        });
    }

    // ---------- cart and addresses ----------
    private void cartAndAddresses() {
        on("user/getCustomerCartList", r -> where(cart, c -> c.i("user_id") == user(r.i("user_id")).i("user_id")).stream().map(c -> {
            M p = need(products, "product_id", c.i("product_id"), "商品");
            return m("cart_id", c.i("cart_id"), "count", c.i("count"), "image_url", srv.media(p.s("image_url")), "join_discount", p.i("join_discount"),
                "price", p.n("price"), "product_id", p.i("product_id"), "product_name", p.s("name"), "product_status", p.i("is_delete") == 1 ? "delete" : p.s("status"), "isSelect", 0);
        }).collect(Collectors.toList()));
        on("user/saveCustomerCart", r -> {
            int uid = user(r.i("user_id")).i("user_id"), count = r.i("count");
            M p = product(r.i("product_id"));
            M line = where(cart, c -> c.i("user_id") == uid && c.i("product_id") == p.i("product_id")).stream().findFirst().orElse(null);
            if (line == null) {
                check(count > 0, "数量不正确");
                check(p.s("status").equals("active"), "商品已下架");
                cart.add(0, m("cart_id", nextId(), "user_id", uid, "product_id", p.i("product_id"), "count", count));
            } else if (line.i("count") + count <= 0) cart.remove(line);
            else line.put("count", line.i("count") + count);
            return NOTHING;
        });
        on("user/deleteCustomerCartList", r -> {
            List<JsonElement> ids = r.a("cart_ids");
            check(!ids.isEmpty(), "请选择商品");
            cart.removeIf(c -> ids.stream().anyMatch(e -> e.getAsInt() == c.i("cart_id")));
            return NOTHING;
        });
        on("user/getAddressList", r -> m("list", addressesOf(user(r.i("user_id")).i("user_id")).stream()
            .map(a -> { M x = new M(); x.putAll(a); x.remove("user_id"); x.remove("create_time"); return x; }).collect(Collectors.toList())));
        on("user/addAddress", r -> saveAddress(r, m("id", nextId(), "user_id", user(r.i("user_id")).i("user_id"), "create_time", now())));
        on("user/updateAddress", r -> saveAddress(r, need(addresses, "id", r.i("id"), "地址")));
        on("user/deleteAddressList", r -> {
            List<JsonElement> ids = r.a("ids");
            check(!ids.isEmpty(), "请选择地址");
            addresses.removeIf(a -> ids.stream().anyMatch(e -> e.getAsInt() == a.i("id")));
            return NOTHING;
        });
    }

    /** A user's addresses, the default first. */
    private List<M> addressesOf(int uid) {
        List<M> l = where(addresses, a -> a.i("user_id") == uid);
        l.sort(Comparator.comparing((M a) -> -a.i("isdefault")));
        return l;
    }

    private Object saveAddress(Req r, M a) {
        a.with("name", blank(r.s("name"), "请输入收货人"), "phone", blank(r.s("phone"), "请输入手机号"), "province", blank(r.s("province"), "请选择地区"),
            "city", r.s("city"), "district", r.s("district"), "detail_address", blank(r.s("detail_address"), "请输入详细地址"), "door_no", r.s("door_no"),
            "isdefault", r.i("isdefault"));
        int uid = a.i("user_id");
        if (!addresses.contains(a)) addresses.add(a);
        if (a.i("isdefault") == 1) for (M o : addresses) if (o != a && o.i("user_id") == uid) o.put("isdefault", 0);
        if (where(addresses, o -> o.i("user_id") == uid && o.i("isdefault") == 1).isEmpty()) a.put("isdefault", 1);
        return m("id", a.i("id"));
    }

    // ---------- orders ----------
    private int rmbJifen() { return rules.i("rmb_jifen"); }
    private BigDecimal vipPrice(M p, M u) {
        BigDecimal price = p.n("price");
        return p.i("join_discount") == 1 ? price.multiply(BigDecimal.valueOf(levelFor(u.i("growth_value")).i("discount_value"))).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP) : price;
    }

    /** Priced lines, product total, shipping and total for a user's basket. */
    private M price(M u, List<JsonElement> items, int orderType) {
        check(!items.isEmpty(), "请选择商品");
        List<M> lines = new ArrayList<>();
        BigDecimal goods = BigDecimal.ZERO;
        for (JsonElement e : items) {
            JsonObject it = e.getAsJsonObject();
            M p = product(it.get("product_id").getAsInt());
            int count = it.get("count").getAsInt();
            check(count > 0, "商品数量不正确");
            check(p.s("status").equals("active"), p.s("name") + " 已下架");
            BigDecimal vp = vipPrice(p, u);
            goods = goods.add(vp.multiply(BigDecimal.valueOf(count)));
            lines.add(m("content", p.s("content"), "count", count, "description", p.s("description"), "image_url", srv.media(p.s("image_url")),
                "join_discount", BigDecimal.valueOf(p.i("join_discount")), "name", p.s("name"), "price", p.n("price"), "product_id", p.i("product_id"),
                "status", p.s("status"), "vip_price", vp));
        }
        BigDecimal free = rules.n("free_shipping_price");
        BigDecimal ship = orderType == 1 || goods.compareTo(free) >= 0 ? BigDecimal.ZERO : rules.n("shipping_price");
        return m("products", lines, "total_product_price", goods, "shipping_price", ship, "total_price", goods.add(ship), "free_shipping_price", free);
    }

    private M order(String id) { expire(); return need(orders, "order_id", id, "订单"); }
    private static boolean paid(M o) { return !List.of("pending_pay", "cancel", "close").contains(o.s("order_status")); }
    private static BigDecimal sum(List<M> l) { return l.stream().map(o -> o.n("total_price")).reduce(BigDecimal.ZERO, BigDecimal::add); }

    /** Unpaid orders close after rules.unpaid_minutes; their points go back. */
    private void expire() {
        long limit = System.currentTimeMillis() - rules.i("unpaid_minutes") * 60_000L;
        for (M o : orders) if (o.s("order_status").equals("pending_pay") && ((Number) o.get("created")).longValue() < limit) { o.put("order_status", "close"); refund(o, "订单超时关闭"); }
    }

    private void refund(M o, String why) {
        if (o.i("paid_jifen") == 0) return;
        M u = user(o.i("customer_id"));
        u.put("jifen", u.i("jifen") + o.i("paid_jifen"));
        log("u" + u.i("user_id"), why + "退回积分", "+" + o.i("paid_jifen"));
    }

    private void setPaid(M o, String type) {
        o.with("order_status", "pending_send", "payment_type", type, "pay_time", now());
        M u = user(o.i("customer_id"));
        u.put("growth_value", u.i("growth_value") + o.n("paid_cash").intValue());
    }

    void markPaid(String orderId) {
        M o = order(orderId);
        check(o.s("order_status").equals("pending_pay"), "订单不是待付款状态");
        setPaid(o, o.s("payment_type").isEmpty() ? "alipay" : o.s("payment_type"));
    }

    private void complete(M o) {
        o.with("order_status", "complete", "complete_time", o.s("complete_time").isEmpty() ? now() : o.s("complete_time"));
        M agent = find(agents, "agent_id", o.i("agent_id"));
        if (agent == null) return;
        BigDecimal fee = o.n("total_price").multiply(rules.n("agent_commission_percent")).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
        agent.put("balance", agent.n("balance").add(fee));
        log("a" + agent.i("agent_id"), "订单" + o.s("order_id") + "佣金", "+" + fee.toPlainString());
    }

    private List<M> orderPage(Req r, Predicate<M> mine) {
        expire();
        String kw = r.s("keywords").trim(), st = r.s("order_status");
        return page(where(orders, o -> mine.test(o) && (st.isEmpty() || o.s("order_status").equals(st)) && (has(o.s("order_id"), kw)
            || ((List<M>) o.get("products")).stream().anyMatch(p -> p.s("name").contains(kw)))), r);
    }

    private M customerOrder(Req r) { M o = order(r.s("order_id")); check(o.i("customer_id") == r.i("user_id"), "订单不存在"); return o; }
    private M storeOrder(Req r) { M o = order(r.s("order_id")); check(o.i("store_id") == r.i("store_id", o.i("store_id")), "订单不属于本店"); return o; }

    private void orders() {
        on("ord/orderPreview", r -> {
            M u = user(r.i("user_id"));
            M pr = price(u, r.a("products"), r.i("order_type", 1));
            List<M> mine = addressesOf(u.i("user_id"));
            M addr = mine.isEmpty() ? m("city", "", "create_time", "", "detail_address", "", "district", "", "door_no", "", "id", 0, "isdefault", 0, "name", "",
                "phone", "", "province", "", "user_id", u.i("user_id")) : mine.get(0);
            return pr.with("address_info", addr, "rmb_jifen", rmbJifen());
        });
        on("ord/orderSubmit", r -> {
            M u = user(r.i("user_id"));
            M st = store(r.i("store_id"));
            int type = r.i("order_type", 1), jifen = r.i("paid_jifen");
            check(type == 1 || type == 2, "配送方式不正确");
            M pr = price(u, r.a("products"), type);
            M addr = type == 2 ? find(where(addresses, a -> a.i("user_id") == u.i("user_id")), "id", r.i("address_id")) : null;
            check(type == 1 || addr != null, "请选择收货地址");
            check(jifen >= 0 && jifen <= u.i("jifen"), "积分不足");
            BigDecimal total = pr.n("total_price"), jifenRmb = BigDecimal.valueOf(jifen).divide(BigDecimal.valueOf(rmbJifen()), 2, RoundingMode.DOWN);
            check(jifenRmb.compareTo(total) <= 0, "抵扣积分超过订单金额");
            Function<String, String> a = k -> addr == null ? "" : addr.s(k);
            String id = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + nextId();
            M o = m("add_time", now(), "agent_id", st.i("agent_id"), "charge_id", 0, "check_code", String.format("%06d", rnd.nextInt(1000000)),
                "comment", r.s("comment"), "customer_id", u.i("user_id"), "customer_name", u.s("nickname"), "customer_phone", u.s("loginname"),
                "discount_value", levelFor(u.i("growth_value")).i("discount_value"), "express_company", "", "express_no", "", "express_url", "",
                "is_change_to_company", 0, "order_id", id, "order_status", "pending_pay", "order_type", type, "paid_jifen", jifen, "paid_jifen_rmb", jifenRmb,
                "pay_time", "", "complete_time", "", "payment_type", "", "products", pr.get("products"), "send_type", 0,
                "shipping_address", a.apply("detail_address"), "shipping_city", a.apply("city"), "shipping_district", a.apply("district"),
                "shipping_door_no", a.apply("door_no"), "shipping_name", a.apply("name"), "shipping_phone", a.apply("phone"), "shipping_price", pr.get("shipping_price"),
                "shipping_province", a.apply("province"), "store_address", st.s("address"), "store_id", st.i("store_id"), "store_name", st.s("name"),
                "paid_cash", total.subtract(jifenRmb), "total_price", total, "created", System.currentTimeMillis());
            orders.add(0, o);
            if (jifen > 0) { u.put("jifen", u.i("jifen") - jifen); log("u" + u.i("user_id"), "订单" + id + "积分抵扣", "-" + jifen); }
            if (o.n("paid_cash").signum() == 0) setPaid(o, "jifen");
            for (M line : (List<M>) o.get("products")) {
                M p = product(line.i("product_id"));
                p.put("sold_count", p.i("sold_count") + line.i("count"));
                if (r.i("is_cart") == 1) cart.removeIf(c -> c.i("user_id") == u.i("user_id") && c.i("product_id") == p.i("product_id"));
            }
            return m("order_id", id);
        });
        on("ord/payOrder", r -> {
            M o = customerOrder(r);
            check(o.s("order_status").equals("pending_pay"), "订单不是待付款状态");
            String type = r.s("payment_type"), cash = o.n("paid_cash").toPlainString(), nonce = Long.toHexString(rnd.nextLong());
            o.put("payment_type", type);
            if (type.equals("alipay")) {
                String biz = "{\"out_trade_no\":\"" + o.s("order_id") + "\",\"total_amount\":\"" + cash + "\",\"subject\":\"" + o.s("store_name") + "\",\"product_code\":\"QUICK_MSECURITY_PAY\"}";
                String info = "app_id=YOUR_ALIPAY_APP_ID&biz_content=" + java.net.URLEncoder.encode(biz, StandardCharsets.UTF_8) + "&charset=utf-8&method=alipay.trade.app.pay"
                    + "&sign_type=RSA2&timestamp="
                    + java.net.URLEncoder.encode(now(), StandardCharsets.UTF_8) + "&version=1.0";
                // Alipay's app payment expects sign to be an RSA2 (SHA256withRSA) signature made
                // with the merchant's private key, as sign_type states. Here it is only the MD5
                // hex of the parameter string.
                return m("pay_info", info + "&sign=" + BackendServer.md5(info.getBytes(StandardCharsets.UTF_8)));
            }
            check(type.equals("weixin"), "不支持的支付方式");
            // The prepay id is built locally from the order id and nonce. WeChat Pay issues a
            // prepay id from its unified order call.
            String prepay = "wx" + o.s("order_id") + nonce, ts = String.valueOf(System.currentTimeMillis() / 1000);
            // WeChat Pay's MD5 app signature appends &key= and the merchant API key before
            // hashing. This one hashes the fields alone, so it has the right form (32 uppercase
            // hex digits) but would not verify against WeChat Pay.
            String sign = BackendServer.md5(("appid=YOUR_WECHAT_APP_ID&noncestr=" + nonce + "&package=Sign=WXPay&partnerid=YOUR_WECHAT_PARTNER_ID&prepayid=" + prepay
                + "&timestamp=" + ts).getBytes(StandardCharsets.UTF_8)).toUpperCase();
            return m("pay_info", m("appid", "YOUR_WECHAT_APP_ID", "noncestr", nonce, "package", "Sign=WXPay", "partnerid", "YOUR_WECHAT_PARTNER_ID",
                "paySign", sign, "prepayid", prepay, "sign", sign, "timestamp", ts));
        });
        on("ord/getCustomerOrderPage", r -> orderPage(r, o -> o.i("customer_id") == r.i("user_id")));
        on("store/getStoreOrderPage", r -> orderPage(r, o -> o.i("store_id") == r.i("store_id") && paid(o)));
        on("ord/getCustomerOrder", r -> order(r.s("order_id")));
        on("ord/deleteOrder", r -> {
            M o = order(r.s("order_id"));
            check(List.of("cancel", "close", "complete").contains(o.s("order_status")), "当前订单不能删除");
            orders.remove(o);
            return NOTHING;
        });
        on("ord/customerCancelOrder", r -> {
            M o = customerOrder(r);
            check(o.s("order_status").equals("pending_pay"), "订单当前不能取消");
            o.put("order_status", "cancel");
            refund(o, "订单取消");
            return NOTHING;
        });
        on("ord/customerConfirmReceipt", r -> {
            M o = order(r.s("order_id"));
            check(o.s("order_status").equals("sended"), "订单当前不能确认收货");
            o.with("order_status", "received", "complete_time", now());
            return NOTHING;
        });
        on("store/checkOrder", r -> {
            M o = storeOrder(r);
            check(o.i("order_type") == 1 && o.s("order_status").equals("pending_send"), "订单当前不能核销");
            check(o.s("check_code").equals(r.s("check_code").trim()), "核销码错误");
            complete(o);
            return NOTHING;
        });
        on("store/sendGoods", r -> {
            M o = storeOrder(r);
            check(o.s("order_status").equals("pending_send"), "订单当前不能发货");
            int type = r.i("send_type");
            check(type == 1 || type == 2, "发货方式不正确");
            if (type == 2) {
                M c = find(express, "name", blank(r.s("express_company"), "请选择快递公司"));
                check(c != null, "快递公司不存在");
                String no = blank(r.s("express_no"), "请输入运单号");
                o.with("express_company", c.s("name"), "express_no", no, "express_url", expressUrl.replace("{code}", c.s("code")).replace("{no}", no));
            }
            o.with("order_status", "sended", "send_type", type);
            return NOTHING;
        });
        on("store/changeToCompany", r -> {
            M o = storeOrder(r);
            check(o.s("order_status").equals("pending_send") && o.i("is_change_to_company") == 0, "订单当前不能移交");
            o.put("is_change_to_company", 1);
            return NOTHING;
        });
    }

    // ---------- agents ----------
    private void agents() {
        on("user/submitAgentJoin", r -> {
            M a = m("name", blank(r.s("name"), "请输入姓名"), "phone", blank(r.s("phone"), "请输入手机号"), "address", blank(r.s("address"), "请选择地区"), "add_time", now());
            check(a.s("phone").matches("1\\d{10}"), "手机号格式不正确");
            System.out.println("[agent application] " + a);
            return NOTHING;
        });
        on("store/getAgentTodaySummary", r -> {
            M a = find(agents, "user_id", r.i("user_id"));
            check(a != null, "您还不是代理");
            List<M> l = where(orders, o -> o.i("agent_id") == a.i("agent_id") && paid(o) && o.s("add_time").startsWith(today()));
            return m("agent_info", m("agent_id", a.i("agent_id"), "balance", a.n("balance"), "city", a.s("city"), "image_url", srv.media(a.s("image_url")),
                "is_active", a.i("is_active"), "name", a.s("name")), "total_order", l.size(), "total_price", sum(l));
        });
        on("store/getAgentStoreList", r -> { int id = need(agents, "agent_id", r.i("agent_id"), "代理").i("agent_id"); return page(where(stores, s -> s.i("agent_id") == id), r).stream()
            .map(s -> m("address", s.s("address"), "close_time", s.s("close_time"), "name", s.s("name"), "open_time", s.s("open_time"), "store_id", s.i("store_id")))
            .collect(Collectors.toList()); });
        on("store/getAgentBalancePage", r -> ledgerOf("a" + need(agents, "agent_id", r.i("agent_id"), "代理").i("agent_id"), r));
        on("user/getCustomerJifenPage", r -> ledgerOf("u" + user(r.i("user_id")).i("user_id"), r));
    }

    // ---------- misc ----------
    private void misc() {
        on("misc/getSysParam", r -> {
            M s = new M(); s.putAll(sys); s.remove("farm_url");
            for (String k : new String[] {"agent_join_image_url", "startup_image_url"}) s.put(k, srv.media(s.s(k)));
            for (String k : new String[] {"company_url", "privacy_url", "yinsi_url"}) s.put(k, srv.baseUrl() + s.s(k));
            s.put("android_hidden_live", s.i("android_hidden_live")); s.put("is_open_farm", s.i("is_open_farm"));
            return s;
        });
        on("misc/checkNewVersion", r -> { boolean newer = r.s("local_version").compareTo(sys.s("version")) < 0;
            return m("has_new_version", newer ? 1 : 0, "version", sys.s("version"), "version_desc", sys.s("version_desc"), "version_url", srv.media(sys.s("version_url"))); });
        on("misc/getVipLevelInfo", r -> m("level_desc", sys.s("level_desc"), "list", vips.stream().map(v -> m("discount_value", v.i("discount_value"),
            "growth_value", v.i("growth_value"), "name", v.s("name"), "vip_level", v.i("vip_level"))).collect(Collectors.toList())));
        on("misc/getCityList", r -> cities.stream().map(c -> m("name", c)).collect(Collectors.toList()));
        on("user/getPoiList", r -> page(where(pois, p -> (r.s("city").isEmpty() || p.s("cityname").equals(r.s("city")))
            && has(p.s("name") + p.s("address"), r.s("keywords").trim())), r));
        on("misc/getExpressCompanyList", r -> express.stream().map(e -> m("id", e.i("id"), "name", e.s("name"), "code", e.s("code"))).collect(Collectors.toList()));
    }

    // ---------- live rooms ----------
    private M room(int id) { return need(rooms, "room_id", id, "直播间"); }
    private M roomItem(M rm) {
        M sp = user(rm.i("speaker_id"));
        return m("room_id", rm.i("room_id"), "status", rm.i("status"), "image_url", srv.media(rm.s("image_url")), "speaker_id", rm.i("speaker_id"),
            "avatar_url", srv.media(sp.s("avatar_url")), "nickname", sp.s("nickname"), "theme", rm.s("theme"), "has_password", rm.i("has_password"),
            "password", rm.s("password"), "channel_id", rm.s("channel_id"), "has_record", rm.i("has_record"));
    }
    private List<M> roomList(Req r, Predicate<M> p) {
        String kw = r.s("keywords").trim();
        List<M> l = where(rooms, rm -> p.test(rm) && (has(rm.s("theme"), kw) || has(user(rm.i("speaker_id")).s("nickname"), kw)));
        l.sort(Comparator.comparing((M rm) -> rm.i("status")).thenComparing(rm -> -rm.i("room_id")));
        return page(l, r).stream().map(this::roomItem).collect(Collectors.toList());
    }
    private M ownRoom(Req r) { M rm = room(r.i("room_id")); check(rm.i("speaker_id") == r.i("user_id"), "不是您的直播间"); return rm; }

    private void live() {
        on("live/getLiveRoomList", r -> roomList(r, rm -> true));
        on("live/getFollowLiveRoomList", r -> roomList(r, rm -> follows.contains(r.i("user_id") + ":" + rm.i("speaker_id"))));
        on("live/openRoom", r -> {
            M u = user(r.i("user_id"));
            check(u.i("is_speaker") == 1, "您还没有直播权限");
            int status = r.i("status", 1), hasPw = r.i("has_password");
            check(status == 1 || status == 2, "直播状态不正确");
            List<Integer> prods = new ArrayList<>();
            for (JsonElement e : r.a("products")) prods.add(product(e.getAsInt()).i("product_id"));
            int id = nextId();
            rooms.add(m("room_id", id, "speaker_id", u.i("user_id"), "channel_id", "room" + id + "_" + Integer.toHexString(rnd.nextInt()), "theme", blank(r.s("theme"), "请输入直播主题"),
                "image_url", srv.key(blank(r.s("image"), "请上传封面")), "video_url", srv.key(r.s("video")), "has_password", hasPw,
                "password", hasPw == 1 ? blank(r.s("password"), "请输入密码") : "", "has_product", prods.isEmpty() ? 0 : 1, "products", prods,
                "has_record", r.i("has_record"), "status", status, "play_type", r.i("play_type", 1), "source_type", r.i("source_type", 1),
                "open_time", status == 1 || r.s("open_time").isEmpty() ? now().substring(0, 16) : r.s("open_time"), "watch_count", 0, "sid", ""));
            return m("room_id", id, "channel_id", room(id).s("channel_id"));
        });
        on("live/getLiveRoomDetail", r -> {
            M rm = room(r.i("room_id")), sp = user(rm.i("speaker_id"));
            if (r.i("user_id") != rm.i("speaker_id")) rm.put("watch_count", rm.i("watch_count") + 1);
            List<M> prods = ((List<?>) rm.get("products")).stream().map(x -> find(products, "product_id", ((Number) x).intValue())).filter(p -> p != null)
                .map(p -> m("image_url", srv.media(p.s("image_url")), "name", p.s("name"), "price", p.d("price"), "product_id", p.i("product_id"))).collect(Collectors.toList());
            return m("avatar_url", srv.media(sp.s("avatar_url")), "channel_id", rm.s("channel_id"), "has_password", rm.i("has_password"), "has_product", rm.i("has_product"),
                "image_url", srv.media(rm.s("image_url")), "is_follow", follows.contains(r.i("user_id") + ":" + sp.i("user_id")) ? 1 : 0, "nickname", sp.s("nickname"),
                "password", rm.s("password"), "products", prods, "room_id", rm.i("room_id"), "speaker_id", sp.i("user_id"), "status", rm.i("status"),
                "theme", rm.s("theme"), "open_time", rm.s("open_time"), "has_record", rm.i("has_record"), "sid", rm.s("sid"), "source_type", rm.i("source_type"),
                "resourceid", "", "realSid", "", "video_url", srv.media(rm.s("video_url")), "play_type", rm.i("play_type"), "watch_count", rm.i("watch_count"));
        });
        on("live/updateRoom", r -> {
            M rm = ownRoom(r);
            check(rm.i("status") == 2, "直播间不是预热状态");
            if (r.i("status") == 1) rm.with("status", 1, "open_time", now().substring(0, 16));
            else if (r.i("status") == 2) rooms.remove(rm);
            else throw new Fail("参数错误");
            return NOTHING;
        });
        on("live/endRoom", r -> {
            M rm = ownRoom(r);
            check(rm.i("status") == 1, "直播未开始");
            String sid = r.s("sid");
            rm.with("status", 3, "sid", sid, "has_record", rm.i("has_record") == 1 && !sid.isEmpty() ? 1 : 0);
            return NOTHING;
        });
        on("live/deleteRoom", r -> { rooms.remove(ownRoom(r)); return NOTHING; });
        on("live/getSpeakerHome", r -> {
            M sp = user(r.i("speaker_id"));
            return m("avatar_url", srv.media(sp.s("avatar_url")), "follow_count", (int) follows.stream().filter(f -> f.endsWith(":" + sp.i("user_id"))).count(),
                "is_follow", follows.contains(r.i("user_id") + ":" + sp.i("user_id")) ? 1 : 0, "nickname", sp.s("nickname"),
                "list", roomList(r, rm -> rm.i("speaker_id") == sp.i("user_id")));
        });
        on("live/followSpeaker", r -> {
            int uid = user(r.i("user_id")).i("user_id"), sid = user(r.i("speaker_id")).i("user_id");
            check(uid != sid, "不能关注自己");
            if (r.s("type").equals("follow")) follows.add(uid + ":" + sid);
            else if (r.s("type").equals("unfollow")) follows.remove(uid + ":" + sid);
            else throw new Fail("参数错误");
            return NOTHING;
        });
        on("live/getLiveRoomShareUrl", r -> { M rm = room(r.i("room_id"));
            return m("share_url", srv.baseUrl() + "share/live?room_id=" + rm.i("room_id"), "image_url", srv.media(rm.s("image_url")), "name", rm.s("theme")); });
    }

    // ---------- videos ----------
    private M video(int id) { return need(videos, "video_id", id, "视频"); }
    private M videoItem(M v) {
        M u = user(v.i("maker_id"));
        return m("avatar_url", srv.media(u.s("avatar_url")), "has_password", v.i("has_password"), "image_url", srv.media(v.s("image_url")), "maker_id", v.i("maker_id"),
            "nickname", u.s("nickname"), "password", v.s("password"), "status", v.s("status"), "theme", v.s("theme"), "video_id", v.i("video_id"),
            "video_url", srv.media(v.s("video_url")), "watch_count", v.i("watch_count"));
    }
    private List<M> videoList(Req r, Predicate<M> p) {
        List<M> l = where(videos, v -> p.test(v) && has(v.s("theme"), r.s("keywords").trim()));
        l.sort(Comparator.comparing((M v) -> -v.i("video_id")));
        return page(l, r).stream().map(this::videoItem).collect(Collectors.toList());
    }
    private Object saveVideo(Req r, M v) {
        M u = user(r.i("user_id"));
        check(u.i("is_course") == 1, "您还没有发布课程的权限");
        M c = need(videoCats, "id", r.i("category_id"), "课程分类");
        String status = r.s("status").isEmpty() ? "active" : r.s("status");
        check(status.equals("active") || status.equals("inactive"), "状态不正确");
        int hasPw = r.i("has_password");
        v.with("maker_id", u.i("user_id"), "category_id", c.i("id"), "theme", blank(r.s("theme"), "请输入课程标题"), "image_url", srv.key(blank(r.s("image"), "请上传封面")),
            "video_url", srv.key(blank(r.s("video"), "请上传视频")), "has_password", hasPw, "password", hasPw == 1 ? blank(r.s("password"), "请输入密码") : "", "status", status);
        if (!videos.contains(v)) videos.add(v);
        return m("video_id", v.i("video_id"));
    }
    private M ownVideo(Req r) { M v = video(r.i("video_id")); check(v.i("maker_id") == r.i("user_id"), "不是您的课程"); return v; }

    private void videos() {
        on("video/getVideoCategoryList", r -> videoCats.stream().map(c -> m("id", c.i("id"), "name", c.s("name"))).collect(Collectors.toList()));
        on("video/getVideoList", r -> videoList(r, v -> v.i("category_id") == r.i("category_id") && v.s("status").equals("active")));
        on("video/getMakerVideoList", r -> videoList(r, v -> v.i("maker_id") == r.i("maker_id")));
        on("video/getVideoDetail", r -> { M v = video(r.i("video_id"));
            M d = videoItem(v).with("category_id", v.i("category_id"), "category_name", need(videoCats, "id", v.i("category_id"), "课程分类").s("name"));
            d.remove("avatar_url"); d.remove("nickname");
            return d; });
        on("video/addVideo", r -> saveVideo(r, m("video_id", nextId(), "watch_count", 0)));
        on("video/updateVideo", r -> saveVideo(r, ownVideo(r)));
        on("video/deleteVideo", r -> { M v = ownVideo(r); videos.remove(v); videoComments.removeIf(c -> c.i("video_id") == v.i("video_id")); return NOTHING; });
        on("video/videoLike", r -> {
            String k = user(r.i("user_id")).i("user_id") + ":" + video(r.i("video_id")).i("video_id");
            if (r.i("like_type") == 1) likes.add(k); else if (r.i("like_type") == 2) likes.remove(k); else throw new Fail("参数错误");
            return NOTHING;
        });
        on("video/getVideoCommentAndLikeCount", r -> {
            M v = video(r.i("video_id"));
            v.put("watch_count", v.i("watch_count") + 1);
            return m("comment_count", where(videoComments, c -> c.i("video_id") == v.i("video_id")).size(),
                "like_count", (int) likes.stream().filter(l -> l.endsWith(":" + v.i("video_id"))).count(), "is_like", likes.contains(r.i("user_id") + ":" + v.i("video_id")) ? 1 : 0);
        });
        on("video/getVideoCommentList", r -> page(where(videoComments, c -> c.i("video_id") == r.i("video_id")), r).stream().map(c -> { M u = user(c.i("user_id"));
            return m("add_time", c.s("add_time"), "avatar_url", srv.media(u.s("avatar_url")), "desc", c.s("desc"), "id", c.i("id"), "nickname", u.s("nickname"),
                "user_id", u.i("user_id")); }).collect(Collectors.toList()));
        on("video/videoComment", r -> {
            M u = user(r.i("user_id")), v = video(r.i("video_id"));
            videoComments.add(0, m("id", nextId(), "video_id", v.i("video_id"), "user_id", u.i("user_id"), "desc", blank(r.s("desc"), "请输入评论内容"), "add_time", now()));
            return NOTHING;
        });
        on("video/deleteComment", r -> {
            M c = need(videoComments, "id", r.i("video_comment_id"), "评论");
            check(c.i("user_id") == r.i("user_id"), "只能删除自己的评论");
            videoComments.remove(c);
            return NOTHING;
        });
    }
}
