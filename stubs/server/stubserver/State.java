// Stand-in for the app's servers (test source root): the in-memory state shared by every endpoint,
// and the views that turn it into the reply shapes the app's models read.
package stubserver;

import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/** Everything the server knows. Callers hold the lock on this object while they read or change it. */
class State {

    static final int FREE_FOLDS = 2, FREE_TEAMS = 2;     // folders / project groups usable without VIP
    static final int BASE_MB = 1024, VIP_MB = 10240;      // storage, personal and team each

    static class User {
        long id; String phone, pwSalt, pwHash, nickname, headImg, industry, job, wxOpenId, selfCode;
        long invitedBy, createdAt, vipUntil, defaultFoldId, defaultTeamId;
        boolean vipForever, everVip;
        long balance, redPacket;                          // wallet, in cents
        final List<long[]> dataPackages = new ArrayList<>(); // {sizeMB, until}
    }
    static class Session { String id, pendingWx; long uid; }
    static class Sms { String code; long expires; }
    static class Fold { long id, uid, createdAt, sort; String name; }
    static class Team {
        long id, creatorId, createdAt, setSize; String code, name, description, chatId, mediaId;
        int isPublic, isAllowInvites, isInviteNeedConfirm, isClose, maxUsers = 500;
    }
    static class Member { long id, teamId, uid, joinedAt, sort, lastRead; String remark, isHistory = "0"; boolean admin; }
    static class Blob { String url, contentType; byte[] bytes; }
    static class FileRec { long id, uid, foldId, teamId, createdAt; String name, type; double lat, lng; Blob blob; }
    static class Apply { long id, type, fromUid, toUid, teamId, createdAt; int state; String remark; }
    static class Msg {
        long id, teamId, senderUid, createdAt, packetId; String chatId, contentType, content; int type = 1, voiceLength;
    }
    static class Packet {
        long id, senderUid, createdAt, amount; int num; String chatId, remark; double lat, lng; boolean expired;
        final List<Long> left = new ArrayList<>(); final List<Grab> grabs = new ArrayList<>();
    }
    static class Grab { long id, uid, amount, createdAt; }
    static class Order { String tradeNo, kind, prepayId; long uid, itemId, amount, createdAt; boolean paid; }
    static class Invite { long inviter, invitee, at; }
    static class Take { long uid; String dtm, projectName, type; }
    static class Notice { long id, createdAt; String title, content, nickname; }
    static class Feedback { long uid, at; String content; }

    long seq = 1000;
    final SecureRandom random = new SecureRandom();
    final Map<Long, User> users = new LinkedHashMap<>();
    final Map<String, Long> tokens = new LinkedHashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    final Map<String, Sms> sms = new HashMap<>();          // phone + "/" + type
    final Map<String, String> lastSms = new HashMap<>();   // phone -> last code sent
    final Map<Long, Fold> folds = new LinkedHashMap<>();
    final Map<Long, Team> teams = new LinkedHashMap<>();
    final Map<Long, Member> members = new LinkedHashMap<>();
    final Map<Long, FileRec> files = new LinkedHashMap<>();
    final Map<String, Blob> blobs = new HashMap<>();        // by path under /files/
    final Map<Long, Apply> applies = new LinkedHashMap<>();
    final Map<Long, Msg> msgs = new LinkedHashMap<>();
    final Map<Long, Packet> packets = new LinkedHashMap<>();
    final Map<String, Order> orders = new LinkedHashMap<>();
    final List<Invite> invites = new ArrayList<>();
    final List<Take> takes = new ArrayList<>();
    final Map<Long, Notice> notices = new LinkedHashMap<>();
    final Set<String> noticeRead = new HashSet<>();        // uid + "/" + noticeId
    final List<Feedback> feedback = new ArrayList<>();
    final long since = System.currentTimeMillis();
    boolean vipActivityOpen = true;
    long vipActivityStart = since, vipActivityEnd = since + 30L * 86400000L;

    long next() { return ++seq; }

    String digits(int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(random.nextInt(10));
        return b.toString();
    }

