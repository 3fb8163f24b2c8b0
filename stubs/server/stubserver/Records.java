// Stand-in for the app's servers: shooting records and monthly reports, invitations and rankings,
// the VIP invite activity, notices and feedback.
package stubserver;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubserver.StubServer.Fail;

final class Records {

    private Records() {
    }

    static void routes(StubServer s) {
        State st = s.st;
        // ---- shooting records and reports ----
        s.on("userTakeRecord/saveRecord", r -> {
            State.User u = r.user();
            JsonElement list = r.json != null && r.json.isJsonObject() ? r.json.getAsJsonObject().get("recordList") : null;
            if (list == null || !list.isJsonArray()) throw new Fail(400, "缺少参数 recordList");
            List<State.Take> add = new ArrayList<>();
            for (JsonElement e : list.getAsJsonArray()) {
                State.Take t = new State.Take();
                t.uid = u.id;
                t.dtm = str(e, "recordDtm");
                t.projectName = str(e, "projectName");
                t.type = str(e, "type");
                if (t.dtm == null || !t.dtm.matches("\\d{4}-\\d{2}-\\d{2} .*")) throw new Fail(400, "拍摄时间格式错误");
                add.add(t);
            }
            st.takes.addAll(add);
            return "";
        });
        s.on("userTakeRecord/monthReport", r -> {
            State.User u = r.user();
            String month = Groups.blank(r.s("monthStr")) ? null : r.s("monthStr").trim();
            return report(st, u.id, month);
        });
        s.on("userTakeRecord/monthReportHistory", r -> {
            State.User u = r.user();
            Set<String> months = new HashSet<>();
            for (State.Take t : st.takes) if (t.uid == u.id) months.add(t.dtm.substring(0, 7));
            List<String> sorted = new ArrayList<>(months);
            Collections.sort(sorted, Collections.reverseOrder());
            List<Object> l = new ArrayList<>();
            for (String m : sorted) l.add(report(st, u.id, m));
            return l;
        });

        // ---- invitations ----
        s.on("inviteRecord/inviteCal", r -> {
            State.User u = r.user();
            String month = State.month(System.currentTimeMillis());
            return State.map("currentMonthInvite", st.invitesOf(u.id, month), "inviteTol", st.invitesOf(u.id, null),
                    "ranking", st.ranking(month).indexOf(u.id) + 1, "totalRanking", st.ranking(null).indexOf(u.id) + 1);
        });
        s.on("inviteRecord/myInviteRecord", r -> {
            State.User u = r.user();
            return State.page(invited(st, u.id, 0, Long.MAX_VALUE), r.num("page", 0), r.num("size", 20));
        });
        s.on("inviteRecord/inviteRanking", r -> {
            r.user();
            String month = State.month(System.currentTimeMillis());
            return State.page(rankItems(st, month, Integer.MAX_VALUE), r.num("page", 0), r.num("size", 20));
        });
        s.on("winRecord/winRecord", r -> {
            r.user();
            String now = State.month(System.currentTimeMillis());
            Set<String> months = new HashSet<>();
            for (State.Invite i : st.invites) if (State.month(i.at).compareTo(now) < 0) months.add(State.month(i.at));
            List<String> sorted = new ArrayList<>(months);
            Collections.sort(sorted, Collections.reverseOrder());
            List<Object> l = new ArrayList<>();
            for (String m : sorted) l.add(State.map("winMonth", m, "winRecordList", rankItems(st, m, 3)));
            return l;
        });
        s.on("activity/myInviteRecord", r -> {
            State.User u = r.user();
            return invited(st, u.id, st.vipActivityStart, st.vipActivityEnd);
        });

        // ---- notices and feedback ----
        s.on("notice/pageVo", r -> {
            State.User u = r.user();
            List<State.Notice> all = new ArrayList<>(st.notices.values());
            Collections.reverse(all);
            List<Object> l = new ArrayList<>();
            for (State.Notice n : all) l.add(noticeView(st, n, u.id));
            return State.page(l, r.num("page", 0), r.num("size", 20));
        });
        s.on("notice/selectVo", r -> {
            State.User u = r.user();
            State.Notice n = st.notices.get(r.id("id"));
            if (n == null) throw new Fail(404, "公告不存在");
            st.noticeRead.add(u.id + "/" + n.id);
            return noticeView(st, n, u.id);
        });
        s.on("msgFeedback/save", r -> {
            State.Feedback f = new State.Feedback();
            f.uid = r.user().id;
            f.content = r.need("content");
            f.at = System.currentTimeMillis();
            st.feedback.add(f);
            System.out.println("[stub server] feedback from " + f.uid + ": " + f.content);
            return "";
        });
    }

    private static String str(JsonElement e, String key) {
        return e.isJsonObject() && e.getAsJsonObject().has(key) && !e.getAsJsonObject().get(key).isJsonNull()
                ? e.getAsJsonObject().get(key).getAsString() : null;
    }

    /** Shots and working days (days with at least one shot) of a month "yyyy-MM", or of all time. */
    private static Map<String, Object> report(State st, long uid, String month) {
        int takes = 0;
        Set<String> days = new HashSet<>();
        for (State.Take t : st.takes) {
            if (t.uid == uid && (month == null || t.dtm.startsWith(month))) {
                takes++;
                days.add(t.dtm.substring(0, 10));
            }
        }
        return State.map("monthStr", month, "workDayNum", days.size(), "takeNum", takes);
    }

    private static List<Object> invited(State st, long uid, long from, long to) {
        List<Object> l = new ArrayList<>();
        for (int k = st.invites.size() - 1; k >= 0; k--) {
            State.Invite i = st.invites.get(k);
            if (i.inviter != uid || i.at < from || i.at > to) continue;
            State.User u = st.users.get(i.invitee);
            l.add(State.map("beInviteHeadImg", u.headImg, "beInviteUserName", u.nickname, "beInviteUserPhone", u.phone,
                    "inviteDtm", State.fmt(i.at)));
        }
        return l;
    }

    private static List<Object> rankItems(State st, String month, int max) {
        List<Object> l = new ArrayList<>();
        for (long uid : st.ranking(month)) {
            if (l.size() >= max) break;
            State.User u = st.users.get(uid);
            l.add(State.map("headImg", u.headImg, "nickname", u.nickname, "phone", u.phone, "inviteNum", st.invitesOf(uid, month)));
        }
        return l;
    }

    private static Map<String, Object> noticeView(State st, State.Notice n, long uid) {
        return State.map("id", n.id, "title", n.title, "content", n.content, "nickname", n.nickname,
                "createDtm", State.fmt(n.createdAt), "read", st.noticeRead.contains(uid + "/" + n.id));
    }
}
