// Stand-in for the app's own backend, which can't be had here: a small HTTP/JSON server on this machine with its
// state in memory, serving every call of app.net.ApiService.
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import app.model.AddressInfo;
import app.model.AppVersion;
import app.model.AuthRequest;
import app.model.AuthToken;
import app.model.CalendarCache;
import app.model.CalendarEvent;
import app.model.CalendarInfo;
import app.model.CareRelation;
import app.model.CareSettings;
import app.model.ChatMessage;
import app.model.ChildInfo;
import app.model.CountryCode;
import app.model.Device;
import app.model.DeviceInfo;
import app.model.DeviceScheduleConfig;
import app.model.GeoPoint;
import app.model.GroupInfo;
import app.model.GroupList;
import app.model.GroupMember;
import app.model.LockState;
import app.model.MessageBatch;
import app.model.MessageRoute;
import app.model.OrderRequest;
import app.model.PagedList;
import app.model.PayRequest;
import app.model.ReportResponse;
import app.model.Post;
import app.model.ResponseStatus;
import app.model.Schedule;
import app.model.SiteRange;
import app.model.SiteRecord;
import app.model.TimeRange;
import app.model.TrackSegment;
import app.model.UserProfile;
import app.model.UserReport;

/**
 * Stands in for the app's own backend server (the one app.net.ApiService calls), which can't be
 * had here. Plain HTTP on this machine, JSON through the app's models, all state in memory.
 * Every answer is {"code":0,"msg":"","data":...}; errors: -2 not signed in, -3 not found,
 * -4 wrong verify code or join key, -5 bad request, -6 not allowed, -8 join key expired.
 * Besides ApiService's calls it serves: POST report (a device reports its place, battery and
 * network), POST reports/course (a student's device reports an online class), POST / (Qiniu-style form upload), GET files/KEY and GET apk/NAME (with Range), and
 * WeChat's two sign-in calls GET sns/oauth2/access_token and GET sns/userinfo (plain WeChat JSON),
 * where the app's setting kuaibao.wechat points them.
 * Start: java -cp CLASSPATH backend.StandInBackend [port [apkFile versionCode versionName]].
 */
public class StandInBackend implements HttpHandler {
    static final Gson gson = new Gson();
    static final long MINUTE = 60000L, DAY = 86400000L;
    static final long CODE_TTL = 10 * MINUTE, KEY_TTL = DAY, ONLINE_WINDOW = 5 * MINUTE, NOTICE_POLL = MINUTE;
    static final long UPLOAD_LIMIT = 100L * 1024 * 1024;
    static final double STAY_METERS = 200;
    // dialling zones; the names come from the JDK's locale data
    static final String[] ZONES = {"CN", "86", "HK", "852", "MO", "853", "TW", "886", "US", "1", "CA", "1",
            "GB", "44", "JP", "81", "KR", "82", "SG", "65", "MY", "60", "AU", "61", "DE", "49", "FR", "33"};

    static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    static class User {
        UserProfile profile;
        final Map<String, Dev> devices = new LinkedHashMap<>();
        final Map<String, ChildInfo> children = new LinkedHashMap<>();
        final List<AddressInfo> points = new ArrayList<>();
        DeviceScheduleConfig config;      // the lock schedule set for this user's devices
        DeviceScheduleConfig lastSaved;   // the schedule this user last set for someone
    }

    static class Dev {
        String id, name;
        long lastSeen;
        int battery, network = -1;
        AddressInfo last;
    }

    static class Session {
        String uid, deviceId;
    }

    static class Care {
        String carer;
        CareRelation rel;
    }

    static class Key {
        String code, groupId;
        long expiry;
        boolean autoCare;
    }

    static class Order {
        String uid, prepayId;
        int months;
        boolean paid;
    }

    static class Notice {
        String to; // null: everyone
        ChatMessage msg;
    }

    final HttpServer server;
    final SecureRandom random = new SecureRandom();
    long seq = 1000;
    final Map<String, String[]> verifyCodes = new HashMap<>(); // phone -> {code, expiry}
    final Map<String, String> logins = new HashMap<>();        // "4:phone" / "8:credential" -> uid
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    final Map<String, Care> cares = new LinkedHashMap<>();
    final Map<String, GroupInfo> groups = new LinkedHashMap<>();
    final Map<String, Key> keys = new HashMap<>();
    final Map<Long, Device> sites = new LinkedHashMap<>();
    final Map<String, SiteRecord> areas = new HashMap<>();
    final Map<Long, CalendarEvent> calendars = new LinkedHashMap<>();
    final Map<Long, String> calendarOwners = new HashMap<>();
    final List<Post> posts = new ArrayList<>();
    final List<Notice> notices = new ArrayList<>();
    final List<CalendarInfo> courseReports = new ArrayList<>();
    final Map<String, Order> orders = new LinkedHashMap<>();
    final Map<String, Long> uploadTokens = new HashMap<>();
    final Map<String, byte[]> files = new LinkedHashMap<>();
    AppVersion version;
    File apk;

