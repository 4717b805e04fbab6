// Stand-in for the app's REST backend: start-up (server urls, member identity, version), SMS codes,
// mobile and device-code binding, sex, device MAC.
package standin;

import com.google.gson.JsonObject;

import java.util.regex.Pattern;

/** Start-up and account routes, on the members and device codes of {@link Store}. */
public class AccountRoutes {

    /** errcode for a request whose flag does not match its fields. */
    static final int BAD_FLAG = 4001;
    /** errcode for a bind the server cannot make (app: binding_error). */
    static final int BIND_FAILED = 4002;
    static final int MOBILE_OF_OTHER_MEMBER = 4013;
    static final int MOBILE_NOT_REGISTERED = 4014;

    private static final Pattern CODE_FORMAT = Pattern.compile("[A-Za-z0-9]{4,20}");

    static void register(final Backend b) {
        final Store s = Store.of(b);

        b.route("/api/Common/geturls", q -> {
            JsonObject d = new JsonObject();
            d.addProperty("api_url", b.baseUrl());
            d.addProperty("www_url", b.baseUrl());
            d.addProperty("appimg_url", b.baseUrl());
            return Backend.reply(1, d);
        });

        b.route("/api/member/getmemberid", q -> {
            String uuid = q.param("uuid");
            if (uuid.isEmpty() || !Backend.flagMatches(q.param("flag"), "uuid=" + uuid)) {
                return Backend.reply(BAD_FLAG, null);
            }
            Store.Member m = s.byUuid(uuid);
            if (m == null) {
                m = s.newMember(uuid);       // a new phone is a new member, sex 0
            }
            return Backend.reply(1, s.memberInfo(m));
        });

        b.route("/api/member/getmemberidbymobile", q -> {
            String mobile = q.param("uuid");
            if (mobile.isEmpty() || !Backend.flagMatches(q.param("flag"), "uuid=" + mobile)) {
                return Backend.reply(BAD_FLAG, null);
            }
            Store.Member m = s.byMobile(mobile);
            if (m == null) {
                // a mobile the server never bound (kept by the app after "not registered"): the caller itself
                m = s.member(q.authMember());
                if (m == null) {
                    m = s.newMember("");
                }
            }
            return Backend.reply(1, s.memberInfo(m));
        });

        b.route("/api/member/getversion", q -> {
            JsonObject best = null;
            for (JsonObject v : s.versions) {
                if (v.get("app_type").getAsString().equals(q.param("app_type"))
                        && (best == null || v.get("version_code").getAsInt() > best.get("version_code").getAsInt())) {
                    best = v;
                }
            }
            JsonObject d = new JsonObject();
            if (best == null) {
                d.addProperty("result", "");
            } else {
                JsonObject r = best.deepCopy();
                r.remove("app_type");
                d.add("result", r);
            }
            return Backend.reply(1, d);
        });

        // ---- SMS codes: nothing can be texted, the code is kept and logged ----

        b.route("/api/Neteasyyx/getsmscode", q -> {
            String mobile = q.param("mobile");
            String flag = q.param("flag");
            if (mobile.isEmpty() || !("xxx".equals(flag) || Backend.flagMatches(flag, mobile))) {
                return Backend.reply(BAD_FLAG, null);
            }
            String code = s.smsCode();
            s.smsCodes.put(mobile, code);
            Backend.log("sms code for " + mobile + ": " + code);
            JsonObject d = new JsonObject();
            d.addProperty("code", 200);
            return Backend.reply(1, d);
        });

        b.route("/api/Neteasyyx/checksmscode", Store.guarded(b, q -> {
            String mobile = q.param("mobile");
            String code = q.param("smscode");
            if (!Backend.flagMatches(q.param("flag"), "mobile=" + mobile + "&smscode=" + code)) {
                return Backend.reply(BAD_FLAG, null);
            }
            JsonObject d = new JsonObject();
            boolean ok = !code.isEmpty() && code.equals(s.smsCodes.get(mobile));
            d.addProperty("code", ok ? 200 : 413);
            if (!ok) {
                d.addProperty("msg", "smscode error");
            }
            return Backend.reply(1, d);
        }));

        // SMS login: the phone takes over the account bound to the mobile (and its device id)
        b.route("/api/Neteasyyx/checkloginsmscode", q -> {
            String mobile = q.param("mobile");
            Store.Member owner = s.byMobile(mobile);
            if (owner == null) {
                return Backend.reply(MOBILE_NOT_REGISTERED, "");
            }
            JsonObject d = new JsonObject();
            String code = q.param("smscode");
            if (code.isEmpty() || !code.equals(s.smsCodes.get(mobile))) {
                d.addProperty("code", "413");
                d.addProperty("msg", "smscode error");
                return Backend.reply(1, d);
            }
            Store.Member caller = s.member(q.param("member_id"));
            if (owner.uuid.isEmpty() && caller != null && caller != owner) {
                owner.uuid = caller.uuid;
                caller.uuid = "";
            }
            login(s, owner);
            d.addProperty("code", "200");
            d.addProperty("token", owner.token);
            d.addProperty("uuid", owner.uuid);
            return Backend.reply(1, d);
        });

        // ---- mobile binding ----

        b.route("/api/member/man_bind_mobile", Store.guarded(b, q -> bindMobile(s, q, 1)));
        b.route("/api/member/unlockProduct", Store.guarded(b, q -> bindMobile(s, q, 1)));
        b.route("/api/member/shebindmobile", Store.guarded(b, q -> bindMobile(s, q, 2)));

        b.route("/api/member/bindproduct", Store.guarded(b, q -> {
            JsonObject p = q.encodedJson("params");
            Store.Member me = s.member(str(p, "member_id"));
            String code = str(p, "product_code").trim();
            JsonObject d = new JsonObject();
            String result;
            Store.Product product = s.products.get(code);
            if (me == null) {
                result = "fail";
            } else if (!CODE_FORMAT.matcher(code).matches()) {
                result = "-1";                       // not a device code
            } else if (product == null) {
                result = "0";                        // no such device
            } else if (product.member == me.id) {
                result = "3";                        // already mine
            } else if (product.member != 0) {
                result = "2";                        // bound by another member
            } else {
                if (me.sex == 1) {
                    s.clearRole(me);                 // a man becoming a woman loses his requests
                }
                Store.Product old = s.productOf(me.id);
                if (old != null) {
                    old.member = 0;
                }
                product.member = me.id;
                me.sex = 2;
                String mobile = str(p, "mobile");
                if (me.mobile.isEmpty() && !mobile.isEmpty() && s.byMobile(mobile) == null) {
                    me.mobile = mobile;
                }
                login(s, me);
                d.addProperty("token", me.token);
                result = "ok";
            }
            d.addProperty("result", result);
            return Backend.reply(1, d);
        }));

        b.route("/api/member/unbind_product", Store.guarded(b, q -> {
            Store.Member m = s.member(q.param("member_id"));
            JsonObject d = new JsonObject();
            if (m == null || m.mobile.isEmpty() || !m.mobile.equals(q.param("mobile"))) {
                d.addProperty("result", "fail");
            } else {
                s.clearRole(m);
                m.mobile = "";
                m.sex = 0;
                m.token = "";
                d.addProperty("result", "ok");
            }
            return Backend.reply(1, d);
        }));

        b.route("/api/member/set_sex", Store.guarded(b, q -> {
            JsonObject p = q.encodedJson("params");
            Store.Member m = s.member(str(p, "memberid"));
            int sex = p.has("sex") ? p.get("sex").getAsInt() : -1;
            JsonObject d = new JsonObject();
            if (m == null || sex < 0 || sex > 2) {
                d.addProperty("result", "fail");
            } else {
                if (m.sex != 0 && m.sex != sex) {
                    s.clearRole(m);
                }
                m.sex = sex;
                d.addProperty("result", "ok");
            }
            return Backend.reply(1, d);
        }));

        b.route("/api/member/setmac", Store.guarded(b, q -> {
            Store.Product p = s.products.get(q.param("product_code"));
            JsonObject d = new JsonObject();
            if (p == null || q.param("mac").isEmpty()) {
                d.addProperty("result", "0");
            } else {
                p.mac = q.param("mac");
                d.addProperty("result", "1");
            }
            return Backend.reply(1, d);
        }));
    }

