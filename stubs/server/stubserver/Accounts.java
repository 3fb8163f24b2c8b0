// Stand-in for the app's servers: accounts (SMS codes, register, password and WeChat login,
// profile, avatar upload, logout, catalogs of industries and jobs).
package stubserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import stubserver.StubServer.Fail;
import stubserver.StubServer.Req;

final class Accounts {

    static final int SMS_REGISTER = 0, SMS_WX_AUTH = 5, SMS_WALLET_PAY = 6, SMS_FORGET = 8;
    static final long SMS_VALID_MS = 5 * 60 * 1000;
    static final List<String> INDUSTRIES = Arrays.asList("房屋建筑", "市政工程", "公路桥梁", "水利水电", "装饰装修", "园林绿化", "电力工程", "其他");
    static final List<String> JOBS = Arrays.asList("项目经理", "技术负责人", "施工员", "安全员", "质检员", "监理", "资料员", "其他");

    private Accounts() {
    }

    static void routes(StubServer s) {
        State st = s.st;
        s.on("code/msgCode", r -> {
            String phone = phone(r);
            int type = r.num("type", SMS_REGISTER);
            if ((type == SMS_FORGET || type == SMS_WALLET_PAY) && st.userByPhone(phone) == null) throw new Fail(1705, "该手机号未注册");
            State.Sms code = new State.Sms();
            code.code = st.digits(6);
            code.expires = System.currentTimeMillis() + SMS_VALID_MS;
            st.sms.put(phone + "/" + type, code);
            st.lastSms.put(phone, code.code);
            // Unlike a real SMS service, no text message is sent here: the code is only printed to
            // this server's console and kept in lastSms, so it has to be read from there to
            // register, log in or pay.
            System.out.println("[stub server] SMS to " + phone + ": 验证码 " + code.code + " (type " + type + ", 5 分钟内有效)");
            return "";
        });
        s.on("login/pswLogin", r -> {
            State.User u = st.userByPhone(phone(r));
            if (u == null || !st.checkPassword(u, r.s("password"))) throw new Fail(1703, "手机号或密码错误");
            return login(st, r, u);
        });
        s.on("login/msgCodeLogin1", r -> {
            String phone = phone(r);
            checkCode(st, phone, SMS_REGISTER, r.s("msgCode"), false);
            if (st.userByPhone(phone) != null) throw new Fail(1701, "该手机号已注册，请直接登录");
            inviter(st, r.s("inviteCode"));
            return "";
        });
        s.on("login/msgCodeLogin2", r -> {
            String phone = phone(r);
            checkCode(st, phone, SMS_REGISTER, r.s("msgCode"), false);
            if (st.userByPhone(phone) != null) throw new Fail(1701, "该手机号已注册，请直接登录");
            State.User u = register(st, r, phone, r.need("nickname"));
            checkCode(st, phone, SMS_REGISTER, r.s("msgCode"), true);
            return login(st, r, u);
        });
        s.on("wxLogin/appAuth", r -> {
            String openId = r.need("code"); // no WeChat here: the auth code stands for the WeChat account
            for (State.User u : st.users.values()) if (openId.equals(u.wxOpenId)) return login(st, r, u);
            r.session.pendingWx = openId;
            throw new Fail(2009, "该微信未绑定手机号");
        });
        s.on("wxLogin/checkPhoneOrBindWx", r -> {
            String phone = phone(r);
            String openId = pendingWx(r);
            checkCode(st, phone, SMS_WX_AUTH, r.s("msgCode"), false);
            State.User u = st.userByPhone(phone);
            if (u == null) throw new Fail(1702, "该手机号未注册，请完善信息");
            if (u.wxOpenId != null) throw new Fail(1706, "该手机号已绑定其他微信");
            checkCode(st, phone, SMS_WX_AUTH, r.s("msgCode"), true);
            u.wxOpenId = openId;
            r.session.pendingWx = null;
            return login(st, r, u);
        });
        s.on("wxLogin/checkPhoneAndBindWx", r -> {
            String phone = phone(r);
            String openId = pendingWx(r);
            checkCode(st, phone, SMS_WX_AUTH, r.s("msgCode"), false);
            if (st.userByPhone(phone) != null) throw new Fail(1701, "该手机号已注册");
            State.User u = register(st, r, phone, "微信用户" + phone.substring(7));
            checkCode(st, phone, SMS_WX_AUTH, r.s("msgCode"), true);
            u.wxOpenId = openId;
            r.session.pendingWx = null;
            return login(st, r, u);
        });
        s.on("wxLogin/appAuthAfterLogin", r -> {
            State.User u = r.user();
            String openId = r.need("code");
            for (State.User o : st.users.values()) {
                if (openId.equals(o.wxOpenId) && o != u) throw new Fail(1706, "该微信已绑定其他账号");
            }
            u.wxOpenId = openId;
            return "";
        });
        s.on("industry/findAll", r -> named(INDUSTRIES));
        s.on("job/findAll", r -> named(JOBS));
        s.on("user/forgetUpdatePsw", r -> {
            String phone = phone(r);
            State.User u = st.userByPhone(phone);
            if (u == null) throw new Fail(1705, "该手机号未注册");
            checkCode(st, phone, SMS_FORGET, r.s("msgCode"), true);
            st.setPassword(u, r.need("password"));
            dropTokens(st, u.id);
            return "";
        });
        s.on("user/updatePsw", r -> {
            State.User u = r.user();
            if (!st.checkPassword(u, r.s("oldPsw"))) throw new Fail(1707, "原密码错误");
            st.setPassword(u, r.need("password"));
            dropTokens(st, u.id);
            return "";
        });
        s.on("user/detail", r -> st.userView(r.user(), token(st, r)));
        s.on("user/update", r -> {
            State.User u = r.user();
            if (r.p.containsKey("nickname")) u.nickname = r.need("nickname");
            if (r.p.containsKey("headImg")) u.headImg = r.need("headImg");
            if (r.p.containsKey("industry")) u.industry = r.need("industry");
            if (r.p.containsKey("job")) u.job = r.need("job");
            if (r.p.containsKey("defaultFoldId")) {
                State.Fold f = st.folds.get(r.id("defaultFoldId"));
                if (f == null || f.uid != u.id) throw new Fail(404, "文件夹不存在");
                u.defaultFoldId = f.id;
                u.defaultTeamId = 0;
            }
            if (r.p.containsKey("defaultTeamId")) {
                State.Team t = st.teams.get(r.id("defaultTeamId"));
                if (t == null || st.member(t.id, u.id) == null) throw new Fail(404, "项目组不存在");
                u.defaultTeamId = t.id;
                u.defaultFoldId = 0;
            }
            return st.userView(u, token(st, r));
        });
        s.on("file/upload", r -> {
            r.user();
            if (r.files.isEmpty()) throw new Fail(400, "请选择文件");
            List<String> urls = new ArrayList<>();
            for (StubServer.Part p : r.files) urls.add(r.store(p).url);
            return urls;
        });
        s.on("login/logout", r -> {
            State.User u = r.user();
            if (r.token != null) st.tokens.remove(r.token);
            if (r.session.uid == u.id) r.session.uid = 0;
            return "";
        });
        s.on("systemConfig/isOpenVipActivity", r -> State.map("openVipActivity", st.vipActivityOpen,
                "vipActivityStartDate", State.fmt(st.vipActivityStart), "vipActivityEndDate", State.fmt(st.vipActivityEnd)));
    }

