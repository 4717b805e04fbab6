// Stand-in for the app's REST backend: the working state behind the member, pairing and model routes
// (members, device codes, bind requests, the random-pairing pool, messages, models, use records),
// kept in Backend.state and seeded from stubs/host/data.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** One per Backend (rebuilt by Backend.reset()); every route group reads and changes this one. */
class Store {

    static class Member {
        long id;
        String uuid = "";        // device id of the phone that holds this account
        String mobile = "";      // bound mobile, "" when none
        int sex;                 // 0 none, 1 man, 2 woman
        String token = "";       // login token handed out when a mobile is bound
        String accid, nimName, nimToken;   // the IM account every member gets
    }

    static class Product {
        long id;
        String code;
        long member;             // the woman who bound it, 0 when free
        String mac = "";
    }

    /** A man's request to bind a woman's device (her "bind status"). */
    static class BindRequest {
        long id;
        long woman;              // member_id: owner of the device
        long man;                // request_memberid
        String productCode;
        String requestMobile;
        String status = "0";     // "0" waiting, "1" accepted, "2" refused
        String requestTime;      // when he applied
        String answerTime = "";  // when she accepted or refused
        String manNickname = ""; // her name for him  (request_nickname)
        String womanNickname = ""; // his name for her (my_nickname)
    }

    /** A match made by random pairing. */
    static class Pair {
        long id, man, woman;
        String time;
    }

    static class Message {
        long id, sendId, receiveId;
        String content, sendTime;
        boolean read;
    }

    static class Model {
        long id;
        String name;
        String kind = "";        // terminal_type: sub-device type "2"/"3"/"4"
        long creator, user;      // createor / useror (0 for system models)
        boolean system;
        long versionOf;          // > 0: an edited copy saved after a play from history (not listed)
        String portrait = "";
        String updateTime;
        List<String> frames = new ArrayList<>();   // hex command frames, package_index order
    }

    static class UseRecord {
        long id, modelId, createModelId, userId;
        String useDatetime, startUseTime, endUseTime = "";
    }

    final Map<Long, Member> members = new LinkedHashMap<>();
    final Map<String, Product> products = new LinkedHashMap<>();
    final Map<Long, BindRequest> requests = new LinkedHashMap<>();
    final Map<Long, Long> pool = new LinkedHashMap<>();       // waiting woman -> pair id (0 = free)
    final Map<Long, Pair> pairs = new LinkedHashMap<>();
    final List<Message> messages = new ArrayList<>();
    final Map<Long, Model> models = new LinkedHashMap<>();
    final Map<Long, UseRecord> records = new LinkedHashMap<>();
    final Map<String, Integer> uses = new HashMap<>();        // member:model -> times played
    final Map<String, String> lastUse = new HashMap<>();      // member:model -> last play time
    final Map<String, String> smsCodes = new HashMap<>();     // mobile -> last code sent
    final Set<Long> boundElsewhere = new HashSet<>();         // members whose account moved to another phone
    final List<JsonObject> versions = new ArrayList<>();
    final List<Map<String, String>> feedbacks = new ArrayList<>();
    final List<Map<String, String>> complaints = new ArrayList<>();
    int maxModelsPerMember = 20;

    private long nextId = 1000;
    private final SecureRandom random = new SecureRandom();

    static Store of(Backend b) {
        synchronized (b) {
            Store s = (Store) b.state.get("store");
            if (s == null) {
                s = new Store();
                s.load(b);
                b.state.put("store", s);
            }
            return s;
        }
    }

    long newId() {
        return ++nextId;
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    String randomHex(int bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes; i++) {
            sb.append(String.format("%02x", random.nextInt(256)));
        }
        return sb.toString();
    }

    /** Four digits: the app checks the woman's code as soon as four characters are typed. */
    String smsCode() {
        return String.format("%04d", random.nextInt(10000));
    }

    // ---- members ----