    /**
     * man_bind_mobile / unlockProduct (as a man) and shebindmobile (as a woman). A free mobile, or the
     * member's own, is bound to the member. A mobile of another member logs the phone into that member when
     * the sex agrees; when it does not, errcode 4013 unless checkexists is "0", which empties that member's
     * old data and switches its sex.
     */
    private static JsonObject bindMobile(Store s, Backend.Request q, int sex) {
        JsonObject p = q.encodedJson("params");
        String mobile = str(p, "mobile").trim();
        String uuid = str(p, "uuid");
        Store.Member me = s.member(p.has("memberid") ? str(p, "memberid") : str(p, "member_id"));
        if (me == null || mobile.isEmpty() || "null".equals(mobile)) {
            return Backend.reply(BIND_FAILED, "");
        }
        Store.Member owner = s.byMobile(mobile);
        if (owner == null || owner == me) {
            if (me.sex != 0 && me.sex != sex) {
                s.clearRole(me);
            }
            me.mobile = mobile;
            me.sex = sex;
            owner = me;
        } else {
            if (owner.sex != 0 && owner.sex != sex) {
                if (!"0".equals(str(p, "checkexists"))) {
                    return Backend.reply(MOBILE_OF_OTHER_MEMBER, "");
                }
                s.clearRole(owner);
            }
            owner.sex = sex;
            if (!uuid.isEmpty()) {       // the account moves onto this phone
                if (uuid.equals(me.uuid)) {
                    me.uuid = "";
                }
                owner.uuid = uuid;
            }
        }
        login(s, owner);
        JsonObject r = new JsonObject();
        r.addProperty("token", owner.token);
        r.addProperty("member_id", owner.id);
        JsonObject d = new JsonObject();
        d.add("result", r);
        return Backend.reply(1, d);
    }

