// Stand-in for the app's servers: group chat, red packets (in chats and on the map), wallet,
// VIP / data package / recharge orders and their payment, and the websocket server (port 8190).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import stubserver.StubServer.Fail;
import stubserver.StubServer.Req;

final class Chat {

    static final String MAP_PACKETS = "/client/imserver/redPacket";
    /** A red packet can be grabbed for a day; what is left then goes back to the sender's wallet. */
    static final long PACKET_VALID_MS = 24L * 3600 * 1000;
    static final String WX_APP_ID = "YOUR_WX_APP_ID", WX_MCH_ID = "1900000000", ALI_APP_ID = "2021000000000000";
    /** VIP packages: {id, type (1 yearly, 2 monthly), months, price, originalPrice, recommend}. */
    static final double[][] VIP = {{1, 1, 12, 198, 298, 1}, {2, 2, 1, 25, 30, 0}};
    /** Data packages: {id, sizeMB, months, price, originalPrice, recommend}. */
    static final double[][] DATA = {{1, 10240, 1, 10, 15, 1}, {2, 51200, 1, 40, 60, 0}, {3, 102400, 12, 300, 480, 0}};

    private Chat() {
    }

    static void routes(StubServer s) {
        State st = s.st;
        final String signKey = st.hex(16);
        // ---- chat ----
        s.on("chat/pageVoByChatId", r -> {
            State.User u = r.user();
            State.Team t = Groups.chatTeam(st, r);
            expire(st);
            List<State.Msg> all = new ArrayList<>();
            for (State.Msg m : st.msgs.values()) if (m.teamId == t.id) all.add(m);
            Collections.reverse(all);
            State.Member me = st.member(t.id, u.id);
            if (!all.isEmpty()) me.lastRead = Math.max(me.lastRead, all.get(0).id);
            List<Object> l = new ArrayList<>();
            for (State.Msg m : all) l.add(msgView(st, m, u.id));
            return State.page(l, r.num("page", 0), r.num("size", 20));
        });
        s.on("chat/insertTxt", r -> {
            State.User u = r.user();
            State.Team t = Groups.chatTeam(st, r);
            return post(s, t, u, "text", r.need("content"), 0, 0);
        });
        s.on("chat/insertFile", r -> {
            State.User u = r.user();
            State.Team t = Groups.chatTeam(st, r);
            String type = r.need("type");
            if (r.files.isEmpty()) throw new Fail(400, "请选择文件");
            if (type.equals("voice")) return post(s, t, u, "voice", r.store(r.files.get(0)).url, r.num("voiceLength", 0), 0);
            if (!type.equals("image") && !type.equals("video")) throw new Fail(400, "参数 type 格式错误");
            JsonArray urls = new JsonArray();
            for (StubServer.Part p : r.files) urls.add(r.store(p).url);
            return post(s, t, u, type, urls.toString(), 0, 0);
        });
        s.on("chat/delete", r -> {
            State.User u = r.user();
            State.Team t = Groups.chatTeam(st, r);
            State.Msg m = st.msgs.get(r.id("id"));
            if (m == null || m.teamId != t.id) throw new Fail(404, "消息不存在");
            if (m.senderUid != u.id && !st.member(t.id, u.id).admin) throw new Fail(403, "只能删除自己的消息");
            st.msgs.remove(m.id);
            return "";
        });
        s.on("chat/quit", r -> {
            State.User u = r.user();
            State.Team t = Groups.chatTeam(st, r);
            State.Member me = st.member(t.id, u.id);
            for (State.Msg m : st.msgs.values()) if (m.teamId == t.id) me.lastRead = Math.max(me.lastRead, m.id);
            return "";
        });

        // ---- red packets ----
        s.on("redPacket/send", r -> {
            State.User u = r.user();
            State.Team t = Groups.chatTeam(st, r);
            State.Packet p = packet(st, r, u);
            p.chatId = t.chatId;
            return post(s, t, u, "redPacket", State.map("id", p.id, "num", p.num, "remark", p.remark, "amount", (double) p.amount), 0, p.id);
        });
        s.on("redPacket/sendToMap", r -> {
            State.User u = r.user();
            State.Packet p = packet(st, r, u);
            p.lat = Groups.dbl(r.s("lat"));
            p.lng = Groups.dbl(r.s("lng"));
            if (s.sockets != null) s.sockets.push(MAP_PACKETS, StubServer.GSON.toJson(mapView(p)));
            return "";
        });
        s.on("redPacket/getAllCanRush", r -> {
            State.User u = r.user();
            expire(st);
            List<State.Packet> all = new ArrayList<>(st.packets.values());
            Collections.reverse(all);
            List<Object> l = new ArrayList<>();
            for (State.Packet p : all) if (p.chatId == null && !p.left.isEmpty() && grab(p, u.id) == null) l.add(mapView(p));
            return l;
        });
        s.on("redPacket/rush", r -> {
            State.User u = r.user();
            State.Packet p = st.packets.get(r.id("redId"));
            if (p == null) throw new Fail(404, "红包不存在");
            if (p.chatId != null) Groups.memberTeam(st, r, st.teamByChat(p.chatId).id);
            if (grab(p, u.id) != null) throw new Fail(3002, "您已领取过该红包");
            expire(st);
            if (p.expired) throw new Fail(3004, "红包已过期");
            if (p.left.isEmpty()) return null;       // all taken
            State.Grab g = new State.Grab();
            g.id = st.next();
            g.uid = u.id;
            g.amount = p.left.remove(0);
            g.createdAt = System.currentTimeMillis();
            p.grabs.add(g);
            u.redPacket += g.amount;
            return grabView(st, p, g);
        });
        s.on("redPacket/getAllRecord", r -> {
            r.user();
            State.Packet p = st.packets.get(r.id("redPacketId"));
            if (p == null) throw new Fail(404, "红包不存在");
            if (p.chatId != null) Groups.memberTeam(st, r, st.teamByChat(p.chatId).id);
            List<Object> l = new ArrayList<>();
            for (State.Grab g : p.grabs) l.add(grabView(st, p, g));
            return l;
        });

        // ---- wallet, packages, orders, payment ----
        s.on("userWallet/walletInfo", r -> {
            State.User u = r.user();
            return State.map("balance", u.balance / 100.0, "redPacket", u.redPacket / 100.0);
        });
        s.on("vipPackage/findAll", r -> {
            List<Object> l = new ArrayList<>();
            for (double[] v : VIP) l.add(vipView(v, null));
            return l;
        });
        s.on("vipPackage/buyPackage", r -> {
            double[] v = find(VIP, r.id("id"));
            return vipView(v, order(st, r.user(), "vip", (long) v[0], cents(v[3])).tradeNo);
        });
        s.on("dataPackage/findAll", r -> {
            List<Object> l = new ArrayList<>();
            for (double[] d : DATA) l.add(dataView(st, d, null));
            return l;
        });
        s.on("dataPackage/buyPackage", r -> {
            double[] d = find(DATA, r.id("id"));
            return dataView(st, d, order(st, r.user(), "data", (long) d[0], cents(d[3])).tradeNo);
        });
        s.on("recharge/create", r -> {
            long amount;
            try {
                amount = new BigDecimal(r.need("money")).movePointRight(2).longValueExact();
            } catch (ArithmeticException | NumberFormatException e) {
                throw new Fail(400, "金额格式错误");
            }
            if (amount <= 0) throw new Fail(400, "请输入充值金额");
            State.Order o = order(st, r.user(), "recharge", 0, amount);
            return State.map("tradeNo", o.tradeNo, "price", amount / 100.0);
        });
        s.on("wxPay/appPayInfo", r -> {
            State.Order o = unpaid(st, r);
            if (o.prepayId == null) o.prepayId = "wx" + st.hex(14);
            Map<String, String> f = new TreeMap<>();
            f.put("appid", WX_APP_ID);
            f.put("partnerid", WX_MCH_ID);
            f.put("prepayid", o.prepayId);
            f.put("package", "Sign=WXPay");
            f.put("noncestr", st.hex(16));
            f.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
            String sign = sign(signKey, join(f, false));
            return State.map("appId", f.get("appid"), "partnerId", f.get("partnerid"), "prepayId", f.get("prepayid"),
                    "packageValue", f.get("package"), "nonceStr", f.get("noncestr"), "timeStamp", f.get("timestamp"), "sign", sign);
        });
        s.on("aliPay/appPayInfo", r -> {
            State.Order o = unpaid(st, r);
            Map<String, String> f = new TreeMap<>();
            f.put("app_id", ALI_APP_ID);
            f.put("biz_content", StubServer.GSON.toJson(State.map("out_trade_no", o.tradeNo,
                    "total_amount", new BigDecimal(o.amount).movePointLeft(2).toPlainString(), "subject", subject(o),
                    "product_code", "QUICK_MSECURITY_PAY")));
            f.put("charset", "utf-8");
            f.put("method", "alipay.trade.app.pay");
            f.put("sign_type", "HMAC-SHA256");
            f.put("timestamp", State.fmt(System.currentTimeMillis()));
            f.put("version", "1.0");
            return join(f, true) + "&sign=" + enc(sign(signKey, join(f, false)));
        });
        s.on("walletPay/balancePay", r -> {
            State.User u = r.user();
            if (Groups.blank(r.s("msgCode"))) throw new Fail(400, "请输入短信验证码");
            Accounts.checkCode(st, u.phone, Accounts.SMS_WALLET_PAY, r.s("msgCode"), false);
            List<State.Order> list = new ArrayList<>();
            long total = 0;
            for (String no : r.need("tradeNos").split(",")) {
                State.Order o = st.orders.get(no.trim());
                if (o == null || o.uid != u.id) throw new Fail(404, "订单不存在");
                if (o.paid) throw new Fail(3003, "订单已支付");
                if (o.kind.equals("recharge")) throw new Fail(400, "充值订单不能用余额支付");
                list.add(o);
                total += o.amount;
            }
            long fromRed = "5".equals(r.s("moneyType")) ? Math.min(u.redPacket, total * 8 / 10) : 0;
            if (u.balance < total - fromRed) throw new Fail(3001, "余额不足");
            Accounts.checkCode(st, u.phone, Accounts.SMS_WALLET_PAY, r.s("msgCode"), true);
            u.redPacket -= fromRed;
            u.balance -= total - fromRed;
            for (State.Order o : list) applyPaid(st, o);
            return "";
        });
    }

