/*
 * Serves the vendor endpoints from one catalogue read at registration. The only changing state is
 * the SMS code map, which is kept in memory and emptied on each registration. A code therefore has
 * no expiry time: it lasts until it is used or until the next send to that phone replaces it.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import standin.StandInServer.Reply;
import standin.StandInServer.Request;

/**
 * Replaces the app vendor's API servers (config.appvendor.example, traffic.appvendor.example,
 * backend.example, service.example, open-traffic.example, api.example, api.service.example), its
 * phone-login SMS service, its licence server (activation.example; it refuses every code) and the
 * link-promotion service (api.promotion.example). The catalogue is stubs/data/vendor.json; every
 * answer is computed from it and from the request, as {"code":200,"value":...} or an error code
 * with a msg.
 */
public class VendorApi {
    private static JsonObject data;
    private static final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    private static final SecureRandom random = new SecureRandom();

    static void register(StandInServer s) throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/data/vendor.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        smsCodes.clear();
        s.route("/jxz_config.json", r -> {
            JsonObject o = new JsonObject();
            o.add("versionCode", data.get("versionCode"));
            return Reply.json(o.toString());
        });
        s.route("/smc/script/config", r -> answer(200, "success", data.get("config")));
        s.route("/smc/script/tj_aide", r -> answer(200, "success", data.get("aide")));
        s.route("/smc/menus/min_app", VendorApi::menus);
        s.route("/smc/tipster/page/goods", r -> page(r, data.getAsJsonArray("feed")));
        s.route("/smc/tipster/page", VendorApi::tipster);
        s.route("/smc/goods/page", r -> page(r, data.getAsJsonArray("goods")));
        s.route("/smc/goods/", r -> item("goods", r.path.substring("/smc/goods/".length())));
        s.route("/smc/tipOff/page", r -> page(r, data.getAsJsonArray("tipOff")));
        s.route("/smc/tipOff/get/", r -> item("tipOff", r.path.substring("/smc/tipOff/get/".length())));
        s.route("/smc/sms/send_code", VendorApi::sendCode);
        s.route("/smc/user/add/app/phone", VendorApi::phoneLogin);
        s.route("/api/register", VendorApi::activate);
        s.route("/smc/zhu/register", VendorApi::activate);
        s.route("/GetFinalWenAn.aspx", VendorApi::promote);
    }

    /** The catalogue the answers are computed from (tests may change it, e.g. "versionCode"). */
    public static JsonObject data() {
        return data;
    }

    private static Reply answer(int code, String msg, JsonElement value) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        if (value != null) o.add("value", value);
        return Reply.json(o.toString());
    }

    private static Reply error(int code, String msg) {
        return answer(code, msg, null);
    }

    /** A positive integer query value, its default when absent, or -1 when malformed. */
    private static int number(Request r, String name, int def) {
        String v = r.query.get(name);
        if (v == null) return def;
        try {
            int n = Integer.parseInt(v);
            return n > 0 ? n : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static Reply page(Request r, JsonArray all) {
        // "busy" in the catalogue: the server is overloaded and refuses every page.
        if (data.has("busy")) return error(500, "系统繁忙，请稍后再试");
        int page = number(r, "page", 1);
        int size = number(r, "size", 10);
        if (page < 0 || size < 0) return error(400, "page、size 须为正整数");
        JsonArray records = new JsonArray();
        for (long i = (long) (page - 1) * size; i < Math.min(all.size(), (long) page * size); i++) {
            records.add(all.get((int) i));
        }
        JsonObject v = new JsonObject();
        v.add("records", records);
        v.addProperty("total", all.size());
        v.addProperty("size", size);
        v.addProperty("current", page);
        v.addProperty("pages", (all.size() + size - 1) / size);
        return answer(200, "success", v);
    }

    private static Reply menus(Request r) {
        String parent = r.query.get("parentId");
        if (parent == null) return error(400, "缺少 parentId");
        JsonArray list = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("menus")) {
            if (e.getAsJsonObject().get("parentId").getAsString().equals(parent)) list.add(e);
        }
        return answer(200, "success", list);
    }

    /** Tip-offs, newest first as stored, filtered by label (labelIds is comma-separated) and text. */
    private static Reply tipster(Request r) {
        String label = r.query.get("labelId");
        String key = r.query.getOrDefault("content", "").toLowerCase();
        JsonArray hits = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("tipster")) {
            JsonObject t = e.getAsJsonObject();
            if (label != null && !Arrays.asList(t.get("labelIds").getAsString().split(",")).contains(label)) continue;
            if (!t.get("content").getAsString().toLowerCase().contains(key)) continue;
            hits.add(t);
        }
        return page(r, hits);
    }

    /** "{id}": one record; "similar/{id}": up to six others of its category. */
    private static Reply item(String name, String rest) {
        boolean similar = rest.startsWith("similar/");
        String id = similar ? rest.substring("similar/".length()) : rest;
        JsonObject found = null;
        for (JsonElement e : data.getAsJsonArray(name)) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) found = e.getAsJsonObject();
        }
        if (found == null) return error(404, "内容不存在或已下架");
        if (!similar) return answer(200, "success", found);
        JsonArray same = new JsonArray();
        for (JsonElement e : data.getAsJsonArray(name)) {
            if (e != found && same.size() < 6 && e.getAsJsonObject().get("category").equals(found.get("category"))) same.add(e);
        }
        return answer(200, "success", same);
    }

    /** Makes a 6-digit code for the phone and "sends" it: prints it on stdout. */
    private static Reply sendCode(Request r) {
        String phone = r.query.getOrDefault("phone", "");
        if (!phone.matches("1\\d{10}")) return error(400, "手机号格式不正确");
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(phone, code);
        System.out.println("[SMS to " + phone + "] 您的验证码是 " + code);
        return answer(200, "验证码已发送", null);
    }

    /** Body {code, phone}: a token only for the code last sent to that phone (used once). */
    private static Reply phoneLogin(Request r) {
        JsonObject body = json(r.body);
        String phone = text(body, "phone");
        String code = text(body, "code");
        if (code == null || !code.equals(smsCodes.get(phone))) return error(401, "验证码错误或已失效");
        smsCodes.remove(phone);
        JsonObject v = new JsonObject();
        // The token is a fresh random value that is stored nowhere, so no route here checks it on
        // later requests.
        v.addProperty("token", UUID.randomUUID().toString().replace("-", ""));
        v.addProperty("phone", phone);
        return answer(200, "登录成功", v);
    }

    /** The licence server: it refuses every activation code. */
    private static Reply activate(Request r) {
        String code = r.query.get("code");
        if (code == null || code.isEmpty()) code = text(json(r.body), "code");
        if (code == null || code.isEmpty()) return error(400, "请输入激活码");
        JsonObject v = new JsonObject();
        v.addProperty("code", code);
        v.addProperty("status", false);
        return answer(200, "激活码无效", v);
    }

    /** Adds the promotion parameters (unionid, pid) to the link given as wenan. */
    private static Reply promote(Request r) {
        Map<String, String> form = r.form();
        String link = form.get("wenan");
        String unionid = form.get("unionid");
        String pid = form.get("pid");
        JsonObject o = new JsonObject();
        if (link == null || link.isEmpty() || unionid == null || pid == null) {
            o.addProperty("RetCode", 1);
            o.addProperty("bErr", true);
            o.addProperty("ErrMsg", "缺少参数 unionid、pid 或 wenan");
        } else {
            o.addProperty("RetCode", 0);
            o.addProperty("bErr", false);
            o.addProperty("ErrMsg", "");
            o.addProperty("RstValue", link + (link.contains("?") ? "&" : "?")
                    + "unionid=" + URLEncoder.encode(unionid, StandardCharsets.UTF_8)
                    + "&pid=" + URLEncoder.encode(pid, StandardCharsets.UTF_8));
        }
        return Reply.json(o.toString());
    }

    private static JsonObject json(String text) {
        try {
            JsonElement e = JsonParser.parseString(text);
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    private static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
}
