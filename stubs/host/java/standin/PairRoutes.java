// Stand-in for the app's REST backend: binding a partner's device, the couple's space (partner info,
// nicknames, messages), and random pairing.
package standin;

import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Pairing and couple's space routes, on the bind requests, pool and messages of {@link Store}. */
public class PairRoutes {

    static final long LOCK_MS = 72L * 3600 * 1000;   // no new request within 72 h of a refusal

    static void register(final Backend b) {
        final Store s = Store.of(b);

        // type "1": the requests this member (a man) made; type "0": the requests on this member's device
        b.route("/api/member/bindstatus", Store.guarded(b, q -> {
            if (!"--".equals(q.param("flag"))) {
                return Backend.reply(AccountRoutes.BAD_FLAG, null);
            }
            Store.Member me = s.member(q.param("memberid"));
            if (me == null) {
                return Backend.reply(1, "");
            }
            if ("1".equals(q.param("type"))) {
                Store.BindRequest r = pick(s, me.id, true);
                return r == null ? Backend.reply(1, null) : Backend.reply(1, status(r, r.answerTime));
            }
            Store.Product p = s.productOf(me.id);
            if (p == null) {
                return Backend.reply(1, "");                // no device bound yet
            }
            Store.BindRequest r = pick(s, me.id, false);
            if (r == null) {
                JsonObject d = new JsonObject();
                d.addProperty("id", 0);
                d.addProperty("member_id", String.valueOf(me.id));
                d.addProperty("request_memberid", "");
                d.addProperty("product_code", p.code);
                d.addProperty("apply_status", "0");
                d.addProperty("apply_time", "");
                d.addProperty("request_msg", "");
                d.addProperty("request_mobile", "");
                return Backend.reply(1, d);
            }
            return Backend.reply(1, status(r, r.answerTime.isEmpty() ? r.requestTime : r.answerTime));
        }));

        b.route("/api/member/requestbindproduct", Store.guarded(b, q -> {
            JsonObject p = q.encodedJson("params");
            Store.Member me = s.member(AccountRoutes.str(p, "member_id"));
            Store.Product product = s.products.get(AccountRoutes.str(p, "product_code").trim());
            int code = requestBind(s, me, product, AccountRoutes.str(p, "mobile"));
            JsonObject d = new JsonObject();
            d.addProperty("result", code < 400 ? "ok" : "fail");
            d.addProperty("code", code);
            return Backend.reply(1, d);
        }));

        // her answer: status 1 accept, 2 refuse
        b.route("/api/member/apply_request", Store.guarded(b, q -> {
            JsonObject p = q.encodedJson("params");
            Store.BindRequest r = s.requests.get(p.get("id").getAsLong());
            int status = p.get("status").getAsInt();
            long caller = q.authMember();
            if (r == null || !"0".equals(r.status)) {
                return Backend.reply(1, "norequest");    // cancelled by him meanwhile
            }
            if ((caller != 0 && caller != r.woman) || (status != 1 && status != 2)
                    || (status == 1 && s.acceptedOf(r.woman) != null)) {
                return Backend.reply(1, "fail");
            }
            return Backend.reply(1, answer(s, r, status == 1) ? "ok" : "fail");
        }));

        // member_id: the woman, he_member_id: the man; cancels his request or ends the couple
        b.route("/api/member/unbindhim", Store.guarded(b, q -> {
            long woman = id(q.param("member_id"));
            long man = id(q.param("he_member_id"));
            List<Long> gone = new ArrayList<>();
            for (Store.BindRequest r : s.requests.values()) {
                if (r.woman == woman && r.man == man && !"2".equals(r.status)) {
                    gone.add(r.id);
                }
            }
            for (Long id : gone) {
                s.requests.remove(id);
            }
            return result(gone.isEmpty() ? "0" : "1");
        }));

        b.route("/api/member/getheinfo", Store.guarded(b, q -> {
            Store.Member me = s.member(q.param("member_id"));
            Store.BindRequest r = me == null ? null : s.acceptedOf(me.id);
            JsonObject d = new JsonObject();
            if (r == null) {
                d.addProperty("result", "");
                return Backend.reply(1, d);
            }
            Store.Member he = s.member(r.woman == me.id ? r.man : r.woman);
            JsonObject o = new JsonObject();
            o.addProperty("id", String.valueOf(he.id));
            o.addProperty("accid", he.accid);
            o.addProperty("my_nickname", r.womanNickname);        // his name for her
            o.addProperty("request_nickname", r.manNickname);     // her name for him
            o.addProperty("member_id", String.valueOf(r.woman));
            o.addProperty("request_memberid", String.valueOf(r.man));
            o.addProperty("product_code", r.productCode);
            d.add("result", o);
            return Backend.reply(1, d);
        }));

        // she names him
        b.route("/api/member/resethimnickname", Store.guarded(b, q -> {
            Store.BindRequest r = couple(s, id(q.param("member_id")), id(q.param("he_member_id")));
            if (r == null) {
                return result("0");
            }
            r.manNickname = q.param("nickname");
            return result("1");
        }));

        // he names her
        b.route("/api/member/resetshenickname", Store.guarded(b, q -> {
            Store.BindRequest r = couple(s, id(q.param("she_member_id")), id(q.param("he_member_id")));
            if (r == null) {
                return result("0");
            }
            r.womanNickname = q.param("nickname");
            return result("1");
        }));

        // the newest unread message send_id sent to receive_id
        b.route("/api/mehimmsg/getmsg", Store.guarded(b, q -> {
            long me = id(q.param("receive_id"));
            long he = id(q.param("send_id"));
            Store.Message found = null;
            for (Store.Message m : s.messages) {
                if (m.receiveId == me && m.sendId == he && !m.read) {
                    found = m;
                }
            }
            JsonObject d = new JsonObject();
            if (found == null) {
                d.addProperty("result", "");
            } else {
                JsonObject o = new JsonObject();
                o.addProperty("id", String.valueOf(found.id));
                o.addProperty("content", found.content);
                o.addProperty("send_time", found.sendTime);
                d.add("result", o);
            }
            return Backend.reply(1, d);
        }));

        b.route("/api/mehimmsg/sendmsg", Store.guarded(b, q -> {
            Store.Member to = s.member(q.param("receive_id"));
            Store.Member from = s.member(q.param("send_id"));
            if (to == null || from == null || q.param("content").trim().isEmpty()) {
                return result("0");
            }
            send(s, from.id, to.id, q.param("content"));
            return result("1");
        }));

        b.route("/api/mehimmsg/readedmsg", Store.guarded(b, q -> {
            long me = id(q.param("receive_id"));
            long he = id(q.param("send_id"));
            long msgId = id(q.param("msg_id"));
            for (Store.Message m : s.messages) {
                if (m.id == msgId && m.receiveId == me && m.sendId == he) {
                    m.read = true;
                    return result("1");
                }
            }
            return result("0");
        }));

        // random pairing: a woman (request_sex 2) waits in the pool; a man (1) is matched with a waiting woman
        b.route("/api/member/member_request_pair", Store.guarded(b, q -> {
            JsonObject p = q.encodedJson("params");
            Store.Member me = s.member(AccountRoutes.str(p, "request_memberid"));
            int sex = p.has("request_sex") ? p.get("request_sex").getAsInt() : 0;
            JsonObject d = new JsonObject();
            d.addProperty("selected_pair_id", 0);
            d.addProperty("selected_apply_memberid", 0);
            d.addProperty("accid", "");
            if (me == null) {
                return Backend.reply(1, d);
            }
            if (sex == 2) {
                enterPool(s, me.id);
            } else if (sex == 1) {
                Store.Pair pair = match(s, me.id);
                if (pair != null) {
                    d.addProperty("selected_pair_id", pair.id);
                    d.addProperty("selected_apply_memberid", pair.woman);
                    d.addProperty("accid", s.member(pair.woman).accid);
                }
            }
            return Backend.reply(1, d);
        }));

        b.route("/api/member/memberdeletepair", Store.guarded(b, q ->
                result(s.leavePairing(id(q.param("member_id"))) ? "1" : "0")));
    }