    // ---- chat helpers ----
    private static Map<String, Object> post(StubServer s, State.Team t, State.User u, String type, Object content, int voiceLength, long packetId) {
        State.Msg m = new State.Msg();
        m.id = s.st.next();
        m.teamId = t.id;
        m.chatId = t.chatId;
        m.senderUid = u.id;
        m.contentType = type;
        m.content = content instanceof String ? (String) content : StubServer.GSON.toJson(content);
        m.voiceLength = voiceLength;
        m.packetId = packetId;
        m.createdAt = System.currentTimeMillis();
        s.st.msgs.put(m.id, m);
        s.st.member(t.id, u.id).lastRead = m.id;
        if (s.sockets != null) s.sockets.push("/client/imserver/" + t.chatId, StubServer.GSON.toJson(msgView(s.st, m, -1)));
        return msgView(s.st, m, u.id);
    }

    static Map<String, Object> msgView(State st, State.Msg m, long viewer) {
        State.Packet p = st.packets.get(m.packetId);
        String status = p == null ? null : grab(p, viewer) != null ? "已领取" : p.expired ? "已过期" : p.left.isEmpty() ? "已领完" : "可领取";
        return State.map("id", m.id, "createDtm", State.fmt(m.createdAt), "chatId", m.chatId, "senderUid", m.senderUid,
                "type", m.type, "contentType", m.contentType, "content", m.content, "isRevoked", 0,
                "senderInfo", st.owner(m.senderUid, viewer), "voiceLength", m.voiceLength, "redPacketStatus", status,
                "remark", p == null ? null : p.remark);
    }

