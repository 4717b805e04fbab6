// Stand-in for the app's REST backend: device models (system and saved ones), their use records, and the
// feedback and complaint after a play.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Model routes, on the models, use records and play counts of {@link Store}. */
public class ModelRoutes {

    static final int TOO_MANY_MODELS = 4015;

    static void register(final Backend b) {
        final Store s = Store.of(b);

        // the member's models (saved for the member as user) and the system models, every device kind
        b.route("/api/Blecommands/getmodels", Store.guarded(b, q -> {
            long me = id(q.param("member_id"));
            JsonArray ru = new JsonArray();
            for (Store.Model m : s.models.values()) {
                if (m.versionOf == 0 && (m.system || m.user == me)) {
                    ru.add(row(s, m, me));
                }
            }
            return list(ru);
        }));

        // the models he made for her: member_id is the woman, he_member_id the man
        b.route("/api/blecommands/gethemodels", Store.guarded(b, q -> {
            long woman = id(q.param("member_id"));
            long man = id(q.param("he_member_id"));
            JsonArray ru = new JsonArray();
            for (Store.Model m : s.models.values()) {
                if (m.versionOf == 0 && !m.system && m.user == woman && m.creator == man) {
                    ru.add(row(s, m, woman));
                }
            }
            return list(ru);
        }));

        b.route("/api/Blecommands/deleteblemodel", Store.guarded(b, q -> {
            long me = id(q.param("member_id"));
            Store.Model m = s.models.get(id(q.param("model_id")));
            if (m == null || m.system || m.versionOf != 0 || (m.user != me && m.creator != me)) {
                return result("fail");
            }
            removeModel(s, m.id);
            return result("ok");
        }));

        // "0": the name is free among the user's models and the system ones
        b.route("/api/Blecommands/checkmodelname", Store.guarded(b, q -> {
            long user = id(q.param("member_id"));
            String name = q.param("model_name").trim();
            for (Store.Model m : s.models.values()) {
                if (m.versionOf == 0 && (m.system || m.user == user) && m.name.equals(name)) {
                    return result("1");
                }
            }
            return result("0");
        }));

        // model = Gson JSON of model.Article2: a new model (timestamp 0), or, with timestamp = a model id
        // and countId = a use record, the steps as edited during that play (kept for the record)
        b.route("/api/Blecommands/modelsave", Store.guarded(b, q -> {
            JsonObject a = JsonParser.parseString(q.param("model")).getAsJsonObject();
            List<String> frames = new ArrayList<>();
            if (a.has("items") && a.get("items").isJsonArray()) {
                for (JsonElement e : a.getAsJsonArray("items")) {
                    JsonObject node = e.getAsJsonObject();
                    if (node.has("name") && !node.get("name").getAsString().isEmpty()) {
                        frames.add(node.get("name").getAsString());
                    }
                }
            }
            long modelId = a.has("timestamp") ? a.get("timestamp").getAsLong() : 0;
            if (modelId != 0) {
                Store.Model base = s.models.get(modelId);
                Store.UseRecord rec = s.records.get(a.has("countId") ? a.get("countId").getAsLong() : 0);
                if (base == null || rec == null || rec.createModelId != modelId) {
                    return result("fail");
                }
                Store.Model v = new Store.Model();
                v.id = s.newId();
                v.name = base.name;
                v.kind = base.kind;
                v.creator = base.creator;
                v.user = rec.userId;
                v.versionOf = base.id;
                v.updateTime = Store.now();
                v.frames = frames;
                s.models.put(v.id, v);
                if (rec.modelId != rec.createModelId) {
                    s.models.remove(rec.modelId);
                }
                rec.modelId = v.id;
                return result("succ");
            }
            String title = AccountRoutes.str(a, "title").trim();
            long creator = a.has("createTime") ? a.get("createTime").getAsLong() : 0;
            long user = a.has("updateTime") ? a.get("updateTime").getAsLong() : 0;
            if (title.isEmpty() || s.member(user) == null) {
                return result("fail");
            }
            int saved = 0;
            for (Store.Model m : s.models.values()) {
                if (!m.system && m.versionOf == 0 && m.user == user) {
                    saved++;
                }
            }
            if (saved >= s.maxModelsPerMember) {
                return Backend.reply(TOO_MANY_MODELS, "");
            }
            Store.Model m = new Store.Model();
            m.id = s.newId();
            m.name = title;
            m.kind = AccountRoutes.str(a, "nickname");
            m.creator = creator;
            m.user = user;
            m.updateTime = Store.now();
            m.frames = frames;
            String portrait = q.param("portrait").trim();
            if (!portrait.isEmpty()) {
                m.portrait = "/uploads/models/" + m.id + ".jpg";
                b.files.put(m.portrait, Base64.getMimeDecoder().decode(portrait));
            }
            s.models.put(m.id, m);
            return result("succ");
        }));

        b.route("/api/blecommands/get_package_commands", Store.guarded(b, q -> {
            Store.Model m = s.models.get(id(q.param("model_id")));
            JsonArray data = new JsonArray();
            if (m != null) {
                for (int i = 0; i < m.frames.size(); i++) {
                    JsonObject o = new JsonObject();
                    o.addProperty("package_index", i);
                    o.addProperty("commands", m.frames.get(i));
                    data.add(o);
                }
            }
            return Backend.reply(1, data);
        }));

        // a play starts: a use record
        b.route("/api/Blecommands/model_count", Store.guarded(b, q -> {
            long me = id(q.param("member_id"));
            Store.Model m = s.models.get(id(q.param("model_id")));
            JsonObject d = new JsonObject();
            if (m == null || s.member(me) == null) {
                d.addProperty("count_id", 0);
                return Backend.reply(1, d);
            }
            Store.UseRecord r = new Store.UseRecord();
            r.id = s.newId();
            r.modelId = m.id;
            r.createModelId = m.id;
            r.userId = me;
            r.useDatetime = Store.now();
            r.startUseTime = r.useDatetime;
            s.records.put(r.id, r);
            String key = Store.useKey(me, m.id);
            Integer n = s.uses.get(key);
            s.uses.put(key, n == null ? 1 : n + 1);
            s.lastUse.put(key, r.useDatetime);
            d.addProperty("count_id", r.id);
            return Backend.reply(1, d);
        }));

        // the play ends
        b.route("/api/Blecommands/model_usecomplete", Store.guarded(b, q -> {
            Store.UseRecord r = s.records.get(id(q.param("count_id")));
            JsonObject d = new JsonObject();
            if (r == null || r.userId != id(q.param("member_id")) || r.createModelId != id(q.param("model_id"))) {
                d.addProperty("count_id", 0);
                return Backend.reply(1, d);
            }
            r.endUseTime = Store.now();
            d.addProperty("count_id", r.id);
            return Backend.reply(1, d);
        }));

        // the member's use records of a model, oldest first
        b.route("/api/blecommands/getmodelcounts", Store.guarded(b, q -> {
            long me = id(q.param("member_id"));
            long model = id(q.param("model_id"));
            JsonArray data = new JsonArray();
            for (Store.UseRecord r : s.records.values()) {
                if (r.userId == me && r.createModelId == model) {
                    JsonObject o = new JsonObject();
                    o.addProperty("id", r.id);
                    o.addProperty("model_id", r.modelId);
                    o.addProperty("user_id", r.userId);
                    o.addProperty("use_datetime", r.useDatetime);
                    o.addProperty("start_use_time", r.startUseTime);
                    o.addProperty("end_use_time", r.endUseTime);
                    o.addProperty("create_model_id", String.valueOf(r.createModelId));
                    data.add(o);
                }
            }
            return Backend.reply(1, data);
        }));

        b.route("/api/blecommands/delete_myoldble_commands", Store.guarded(b, q -> {
            clearRecords(s, id(q.param("member_id")), id(q.param("model_id")));
            return Backend.reply(1, "ok");
        }));

        b.route("/api/member/saveplayfeedback", Store.guarded(b, q -> {
            if (s.member(q.param("member_id")) == null) {
                return result("0");
            }
            s.feedbacks.add(new LinkedHashMap<>(q.params));
            return result("1");
        }));

        b.route("/api/member/playcomplaint", Store.guarded(b, q -> {
            if (s.member(q.param("member_id")) == null || q.param("complaint_key").isEmpty()) {
                return result("0");
            }
            s.complaints.add(new LinkedHashMap<>(q.params));
            return result("1");
        }));
    }