    // ---- bind requests ----

    /** The request that decides the member's status: accepted, else waiting (newest), else refused (newest). */
    private static Store.BindRequest pick(Store s, long member, boolean asMan) {
        Store.BindRequest best = null;
        for (Store.BindRequest r : s.requests.values()) {
            if ((asMan ? r.man : r.woman) != member) {
                continue;
            }
            if (best == null || rank(r) >= rank(best)) {
                best = r;
            }
        }
        return best;
    }

    private static int rank(Store.BindRequest r) {
        return "1".equals(r.status) ? 3 : "0".equals(r.status) ? 2 : 1;
    }

    private static JsonObject status(Store.BindRequest r, String applyTime) {
        JsonObject d = new JsonObject();
        d.addProperty("id", r.id);
        d.addProperty("member_id", String.valueOf(r.woman));
        d.addProperty("request_memberid", String.valueOf(r.man));
        d.addProperty("product_code", r.productCode);
        d.addProperty("apply_status", r.status);
        d.addProperty("apply_time", applyTime);
        d.addProperty("request_msg", r.requestMobile);
        d.addProperty("request_mobile", r.requestMobile);
        return d;
    }

    /** The codes requestbindproduct answers (1/11/12/13 made, 401..406 refused). */
    static int requestBind(Store s, Store.Member me, Store.Product product, String mobile) {
        if (me == null) {
            return 402;
        }
        if (product == null) {
            return 401;
        }
        if (product.member == 0) {
            return 404;
        }
        long woman = product.member;
        if (woman == me.id) {
            return 402;
        }
        Store.BindRequest mine = s.acceptedOf(me.id);
        if (mine != null) {
            return mine.woman == woman ? 403 : 402;
        }
        if (s.acceptedOf(woman) != null) {
            return 406;
        }
        int code = 1;
        List<Long> gone = new ArrayList<>();
        for (Store.BindRequest r : s.requests.values()) {
            if (r.man != me.id) {
                continue;
            }
            if ("2".equals(r.status)) {
                if (r.woman != woman) {
                    continue;
                }
                if (System.currentTimeMillis() - millis(r.answerTime) < LOCK_MS) {
                    return 405;
                }
                code = 13;                    // applying again after the lock ran out
            } else {
                code = r.woman == woman ? 11 : 12;   // renewed / replaces the one to another device
            }
            gone.add(r.id);
        }
        for (Long id : gone) {
            s.requests.remove(id);
        }
        Store.BindRequest r = new Store.BindRequest();
        r.id = s.newId();
        r.woman = woman;
        r.man = me.id;
        r.productCode = product.code;
        r.requestMobile = mobile.isEmpty() ? me.mobile : mobile;
        r.requestTime = Store.now();
        s.requests.put(r.id, r);
        return code;
    }