    // ---- red packet helpers ----
    /** Takes the money from the sender's wallet and splits it at random into num shares of at least 1 cent. */
    private static State.Packet packet(State st, Req r, State.User u) throws Fail {
        long amount;
        try {
            amount = new BigDecimal(r.need("amount")).longValueExact();   // whole cents only
        } catch (ArithmeticException | NumberFormatException e) {
            throw new Fail(400, "红包金额格式错误");
        }
        int num = r.num("num", 0);
        if (amount <= 0) throw new Fail(400, "请输入红包金额");
        if (num <= 0) throw new Fail(400, "请输入红包数量");
        if (amount < num) throw new Fail(400, "单个红包金额不能少于0.01元");
        if (u.balance + u.redPacket < amount) throw new Fail(3001, "余额不足，请先充值");
        long fromBalance = Math.min(u.balance, amount);
        u.balance -= fromBalance;
        u.redPacket -= amount - fromBalance;
        State.Packet p = new State.Packet();
        p.id = st.next();
        p.senderUid = u.id;
        p.amount = amount;
        p.num = num;
        p.remark = Groups.blank(r.s("remark")) ? "恭喜发财，大吉大利" : r.s("remark");
        p.createdAt = System.currentTimeMillis();
        long rest = amount;
        for (int i = num; i > 1; i--) {
            long max = Math.min(rest - (i - 1), 2 * rest / i);
            long share = 1 + (long) (st.random.nextDouble() * Math.max(0, max - 1));
            p.left.add(share);
            rest -= share;
        }
        p.left.add(rest);
        st.packets.put(p.id, p);
        return p;
    }