    Member newMember(String uuid) {
        return addMember(newId(), uuid);
    }

    private Member addMember(long id, String uuid) {
        Member m = new Member();
        m.id = id;
        m.uuid = uuid == null ? "" : uuid;
        m.accid = "xqb" + id;
        m.nimName = "member" + id;
        m.nimToken = randomHex(16);
        members.put(id, m);
        return m;
    }

    Member member(long id) {
        return members.get(id);
    }

    Member member(String id) {
        try {
            return members.get((long) Double.parseDouble(id.trim()));
        } catch (RuntimeException e) {
            return null;
        }
    }

    Member byUuid(String uuid) {
        for (Member m : members.values()) {
            if (!uuid.isEmpty() && uuid.equals(m.uuid)) {
                return m;
            }
        }
        return null;
    }

    Member byMobile(String mobile) {
        for (Member m : members.values()) {
            if (!mobile.isEmpty() && mobile.equals(m.mobile)) {
                return m;
            }
        }
        return null;
    }

    Member byAccid(String accid) {
        for (Member m : members.values()) {
            if (m.accid.equals(accid)) {
                return m;
            }
        }
        return null;
    }

    Product productOf(long memberId) {
        for (Product p : products.values()) {
            if (p.member == memberId && memberId != 0) {
                return p;
            }
        }
        return null;
    }

    /** The reply body getmemberid / getmemberidbymobile answer for a member. */
    JsonObject memberInfo(Member m) {
        JsonObject d = new JsonObject();
        d.addProperty("id", String.valueOf(m.id));
        d.addProperty("sex", String.valueOf(m.sex));
        Product p = productOf(m.id);
        if (p != null) {
            JsonObject bind = new JsonObject();
            bind.addProperty("product_code", p.code);
            bind.addProperty("product_id", String.valueOf(p.id));
            d.add("bindinfo", bind);
        } else {
            d.addProperty("bindinfo", "");
        }
        JsonObject nim = new JsonObject();
        nim.addProperty("accid", m.accid);
        nim.addProperty("name", m.nimName);
        nim.addProperty("token", m.nimToken);
        d.addProperty("nimaccount", Backend.encode(nim.toString()));
        return d;
    }

    /** Forgets everything the member had as a man or a woman: device, bind requests, pairing. */
    void clearRole(Member m) {
        Product p = productOf(m.id);
        if (p != null) {
            p.member = 0;
        }
        List<Long> gone = new ArrayList<>();
        for (BindRequest r : requests.values()) {
            if (r.woman == m.id || r.man == m.id) {
                gone.add(r.id);
            }
        }
        for (Long id : gone) {
            requests.remove(id);
        }
        leavePairing(m.id);
    }

    // ---- random pairing ----

    /** Drops the member's pool place and matches; a man's match sends her back to waiting. */
    boolean leavePairing(long memberId) {
        boolean found = pool.remove(memberId) != null;
        List<Long> gone = new ArrayList<>();
        for (Pair p : pairs.values()) {
            if (p.man == memberId || p.woman == memberId) {
                gone.add(p.id);
            }
        }
        for (Long id : gone) {
            Pair p = pairs.remove(id);
            if (pool.containsKey(p.woman) && pool.get(p.woman) == p.id) {
                pool.put(p.woman, 0L);
            }
            found = true;
        }
        return found;
    }

    // ---- bind requests ----

    BindRequest acceptedOf(long memberId) {
        for (BindRequest r : requests.values()) {
            if ("1".equals(r.status) && (r.woman == memberId || r.man == memberId)) {
                return r;
            }
        }
        return null;
    }

    // ---- models ----

    static String useKey(long member, long model) {
        return member + ":" + model;
    }