    static String phone(Req r) throws Fail {
        String phone = r.need("phone").replace(" ", "");
        if (!phone.matches("1\\d{10}")) throw new Fail(400, "手机号格式错误");
        return phone;
    }

    /** Checks an SMS code sent for this phone and purpose; consume=true uses it up. */
    static void checkCode(State st, String phone, int type, String code, boolean consume) throws Fail {
        State.Sms sms = st.sms.get(phone + "/" + type);
        if (sms == null || code == null || !sms.code.equals(code.trim()) || sms.expires < System.currentTimeMillis()) {
            throw new Fail(1704, "验证码错误或已过期");
        }
        if (consume) st.sms.remove(phone + "/" + type);
    }

    private static String pendingWx(Req r) throws Fail {
        if (r.session.pendingWx == null) throw new Fail(2009, "请先进行微信授权");
        return r.session.pendingWx;
    }

    private static State.User inviter(State st, String code) throws Fail {
        if (code == null || code.trim().isEmpty()) return null;
        for (State.User u : st.users.values()) if (u.selfCode.equalsIgnoreCase(code.trim())) return u;
        throw new Fail(1708, "邀请码不存在");
    }

    private static State.User register(State st, Req r, String phone, String nickname) throws Fail {
        State.User by = inviter(st, r.s("inviteCode"));
        State.User u = new State.User();
        u.id = st.next();
        u.phone = phone;
        u.nickname = nickname;
        u.headImg = r.base + StubServer.AVATAR_PATH;
        u.industry = r.need("industry");
        u.job = r.need("job");
        st.setPassword(u, r.need("password"));
        u.createdAt = System.currentTimeMillis();
        String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        do {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < 6; i++) b.append(letters.charAt(st.random.nextInt(letters.length())));
            u.selfCode = b.toString();
        } while (taken(st, u.selfCode));
        st.users.put(u.id, u);
        if (by != null) {
            u.invitedBy = by.id;
            State.Invite i = new State.Invite();
            i.inviter = by.id;
            i.invitee = u.id;
            i.at = u.createdAt;
            st.invites.add(i);
        }
        return u;
    }

    private static boolean taken(State st, String code) {
        for (State.User u : st.users.values()) if (code.equals(u.selfCode)) return true;
        return false;
    }

    private static Map<String, Object> login(State st, Req r, State.User u) {
        String token = st.hex(24);
        st.tokens.put(token, u.id);
        r.session.uid = u.id;
        return st.userView(u, token);
    }

    /** The token this request is logged in with (the session's newest one when no header is sent). */
    private static String token(State st, Req r) {
        if (r.token != null && !r.token.isEmpty()) return r.token;
        String last = null;
        for (Map.Entry<String, Long> e : st.tokens.entrySet()) if (e.getValue() == r.session.uid) last = e.getKey();
        return last;
    }

    private static void dropTokens(State st, long uid) {
        st.tokens.values().removeIf(v -> v == uid);
        for (State.Session s : st.sessions.values()) if (s.uid == uid) s.uid = 0;
    }

    private static List<Object> named(List<String> names) {
        List<Object> l = new ArrayList<>();
        for (int i = 0; i < names.size(); i++) l.add(State.map("id", i + 1, "name", names.get(i)));
        return l;
    }
}