    static boolean answer(Store s, Store.BindRequest r, boolean accept) {
        r.status = accept ? "1" : "2";
        r.answerTime = Store.now();
        if (accept) {
            // her other waiting requests lapse: the device now has its partner
            List<Long> gone = new ArrayList<>();
            for (Store.BindRequest o : s.requests.values()) {
                if (o != r && o.woman == r.woman && "0".equals(o.status)) {
                    gone.add(o.id);
                }
            }
            for (Long id : gone) {
                s.requests.remove(id);
            }
        }
        return true;
    }

    private static Store.BindRequest couple(Store s, long woman, long man) {
        Store.BindRequest r = s.acceptedOf(woman);
        return r != null && r.man == man ? r : null;
    }

    private static long millis(String time) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    // ---- messages and pairing ----

    static void send(Store s, long from, long to, String content) {
        Store.Message m = new Store.Message();
        m.id = s.newId();
        m.sendId = from;
        m.receiveId = to;
        m.content = content;
        m.sendTime = Store.now();
        s.messages.add(m);
    }

    static void enterPool(Store s, long woman) {
        s.leavePairing(woman);
        s.pool.put(woman, 0L);
    }

    private static Store.Pair match(Store s, long man) {
        s.leavePairing(man);
        for (Map.Entry<Long, Long> e : s.pool.entrySet()) {
            if (e.getValue() == 0 && e.getKey() != man) {
                Store.Pair p = new Store.Pair();
                p.id = s.newId();
                p.man = man;
                p.woman = e.getKey();
                p.time = Store.now();
                s.pairs.put(p.id, p);
                e.setValue(p.id);
                return p;
            }
        }
        return null;
    }