    public StandInBackend(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.createContext("/geo/", new GeocodingService());
        server.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "stand-in-backend");
                t.setDaemon(true);
                return t;
            }
        }));
    }

    public static StandInBackend start(int port) throws IOException {
        StandInBackend backend = new StandInBackend(port);
        backend.server.start();
        return backend;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("kuaibao.port", 8810);
        StandInBackend backend = start(port);
        if (args.length > 3) {
            backend.publishApk(new File(args[1]), Integer.parseInt(args[2]), args[3], "");
        }
        System.out.println("stand-in backend on http://localhost:" + backend.port() + "/");
    }

    /** The verify code last sent to a phone, as printed. */
    public synchronized String verifyCode(String phone) {
        String[] pending = verifyCodes.get(phone);
        return pending == null ? null : pending[0];
    }

    /** Only a test marks an order paid: the buyer's VIP time then grows by the order's months. */
    public synchronized boolean markPaid(String prepayId) {
        for (Order order : orders.values()) {
            if (order.prepayId.equals(prepayId) && !order.paid) {
                order.paid = true;
                UserProfile p = user(order.uid).profile;
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(Math.max(p.vipExpireTime, System.currentTimeMillis()));
                c.add(Calendar.MONTH, order.months);
                p.vipExpireTime = c.getTimeInMillis();
                p.vipLevel = 1;
                notice(order.uid, "VIP", "VIP until " + new Date(p.vipExpireTime));
                return true;
            }
        }
        return false;
    }

    /** Makes an APK the newest version; dailyReport names it and apk/NAME serves it. */
    public synchronized void publishApk(File file, int code, String name, String desc) {
        AppVersion v = new AppVersion();
        v.code = code;
        v.name = name;
        v.desc = desc;
        v.url = "apk/" + file.getName();
        version = v;
        apk = file;
        notice(null, "Version " + name, desc);
    }

    // ---- HTTP

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            byte[] body = readAll(ex.getRequestBody());
            String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/";
            if ("GET".equals(method) && (path.startsWith("files/") || path.startsWith("apk/"))) {
                serveFile(ex, path);
                return;
            }
            if ("POST".equals(method) && path.isEmpty()) {
                formUpload(ex, body, base);
                return;
            }
            if (path.startsWith("sns/")) {
                send(ex, 200, "application/json", wechat(path, q).toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            JsonObject out = new JsonObject();
            try {
                Object data;
                synchronized (this) {
                    data = route(method, path, q, new String(body, StandardCharsets.UTF_8),
                            session(ex.getRequestHeaders().getFirst("Authorization")), base);
                }
                out.addProperty("code", 0);
                out.add("data", data instanceof JsonElement ? (JsonElement) data : gson.toJsonTree(data));
            } catch (Fail f) {
                out.addProperty("code", f.code);
                out.addProperty("msg", f.getMessage());
            }
            send(ex, 200, "application/json", out.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    Object route(String m, String path, Map<String, String> q, String body, Session s, String base) {
        String[] p = path.split("/");
        boolean get = "GET".equals(m), post = "POST".equals(m);
        if (post && path.equals("auth/code")) return sendCode(gson.fromJson(body, MessageRoute.class));
        if (post && path.equals("auth/login")) return login(gson.fromJson(body, AuthRequest.class));
        if (get && path.equals("countries")) return countries();
        if (get && path.equals("version")) return version == null ? null : versionWithUrl(base);
        if (s == null) throw new Fail(-2, "not signed in");
        User me = user(s.uid);
        Dev dev = me.devices.get(s.deviceId);
        if (dev != null) dev.lastSeen = System.currentTimeMillis();
        if (post && path.equals("report")) return report(me, dev, gson.fromJson(body, JsonObject.class));
        if (post && path.equals("user/profile")) return saveProfile(s.uid, gson.fromJson(body, UserProfile.class));
        if (get && path.equals("user/vip")) return withDevices(orSelf(q.get("uid"), s));
        if (post && path.equals("orders")) return createOrder(s.uid, gson.fromJson(body, OrderRequest.class));
        if (post && path.equals("children")) {
            ChildInfo child = gson.fromJson(body, ChildInfo.class);
            if (child.childId == null) throw new Fail(-5, "childId missing");
            me.children.put(child.childId, child);
            return child;
        }
        if (get && path.equals("children")) return new ArrayList<>(me.children.values());
        if (post && path.equals("device/config")) {
            DeviceScheduleConfig c = gson.fromJson(body, DeviceScheduleConfig.class);
            String to = orSelf(c.to, s);
            if (!canSee(s.uid, to)) throw new Fail(-6, "not allowed");
            user(to).config = c;
            me.lastSaved = c;
            return c;
        }
        if (get && path.equals("device/config/default")) return defaultLock(me);
        if (post && path.equals("care")) return addCare(s.uid, gson.fromJson(body, CareRelation.class));
        if ("DELETE".equals(m) && p.length == 2 && p[0].equals("care")) return endCare(s.uid, p[1], false);
        if (post && path.equals("care/end")) return endCare(s.uid, q.get("uid"), true);
        if (post && path.equals("care/top")) {
            CareRelation body1 = gson.fromJson(body, CareRelation.class);
            Care c = care(s.uid, body1.user_id);
            if (c == null) throw new Fail(-3, "no such care relation");
            c.rel.set_top = body1.set_top;
            return c.rel;
        }
        if (post && path.equals("groups")) return createGroup(s.uid, gson.fromJson(body, GroupInfo.class));
        if (get && path.equals("groups")) return groupsOf(s.uid);
        if (post && path.equals("groups/join")) return joinGroup(s.uid, q.get("key"));
        if (p.length == 3 && p[0].equals("groups") && p[2].equals("code")) {
            return careCode(s.uid, p[1], post ? gson.fromJson(body, CareSettings.class) : null);
        }
        if (get && path.equals("dashboard")) return dashboard(s.uid, num(q.get("type")));
        if (get && path.equals("devices")) return devices(s.uid, num(q.get("type")));
        if (get && path.equals("sites")) return sitesOf(s.uid, orSelf(q.get("uid"), s));
        if (post && path.equals("sites")) return saveSite(s.uid, gson.fromJson(body, Device.class));
        if ("DELETE".equals(m) && p.length == 2 && p[0].equals("sites")) {
            Device d = sites.get(Long.parseLong(p[1]));
            if (d == null) throw new Fail(-3, "no such site");
            if (!canSee(s.uid, d.uid)) throw new Fail(-6, "not allowed");
            return sites.remove(d.id);
        }
        if (get && path.equals("area")) {
            String uid = orSelf(q.get("uid"), s);
            if (!canSee(s.uid, uid)) throw new Fail(-6, "not allowed");
            SiteRecord area = areas.get(uid);
            if (area == null) {
                area = new SiteRecord(); // id 0: none saved yet
                area.careid = uid;
            }
            return area;
        }
        if (post && path.equals("area")) {
            SiteRecord area = gson.fromJson(body, SiteRecord.class);
            area.careid = orSelf(area.careid, s);
            if (!canSee(s.uid, area.careid)) throw new Fail(-6, "not allowed");
            if (area.id == 0) area.id = ++seq;
            areas.put(area.careid, area);
            return area;
        }
        if (get && path.equals("calendars")) return calendarCache(s.uid);
        if (get && path.equals("calendars/events")) {
            return events(s.uid, q.get("care"), Long.parseLong(q.get("start")), Long.parseLong(q.get("end")));
        }
        if (post && path.equals("calendars")) {
            CalendarEvent e = gson.fromJson(body, CalendarEvent.class);
            e.id = ++seq;
            calendars.put(e.id, e);
            calendarOwners.put(e.id, s.uid);
            return e;
        }
        if ("PUT".equals(m) && p.length == 2 && p[0].equals("calendars")) {
            long id = Long.parseLong(p[1]);
            if (!calendars.containsKey(id) || !calendarVisible(s.uid, calendars.get(id))) {
                throw new Fail(-3, "no such event");
            }
            CalendarEvent e = gson.fromJson(body, CalendarEvent.class);
            e.id = id;
            calendars.put(id, e);
            return e;
        }
        if (get && path.equals("moments")) return moments(s.uid);
        if (post && path.equals("moments")) {
            Post post1 = gson.fromJson(body, Post.class);
            post1.id = "p" + (++seq);
            post1.poster = s.uid;
            if (post1.since == 0) post1.since = System.currentTimeMillis();
            posts.add(post1);
            return post1;
        }
        if (get && path.equals("notes")) {
            PagedList page = new PagedList();
            for (Post post1 : posts) {
                if (s.uid.equals(post1.poster)) page.data.add(0, post1);
            }
            page.size = page.data.size();
            return page;
        }
        if (get && path.equals("reports/course")) return courseReports(s.uid);
        if (post && path.equals("reports/course")) return courseReport(s.uid, gson.fromJson(body, CalendarInfo.class));
        if (get && path.equals("notices")) return notices(s.uid, Boolean.parseBoolean(q.get("all")), num(q.get("since")));
        if (get && path.equals("gifs")) {
            JsonObject urls = new JsonObject();
            JsonArray list = new JsonArray();
            for (Map.Entry<String, byte[]> f : files.entrySet()) {
                if (startsWith(f.getValue(), "GIF8")) list.add(base + "files/" + f.getKey());
            }
            urls.addProperty("code", 0);
            urls.add("urls", list);
            return urls;
        }
        if (get && path.equals("traces")) {
            String uid = orSelf(q.get("uid"), s);
            if (!canSee(s.uid, uid)) throw new Fail(-6, "not allowed");
            return traces(user(uid), (int) num(q.get("next")), (int) num(q.get("maxdays")), q.get("tz"));
        }
        if (get && path.equals("traces/sites")) return visitedSites(s.uid, (int) num(q.get("days")));
        if (get && path.equals("upload/token")) return uploadToken(s.uid, num(q.get("size")), q.get("etag"), base);
        throw new Fail(-5, "no such call: " + m + " " + path);
    }

    // ---- sign-in

    Object sendCode(MessageRoute route) {
        if (route == null || route.to == null || route.to.isEmpty()) throw new Fail(-5, "no phone number");
        String code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
        long expiry = System.currentTimeMillis() + CODE_TTL;
        verifyCodes.put(route.to, new String[]{code, String.valueOf(expiry)});
        System.out.println("[stand-in backend] verify code for " + route.to + ": " + code);
        ResponseStatus status = new ResponseStatus();
        status.id = route.to;
        status.timestamp = expiry;
        return status;
    }

    AuthToken login(AuthRequest r) {
        if (r == null || r.code == null || r.code.isEmpty()) throw new Fail(-4, "no account");
        if (r.type == 4 || r.type == 16) { // a code sent to a phone, or to an email address
            String[] pending = verifyCodes.get(r.code);
            if (pending == null || !pending[0].equals(r.vrc) || Long.parseLong(pending[1]) < System.currentTimeMillis()) {
                throw new Fail(-4, "wrong verify code");
            }
            verifyCodes.remove(r.code);
        } else if (r.type != 8) {
            throw new Fail(-5, "unknown login type " + r.type);
        }
        String uid = logins.get(r.type + ":" + r.code);
        if (uid == null) {
            // first sign-in creates the user
            uid = "u" + (++seq);
            User u = new User();
            u.profile = new UserProfile(uid);
            u.profile.name = r.type != 8 ? r.code : null;
            users.put(uid, u);
            logins.put(r.type + ":" + r.code, uid);
        }
        User u = users.get(uid);
        String deviceId = r.password == null ? "" : r.password;
        Dev dev = u.devices.get(deviceId);
        if (dev == null) {
            dev = new Dev();
            dev.id = deviceId;
            u.devices.put(deviceId, dev);
        }
        dev.name = r.name;
        dev.lastSeen = System.currentTimeMillis();
        AuthToken token = new AuthToken();
        token.userId = uid;
        token.access_key = randomHex(16);
        token.refresh_key = randomHex(16);
        token.expires_in = 30 * DAY / 1000;
        token.update_time = System.currentTimeMillis();
        Session session = new Session();
        session.uid = uid;
        session.deviceId = deviceId;
        sessions.put(token.access_key, session);
        return token;
    }

    final Map<String, String> wechatTokens = new HashMap<>(); // WeChat access token -> openid
    final List<String> wechatCodes = new ArrayList<>();       // codes already exchanged

    /**
     * WeChat's sign-in: a code, used once, stands for the WeChat user whose openid derives from it;
     * the access token given for it then reads that user's info. Errors come as WeChat's errcode.
     */
    synchronized JsonObject wechat(String path, Map<String, String> q) {
        JsonObject out = new JsonObject();
        // Only code is read from the query here. The access_token call ignores appid, secret and
        // grant_type, while WeChat rejects a request whose appid or secret is wrong.
        String code = q.get("code"), openid = wechatTokens.get(q.get("access_token"));
        // This stub accepts any code string it has not seen before, and a code never expires here.
        // WeChat accepts only codes it issued itself, and an unused code lapses five minutes after
        // it is given.
        if (path.equals("sns/oauth2/access_token") && code != null && !code.isEmpty() && !wechatCodes.contains(code)) {
            wechatCodes.add(code);
            openid = "o" + md5(code).substring(0, 16);
            String token = randomHex(16);
            wechatTokens.put(token, openid);
            // This answer carries only access_token, expires_in and openid, while WeChat's also
            // carries refresh_token and scope. The token kept in wechatTokens never lapses here,
            // although expires_in announces 7200 seconds.
            out.addProperty("access_token", token);
            out.addProperty("expires_in", 7200);
            out.addProperty("openid", openid);
        } else if (path.equals("sns/userinfo") && openid != null && openid.equals(q.get("openid"))) {
            out.addProperty("openid", openid);
            out.addProperty("nickname", "WeChat " + openid.substring(1, 7));
            out.addProperty("unionid", "u" + openid.substring(1));
        } else {
            out.addProperty("errcode", path.endsWith("access_token") ? 40029 : 40014);
            out.addProperty("errmsg", path.endsWith("access_token") ? "invalid code" : "invalid access_token");
        }
        return out;
    }

    List<CountryCode> countries() {
        List<CountryCode> list = new ArrayList<>();
        for (int i = 0; i < ZONES.length; i += 2) {
            Locale country = new Locale("", ZONES[i]);
            CountryCode c = new CountryCode();
            c.code = ZONES[i];
            c.nameEN = country.getDisplayCountry(Locale.ENGLISH);
            c.nameCN = country.getDisplayCountry(Locale.SIMPLIFIED_CHINESE);
            c.phoneZone = Integer.parseInt(ZONES[i + 1]);
            list.add(c);
        }
        return list;
    }

    // ---- profiles, orders

    UserProfile saveProfile(String caller, UserProfile in) {
        String uid = in.uid == null ? caller : in.uid;
        if (!canSee(caller, uid)) throw new Fail(-6, "not allowed");
        UserProfile p = user(uid).profile;
        p.sg = in.sg;
        p.firstName = in.firstName;
        p.lastName = in.lastName;
        p.name = in.name;
        p.avatar = in.avatar;
        p.birthday = in.birthday;
        p.gender = in.gender;
        p.type = in.type;
        p.flag = in.flag;
        p.thumbs.clear();
        if (in.thumbs != null) p.thumbs.addAll(in.thumbs);
        p.version++;
        return withDevices(uid);
    }

    UserProfile withDevices(String uid) {
        User u = user(uid);
        u.profile.devices.clear();
        for (Dev d : u.devices.values()) u.profile.devices.add(deviceInfo(uid, d));
        return u.profile;
    }

    PayRequest createOrder(String caller, OrderRequest o) {
        int months = o.duration;
        double price = months == 12 ? 200 : 20.0 * months;
        if (months <= 0 || o.fee != price) throw new Fail(-5, "price of " + months + " months is " + price);
        Order order = new Order();
        order.uid = o.uid == null ? caller : o.uid;
        user(order.uid);
        order.months = months;
        order.prepayId = "wx" + randomHex(12);
        orders.put("o" + (++seq), order);
        PayRequest pay = new PayRequest();
        pay.appId = "YOUR_WECHAT_APP_ID";
        pay.partnerId = "stand-in";
        pay.prepayId = order.prepayId;
        pay.details = "Sign=WXPay";
        pay.nonceStr = randomHex(8);
        pay.timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
        pay.signType = "MD5";
        // Here paySign is the MD5 of the bare values joined in this order. WeChat Pay's app
        // signature is an uppercase MD5 over key=value pairs sorted by key, joined by & and
        // followed by the merchant's API key, so the two signs differ. The prepay id is also made
        // up here rather than taken from WeChat's unified order call.
        pay.paySign = md5(pay.appId + pay.nonceStr + pay.details + pay.partnerId + pay.prepayId + pay.timeStamp);
        notice(order.uid, "Order", months + " months VIP, " + price + " " + o.currency + ", unpaid");
        return pay;
    }

    TimeRange defaultLock(User me) {
        TimeRange range = new TimeRange();
        String[] window = {"0", "09:00", "18:00"}; // until the user saves a schedule
        if (me.lastSaved != null && me.lastSaved.periods != null && !me.lastSaved.periods.isEmpty()) {
            window = me.lastSaved.periods.get(0).split("-");
        }
        range.start = window[1];
        range.end = window[2];
        return range;
    }

    // ---- care relations and groups

    Care care(String carer, String uid) {
        for (Care c : cares.values()) {
            if (c.carer.equals(carer) && c.rel.user_id.equals(uid)) return c;
        }
        return null;
    }

    CareRelation addCare(String caller, CareRelation in) {
        if (in.user_id == null || !users.containsKey(in.user_id)) throw new Fail(-3, "no such user");
        if (in.user_id.equals(caller)) throw new Fail(-5, "cannot care for oneself");
        if (care(caller, in.user_id) != null) {
            CareRelation exists = new CareRelation(in.user_id, care(caller, in.user_id).rel.group_id);
            exists.code = 15;
            return exists;
        }
        GroupInfo group = in.group_id == null ? null : groups.get(in.group_id);
        if (group == null || group.indexOfMember(caller) < 0) group = familyGroup(caller);
        return startCare(caller, in.user_id, group, in.allow_lbs);
    }

    CareRelation startCare(String carer, String uid, GroupInfo group, boolean allowLbs) {
        if (group.indexOfMember(uid) < 0) group.members.add(member(uid, 9));
        Care c = new Care();
        c.carer = carer;
        c.rel = new CareRelation(uid, group.id);
        c.rel.care_id = "c" + (++seq);
        c.rel.since = System.currentTimeMillis();
        c.rel.allow_lbs = allowLbs;
        c.rel.name = user(uid).profile.name;
        cares.put(c.rel.care_id, c);
        notice(uid, "Care", name(carer) + " now cares for you");
        return c.rel;
    }

    GroupInfo familyGroup(String uid) {
        for (GroupInfo g : groups.values()) {
            int i = g.indexOfMember(uid);
            if ("#family_group#".equals(g.desc) && i >= 0 && g.members.get(i).isAdmin()) return g;
        }
        GroupInfo g = new GroupInfo("family");
        g.desc = "#family_group#";
        return createGroup(uid, g);
    }

    Object endCare(String caller, String uid, boolean bothWays) {
        boolean found = false;
        for (Iterator<Care> it = cares.values().iterator(); it.hasNext(); ) {
            Care c = it.next();
            if (c.carer.equals(caller) && c.rel.user_id.equals(uid)
                    || bothWays && c.carer.equals(uid) && c.rel.user_id.equals(caller)) {
                it.remove();
                found = true;
                GroupInfo g = groups.get(c.rel.group_id);
                int i = g == null ? -1 : g.indexOfMember(c.rel.user_id);
                if (i >= 0 && g.members.get(i).role == 9) g.members.remove(i);
            }
        }
        if (!found) throw new Fail(-3, "no such care relation");
        return new JsonObject();
    }

    GroupInfo createGroup(String caller, GroupInfo in) {
        if (in.name == null || in.name.trim().isEmpty()) throw new Fail(-5, "group name missing");
        GroupInfo g = new GroupInfo(in.name, "g" + (++seq));
        g.desc = in.desc;
        g.members.add(member(caller, 1));
        groups.put(g.id, g);
        return g;
    }

    GroupList groupsOf(String caller) {
        GroupList list = new GroupList();
        list.groups = new ArrayList<>();
        for (GroupInfo g : groups.values()) {
            if (g.indexOfMember(caller) >= 0) list.groups.add(g);
        }
        return list;
    }

    GroupInfo joinGroup(String caller, String code) {
        Key key = code == null ? null : keys.get(code.trim());
        if (key == null || !groups.containsKey(key.groupId)) throw new Fail(-4, "no such join key");
        if (key.expiry < System.currentTimeMillis()) throw new Fail(-8, "join key expired");
        GroupInfo g = groups.get(key.groupId);
        if (g.indexOfMember(caller) < 0) {
            for (GroupMember m : g.members) notice(m.uid, g.name, name(caller) + " joined " + g.name);
            if (key.autoCare) {
                // a care code: the group's admins care for whoever joins with it
                for (GroupMember m : new ArrayList<>(g.members)) {
                    if (m.isAdmin() && care(m.uid, caller) == null) startCare(m.uid, caller, g, true);
                }
            } else {
                g.members.add(member(caller, 2));
            }
        }
        return g;
    }

    ResponseStatus careCode(String caller, String groupId, CareSettings settings) {
        GroupInfo g = groups.get(groupId);
        if (g == null) throw new Fail(-3, "no such group");
        if (g.indexOfMember(caller) < 0) throw new Fail(-6, "not a member");
        Key key = null;
        if (settings == null) {
            // the group's current key, or a new one
            for (Key k : keys.values()) {
                if (k.groupId.equals(groupId) && k.expiry > System.currentTimeMillis()) key = k;
            }
        }
        if (key == null) {
            key = new Key();
            do {
                key.code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
            } while (keys.containsKey(key.code));
            key.groupId = groupId;
            key.expiry = System.currentTimeMillis() + KEY_TTL;
            key.autoCare = settings != null && settings.auto_care;
            keys.put(key.code, key);
        }
        ResponseStatus status = new ResponseStatus();
        status.id = groupId;
        status.code = key.code;
        status.timestamp = key.expiry;
        status.desc = g.name;
        return status;
    }

    GroupMember member(String uid, int role) {
        GroupMember m = new GroupMember(uid, role);
        m.name = name(uid);
        return m;
    }

    // ---- who sees whom

    /** listType 0: the users the caller cares for; 1: the other members of the caller's groups. */
    List<String> listed(String caller, long listType) {
        List<String> uids = new ArrayList<>();
        if (listType == 0) {
            for (Care c : cares.values()) {
                if (c.carer.equals(caller) && !uids.contains(c.rel.user_id)) uids.add(c.rel.user_id);
            }
        } else {
            for (GroupInfo g : groups.values()) {
                if (g.indexOfMember(caller) < 0) continue;
                for (GroupMember m : g.members) {
                    if (!m.uid.equals(caller) && !uids.contains(m.uid)) uids.add(m.uid);
                }
            }
        }
        return uids;
    }

    boolean canSee(String caller, String uid) {
        return caller.equals(uid) || listed(caller, 0).contains(uid) || listed(caller, 1).contains(uid);
    }

    String orSelf(String uid, Session s) {
        return uid == null || uid.isEmpty() ? s.uid : uid;
    }

    // ---- dashboard, devices, sites

    Object report(User me, Dev dev, JsonObject r) {
        if (dev == null) throw new Fail(-3, "no device");
        if (r.has("battery")) dev.battery = r.get("battery").getAsInt();
        if (r.has("network")) dev.network = r.get("network").getAsInt();
        if (r.has("lat") && r.has("lnt")) {
            AddressInfo point = new AddressInfo();
            point.latitude = r.get("lat").getAsDouble();
            point.longitude = r.get("lnt").getAsDouble();
            point.time = r.has("time") ? r.get("time").getAsLong() : System.currentTimeMillis();
            point.site = r.has("site") ? r.get("site").getAsString() : null;
            point.city = r.has("city") ? r.get("city").getAsString() : null;
            point.type = 0;
            me.points.add(point);
            Collections.sort(me.points, (a, b) -> Long.compare(a.time, b.time));
            if (dev.last == null || dev.last.time <= point.time) dev.last = point;
        }
        return new JsonObject();
    }

    boolean locked(User u) {
        DeviceScheduleConfig c = u.config;
        if (c == null || c.periods == null) return false;
        // periods are "DAY-HH:mm-HH:mm" in the config's zone; DAY 0 is every day, 1-7 Monday-Sunday
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        now.setTimeInMillis(System.currentTimeMillis() + c.timeZone * 3600000L);
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        int weekday = (now.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
        for (String period : c.periods) {
            String[] f = period.split("-");
            int day = Integer.parseInt(f[0]);
            if ((day == 0 || day == weekday) && minutes(f[1]) <= minute && minute < minutes(f[2])) return true;
        }
        return false;
    }

    Map<String, List<LockState>> dashboard(String caller, long listType) {
        Map<String, List<LockState>> map = new LinkedHashMap<>();
        for (String uid : listed(caller, listType)) {
            User u = user(uid);
            List<LockState> states = new ArrayList<>();
            for (Dev d : u.devices.values()) {
                LockState st = new LockState();
                st.id = d.id;
                st.name = d.name;
                st.online = System.currentTimeMillis() - d.lastSeen < ONLINE_WINDOW;
                st.locked = locked(u);
                st.lockPwd = u.config == null ? null : u.config.lockPassword;
                st.battery = d.battery;
                st.network = d.network;
                st.reason = !st.online && d.battery > 0 && d.battery <= 5 ? 2 : 0;
                states.add(st);
            }
            map.put(uid, states);
        }
        return map;
    }

    DeviceInfo deviceInfo(String uid, Dev d) {
        DeviceInfo info = new DeviceInfo();
        info.uid = uid;
        info.id = d.id;
        info.name = d.name;
        info.device = "android"; // every device signs in through this Android app
        info.updated = d.lastSeen;
        info.online = System.currentTimeMillis() - d.lastSeen < ONLINE_WINDOW;
        info.locked = locked(user(uid));
        if (d.last != null) {
            info.lat = d.last.latitude;
            info.lnt = d.last.longitude;
            info.ft = d.last.time;
            info.site = d.last.site;
            info.city = d.last.city;
            Device site = siteAt(uid, d.last);
            if (site != null) {
                info.areaid = site.id;
                info.addr = site.addr;
                info.alias = site.alias;
                info.rsite = site.rsite;
                info.p = site.p;
            }
        }
        return info;
    }

    List<DeviceInfo> devices(String caller, long listType) {
        List<DeviceInfo> list = new ArrayList<>();
        for (String uid : listed(caller, listType)) {
            for (Dev d : user(uid).devices.values()) list.add(deviceInfo(uid, d));
        }
        return list;
    }

    List<Device> sitesOf(String caller, String uid) {
        if (!canSee(caller, uid)) throw new Fail(-6, "not allowed");
        List<Device> list = new ArrayList<>();
        for (Device d : sites.values()) {
            if (uid.equals(d.uid)) list.add(d);
        }
        return list;
    }

    Device saveSite(String caller, Device d) {
        if (d.uid == null) d.uid = caller;
        if (!canSee(caller, d.uid)) throw new Fail(-6, "not allowed");
        if (d.id == 0) {
            d.id = ++seq;
            d.since = System.currentTimeMillis();
        } else if (!sites.containsKey(d.id)) {
            throw new Fail(-3, "no such site");
        }
        sites.put(d.id, d);
        return d;
    }

    /** The user's saved site holding a point (coordinates are longitude, latitude). */
    Device siteAt(String uid, GeoPoint point) {
        for (Device d : sites.values()) {
            if (uid.equals(d.uid) && d.coordinates != null && d.coordinates.length == 2
                    && meters(d.coordinates[1], d.coordinates[0], point.latitude, point.longitude)
                    <= Math.max(d.radius, STAY_METERS)) {
                return d;
            }
        }
        return null;
    }

    // ---- calendars, moments, notices

    boolean calendarVisible(String caller, CalendarEvent e) {
        GroupInfo g = e.group_id == null ? null : groups.get(e.group_id);
        return caller.equals(calendarOwners.get(e.id)) || e.users.contains(caller) || e.students.contains(caller)
                || g != null && g.indexOfMember(caller) >= 0;
    }

    CalendarCache calendarCache(String caller) {
        CalendarCache cache = new CalendarCache();
        for (CalendarEvent e : calendars.values()) {
            if (!calendarVisible(caller, e)) continue;
            cache.calendars.put(String.valueOf(e.id), e);
            List<String> uids = new ArrayList<>(e.users);
            uids.addAll(e.students);
            for (String uid : uids) {
                if (!cache.users.containsKey(uid)) cache.users.put(uid, new ArrayList<String>());
                cache.users.get(uid).add(String.valueOf(e.id));
            }
        }
        return cache;
    }

    List<CalendarEvent> events(String caller, String careId, long start, long end) {
        List<CalendarEvent> list = new ArrayList<>();
        for (CalendarEvent e : calendars.values()) {
            boolean concerns = careId == null || careId.isEmpty() || careId.equals(e.group_id)
                    || e.users.contains(careId) || e.students.contains(careId);
            boolean repeats = e.repeat != null && !"N".equals(e.repeat) && (e.finish == 0 || e.finish >= start);
            if (concerns && calendarVisible(caller, e) && e.start <= end && (e.end >= start || repeats)) list.add(e);
        }
        return list;
    }

    Map<String, List<Post>> moments(String caller) {
        List<String> uids = new ArrayList<>(listed(caller, 0));
        uids.addAll(listed(caller, 1));
        uids.add(caller);
        Map<String, List<Post>> map = new LinkedHashMap<>();
        for (int i = posts.size() - 1; i >= 0; i--) {
            Post post = posts.get(i);
            if (!uids.contains(post.poster)) continue;
            if (!map.containsKey(post.poster)) map.put(post.poster, new ArrayList<Post>());
            map.get(post.poster).add(post);
        }
        return map;
    }

    void notice(String to, String title, String content) {
        Notice n = new Notice();
        n.to = to;
        n.msg = new ChatMessage();
        n.msg.id = ++seq;
        n.msg.title = title;
        n.msg.content = content;
        n.msg.time = System.currentTimeMillis();
        notices.add(n);
    }

    /** all: also the notices sent to everyone. */
    MessageBatch notices(String caller, boolean all, long since) {
        MessageBatch batch = new MessageBatch();
        batch.lmTime = since;
        batch.deltaTime = NOTICE_POLL;
        for (Notice n : notices) {
            if (n.msg.time > since && (caller.equals(n.to) || all && n.to == null)) {
                batch.messages.add(n.msg);
                batch.lmTime = Math.max(batch.lmTime, n.msg.time);
            }
        }
        return batch;
    }

    // ---- online class reports

    /** A student's device reports how an online class (a calendar event it is a student of) went. */
    CalendarInfo courseReport(String caller, CalendarInfo r) {
        CalendarEvent e = r.cal_id == null || !r.cal_id.matches("\\d+") ? null : calendars.get(Long.parseLong(r.cal_id));
        if (e == null) throw new Fail(-3, "no such class");
        if (!e.students.contains(caller)) throw new Fail(-6, "not a student of the class");
        r.rid = "r" + (++seq);
        r.uid = caller;
        r.cal_title = e.title;
        r.cal_creator = name(calendarOwners.get(e.id));
        r.gen_time = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(new Date());
        courseReports.add(r);
        return r;
    }

    /** The reports of the users the caller cares for, newest first. */
    ReportResponse courseReports(String caller) {
        ReportResponse out = new ReportResponse();
        out.data = new ArrayList<>();
        for (String uid : listed(caller, 0)) {
            UserReport user = new UserReport();
            user.uid = uid;
            user.reports = new ArrayList<>();
            for (CalendarInfo r : courseReports) {
                if (uid.equals(r.uid)) user.reports.add(0, r);
            }
            out.data.add(user);
        }
        return out;
    }

    // ---- traces

    /**
     * One day with traces per page, from day `next` back from today in the caller's zone (days
     * without traces are passed over), newest segment first.
     */
    Schedule traces(User u, int next, int maxDays, String tz) {
        Schedule schedule = new Schedule();
        schedule.next = next;
        schedule.maxdays = Math.max(0, maxDays);
        Calendar day = Calendar.getInstance(tz == null ? TimeZone.getDefault() : TimeZone.getTimeZone(tz));
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        day.add(Calendar.DAY_OF_MONTH, -next);
        while (schedule.data.isEmpty() && schedule.maxdays > 0) {
            List<TrackSegment> segments = segments(u.points, day.getTimeInMillis(), day.getTimeInMillis() + DAY);
            Collections.reverse(segments);
            schedule.data.addAll(segments);
            schedule.next++;
            schedule.maxdays--;
            day.add(Calendar.DAY_OF_MONTH, -1);
        }
        return schedule;
    }

    /**
     * Runs of points each within STAY_METERS of the run's first point: a run of several is a stay
     * (type 1); lone points next to each other join into a route (type 0), or stay a point (type 2).
     */
    List<TrackSegment> segments(List<AddressInfo> points, long from, long to) {
        List<TrackSegment> out = new ArrayList<>();
        List<AddressInfo> run = new ArrayList<>();
        for (AddressInfo p : points) {
            if (p.time < from || p.time >= to) continue;
            if (!run.isEmpty() && meters(run.get(0).latitude, run.get(0).longitude, p.latitude, p.longitude) > STAY_METERS) {
                addRun(out, run);
                run = new ArrayList<>();
            }
            run.add(p);
        }
        if (!run.isEmpty()) addRun(out, run);
        return out;
    }

    void addRun(List<TrackSegment> out, List<AddressInfo> run) {
        TrackSegment last = out.isEmpty() ? null : out.get(out.size() - 1);
        TrackSegment seg;
        if (run.size() == 1 && last != null && last.type != 1) {
            seg = last; // a lone point continues the route
            seg.type = 0;
        } else {
            seg = new TrackSegment();
            seg.type = run.size() > 1 ? 1 : 2;
            seg.startTime = run.get(0).time;
            seg.startAddr = run.get(0).site;
            out.add(seg);
        }
        seg.data.addAll(run);
        AddressInfo end = run.get(run.size() - 1);
        seg.endTime = end.time;
        seg.endAddr = end.site;
        seg.elapsed = seg.endTime - seg.startTime;
    }

    List<SiteRange> visitedSites(String uid, int days) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT);
        long now = System.currentTimeMillis();
        List<SiteRange> list = new ArrayList<>();
        for (TrackSegment seg : segments(user(uid).points, now - days * DAY, now + 1)) {
            if (seg.type != 1) continue;
            SiteRange range = new SiteRange();
            Device site = siteAt(uid, seg.data.get(0));
            range.site = site != null && site.alias != null ? site.alias : seg.startAddr;
            range.start = format.format(new Date(seg.startTime));
            range.end = format.format(new Date(seg.endTime));
            list.add(0, range);
        }
        return list;
    }

    // ---- versions and files

    AppVersion versionWithUrl(String base) {
        AppVersion v = new AppVersion();
        v.code = version.code;
        v.name = version.name;
        v.desc = version.desc;
        v.auto = version.auto;
        v.url = base + version.url;
        return v;
    }

    /** TokenResponse's keys: a stored file answers with its url, a new one gets an upload token. */
    JsonObject uploadToken(String caller, long size, String etag, String base) {
        JsonObject out = new JsonObject();
        long now = System.currentTimeMillis();
        if (etag != null && files.containsKey(etag)) {
            out.addProperty("url", base + "files/" + etag);
            if (isImage(files.get(etag))) out.addProperty("imgu", base + "files/" + etag);
            out.addProperty("ep@", now + 365 * DAY);
        } else if (size > UPLOAD_LIMIT) {
            out.addProperty("errorCode", 20);
            out.addProperty("errorMsg", "file too large");
        } else {
            // the Qiniu form the SDK accepts: ACCESS_KEY:SIGN:base64url(put policy with scope and deadline)
            String policy = "{\"scope\":\"kuaibao\",\"deadline\":" + (now + 60 * MINUTE) / 1000 + "}";
            String token = caller + ":" + randomHex(16) + ":" + java.util.Base64.getUrlEncoder().encodeToString(policy.getBytes(StandardCharsets.UTF_8));
            uploadTokens.put(token, now + 60 * MINUTE);
            out.addProperty("token", token);
            out.addProperty("ep@", now + 60 * MINUTE);
        }
        return out;
    }

    /** A Qiniu-style form upload: multipart fields token, key, file; answers u, imgu, k. */
    void formUpload(HttpExchange ex, byte[] body, String base) throws IOException {
        Map<String, byte[]> parts = multipart(ex.getRequestHeaders().getFirst("Content-Type"), body);
        String token = parts.containsKey("token") ? new String(parts.get("token"), StandardCharsets.UTF_8) : "";
        byte[] data = parts.get("file");
        JsonObject out = new JsonObject();
        int status = 200;
        synchronized (this) {
            // Qiniu verifies the token's signature and the policy's scope and deadline. This stub
            // only looks up the whole token string in uploadTokens and compares the expiry stored
            // there, so the deadline written inside the policy is never read.
            Long expiry = uploadTokens.get(token);
            if (expiry == null || expiry < System.currentTimeMillis() || data == null) {
                status = 401;
                out.addProperty("error", data == null ? "file missing" : "bad token");
            } else {
                // When the form has no key field, Qiniu names the file by its content hash, unless
                // the policy sets saveKey. This stub draws a random name instead, so the same file
                // uploaded twice is stored twice under different keys.
                String key = parts.containsKey("key") ? new String(parts.get("key"), StandardCharsets.UTF_8) : randomHex(14);
                files.put(key, data);
                // By default Qiniu answers with hash and key, and with other fields only through
                // the policy's returnBody. This stub always answers u, imgu (for GIF, PNG or JPEG
                // data) and k, and never hash.
                out.addProperty("u", base + "files/" + key);
                if (isImage(data)) out.addProperty("imgu", base + "files/" + key);
                out.addProperty("k", key);
            }
        }
        ex.getResponseHeaders().set("X-Reqid", randomHex(8));
        send(ex, status, "application/json", out.toString().getBytes(StandardCharsets.UTF_8));
    }

    void serveFile(HttpExchange ex, String path) throws IOException {
        byte[] data;
        synchronized (this) {
            if (path.startsWith("apk/")) {
                data = apk != null && path.equals("apk/" + apk.getName()) ? Files.readAllBytes(apk.toPath()) : null;
            } else {
                data = files.get(path.substring("files/".length()));
            }
        }
        if (data == null) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String range = ex.getRequestHeaders().getFirst("Range");
        String type = path.startsWith("apk/") ? "application/vnd.android.package-archive" : "application/octet-stream";
        if (range != null && range.startsWith("bytes=")) {
            String[] r = range.substring(6).split("-", -1);
            int from = Integer.parseInt(r[0].trim());
            int to = r[1].trim().isEmpty() ? data.length - 1 : Math.min(Integer.parseInt(r[1].trim()), data.length - 1);
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
            send(ex, 206, type, Arrays.copyOfRange(data, from, to + 1));
        } else {
            send(ex, 200, type, data);
        }
    }

    // ---- helpers

    Session session(String key) {
        return key == null ? null : sessions.get(key);
    }

    User user(String uid) {
        User u = uid == null ? null : users.get(uid);
        if (u == null) throw new Fail(-3, "no such user " + uid);
        return u;
    }

    String name(String uid) {
        User u = users.get(uid);
        return u == null || u.profile.name == null ? uid : u.profile.name;
    }

    static long num(String s) {
        return s == null || s.isEmpty() ? 0 : Long.parseLong(s);
    }

    static int minutes(String hhmm) {
        String[] f = hhmm.split(":");
        return Integer.parseInt(f[0]) * 60 + Integer.parseInt(f[1]);
    }

    static double meters(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static boolean startsWith(byte[] data, String magic) {
        byte[] m = magic.getBytes(StandardCharsets.ISO_8859_1);
        return data.length >= m.length && Arrays.equals(Arrays.copyOf(data, m.length), m);
    }

    static boolean isImage(byte[] d) {
        return startsWith(d, "GIF8") || startsWith(d, "\u0089PNG") || startsWith(d, "\u00ff\u00d8\u00ff");
    }

    String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02X", x));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static Map<String, String> query(String raw) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) map.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
        return map;
    }

    static Map<String, byte[]> multipart(String contentType, byte[] body) {
        Map<String, byte[]> parts = new HashMap<>();
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) return parts;
        byte[] boundary = ("--" + contentType.substring(b + 9).replace("\"", "").split(";")[0].trim())
                .getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, boundary, 0);
        while (pos >= 0) {
            int start = pos + boundary.length + 2; // past the boundary and CRLF
            int next = indexOf(body, boundary, start);
            if (next < 0) break;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            int n = headers.indexOf("name=\"");
            if (n >= 0) {
                String name = headers.substring(n + 6, headers.indexOf('"', n + 6));
                parts.put(name, Arrays.copyOfRange(body, headerEnd + 4, next - 2));
            }
            pos = next;
        }
        return parts;
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        OutputStream out = ex.getResponseBody();
        out.write(data);
        out.close();
    }
}