    /** A login from this phone: hands out the token and ends an "account on another phone" state. */
    private static void login(Store s, Store.Member m) {
        if (m.token.isEmpty()) {
            m.token = s.randomHex(16);
        }
        s.boundElsewhere.remove(m.id);
    }

    static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    // ---- for tests and the harness ----

    /** The last SMS code made for a mobile (null when none was asked for). */
    public static String lastSmsCode(String mobile) {
        Backend b = Backend.start();
        synchronized (b) {
            return Store.of(b).smsCodes.get(mobile);
        }
    }

    /**
     * The member's account is taken to another phone (as when its mobile is bound from another device id):
     * this phone's device id no longer finds it, and its calls answer errcode 4 until it logs in again.
     */
    public static void bindElsewhere(long memberId) {
        Backend b = Backend.start();
        synchronized (b) {
            Store s = Store.of(b);
            Store.Member m = s.member(memberId);
            if (m != null) {
                m.uuid = "elsewhere-" + memberId;
            }
            s.boundElsewhere.add(memberId);
        }
    }

    /** The member holding a mobile, 0 when none. */
    public static long memberIdByMobile(Backend b, String mobile) {
        synchronized (b) {
            Store.Member m = Store.of(b).byMobile(mobile);
            return m == null ? 0 : m.id;
        }
    }

    /** The member of an IM account id, 0 when none. */
    public static long memberIdByAccid(Backend b, String accid) {
        synchronized (b) {
            Store.Member m = Store.of(b).byAccid(accid);
            return m == null ? 0 : m.id;
        }
    }

    /** The IM account id of a member, null when no such member. */
    public static String accidOf(Backend b, long memberId) {
        synchronized (b) {
            Store.Member m = Store.of(b).member(memberId);
            return m == null ? null : m.accid;
        }
    }

    /** The BLE address last uploaded for a device code (setmac), "" when none, null when no such code. */
    public static String macOf(Backend b, String productCode) {
        synchronized (b) {
            Store.Product p = Store.of(b).products.get(productCode);
            return p == null ? null : p.mac;
        }
    }

    /** Publishes a new app version for getversion (app_type 0); its apk is a placeholder file. */
    public static void publishVersion(Backend b, int versionCode, boolean force, String name, String content) {
        synchronized (b) {
            JsonObject v = new JsonObject();
            v.addProperty("app_type", 0);
            v.addProperty("version_code", versionCode);
            v.addProperty("fourceupdate", force ? 1 : 0);
            v.addProperty("version_name", name);
            v.addProperty("update_content", content);
            v.addProperty("download_path", "/download/xqb-" + name + ".apk");
            Store.of(b).addVersion(b, v);
        }
    }
}