    /** Ends the packets past their day and refunds what is left in them. */
    static void expire(State st) {
        long now = System.currentTimeMillis();
        for (State.Packet p : st.packets.values()) {
            if (p.expired || now - p.createdAt < PACKET_VALID_MS) continue;
            p.expired = true;
            for (long share : p.left) st.users.get(p.senderUid).balance += share;
            p.left.clear();
        }
    }

    private static State.Grab grab(State.Packet p, long uid) {
        for (State.Grab g : p.grabs) if (g.uid == uid) return g;
        return null;
    }

    private static Map<String, Object> grabView(State st, State.Packet p, State.Grab g) {
        State.User u = st.users.get(g.uid);
        return State.map("id", p.id, "num", p.num, "remark", p.remark, "amount", (double) g.amount, "uid", g.uid,
                "nickName", u.nickname, "headImg", u.headImg, "createDtm", State.fmt(g.createdAt));
    }

    private static Map<String, Object> mapView(State.Packet p) {
        return State.map("id", p.id, "remark", p.remark, "lat", p.lat, "lng", p.lng);
    }

    // ---- order helpers ----
    private static long cents(double yuan) {
        return Math.round(yuan * 100);
    }

    private static double[] find(double[][] table, long id) throws Fail {
        for (double[] row : table) if ((long) row[0] == id) return row;
        throw new Fail(404, "套餐不存在");
    }

    private static Map<String, Object> vipView(double[] v, String tradeNo) {
        return State.map("id", (int) v[0], "type", (int) v[1], "price", v[3], "originalPrice", v[4], "recommend", v[5] == 1,
                "tradeNo", tradeNo);
    }

    private static Map<String, Object> dataView(State st, double[] d, String tradeNo) {
        return State.map("id", (int) d[0], "createDtm", State.fmt(st.since), "dataPackageName", ((int) d[1] / 1024) + "G空间",
                "price", d[3], "originalPrice", d[4], "packageSize", (int) d[1], "monthNum", (int) d[2], "packageRank", (int) d[0],
                "isRecommend", (int) d[5], "tradeNo", tradeNo);
    }

