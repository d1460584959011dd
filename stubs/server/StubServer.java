/*
 * StubServer: a stand-in for the servers urLife calls, for the tests and the start: the app's own
 * back end (users, friends, spots, tags, favourites, activities, invitations, attendance), its ad
 * server, the bus-data source, the MSN friend import and Google's ClientLogin. None of the real
 * ones can be reached here; stubs/hosts points their names at 127.0.0.1.
 *
 * JDK only, run from source from the project root (stubs/with-server.sh does it):
 *   java stubs/server/StubServer.java [httpPort [httpsPort]]
 * Ports: args, else env STUB_HTTP_PORT / STUB_HTTPS_PORT, else 80 / 443 (0 turns one off). It binds
 * 127.0.0.1 only. https uses the PKCS12 key STUB_KEYSTORE (default target/stub.p12, password
 * changeit). State lives in memory, seeded from STUB_SEED (default stubs/server/seed.txt); every
 * answer is computed from the request and that state. Dispatch is by path; the host is not needed.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Every request goes through handle, which merges query and form-body parameters and then, holding
 * a lock on the class, runs answer. answer picks a handler by path alone, and each handler reads
 * or changes the static maps and lists that load filled from the seed file. Replies are nested
 * maps and lists rendered by json, or plain text, XML or PNG, and an exception from parsing or
 * handling becomes a 500 carrying its text. Seed records must come after what they use: a spot
 * after its cities and districts lines, and an activity after its spot and the users it invites.
 */
public class StubServer {
    static final class User { String account, password, id, nick, email; }
    static final class Spot { String id, label, address, tel, area, district; double lat, lng; List<String> tags; }
    static final class Stop { String sid, name, type; double lat, lng; }
    static final class Route { String id, name; int headway, offset; List<String> stops; }
    static final class Act {
        int id; String userId, spotId, datetime, label, title, address, message = ""; double lat, lng; boolean deleted;
        final List<Inv> invs = new ArrayList<>();
    }
    static final class Inv { String userId, email; Boolean reply, checkIn; }
    static final class Fav { String id, userId, spotId; }
    record Reply(int code, String type, byte[] body) {}