    /** The app's command frame: 7E 07 count index {speed, free(2), work(2), end}×3 XOR 7E. */
    static String frame(int count, int index, int[][] slots) {
        byte[] f = new byte[6 + 6 * slots.length];
        f[0] = 0x7E;
        f[1] = 0x07;
        f[2] = (byte) count;
        f[3] = (byte) index;
        for (int i = 0; i < slots.length; i++) {
            int o = 4 + 6 * i;
            f[o] = (byte) slots[i][0];
            f[o + 1] = (byte) (slots[i][1] >> 8);
            f[o + 2] = (byte) slots[i][1];
            f[o + 3] = (byte) (slots[i][2] >> 8);
            f[o + 4] = (byte) slots[i][2];
            f[o + 5] = (byte) slots[i][3];
        }
        byte x = 0;
        for (int i = 1; i < f.length - 2; i++) {
            x ^= f[i];
        }
        f[f.length - 2] = x;
        f[f.length - 1] = 0x7E;
        StringBuilder sb = new StringBuilder();
        for (byte v : f) {
            sb.append(String.format("%02X", v));
        }
        return sb.toString();
    }

    // ---- seeds ----

    private void load(Backend b) {
        for (JsonElement e : parse("products.json").getAsJsonArray()) {
            JsonObject o = e.getAsJsonObject();
            Product p = new Product();
            p.id = o.get("id").getAsLong();
            p.code = o.get("code").getAsString();
            products.put(p.code, p);
        }
        for (JsonElement e : parse("members.json").getAsJsonArray()) {
            JsonObject o = e.getAsJsonObject();
            Member m = addMember(o.get("id").getAsLong(), o.get("uuid").getAsString());
            m.mobile = o.get("mobile").getAsString();
            m.sex = o.get("sex").getAsInt();
            m.token = randomHex(16);
            if (o.has("product")) {
                products.get(o.get("product").getAsString()).member = m.id;
            }
        }
        JsonObject sys = parse("system_models.json").getAsJsonObject();
        maxModelsPerMember = sys.get("max_models_per_member").getAsInt();
        String loaded = now();
        for (JsonElement e : sys.getAsJsonArray("models")) {
            JsonObject o = e.getAsJsonObject();
            Model m = new Model();
            m.id = o.get("id").getAsLong();
            m.name = o.get("name").getAsString();
            m.kind = o.get("kind").getAsString();
            m.system = true;
            m.updateTime = loaded;
            JsonArray steps = o.getAsJsonArray("steps");
            for (int i = 0; i < steps.size(); i++) {
                // a step: [slot1 speed, slot2 speed, slot3 speed, seconds]; free time 0, end state 1
                JsonArray s = steps.get(i).getAsJsonArray();
                int sec = s.get(3).getAsInt();
                int[][] slots = new int[3][];
                for (int k = 0; k < 3; k++) {
                    slots[k] = new int[]{s.get(k).getAsInt(), 0, sec, 1};
                }
                m.frames.add(frame(steps.size(), i, slots));
            }
            models.put(m.id, m);
        }
        for (JsonElement e : parse("versions.json").getAsJsonArray()) {
            addVersion(b, e.getAsJsonObject());
        }
    }

    void addVersion(Backend b, JsonObject v) {
        versions.add(v);
        String path = v.get("download_path").getAsString();
        // a placeholder for the apk: the bytes are never installed on the JVM
        b.files.put(path, ("xqb update " + v.get("version_name").getAsString() + "\n")
                .getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    private static JsonElement parse(String seed) {
        return JsonParser.parseString(Backend.seed(seed));
    }

    // ---- errcode 4 ----

    /** A member-scoped route: a call from a member whose account moved to another phone answers errcode 4. */
    static Backend.Route guarded(final Backend b, final Backend.Route r) {
        return new Backend.Route() {
            @Override
            public JsonObject handle(Backend.Request q) throws Exception {
                if (of(b).boundElsewhere.contains(q.authMember())) {
                    return Backend.reply(4, "");
                }
                return r.handle(q);
            }
        };
    }
}