    private static State.Order order(State st, State.User u, String kind, long itemId, long amount) {
        State.Order o = new State.Order();
        o.tradeNo = new java.text.SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date()) + st.digits(6);
        o.uid = u.id;
        o.kind = kind;
        o.itemId = itemId;
        o.amount = amount;
        o.createdAt = System.currentTimeMillis();
        st.orders.put(o.tradeNo, o);
        return o;
    }

    private static State.Order unpaid(State st, Req r) throws Fail {
        State.User u = r.user();
        State.Order o = st.orders.get(r.need("tradeNo"));
        if (o == null || o.uid != u.id) throw new Fail(404, "订单不存在");
        if (o.paid) throw new Fail(3003, "订单已支付");
        return o;
    }

    private static String subject(State.Order o) {
        return o.kind.equals("vip") ? "会员套餐" : o.kind.equals("data") ? "空间套餐" : "钱包充值";
    }

    /** What a paid order gives: VIP time, storage, or wallet balance. */
    static void applyPaid(State st, State.Order o) {
        State.User u = st.users.get(o.uid);
        o.paid = true;
        Calendar c = Calendar.getInstance();
        if (o.kind.equals("vip")) {
            c.setTimeInMillis(Math.max(System.currentTimeMillis(), u.vipUntil));
            c.add(Calendar.MONTH, (int) find0(VIP, o.itemId)[2]);
            u.vipUntil = c.getTimeInMillis();
            u.everVip = true;
        } else if (o.kind.equals("data")) {
            double[] d = find0(DATA, o.itemId);
            c.add(Calendar.MONTH, (int) d[2]);
            u.dataPackages.add(new long[]{(long) d[1], c.getTimeInMillis()});
        } else {
            u.balance += o.amount;
        }
    }

    private static double[] find0(double[][] table, long id) {
        for (double[] row : table) if ((long) row[0] == id) return row;
        throw new IllegalStateException("no package " + id);
    }

    private static String join(Map<String, String> fields, boolean encode) {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, String> e : fields.entrySet()) {
            if (b.length() > 0) b.append('&');
            b.append(e.getKey()).append('=').append(encode ? enc(e.getValue()) : e.getValue());
        }
        return b.toString();
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String sign(String key, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder b = new StringBuilder();
            for (byte x : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02X", x));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- websockets ----
    /**
     * {@code /client/imserver/<chatId>}: new chat messages of that chat are pushed (the server sends only);
     * {@code /client/imserver/redPacket}: red packets dropped on the map are pushed;
     * {@code /client/mapServer/<chatId>}: each member sends its MapUser position and every frame sent back
     * holds all connected members' latest positions, comma-separated.
     */
    static final class Sockets extends WebSocketServer {
        private final StubServer server;
        private final Map<WebSocket, JsonObject> positions = new ConcurrentHashMap<>();
        private final CountDownLatch started = new CountDownLatch(1);
        private volatile Exception failure;

        Sockets(StubServer server, InetSocketAddress address) {
            super(address);
            this.server = server;
            setReuseAddr(true);
        }

        void startAndWait() throws Exception {
            start();
            if (!started.await(10, TimeUnit.SECONDS)) throw new IllegalStateException("websocket server did not start");
            if (failure != null) throw failure;
        }

        void push(String path, String text) {
            for (WebSocket c : getConnections()) if (path.equals(c.getAttachment()) && c.isOpen()) c.send(text);
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            conn.setAttachment(handshake.getResourceDescriptor());
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            if (positions.remove(conn) != null) relay(conn.getAttachment());
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            String path = conn.getAttachment();
            if (path == null || !path.startsWith("/client/mapServer/")) return;
            try {
                positions.put(conn, JsonParser.parseString(message).getAsJsonObject());
            } catch (RuntimeException e) {
                return;
            }
            relay(path);
        }

        private void relay(String path) {
            Map<String, JsonObject> byUser = new TreeMap<>();
            for (Map.Entry<WebSocket, JsonObject> e : positions.entrySet()) {
                if (path.equals(e.getKey().getAttachment())) {
                    JsonObject o = e.getValue();
                    byUser.put(o.has("senderUid") ? o.get("senderUid").getAsString() : String.valueOf(o.hashCode()), o);
                }
            }
            StringBuilder b = new StringBuilder();
            for (JsonObject o : byUser.values()) b.append(b.length() > 0 ? "," : "").append(o);
            if (b.length() > 0) push(path, b.toString());
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            if (conn == null) {
                failure = ex;
                started.countDown();
            }
            System.out.println("[stub server] websocket error: " + ex);
        }

        @Override
        public void onStart() {
            setConnectionLostTimeout(60);
            started.countDown();
        }
    }
}