    /** One row of data.ru (keys as ILikeSchemeActivity and MyHimSpaceActivity read them). */
    private static JsonObject row(Store s, Store.Model m, long member) {
        String key = Store.useKey(member, m.id);
        Integer n = s.uses.get(key);
        String last = s.lastUse.get(key);
        JsonObject o = new JsonObject();
        o.addProperty("model_name", m.name);
        o.addProperty("model_id", m.id);
        // "" keeps a system model the member never played in the system grid
        o.addProperty("used_count", m.system && n == null ? "" : String.valueOf(n == null ? 0 : n));
        o.addProperty("portrait", m.portrait);
        o.addProperty("update_time", m.updateTime);
        o.addProperty("last_use_time", last == null ? "" : last);
        o.addProperty("type", m.system ? "1" : "0");
        o.addProperty("createor", m.creator);
        o.addProperty("useror", m.user);
        o.addProperty("terminal_type", m.kind);
        return o;
    }

    private static void removeModel(Store s, long modelId) {
        List<Long> gone = new ArrayList<>();
        for (Store.UseRecord r : s.records.values()) {
            if (r.createModelId == modelId) {
                gone.add(r.id);
            }
        }
        for (Long id : gone) {
            s.records.remove(id);
        }
        List<Long> versions = new ArrayList<>();
        for (Store.Model m : s.models.values()) {
            if (m.versionOf == modelId) {
                versions.add(m.id);
            }
        }
        for (Long id : versions) {
            s.models.remove(id);
        }
        s.models.remove(modelId);
    }