    static final Map<String, User> users = new LinkedHashMap<>();          // by id
    static final Map<String, Set<String>> friends = new HashMap<>();
    static final Map<String, String> msnPw = new HashMap<>(), google = new HashMap<>();
    static final Map<String, List<String[]>> msnBook = new HashMap<>();
    static final Map<String, String[]> tags = new LinkedHashMap<>();       // id -> {main category, name}
    static final List<Spot> spots = new ArrayList<>();
    static final Map<String, Stop> stops = new LinkedHashMap<>();
    static final Map<String, Route> routes = new LinkedHashMap<>();
    static final Map<Integer, Act> acts = new TreeMap<>();
    static final List<Fav> favs = new ArrayList<>();
    static int nextFav = 1, logins;
    static final DateTimeFormatter STORED = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        int http = port(args, 0, "STUB_HTTP_PORT", 80), https = port(args, 1, "STUB_HTTPS_PORT", 443);
        load(Path.of(env("STUB_SEED", "stubs/server/seed.txt")));
        if (http > 0) start(HttpServer.create(new InetSocketAddress("127.0.0.1", http), 50));
        if (https > 0) {
            char[] pw = "changeit".toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(Path.of(env("STUB_KEYSTORE", "target/stub.p12")))) { ks.load(in, pw); }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pw);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", https), 50);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            start(s);
        }
        System.out.println("StubServer up: http " + http + ", https " + https + ", " + users.size() + " users, "
                + spots.size() + " spots, " + stops.size() + " stops, " + acts.size() + " activities");
    }

    static String env(String k, String def) { String v = System.getenv(k); return v == null || v.isBlank() ? def : v; }
    static int port(String[] a, int i, String k, int def) { return Integer.parseInt(a.length > i ? a[i] : env(k, "" + def)); }

    static void start(HttpServer s) {
        s.createContext("/", StubServer::handle);
        s.setExecutor(Executors.newCachedThreadPool());
        s.start();
    }

    static void handle(HttpExchange ex) {
        Reply r;
        try {
            Map<String, List<String>> p = params(ex);
            synchronized (StubServer.class) { r = answer(ex.getRequestURI().getPath(), p); }
        } catch (Exception e) {
            e.printStackTrace();
            r = new Reply(500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(UTF_8));
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI() + " -> " + r.code());
        try (ex) {
            ex.getResponseHeaders().set("Content-Type", r.type());
            ex.sendResponseHeaders(r.code(), r.body().length == 0 ? -1 : r.body().length);
            ex.getResponseBody().write(r.body());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static Reply answer(String path, Map<String, List<String>> p) throws Exception {
        return switch (path) {
            case "/stub/ping" -> text(200, "urlife-stub");
            case "/datekeeperAPI/user/login" -> login(p);
            case "/pmsAPI/login.htm" -> pmsLogin(p);
            case "/datekeeperAPI/user/friend/member", "/datekeeperAPI/user/friend/ralvivo" -> friendList(p, path.endsWith("ralvivo"));
            case "/import/friends" -> msn(p);
            case "/accounts/ClientLogin" -> clientLogin(p);
            case "/mobile/register" -> new Reply(200, "text/html; charset=UTF-8",
                    "<html><body><h1>urLife 註冊</h1><p>stand-in page</p></body></html>".getBytes(UTF_8));
            case "/android/tag.orz" -> tagList(p);
            case "/android/marker.orz" -> markers(p, false);
            case "/android/search.orz" -> markers(p, true);
            case "/area/get" -> ads(p);
            case "/area/banner.png" -> banner(one(p, "size"));
            case "/android/collectPmsPoi.orz" -> favAdd(p);
            case "/pmsAPI/findUserPOIByUId.htm" -> favList(p);
            case "/pmsAPI/shoucang_dibiao_d.htm" -> favRemove(p);
            case "/datekeeperAPI/activity/create" -> actCreate(p);
            case "/datekeeperAPI/activity/read" -> actRead(p);
            case "/datekeeperAPI/activity/update", "/datekeeperAPI/activity/delete" -> actChange(p, path.endsWith("delete"));
            case "/datekeeperAPI/activity/attendance", "/join/activity/attendance" -> attendance(p);
            case "/join/activity/read" -> joinRead(p);
            case "/datekeeperAPI/invitation/create" -> invCreate(p);
            case "/datekeeperAPI/invitation/read", "/join/invitation/read" -> invRead(p);
            case "/datekeeperAPI/invitation/update", "/join/invitation/update" -> invUpdate(p);
            case "/datekeeperAPI/user/mail" -> mail(p);
            case "/bus/stops" -> busStops(p);
            case "/bus/line" -> busLine(p);
            case "/quickLink" -> quickLink(p);
            case "/maps/geo" -> geocode(p);
            default -> new Reply(404, "application/json; charset=UTF-8", json(status(404, "no such path: " + path)).getBytes(UTF_8));
        };
    }

    // ---- accounts, friends, MSN, ClientLogin ----

    static User auth(String account, String pw) {
        for (User u : users.values())
            if ((u.account.equals(account) || u.email.equalsIgnoreCase(account)) && u.password.equals(pw)) return u;
        return null;
    }

    static Reply login(Map<String, List<String>> p) {
        User u = auth(one(p, "id"), one(p, "password"));
        if (u == null) return ok(obj("status", obj("code", "1", "message", "帳號或密碼錯誤"), "data", null));
        return ok(obj("status", obj("code", "0", "message", "登入成功"), "data", obj("id", u.id, "nickname", u.nick, "email", u.email)));
    }

    static Reply pmsLogin(Map<String, List<String>> p) {
        User u = auth(one(p, "loginName"), one(p, "password"));
        return ok(obj("status", obj("errorCode", u == null ? "1" : "0", "message_F", u == null ? "帳號或密碼錯誤" : "登入成功"),
                "data", u == null ? null : obj("id", u.id, "nickname", u.nick)));
    }

    static Reply friendList(Map<String, List<String>> p, boolean withEmail) {
        User u = auth(one(p, "id"), one(p, "pw"));
        if (u == null) return ok(obj("status", obj("code", 1, "message", "帳號或密碼錯誤"), "data", null));
        List<Object> out = new ArrayList<>();
        for (String id : friends.getOrDefault(u.id, Set.of())) {
            User f = users.get(id);
            out.add(withEmail ? obj("name", f.nick, "id", f.id, "email", f.email) : obj("id", f.id, "name", f.nick));
        }
        return ok(obj("status", obj("code", 0), "data", obj("friends", out)));
    }

    static Reply msn(Map<String, List<String>> p) {
        String id = one(p, "id");
        if (!one(p, "pw").equals(msnPw.get(id)))
            return new Reply(401, "application/json; charset=UTF-8", json(status(1, "帳號或密碼錯誤")).getBytes(UTF_8));
        List<Object> out = new ArrayList<>();
        for (String[] f : msnBook.get(id)) out.add(obj("name", f[0], "email", f[1]));
        return ok(obj("status", obj("code", 0), "data", obj("friends", out)));
    }

    /**
     * Only Email and Passwd are checked, against the seed's google records, and other request
     * fields such as service only feed the tokens. Unlike the real ClientLogin, which issues
     * tokens it generates itself, here SID, LSID and Auth are hex SHA-256 digests of the email,
     * the service and a global login counter. So repeated logins by one account get new tokens
     * each time, and the tokens stay the same across restarts because the counter starts again
     * from zero.
     */
    static Reply clientLogin(Map<String, List<String>> p) throws Exception {
        String email = one(p, "Email");
        if (!one(p, "Passwd").equals(google.get(email))) return text(403, "Error=BadAuthentication\n");
        String seed = email + "/" + one(p, "service") + "/" + (++logins);
        return text(200, "SID=" + hash("SID" + seed) + "\nLSID=" + hash("LSID" + seed) + "\nAuth=" + hash("Auth" + seed) + "\n");
    }

    static String hash(String s) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(UTF_8)));
    }

    // ---- spots, tags, ads, favourites ----

    static Reply tagList(Map<String, List<String>> p) {
        List<Object> out = new ArrayList<>();
        tags.forEach((id, t) -> { if (t[0].equals(one(p, "catId"))) out.add(obj("id", id, "name", t[1])); });
        return ok(obj("tags", out));
    }

    /** marker.orz (tagId) and search.orz (keyWord): nearest first; within meter, or the area's when area is given. */
    static Reply markers(Map<String, List<String>> p, boolean search) {
        double lat = num(p, "lat", 0), lng = num(p, "lng", 0), meter = num(p, "meter", 2000);
        String area = one(p, "area"), word = one(p, "keyWord").strip();
        List<Spot> hits = new ArrayList<>();
        for (Spot s : spots) {
            boolean wanted = search ? matches(s, word) : s.tags.contains(one(p, "tagId"));
            if (wanted && (area.isEmpty() ? dist(lat, lng, s.lat, s.lng) <= meter : area.equals(s.area))) hits.add(s);
        }
        hits.sort(Comparator.comparingDouble(s -> dist(lat, lng, s.lat, s.lng)));
        List<Object> out = new ArrayList<>();
        for (Spot s : page(hits, (int) num(p, "page", 1), (int) num(p, "size", 20)))
            out.add(obj("id", s.id, "label", s.label, "address", s.address, "tel", s.tel,
                    "distance", String.valueOf(Math.round(dist(lat, lng, s.lat, s.lng))), "lat", "" + s.lat, "lng", "" + s.lng));
        return ok(obj("markers", out));
    }

    static boolean matches(Spot s, String word) {
        if (word.isEmpty() || s.label.contains(word) || s.address.contains(word)) return true;
        for (String t : s.tags) if (tags.get(t)[1].contains(word)) return true;
        return false;
    }

    /** The ad server: the nearest spots to the box's centre, each with the banner image. */
    static Reply ads(Map<String, List<String>> p) {
        double lat = (num(p, "minlat", 0) + num(p, "maxlat", 0)) / 2, lng = (num(p, "minlng", 0) + num(p, "maxlng", 0)) / 2;
        List<Spot> near = new ArrayList<>(spots);
        near.sort(Comparator.comparingDouble(s -> dist(lat, lng, s.lat, s.lng)));
        List<Object> out = new ArrayList<>();
        for (Spot s : near.subList(0, Math.max(1, Math.min(5, (int) num(p, "number", 1)))))
            out.add(obj("id", "ad" + s.id, "title", s.label + " 優惠", "link", "http://www.spotguide.example/",
                    "content", "<img src='http://ad.spotguide.example/area/banner.png?size=" + one(p, "size") + "'>"));
        return ok(out);
    }

    static Reply banner(String size) throws Exception {
        String[] wh = size.split("x");
        int w = 300, h = 45;
        try { w = Integer.parseInt(wh[0]); h = Integer.parseInt(wh[1]); } catch (Exception e) { /* default size */ }
        BufferedImage img = new BufferedImage(Math.max(1, Math.min(w, 2000)), Math.max(1, Math.min(h, 2000)), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < img.getWidth(); x++)
            for (int y = 0; y < img.getHeight(); y++) img.setRGB(x, y, (x / 15 + y / 15) % 2 == 0 ? 0xE85D2A : 0xF6B042);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return new Reply(200, "image/png", out.toByteArray());
    }

    static Reply favAdd(Map<String, List<String>> p) {
        String uid = one(p, "userId"), sid = one(p, "asppoiId");
        int code = 1;
        if (users.containsKey(uid) && spot(sid) != null) {
            code = 2;
            if (favs.stream().noneMatch(f -> f.userId.equals(uid) && f.spotId.equals(sid))) { addFav(uid, sid); code = 0; }
        }
        return ok(obj("status", obj("errorCode", code, "message", new String[] {"已加入", "失敗", "已在我的最愛"}[code])));
    }

    static Fav addFav(String uid, String sid) {
        Fav f = new Fav();
        f.id = "" + nextFav++; f.userId = uid; f.spotId = sid;
        favs.add(f);
        return f;
    }

    static Reply favList(Map<String, List<String>> p) {
        List<Fav> mine = favs.stream().filter(f -> f.userId.equals(one(p, "user_id"))).toList();
        int start = Math.max(0, (int) num(p, "start", 0)), count = Math.max(0, (int) num(p, "pageCount", 15));
        List<Object> out = new ArrayList<>();
        for (Fav f : mine.subList(Math.min(start, mine.size()), Math.min(start + count, mine.size()))) {
            Spot s = spot(f.spotId);
            out.add(obj("id", f.id, "aspPoiId", s.id, "poiName", s.label, "poiAddress", s.address, "poiPhone", s.tel,
                    "poiLatitude", "" + s.lat, "poiLongitude", "" + s.lng));
        }
        return ok(obj("status", obj("errorCode", 0, "total", mine.size()), "data", out));
    }

    static Reply favRemove(Map<String, List<String>> p) {
        boolean gone = favs.removeIf(f -> f.id.equals(one(p, "poi_id")) && f.userId.equals(one(p, "user_id")));
        return ok(obj("status", obj("errorCode", gone ? 0 : 1)));
    }

    // ---- activities and invitations ----

    static Map<String, Object> actJson(Act a, Boolean reply) {
        return obj("id", a.id, "userId", a.userId, "userName", users.get(a.userId).nick, "datetime", a.datetime,
                "label", a.label, "title", a.title, "address", a.address, "lat", a.lat, "lng", a.lng,
                "message", a.message, "deleted", a.deleted, "reply", reply, "asppoiId", a.spotId);
    }

    static List<Act> byTime() {
        List<Act> all = new ArrayList<>(acts.values());
        all.sort(Comparator.comparing((Act a) -> a.datetime).thenComparingInt(a -> a.id));
        return all;
    }

    static Inv inv(Act a, String userId) {
        for (Inv i : a.invs) if (userId.equals(i.userId)) return i;
        return null;
    }

    static Act act(Map<String, List<String>> p, String key) {
        try { return acts.get(Integer.parseInt(one(p, key).strip())); } catch (NumberFormatException e) { return null; }
    }

    static Reply actCreate(Map<String, List<String>> p) {
        User u = users.get(one(p, "user.id"));
        LocalDateTime t = parseTime(one(p, "dateTime"));
        if (u == null || t == null) return ok(obj("status", obj("code", 1, "message", u == null ? "找不到使用者" : "時間格式錯誤"), "data", null));
        Spot s = spot(one(p, "asppoiId"));
        Act a = new Act();
        a.id = acts.isEmpty() ? 1 : ((TreeMap<Integer, Act>) acts).lastKey() + 1;
        a.userId = u.id; a.spotId = one(p, "asppoiId"); a.datetime = t.format(STORED); a.title = one(p, "title");
        a.label = given(one(p, "label"), s == null ? "" : s.label);
        a.address = given(one(p, "address"), s == null ? "" : s.address);
        a.lat = num(p, "lat", s == null ? 0 : s.lat);
        a.lng = num(p, "lng", s == null ? 0 : s.lng);
        acts.put(a.id, a);
        return ok(obj("status", obj("code", 0, "message", "ok"), "data", obj("activity", actJson(a, null))));
    }

    static String given(String sent, String fallback) { return sent.isBlank() ? fallback : sent; }

    static LocalDateTime parseTime(String s) {
        try { return LocalDateTime.parse(s.strip(), DateTimeFormatter.ofPattern("y-M-d H:m[:s]")); } catch (Exception e) { return null; }
    }

    /** userId=U: founded by U; memberId=U: U is invited (reply = U's answer); id=N: that one. */
    static Reply actRead(Map<String, List<String>> p) {
        String uid = one(p, "userId"), mid = one(p, "memberId"), id = one(p, "id");
        List<Object> out = new ArrayList<>();
        for (Act a : byTime()) {
            if (!id.isEmpty()) { if (id.strip().equals("" + a.id)) out.add(actJson(a, null)); }
            else if (!uid.isEmpty()) { if (a.userId.equals(uid)) out.add(actJson(a, null)); }
            else if (!mid.isEmpty() && inv(a, mid) != null) out.add(actJson(a, inv(a, mid).reply));
        }
        return ok(obj("status", obj("code", 0), "data", obj("activities", page(out, (int) num(p, "page", 1), (int) num(p, "size", 10000)))));
    }

    static Reply actChange(Map<String, List<String>> p, boolean delete) {
        Act a = act(p, "id");
        if (a == null) return ok(status(1, "找不到活動"));
        if (delete) a.deleted = true; else a.message = one(p, "message");
        return ok(status(0, "ok"));
    }

    static Reply attendance(Map<String, List<String>> p) {
        Act a = act(p, "id");
        if (a == null) return ok(status(1, "找不到活動"));
        int n = 0;
        for (String key : List.of("checkIn", "checkOut"))
            for (String uid : p.getOrDefault(key, List.of())) {
                Inv i = inv(a, uid.strip());
                if (i != null) { i.checkIn = key.equals("checkIn"); n++; }
            }
        return ok(obj("status", obj("code", 0, "message", "ok", "updated", n)));
    }

    /** join/activity/read?userId=NICKNAME: the user's activities (founded or invited), oldest first. */
    static Reply joinRead(Map<String, List<String>> p) {
        String who = one(p, "userId").strip();
        User u = users.values().stream().filter(x -> x.nick.equals(who) || x.id.equals(who) || x.account.equals(who)).findFirst().orElse(null);
        List<Object> out = new ArrayList<>();
        for (Act a : byTime())
            if (u != null && !a.deleted && (a.userId.equals(u.id) || inv(a, u.id) != null))
                out.add(obj("id", a.id, "pmsPoiId", a.spotId, "title", a.title, "description", a.label + " " + a.address,
                        "message", a.message, "datetime", a.datetime));
        return ok(obj("status", obj("code", u == null ? 1 : 0), "data", obj("activities", out)));
    }

    static Reply invCreate(Map<String, List<String>> p) {
        Act a = act(p, "activityId");
        if (a == null) return ok(status(1, "找不到活動"));
        List<String> unknown = new ArrayList<>();
        for (String uid : one(p, "userIds").split(",")) {
            uid = uid.strip();
            if (uid.isEmpty()) continue;
            if (!users.containsKey(uid)) unknown.add(uid);
            else if (inv(a, uid) == null && !uid.equals(a.userId)) invite(a, uid, users.get(uid).email);
        }
        return ok(unknown.isEmpty() ? status(0, "ok") : status(1, "找不到使用者 " + unknown));
    }

    static Inv invite(Act a, String userId, String email) {
        Inv i = new Inv();
        i.userId = userId; i.email = email;
        a.invs.add(i);
        return i;
    }

    static Reply invRead(Map<String, List<String>> p) {
        Act a = act(p, "activityId");
        List<Object> out = new ArrayList<>();
        if (a != null)
            for (Inv i : a.invs) {
                User u = i.userId == null ? null : users.get(i.userId);
                out.add(obj("userId", i.userId, "userName", u == null ? null : u.nick, "email", i.email, "reply", i.reply, "checkIn", i.checkIn));
            }
        return ok(obj("status", obj("code", a == null ? 1 : 0), "data", obj("invitations", out)));
    }

    static Reply invUpdate(Map<String, List<String>> p) {
        Act a = act(p, "activityId");
        if (a == null) return ok(status(1, "找不到活動"));
        String r = one(p, "reply").strip();
        int n = 0;
        for (String uid : one(p, "userIds").split(",")) {
            Inv i = inv(a, uid.strip());
            if (i != null) { i.reply = r.equals("true") ? Boolean.TRUE : r.equals("false") ? Boolean.FALSE : null; n++; }
        }
        return ok(n > 0 ? status(0, "ok") : status(1, "不在邀請名單"));
    }

    /** Invitation by e-mail: recorded (nothing is sent) and added to the activity's invitations. */
    static Reply mail(Map<String, List<String>> p) {
        Act a = act(p, "activityId");
        if (a == null) return ok(status(1, "找不到活動"));
        int n = 0;
        for (String to : one(p, "to").split("[,;]")) {
            to = to.strip();
            if (to.indexOf('@') <= 0) continue;
            System.out.println("mail for activity " + a.id + " to " + to + " (recorded, not sent)");
            n++;
            final String addr = to;
            User u = users.values().stream().filter(x -> x.email.equalsIgnoreCase(addr)).findFirst().orElse(null);
            boolean known = a.invs.stream().anyMatch(i -> addr.equalsIgnoreCase(i.email)) || (u != null && u.id.equals(a.userId));
            if (!known) invite(a, u == null ? null : u.id, to);
        }
        return ok(n > 0 ? obj("status", obj("code", 0, "message", "ok", "sent", n)) : status(1, "沒有收件人"));
    }

    // ---- buses ----

    /** XML with no white space between elements: the caller reads each element's first child node. */
    static Reply busStops(Map<String, List<String>> p) {
        double lat = num(p, "lat", 0), lng = num(p, "lng", 0), range = num(p, "range", 200);
        List<Stop> near = new ArrayList<>();
        for (Stop s : stops.values())
            if (dist(lat, lng, s.lat, s.lng) <= range && (one(p, "type").isEmpty() || one(p, "type").equals(s.type))) near.add(s);
        near.sort(Comparator.comparingDouble(s -> dist(lat, lng, s.lat, s.lng)));
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><results>");
        for (Stop s : near.subList(0, Math.min(near.size(), Math.max(0, (int) num(p, "max", 50))))) {
            b.append("<result><lat>").append(s.lat).append("</lat><sid>").append(xml(s.sid)).append("</sid><type>").append(xml(s.type))
                    .append("</type><name>").append(xml(s.name)).append("</name><lng>").append(s.lng).append("</lng>");
            for (Route r : routes.values())
                if (r.stops.contains(s.sid))
                    b.append("<routes><id>").append(xml(r.id)).append("</id><na>").append(xml(r.name)).append("</na></routes>");
            b.append("</result>");
        }
        return new Reply(200, "text/xml; charset=UTF-8", b.append("</results>").toString().getBytes(UTF_8));
    }

    static Reply busLine(Map<String, List<String>> p) {
        Route r = routes.get(one(p, "id"));
        List<Object> out = new ArrayList<>();
        if (r != null) for (String sid : r.stops) out.add(obj("SId", sid, "SNa", stops.get(sid).name));
        return ok(obj("ss", out));
    }

    /**
     * Buses arriving at the stops within Gm of (Gy, Gx): HEAD_|row_|row_|TAIL, fields split by _,:
     * route name, stop name, route id, direction (1 go, 2 back), minutes, stop id, stop lng, stop lat.
     * A route's buses leave its first stop every headway minutes from offset (back: half a headway
     * later from the last stop) and take 3 minutes per stop.
     */
    static Reply quickLink(Map<String, List<String>> p) {
        double lat = num(p, "Gy", 0), lng = num(p, "Gx", 0), m = num(p, "Gm", 300);
        List<Stop> near = new ArrayList<>();
        for (Stop s : stops.values()) if (dist(lat, lng, s.lat, s.lng) <= m) near.add(s);
        near.sort(Comparator.comparingDouble(s -> dist(lat, lng, s.lat, s.lng)));
        LocalTime now = LocalTime.now();
        int minute = now.getHour() * 60 + now.getMinute();
        List<String> rows = new ArrayList<>();
        for (Stop s : near)
            for (Route r : routes.values()) {
                int k = r.stops.indexOf(s.sid), n = r.stops.size();
                for (int dir = 1; dir <= 2 && k >= 0; dir++) {
                    int along = dir == 1 ? k : n - 1 - k;
                    if (along == n - 1) continue;   // a route's last stop in this direction: nobody boards there
                    int wait = Math.floorMod(r.offset + (dir == 2 ? r.headway / 2 : 0) + 3 * along - minute, r.headway);
                    rows.add(String.join("_,", r.name, s.name, r.id, "" + dir, "" + (wait == 0 ? r.headway : wait), s.sid, "" + s.lng, "" + s.lat));
                }
            }
        rows.add(0, "OK_," + (rows.size()));
        rows.add("END");
        return text(200, String.join("_|", rows));
    }

    // ---- geocoding (maps.google.com/maps/geo, v2 style): spots whose label, address or district holds q ----

    static Reply geocode(Map<String, List<String>> p) {
        // Unlike the real geocoder, which resolves any address, this one searches only the seeded
        // spots and returns at most five placemarks. A spot matches when its label or address
        // contains q, or when q contains the spot's district, so a full address that merely names
        // a seeded district matches every spot in that district, up to five. An empty q, or one
        // made only of quotes, matches nothing and gives status 602.
        String q = one(p, "q").replace("'", "").replace("\"", "").strip();
        List<Object> marks = new ArrayList<>();
        for (Spot s : spots)
            if (!q.isEmpty() && marks.size() < 5 && (s.label.contains(q) || s.address.contains(q) || q.contains(s.district)))
                marks.add(obj("id", "p" + (marks.size() + 1), "address", s.address, "Point", obj("coordinates", List.of(s.lng, s.lat, 0))));
        int code = marks.isEmpty() ? 602 : 200;
        // The csv form answers with status, accuracy, latitude and longitude of the first
        // placemark. The coordinates list holds lng then lat, which is why index 1 comes first.
        // Accuracy is fixed at 8 for any hit, where the real service reports it per result. For
        // example, a hit at lat 25.03, lng 121.56 gives "200,8,25.03,121.56", and no hit gives
        // "602,0,0,0".
        if (one(p, "output").equals("csv")) {
            List<?> c = marks.isEmpty() ? List.of(0, 0) : (List<?>) ((Map<?, ?>) ((Map<?, ?>) marks.get(0)).get("Point")).get("coordinates");
            return text(200, code + "," + (marks.isEmpty() ? 0 : 8) + "," + c.get(1) + "," + c.get(0));
        }
        return ok(obj("name", q, "Status", obj("code", code, "request", "geocode"), "Placemark", marks));
    }

    // ---- seed ----

    static void load(Path seed) throws Exception {
        List<String> cities = List.of();
        Map<String, List<String>> districts = new HashMap<>();
        for (String line : Files.readAllLines(seed, UTF_8)) {
            if (line.isBlank() || line.strip().startsWith("#")) continue;
            String[] f = line.strip().split("\\|", -1);
            switch (f[0]) {
                case "cities" -> cities = List.of(f[1].split(","));
                case "districts" -> districts.put(f[1], List.of(f[2].split(",")));
                case "user" -> {
                    User u = new User();
                    u.account = f[1]; u.password = f[2]; u.id = f[3]; u.nick = f[4]; u.email = f[5];
                    users.put(u.id, u);
                }
                case "friend" -> {
                    friends.computeIfAbsent(f[1], k -> new LinkedHashSet<>()).add(f[2]);
                    friends.computeIfAbsent(f[2], k -> new LinkedHashSet<>()).add(f[1]);
                }
                case "msn" -> {
                    msnPw.put(f[1], f[2]);
                    List<String[]> book = new ArrayList<>();
                    for (String e : f[3].split(",")) book.add(e.split(":"));
                    msnBook.put(f[1], book);
                }
                case "google" -> google.put(f[1], f[2]);
                case "tag" -> tags.put(f[2], new String[] {f[1], f[3]});
                case "spot" -> addSpot(f[1], f[2], f[3], f[4], Double.parseDouble(f[5]), Double.parseDouble(f[6]), f[7],
                        area(cities, districts, f[8], f[9]), f[9]);
                case "series" -> {
                    double lat = Double.parseDouble(f[7]), lng = Double.parseDouble(f[8]), step = Double.parseDouble(f[9]);
                    for (int i = 1; i <= Integer.parseInt(f[2]); i++) {
                        double d = step * i + i, b = Math.toRadians(i * 137.5);
                        double dLat = d * Math.cos(b) / 111195, dLng = d * Math.sin(b) / (111195 * Math.cos(Math.toRadians(lat)));
                        addSpot("" + (Integer.parseInt(f[1]) + i - 1), f[3].formatted(i), f[4].formatted(i), f[5].formatted(i),
                                Math.round((lat + dLat) * 1e6) / 1e6, Math.round((lng + dLng) * 1e6) / 1e6,
                                f[6], area(cities, districts, f[10], f[11]), f[11]);
                    }
                }
                case "stop" -> {
                    Stop s = new Stop();
                    s.sid = f[1]; s.name = f[2]; s.lat = Double.parseDouble(f[3]); s.lng = Double.parseDouble(f[4]); s.type = f[5];
                    stops.put(s.sid, s);
                }
                case "route" -> {
                    Route r = new Route();
                    r.id = f[1]; r.name = f[2]; r.headway = Integer.parseInt(f[3]); r.offset = Integer.parseInt(f[4]);
                    r.stops = List.of(f[5].split(","));
                    routes.put(r.id, r);
                }
                case "activity" -> {
                    Spot s = spot(f[2]);
                    Act a = new Act();
                    a.id = acts.size() + 1; a.userId = f[1]; a.spotId = f[2];
                    LocalTime t = f[4].equals("now") ? LocalTime.of(LocalTime.now().getHour(), 30) : LocalTime.parse(f[4]);
                    a.datetime = LocalDate.now().plusDays(Integer.parseInt(f[3])).atTime(t).format(STORED);
                    a.label = s.label; a.address = s.address; a.lat = s.lat; a.lng = s.lng;
                    a.title = f[5]; a.message = f[6]; a.deleted = Boolean.parseBoolean(f[7]);
                    for (String e : f[8].split(",")) {
                        String[] x = e.split(":");
                        boolean mail = x[0].contains("@");
                        Inv i = invite(a, mail ? null : x[0], mail ? x[0] : users.get(x[0]).email);
                        i.reply = flag(x[1]); i.checkIn = flag(x[2]);
                    }
                    acts.put(a.id, a);
                }
                case "fav" -> addFav(f[1], f[2]);
                default -> throw new IllegalArgumentException("seed: unknown record " + line);
            }
        }
    }

    static Boolean flag(String s) { return s.equals("t") ? Boolean.TRUE : s.equals("f") ? Boolean.FALSE : null; }

    static String area(List<String> cities, Map<String, List<String>> districts, String city, String district) {
        int c = cities.indexOf(city), a = districts.getOrDefault(city, List.of()).indexOf(district);
        if (c < 0 || a < 0) throw new IllegalArgumentException("seed: unknown area " + city + " " + district);
        return (c + 1) + "" + (10 + a);
    }

    static void addSpot(String id, String label, String address, String tel, double lat, double lng, String tagIds, String area, String district) {
        Spot s = new Spot();
        s.id = id; s.label = label; s.address = address; s.tel = tel; s.lat = lat; s.lng = lng;
        s.tags = List.of(tagIds.split(",")); s.area = area; s.district = district;
        spots.add(s);
    }

    static Spot spot(String id) {
        for (Spot s : spots) if (s.id.equals(id)) return s;
        return null;
    }

    // ---- helpers: requests, answers, JSON, distance, paging ----

    /** Query and form body together, every value kept (attendance repeats checkIn/checkOut). */
    static Map<String, List<String>> params(HttpExchange ex) throws Exception {
        Map<String, List<String>> p = new LinkedHashMap<>();
        if (ex.getRequestURI().getRawQuery() != null) form(ex.getRequestURI().getRawQuery(), UTF_8, p);
        Charset cs = UTF_8;
        String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).toLowerCase();
        if (ct.contains("charset="))
            try { cs = Charset.forName(ct.substring(ct.indexOf("charset=") + 8).split(";")[0].strip()); } catch (Exception e) { /* UTF-8 */ }
        form(new String(ex.getRequestBody().readAllBytes(), ISO_8859_1), cs, p);
        return p;
    }

    static void form(String s, Charset cs, Map<String, List<String>> p) {
        for (String kv : s.split("&")) {
            if (kv.isBlank()) continue;
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
            p.computeIfAbsent(URLDecoder.decode(k.strip(), cs), x -> new ArrayList<>()).add(URLDecoder.decode(v.strip(), cs));
        }
    }

    static String one(Map<String, List<String>> p, String k) { List<String> v = p.get(k); return v == null || v.isEmpty() ? "" : v.get(0); }

    static double num(Map<String, List<String>> p, String k, double def) {
        try { return Double.parseDouble(one(p, k).strip()); } catch (NumberFormatException e) { return def; }
    }

    static <T> List<T> page(List<T> all, int page, int size) {
        if (size <= 0) size = 20;
        int from = (int) Math.min(all.size(), (long) Math.max(page, 1) * size - size);
        return all.subList(from, (int) Math.min(all.size(), (long) from + size));
    }

    /** Great-circle distance in metres (haversine). */
    static double dist(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    static Map<String, Object> status(int code, String message) { return obj("status", obj("code", code, "message", message)); }

    static Reply ok(Object o) { return new Reply(200, "application/json; charset=UTF-8", json(o).getBytes(UTF_8)); }

    static Reply text(int code, String s) { return new Reply(code, "text/plain; charset=UTF-8", s.getBytes(UTF_8)); }

    static String xml(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** JSON text, non-ASCII as \\u escapes so that any reader's charset gets it right. */
    static String json(Object o) {
        StringBuilder b = new StringBuilder();
        json(o, b);
        return b.toString();
    }

    static void json(Object o, StringBuilder b) {
        if (o instanceof String s) {
            b.append('"');
            for (char c : s.toCharArray())
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c < 0x20 || c > 0x7e) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            b.append('"');
        } else if (o instanceof Map<?, ?> m) {
            b.append('{');
            int n = 0;
            for (Map.Entry<?, ?> e : m.entrySet()) {
                if (n++ > 0) b.append(',');
                json(String.valueOf(e.getKey()), b);
                b.append(':');
                json(e.getValue(), b);
            }
            b.append('}');
        } else if (o instanceof Collection<?> c) {
            b.append('[');
            int n = 0;
            for (Object x : c) { if (n++ > 0) b.append(','); json(x, b); }
            b.append(']');
        } else b.append(o);   // null, numbers, booleans
    }
}