    private static long id(String text) {
        try {
            return (long) Double.parseDouble(text.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static JsonObject result(String value) {
        JsonObject d = new JsonObject();
        d.addProperty("result", value);
        return Backend.reply(1, d);
    }

    // ---- for tests, the harness and the other stand-ins ----

    /** The member's partner: the one random pairing matched, else the accepted partner; 0 when none. */
    public static long partnerOf(Backend b, long memberId) {
        synchronized (b) {
            Store s = Store.of(b);
            for (Store.Pair p : s.pairs.values()) {
                if (p.man == memberId) {
                    return p.woman;
                }
                if (p.woman == memberId) {
                    return p.man;
                }
            }
            Store.BindRequest r = s.acceptedOf(memberId);
            return r == null ? 0 : r.woman == memberId ? r.man : r.woman;
        }
    }

    /** A woman's phone enters the random-pairing pool (as member_request_pair with sex 2 does). */
    public static void enterPool(Backend b, long womanId) {
        synchronized (b) {
            enterPool(Store.of(b), womanId);
        }
    }

    /** The member leaves the pool and any match (as memberdeletepair does). */
    public static void leavePool(Backend b, long memberId) {
        synchronized (b) {
            Store.of(b).leavePairing(memberId);
        }
    }

    /** A man asks to bind the device with this code (as requestbindproduct does); returns its code. */
    public static int requestBind(Backend b, long manId, String productCode) {
        synchronized (b) {
            Store s = Store.of(b);
            return requestBind(s, s.member(manId), s.products.get(productCode), "");
        }
    }

    /** Id of the request waiting on this woman's device (newest), 0 when none. */
    public static long waitingRequestFor(Backend b, long womanId) {
        synchronized (b) {
            long id = 0;
            for (Store.BindRequest r : Store.of(b).requests.values()) {
                if (r.woman == womanId && "0".equals(r.status)) {
                    id = r.id;
                }
            }
            return id;
        }
    }

    /** She accepts or refuses a waiting request (as apply_request does); false when it is not waiting. */
    public static boolean answerRequest(Backend b, long requestId, boolean accept) {
        synchronized (b) {
            Store s = Store.of(b);
            Store.BindRequest r = s.requests.get(requestId);
            if (r == null || !"0".equals(r.status) || (accept && s.acceptedOf(r.woman) != null)) {
                return false;
            }
            return answer(s, r, accept);
        }
    }

    /** Moves a refusal's time back, e.g. to see the 72-hour lock run out. */
    public static void setAnswerTime(Backend b, long requestId, String time) {
        synchronized (b) {
            Store.of(b).requests.get(requestId).answerTime = time;
        }
    }

    /** A message from one member to another (as sendmsg does). */
    public static void sendMessage(Backend b, long fromId, long toId, String content) {
        synchronized (b) {
            send(Store.of(b), fromId, toId, content);
        }
    }
}
