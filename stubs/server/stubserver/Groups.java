// Stand-in for the app's servers: personal folders, project groups and their members, join
// requests and invitations, and the files uploaded into folders and groups.
package stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubserver.StubServer.Fail;
import stubserver.StubServer.Req;

final class Groups {

    private Groups() {
    }

    static void routes(StubServer s) {
        State st = s.st;
        // ---- personal folders ----
        s.on("userflod/pageVoByUid", r -> {
            State.User u = r.user();
            List<Object> l = new ArrayList<>();
            for (State.Fold f : st.foldsOf(u.id)) l.add(st.foldView(f, u.id));
            return State.page(l, r.num("page", 0), r.num("size", 20));
        });
        s.on("userflod/insert", r -> {
            State.User u = r.user();
            if (!st.isVip(u) && st.foldsOf(u.id).size() >= State.FREE_FOLDS) {
                throw new Fail(1801, "非会员最多创建" + State.FREE_FOLDS + "个文件夹，请开通会员");
            }
            State.Fold f = new State.Fold();
            f.id = st.next();
            f.uid = u.id;
            f.name = r.need("foldName");
            f.createdAt = System.currentTimeMillis();
            f.sort = f.id;
            st.folds.put(f.id, f);
            return st.foldView(f, u.id);
        });
        s.on("userflod/updateFoldName", r -> {
            ownFold(st, r, r.id("foldId")).name = r.need("foldName");
            return "";
        });
        s.on("userflod/deleteFold", r -> {
            for (long id : ids(r.need("userFoldIds"))) {
                State.Fold f = ownFold(st, r, id);
                st.folds.remove(f.id);
                st.files.values().removeIf(x -> x.foldId == f.id);
                for (State.User u : st.users.values()) if (u.defaultFoldId == f.id) u.defaultFoldId = 0;
            }
            return "";
        });
        s.on("userflod/sortUserFolds", r -> {
            for (long[] p : sorts(r.need("foldIdAndSort"))) ownFold(st, r, p[0]).sort = p[1];
            return "";
        });

        // ---- files in folders and groups ----
        s.on("userFile/upload", r -> {
            State.User u = r.user();
            if (r.files.isEmpty()) throw new Fail(400, "请选择文件");
            State.Fold fold = null;
            State.Team team = null;
            if (!blank(r.s("userFoldId"))) fold = ownFold(st, r, r.id("userFoldId"));
            else team = memberTeam(st, r, r.id("teamId"));
            if (fold != null && !st.available(fold) || team != null && !st.available(team)) {
                throw new Fail(1802, "会员已到期，不可上传到该文件夹或项目组");
            }
            long bytes = 0;
            for (StubServer.Part p : r.files) bytes += p.bytes.length;
            double mb = bytes / 1048576.0;
            if (fold != null && st.usedFoldMB(u.id) + mb > st.capacityMB(u)
                    || team != null && (st.usedTeamsMB(team.creatorId) + mb > st.capacityMB(st.users.get(team.creatorId))
                    || team.setSize > 0 && st.usedTeamMB(team.id) + mb > team.setSize)) {
                throw new Fail(1803, "存储空间不足");
            }
            List<Object> out = new ArrayList<>();
            for (StubServer.Part p : r.files) {
                State.FileRec f = new State.FileRec();
                f.id = st.next();
                f.uid = u.id;
                f.foldId = fold != null ? fold.id : 0;
                f.teamId = team != null ? team.id : 0;
                f.name = p.filename;
                f.type = r.s("type") != null ? r.s("type") : "image";
                f.lat = dbl(r.s("lat"));
                f.lng = dbl(r.s("lng"));
                f.createdAt = System.currentTimeMillis();
                f.blob = r.store(p);
                st.files.put(f.id, f);
                out.add(st.fileView(f, u.id));
            }
            return out;
        });
        s.on("userFile/pageFile", r -> {
            State.User u = r.user();
            long foldId = 0, teamId = 0;
            if (!blank(r.s("userFoldId"))) foldId = ownFold(st, r, r.id("userFoldId")).id;
            else teamId = memberTeam(st, r, r.id("teamId")).id;
            List<Object> l = new ArrayList<>();
            List<State.FileRec> all = new ArrayList<>(st.files.values());
            Collections.reverse(all);
            for (State.FileRec f : all) {
                if (foldId != 0 ? f.foldId == foldId : f.teamId == teamId) l.add(st.fileView(f, u.id));
            }
            return State.page(l, r.num("page", 0), r.num("size", 20));
        });
        s.on("userflod/deleteFile", r -> {
            State.User u = r.user();
            for (long id : ids(r.need("userFileIds"))) {
                State.FileRec f = st.files.get(id);
                if (f == null) continue;
                if (!mayChange(st, u, f)) throw new Fail(403, "无权删除该文件");
                st.files.remove(id);
            }
            return "";
        });
        s.on("userFile/copyFile", r -> copyOrMove(st, r, false));
        s.on("userFile/moveFile", r -> copyOrMove(st, r, true));

        // ---- project groups ----
        s.on("team/pageVoByUid1", r -> {
            State.User u = r.user();
            String history = "YES".equalsIgnoreCase(r.s("queryHistory")) ? "1" : "0";
            List<Object> l = new ArrayList<>();
            for (State.Team t : st.teamsOf(u.id)) if (history.equals(st.member(t.id, u.id).isHistory)) l.add(st.teamView(t, u.id));
            return State.page(l, r.num("page", 0), r.num("size", 20));
        });
        s.on("team/pageVoByUid", r -> {
            State.User u = r.user();
            List<Object> l = new ArrayList<>();
            for (State.Team t : st.teamsOf(u.id)) l.add(st.teamView(t, u.id));
            return State.page(l, r.num("page", 0), r.num("size", 20));
        });
        s.on("team/insert", r -> {
            State.User u = r.user();
            int mine = 0;
            for (State.Team t : st.teams.values()) if (t.creatorId == u.id) mine++;
            if (!st.isVip(u) && mine >= State.FREE_TEAMS) throw new Fail(1801, "非会员最多创建" + State.FREE_TEAMS + "个项目组，请开通会员");
            State.Team t = new State.Team();
            t.id = st.next();
            t.name = r.need("teamName");
            t.creatorId = u.id;
            t.isPublic = r.num("isPublic", 1);
            t.isAllowInvites = r.num("isAllowInvites", 1);
            t.isInviteNeedConfirm = r.num("isInviteNeedConfirm", 0);
            t.isClose = r.num("isClose", 0);
            t.description = r.s("description");
            t.createdAt = System.currentTimeMillis();
            do {
                t.code = st.digits(8);
            } while (team(st, t.code) != null);
            t.chatId = "chat" + st.hex(8);
            t.mediaId = "media" + st.hex(8);
            st.teams.put(t.id, t);
            join(st, t, u.id, true);
            return st.teamView(t, u.id);
        });
        s.on("team/updateTeamName", r -> {
            State.Team t = adminTeam(st, r, r.id("teamId"));
            t.name = r.need("teamName");
            Chat.system(s, t, r.user().id, "项目组名称已改为“" + t.name + "”");
            return "";
        });
        s.on("team/delete", r -> {
            State.User u = r.user();
            State.Team t = memberTeam(st, r, r.id("id"));
            if (t.creatorId != u.id) throw new Fail(403, "只有创建者可以删除项目组");
            st.teams.remove(t.id);
            st.members.values().removeIf(m -> m.teamId == t.id);
            st.files.values().removeIf(f -> f.teamId == t.id);
            st.msgs.values().removeIf(m -> m.teamId == t.id);
            st.applies.values().removeIf(a -> a.teamId == t.id);
            for (State.User x : st.users.values()) if (x.defaultTeamId == t.id) x.defaultTeamId = 0;
            return "";
        });

        // ---- members ----
        s.on("teamMember/delete", r -> {
            State.User u = r.user();
            State.Team t = memberTeam(st, r, r.id("teamId"));
            State.Member m = st.members.get(r.id("teamMemberId"));
            if (m == null || m.teamId != t.id) throw new Fail(404, "成员不存在");
            if (m.uid == t.creatorId) throw new Fail(403, "创建者不能退出项目组，请删除项目组");
            if (m.uid != u.id && !st.member(t.id, u.id).admin) throw new Fail(403, "只有管理员可以移除成员");
            st.members.remove(m.id);
            State.User gone = st.users.get(m.uid);
            if (gone.defaultTeamId == t.id) gone.defaultTeamId = 0;
            return "";
        });
        s.on("teamMember/updateIsHistory", r -> {
            State.User u = r.user();
            if (r.p.containsKey("userId") && r.id("userId") != u.id) throw new Fail(403, "只能设置自己的项目组");
            State.Team t = memberTeam(st, r, r.id("teamId"));
            String h = r.need("isHistory");
            if (!h.equals("0") && !h.equals("1")) throw new Fail(400, "参数 isHistory 格式错误");
            st.member(t.id, u.id).isHistory = h;
            return "";
        });
        s.on("teamMember/setTeamSize", r -> {
            State.User u = r.user();
            State.Team t = memberTeam(st, r, r.id("teamId"));
            if (t.creatorId != u.id) throw new Fail(403, "只有创建者可以设置容量");
            long size = blank(r.s("size")) ? 0 : r.id("size");
            if (size < 0 || size > st.canSetSize(t)) throw new Fail(1804, "容量超出可设置范围");
            t.setSize = size;
            return "";
        });
        s.on("teamMember/sortUserTeams", r -> {
            State.User u = r.user();
            for (long[] p : sorts(r.need("teamIdAndSort"))) {
                State.Member m = st.member(p[0], u.id);
                if (m == null) throw new Fail(404, "项目组不存在");
                m.sort = p[1];
            }
            return "";
        });
        s.on("teamMember/pageVoByTeamIdWithAdministrator", r -> {
            State.User u = r.user();
            State.Team t = memberTeam(st, r, r.id("teamId"));
            List<State.Member> ms = st.membersOf(t.id);
            ms.sort((a, b) -> a.admin != b.admin ? (a.admin ? -1 : 1) : Long.compare(a.id, b.id));
            List<Object> l = new ArrayList<>();
            for (State.Member m : ms) {
                l.add(State.map("id", m.id, "uid", m.uid, "remark", m.remark, "administrator", m.admin,
                        "creatorInfo", st.owner(m.uid, u.id)));
            }
            return State.page(l, r.num("page", 0), r.num("size", 20));
        });
        s.on("teamMember/updateRemark", r -> {
            State.User u = r.user();
            State.Member m = st.members.get(r.id("teamMemberId"));
            State.Member me = m == null ? null : st.member(m.teamId, u.id);
            if (me == null) throw new Fail(404, "成员不存在");
            if (m != me && !me.admin) throw new Fail(403, "只有管理员可以修改备注");
            m.remark = r.s("remark");
            return "";
        });
        s.on("teamMember/selectByPhoneAndTeamId", r -> {
            State.User u = r.user();
            memberTeam(st, r, r.id("teamId"));
            State.User found = st.userByPhone(r.need("phone").replace(" ", ""));
            return found == null ? null : st.owner(found.id, u.id);
        });

        // ---- join requests and invitations ----
        s.on("apply/insert", r -> {                // body: InviteMember {uid, type, target}
            State.User u = r.user();
            int type = r.num("type", 0);
            String target = r.need("target");
            if (type == 3) {                       // I ask to join a group by its code
                State.Team t = team(st, target);
                if (t == null) throw new Fail(404, "项目组不存在，请检查项目组编号");
                if (st.member(t.id, u.id) != null) throw new Fail(1805, "您已在该项目组中");
                for (State.Apply a : st.applies.values()) {
                    if (a.teamId == t.id && a.fromUid == u.id && a.state == 0) throw new Fail(1806, "已申请，请等待审核");
                }
                apply(st, 3, u.id, t.creatorId, t, "申请加入");
            } else if (type == 1) {                // a member invites a user found by phone
                State.Team t = memberTeam(st, r, r.id("target"));
                long uid = r.id("uid");
                if (t.isAllowInvites == 0 && !st.member(t.id, u.id).admin) throw new Fail(403, "该项目组不允许成员邀请");
                if (!st.users.containsKey(uid)) throw new Fail(404, "用户不存在");
                if (st.member(t.id, uid) != null) throw new Fail(1805, "该用户已在项目组中");
                if (t.isInviteNeedConfirm == 0 && st.membersOf(t.id).size() >= t.maxUsers) throw new Fail(1808, "项目组人数已满");
                if (t.isInviteNeedConfirm == 0) join(st, t, uid, false);
                else apply(st, 1, u.id, uid, t, "邀请您加入");
            } else {
                throw new Fail(400, "参数 type 格式错误");
            }
            return "";
        });
        s.on("apply/pageVoByToUidAndType", r -> {
            State.User u = r.user();
            List<State.Apply> all = new ArrayList<>(st.applies.values());
            Collections.reverse(all);
            List<Object> l = new ArrayList<>();
            for (State.Apply a : all) {
                if (a.toUid != u.id) continue;
                State.User from = st.users.get(a.fromUid);
                State.Team t = st.teams.get(a.teamId);
                l.add(State.map("id", a.id, "type", a.type, "state", a.state, "remark", a.remark, "createDtm", State.fmt(a.createdAt),
                        "extraInfo", State.map("headImg", from.headImg, "nickname", from.nickname, "teamName", t.name)));
            }
            return State.page(l, r.num("page", 0), r.num("size", 20));
        });
        s.on("apply/agree", r -> decide(st, r, 2));
        s.on("apply/refuse", r -> decide(st, r, 1));

        // ---- photo wall of a group's chat ----
        s.on("atlas/pageVoByChatId", r -> {
            State.User u = r.user();
            State.Team t = chatTeam(st, r);
            List<State.Msg> all = new ArrayList<>(st.msgs.values());
            Collections.reverse(all);
            List<Object> l = new ArrayList<>();
            for (State.Msg m : all) {
                if (m.teamId != t.id || !"image".equals(m.contentType)) continue;
                for (com.google.gson.JsonElement url : com.google.gson.JsonParser.parseString(m.content).getAsJsonArray()) {
                    l.add(State.map("id", m.id, "createDtm", State.fmt(m.createdAt), "chatId", m.chatId, "senderUid", m.senderUid,
                            "imageUrl", url.getAsString(), "expireIn", 0, "senderInfo", st.owner(m.senderUid, u.id)));
                }
            }
            return State.page(l, r.num("page", 0), r.num("size", 20));
        });
    }