    String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    static String fmt(long millis) { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis)); }

    static String month(long millis) { return new SimpleDateFormat("yyyy-MM").format(new Date(millis)); }

    // ---- passwords (PBKDF2, salted) ----
    static String hash(String password, String salt) {
        try {
            KeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes("UTF-8"), 10000, 256);
            return Base64.getEncoder().encodeToString(
                    SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    void setPassword(User u, String password) {
        u.pwSalt = hex(16);
        u.pwHash = hash(password, u.pwSalt);
    }

    boolean checkPassword(User u, String password) {
        return u.pwHash != null && password != null && u.pwHash.equals(hash(password, u.pwSalt));
    }

    // ---- lookups ----
    User userByPhone(String phone) {
        for (User u : users.values()) if (u.phone != null && u.phone.equals(phone)) return u;
        return null;
    }

    Member member(long teamId, long uid) {
        for (Member m : members.values()) if (m.teamId == teamId && m.uid == uid) return m;
        return null;
    }

    List<Member> membersOf(long teamId) {
        List<Member> l = new ArrayList<>();
        for (Member m : members.values()) if (m.teamId == teamId) l.add(m);
        return l;
    }

    Team teamByChat(String chatId) {
        for (Team t : teams.values()) if (t.chatId.equals(chatId)) return t;
        return null;
    }

    // ---- VIP and storage ----
    boolean isVip(User u) { return u.vipForever || u.vipUntil > System.currentTimeMillis(); }

    int vipStatus(User u) { return u.vipForever ? 3 : isVip(u) ? 2 : u.everVip ? 1 : 0; }

    int capacityMB(User u) {
        int mb = isVip(u) ? VIP_MB : BASE_MB;
        long now = System.currentTimeMillis();
        for (long[] p : u.dataPackages) if (p[1] > now) mb += (int) p[0];
        return mb;
    }

    double usedFoldMB(long uid) {
        long bytes = 0;
        for (FileRec f : files.values()) if (f.foldId != 0 && folds.containsKey(f.foldId) && folds.get(f.foldId).uid == uid) bytes += f.blob.bytes.length;
        return bytes / 1048576.0;
    }

    double usedTeamMB(long teamId) {
        long bytes = 0;
        for (FileRec f : files.values()) if (f.teamId == teamId) bytes += f.blob.bytes.length;
        return bytes / 1048576.0;
    }

    double usedTeamsMB(long creatorId) {
        double mb = 0;
        for (Team t : teams.values()) if (t.creatorId == creatorId) mb += usedTeamMB(t.id);
        return mb;
    }

    /** Room left for one group's size setting: the creator's team storage less what the other groups were given. */
    long canSetSize(Team t) {
        long left = capacityMB(users.get(t.creatorId));
        for (Team o : teams.values()) if (o.creatorId == t.creatorId && o.id != t.id) left -= o.setSize;
        return Math.max(0, left);
    }

    /** Without VIP only the owner's first FREE_FOLDS folders are usable. */
    boolean available(Fold f) {
        User u = users.get(f.uid);
        if (isVip(u)) return true;
        int before = 0;
        for (Fold o : folds.values()) if (o.uid == f.uid && o.id < f.id) before++;
        return before < FREE_FOLDS;
    }

    boolean available(Team t) {
        User u = users.get(t.creatorId);
        if (isVip(u)) return true;
        int before = 0;
        for (Team o : teams.values()) if (o.creatorId == t.creatorId && o.id < t.id) before++;
        return before < FREE_TEAMS;
    }

    int unread(Team t, Member m) {
        int n = 0;
        for (Msg x : msgs.values()) if (x.teamId == t.id && x.id > m.lastRead && x.senderUid != m.uid) n++;
        return n;
    }

    // ---- views (field names follow the app's models) ----
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static <T> Map<String, Object> page(List<T> all, int page, int size) {
        if (size <= 0) size = 20;
        int from = Math.min(all.size(), Math.max(0, page) * size), to = Math.min(all.size(), from + size);
        int totalPages = (all.size() + size - 1) / size;
        return map("content", new ArrayList<>(all.subList(from, to)), "totalPages", totalPages,
                "totalElements", all.size(), "number", page, "size", size,
                "first", page == 0, "last", page >= totalPages - 1);
    }

    /** Sender / member summary (OwnerInfo). */
    Map<String, Object> owner(long uid, long viewer) {
        User u = users.get(uid);
        if (u == null) return null;
        return map("uid", u.id, "headImg", u.headImg, "nickname", u.nickname, "phone", u.phone,
                "vip", isVip(u), "self", uid == viewer);
    }

    Map<String, Object> fileView(FileRec f, long viewer) {
        return map("id", f.id, "fileUrl", f.blob.url, "name", f.name, "type", f.type, "lat", f.lat, "lng", f.lng,
                "userId", f.uid, "createDtm", fmt(f.createdAt), "senderInfo", owner(f.uid, viewer));
    }

    Map<String, Object> foldView(Fold f, long viewer) {
        FileRec cover = null;
        for (FileRec x : files.values()) if (x.foldId == f.id) cover = x;
        return map("id", f.id, "foldName", f.name, "createDtm", fmt(f.createdAt), "available", available(f) ? 1 : 0,
                "userFile", cover == null ? null : fileView(cover, viewer));
    }

    Map<String, Object> teamView(Team t, long viewer) {
        Member self = member(t.id, viewer);
        String cover = null;
        int photos = 0, chats = 0;
        for (FileRec x : files.values()) if (x.teamId == t.id) { photos++; if ("image".equals(x.type)) cover = x.blob.url; }
        for (Msg x : msgs.values()) if (x.teamId == t.id) chats++;
        int unread = self == null ? 0 : unread(t, self);
        User c = users.get(t.creatorId);
        return map("id", t.id, "teamCode", t.code, "teamName", t.name, "isPublic", t.isPublic,
                "isAllowInvites", t.isAllowInvites, "isInviteNeedConfirm", t.isInviteNeedConfirm, "maxUsers", t.maxUsers,
                "affiliationsCount", membersOf(t.id).size(), "description", t.description, "createDtm", fmt(t.createdAt),
                "coverImage", cover, "teamPhotoNum", photos, "teamChatRecordNum", chats, "creatorId", t.creatorId,
                "creatorInfo", map("id", c.id, "headImg", c.headImg, "nickname", c.nickname, "phone", c.phone, "vipStatus", vipStatus(c)),
                "teamFunction", map("chatId", t.chatId, "mediaId", t.mediaId),
                "selfTeamInfo", self == null ? null : map("teamMemberId", self.id),
                "newMessage", unread > 0, "newMessageCount", unread, "available", available(t) ? 1 : 0,
                "teamMemberToTeamInfo", self == null ? null : map("teamId", t.id, "isHistory", self.isHistory, "userId", self.uid),
                "usedSize", usedTeamMB(t.id), "setSize", t.setSize, "canSetSize", canSetSize(t));
    }

    List<Team> teamsOf(long uid) {
        List<Member> mine = new ArrayList<>();
        for (Member m : members.values()) if (m.uid == uid) mine.add(m);
        mine.sort((a, b) -> a.sort != b.sort ? Long.compare(a.sort, b.sort) : Long.compare(b.teamId, a.teamId));
        List<Team> l = new ArrayList<>();
        for (Member m : mine) l.add(teams.get(m.teamId));
        return l;
    }

    List<Fold> foldsOf(long uid) {
        List<Fold> l = new ArrayList<>();
        for (Fold f : folds.values()) if (f.uid == uid) l.add(f);
        l.sort((a, b) -> a.sort != b.sort ? Long.compare(a.sort, b.sort) : Long.compare(a.id, b.id));
        return l;
    }

    int invitesOf(long uid, String month) {
        int n = 0;
        for (Invite i : invites) if (i.inviter == uid && (month == null || month.equals(month(i.at)))) n++;
        return n;
    }

    /** Inviters of a month (null: of all time), most invites first (ties: who reached the count first). */
    List<Long> ranking(String month) {
        Map<Long, Integer> count = new LinkedHashMap<>();
        for (Invite i : invites) if (month == null || month.equals(month(i.at))) count.merge(i.inviter, 1, Integer::sum);
        List<Long> l = new ArrayList<>(count.keySet());
        l.sort((a, b) -> count.get(b) - count.get(a));
        return l;
    }

    /** The whole profile (User), with the login token when one is given. */
    Map<String, Object> userView(User u, String token) {
        long now = System.currentTimeMillis();
        int teamNum = 0, teamMemberNum = 0, teamPhotoNum = 0, teamMessageNum = 0, messageNum = 0, noticeNum = 0, takeNum = 0;
        List<Object> teamList = new ArrayList<>();
        for (Team t : teamsOf(u.id)) {
            teamNum++;
            teamMemberNum += membersOf(t.id).size();
            for (FileRec f : files.values()) if (f.teamId == t.id) teamPhotoNum++;
            teamMessageNum += unread(t, member(t.id, u.id));
            teamList.add(teamView(t, u.id));
        }
        for (Apply a : applies.values()) if (a.toUid == u.id && a.state == 0) messageNum++;
        for (Notice n : notices.values()) if (!noticeRead.contains(u.id + "/" + n.id)) noticeNum++;
        for (Take t : takes) if (t.uid == u.id) takeNum++;
        List<Object> foldList = new ArrayList<>();
        for (Fold f : foldsOf(u.id)) foldList.add(foldView(f, u.id));
        Fold df = folds.get(u.defaultFoldId);
        Team dt = teams.get(u.defaultTeamId);
        List<Long> rank = ranking(month(now));
        double usedTeams = usedTeamsMB(u.id);
        return map("id", u.id, "token", token, "headImg", u.headImg, "phone", u.phone, "nickname", u.nickname,
                "industry", u.industry, "job", u.job, "bindWx", u.wxOpenId != null ? 1 : 0, "bindQq", 0,
                "selfCode", u.selfCode, "vipExpiredDtm", u.vipUntil > 0 ? fmt(u.vipUntil) : null,
                "vipForever", u.vipForever ? "1" : "0", "vipStatus", vipStatus(u), "takeNum", takeNum,
                "teamNum", teamNum, "teamMemberNum", teamMemberNum, "teamPhotoNum", teamPhotoNum,
                "inviteTol", invitesOf(u.id, null), "ranking", rank.indexOf(u.id) + 1,
                "messageNum", messageNum + noticeNum, "teamMessageNum", teamMessageNum, "noticeMessageNum", noticeNum,
                "defaultTeamName", dt == null ? null : teamView(dt, u.id), "defaultFold", df == null ? null : foldView(df, u.id),
                "folds", foldList, "teamVOList", teamList,
                "totalFoldSize", capacityMB(u), "totalUsedFoldSize", usedFoldMB(u.id),
                "totalTeamSize", capacityMB(u), "totalUsedTeamSize", usedTeams);
    }
}