    private static void clearRecords(Store s, long member, long model) {
        List<Long> gone = new ArrayList<>();
        for (Map.Entry<Long, Store.UseRecord> e : s.records.entrySet()) {
            Store.UseRecord r = e.getValue();
            if (r.userId == member && r.createModelId == model) {
                gone.add(r.id);
                if (r.modelId != r.createModelId) {
                    s.models.remove(r.modelId);
                }
            }
        }
        for (Long id : gone) {
            s.records.remove(id);
        }
    }

    private static JsonObject list(JsonArray ru) {
        JsonObject d = new JsonObject();
        d.add("ru", ru);
        return Backend.reply(1, d);
    }

    private static JsonObject result(String value) {
        JsonObject d = new JsonObject();
        d.addProperty("result", value);
        return Backend.reply(1, d);
    }

    private static long id(String text) {
        try {
            return (long) Double.parseDouble(text.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    // ---- for tests ----

    /** How many times the member started the model (model_count). */
    public static int playCount(Backend b, long memberId, long modelId) {
        synchronized (b) {
            Integer n = Store.of(b).uses.get(Store.useKey(memberId, modelId));
            return n == null ? 0 : n;
        }
    }

    /** Id of the member's newest saved model with this name, 0 when none. */
    public static long modelIdByName(Backend b, long userId, String name) {
        synchronized (b) {
            long id = 0;
            for (Store.Model m : Store.of(b).models.values()) {
                if (!m.system && m.versionOf == 0 && m.user == userId && m.name.equals(name)) {
                    id = m.id;
                }
            }
            return id;
        }
    }

    /** The feedback forms sent after plays (saveplayfeedback), oldest first, each as its fields. */
    public static List<Map<String, String>> feedbacks(Backend b) {
        synchronized (b) {
            return new ArrayList<>(Store.of(b).feedbacks);
        }
    }
}