    static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    static double dbl(String s) {
        try {
            return blank(s) ? 0 : Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static List<Long> ids(String csv) throws Fail {
        List<Long> l = new ArrayList<>();
        try {
            for (String x : csv.split(",")) if (!x.trim().isEmpty()) l.add(Long.parseLong(x.trim()));
        } catch (NumberFormatException e) {
            throw new Fail(400, "参数格式错误");
        }
        return l;
    }

    /** "id_sort,id_sort" pairs. */
    static List<long[]> sorts(String csv) throws Fail {
        List<long[]> l = new ArrayList<>();
        try {
            for (String x : csv.split(",")) {
                String[] p = x.trim().split("_");
                l.add(new long[]{Long.parseLong(p[0]), Long.parseLong(p[1])});
            }
        } catch (RuntimeException e) {
            throw new Fail(400, "参数格式错误");
        }
        return l;
    }

    static State.Fold ownFold(State st, Req r, long id) throws Fail {
        State.User u = r.user();
        State.Fold f = st.folds.get(id);
        if (f == null || f.uid != u.id) throw new Fail(404, "文件夹不存在");
        return f;
    }

    static State.Team memberTeam(State st, Req r, long id) throws Fail {
        State.User u = r.user();
        State.Team t = st.teams.get(id);
        if (t == null || st.member(t.id, u.id) == null) throw new Fail(404, "项目组不存在或您不是成员");
        return t;
    }

    static State.Team adminTeam(State st, Req r, long id) throws Fail {
        State.Team t = memberTeam(st, r, id);
        if (!st.member(t.id, r.user().id).admin) throw new Fail(403, "只有管理员可以操作");
        return t;
    }

    static State.Team chatTeam(State st, Req r) throws Fail {
        State.Team t = st.teamByChat(r.need("chatId"));
        if (t == null || st.member(t.id, r.user().id) == null) throw new Fail(404, "项目组不存在或您不是成员");
        return t;
    }

    /** A group by its code, or by its id. */
    static State.Team team(State st, String codeOrId) {
        for (State.Team t : st.teams.values()) if (t.code.equals(codeOrId) || String.valueOf(t.id).equals(codeOrId)) return t;
        return null;
    }

    static void join(State st, State.Team t, long uid, boolean admin) {
        State.Member m = new State.Member();
        m.id = st.next();
        m.teamId = t.id;
        m.uid = uid;
        m.admin = admin;
        m.joinedAt = System.currentTimeMillis();
        m.sort = m.id;
        for (State.Msg x : st.msgs.values()) if (x.teamId == t.id) m.lastRead = Math.max(m.lastRead, x.id);
        st.members.put(m.id, m);
    }

    private static void apply(State st, int type, long from, long to, State.Team t, String remark) {
        State.Apply a = new State.Apply();
        a.id = st.next();
        a.type = type;
        a.fromUid = from;
        a.toUid = to;
        a.teamId = t.id;
        a.remark = remark;
        a.createdAt = System.currentTimeMillis();
        st.applies.put(a.id, a);
    }

    private static Object decide(State st, Req r, int state) throws Fail {
        State.User u = r.user();
        State.Apply a = st.applies.get(r.id("applyId"));
        if (a == null || a.toUid != u.id) throw new Fail(404, "申请不存在");
        if (a.state != 0) throw new Fail(1807, "该申请已处理");
        State.Team t = st.teams.get(a.teamId);
        long joiner = a.type == 3 ? a.fromUid : a.toUid;
        if (state == 2 && st.member(t.id, joiner) == null) {
            if (st.membersOf(t.id).size() >= t.maxUsers) throw new Fail(1808, "项目组人数已满");
            join(st, t, joiner, false);
        }
        a.state = state;
        return "";
    }

    private static boolean mayChange(State st, State.User u, State.FileRec f) {
        if (f.uid == u.id) return true;
        if (f.foldId != 0) return st.folds.get(f.foldId).uid == u.id;
        State.Member m = st.member(f.teamId, u.id);
        return m != null && m.admin;
    }

    private static Object copyOrMove(State st, Req r, boolean move) throws Fail {
        State.User u = r.user();
        long foldId = 0, teamId = 0;
        if (!blank(r.s("foldId"))) foldId = ownFold(st, r, r.id("foldId")).id;
        else teamId = memberTeam(st, r, r.id("teamId")).id;
        for (long id : ids(r.need("fileId"))) {
            State.FileRec f = st.files.get(id);
            if (f == null) throw new Fail(404, "文件不存在");
            boolean visible = f.foldId != 0 ? st.folds.get(f.foldId).uid == u.id : st.member(f.teamId, u.id) != null;
            if (!visible || move && !mayChange(st, u, f)) throw new Fail(403, "无权操作该文件");
            State.FileRec to = f;
            if (!move) {
                to = new State.FileRec();
                to.id = st.next();
                to.uid = u.id;
                to.name = f.name;
                to.type = f.type;
                to.lat = f.lat;
                to.lng = f.lng;
                to.blob = f.blob;
                to.createdAt = System.currentTimeMillis();
                st.files.put(to.id, to);
            }
            to.foldId = foldId;
            to.teamId = teamId;
        }
        return "";
    }
}
