package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import standin.StandInServer.Reply;
import standin.StandInServer.Request;

/**
 * Stand-in for JD's servers (me-api.jd.com, m.jingxi.com, wq.jd.com, bean.m.jd.com and the
 * functionIds of api.m.jd.com/client.action other than serverConfig): the accounts of
 * stubs/data/jd.json, known by their cookie (pt_pin and pt_key must both match). Profile, red
 * packets, game figures, favourite goods and followed shops (JSONP, deleted for real), bean
 * records and once-a-day sign-ins, each answer computed from that state. Images live on this
 * server's host under /img/ (which has no route), so no request leaves the machine.
 */
public class JdApi {
    private static final Gson GSON = new Gson();
    private static JsonObject data;

    static void register(StandInServer s) throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/data/jd.json")),
                StandardCharsets.UTF_8)).getAsJsonObject();
        s.route("/user_new/info/GetJDUserInfoUnion", JdApi::userInfo);
        s.route("/user/info/QueryUserRedEnvelopesV2", JdApi::redPackets);
        s.route("/fav/comm/FavCommQueryFilter", r -> favList(r, "goods", "commId"));
        s.route("/fav/comm/FavCommBatchDel", r -> favDelete(r, "goods", "commId"));
        s.route("/fav/shop/QueryShopFavList", r -> favList(r, "shops", "shopId"));
        s.route("/fav/shop/batchunfollow", r -> favDelete(r, "shops", "shopId"));
        s.route("/beanDetail/detail.json", JdApi::beanDetail);
    }

    /** The state (tests may look at it). */
    public static synchronized JsonObject data() {
        return data;
    }

    private static JsonObject account(Request r) {
        String pin = r.cookie("pt_pin");
        String key = r.cookie("pt_key");
        for (JsonElement e : data.getAsJsonArray("accounts")) {
            JsonObject a = e.getAsJsonObject();
            if (a.get("pin").getAsString().equals(pin) && a.get("key").getAsString().equals(key)) return a;
        }
        return null;
    }

    /** An object from name/value pairs. */
    private static JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) o.add((String) pairs[i], GSON.toJsonTree(pairs[i + 1]));
        return o;
    }

    private static String image(Request r, String name) {
        return "//" + r.header("Host") + "/img/" + name;
    }

    private static long tonight() {
        return LocalDate.now().atTime(LocalTime.of(23, 59, 59)).atZone(ZoneId.systemDefault()).toEpochSecond();
    }

    /** The unexpired red packets, each with its endTime (s): "days" after tonight. */
    private static List<JsonObject> redList(JsonObject a) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : a.getAsJsonArray("redPackets")) {
            JsonObject p = e.getAsJsonObject();
            list.add(obj("activityName", p.get("activityName"), "orgLimitStr", p.get("orgLimitStr"),
                    "balance", p.get("balance"), "endTime", tonight() + p.get("days").getAsLong() * 86400));
        }
        return list;
    }

    private static String money(double amount) {
        return String.format(Locale.ROOT, "%.2f", amount);
    }

    private static double balance(JsonObject a) {
        double sum = 0;
        for (JsonObject p : redList(a)) sum += p.get("balance").getAsDouble();
        return sum;
    }

    private static synchronized Reply userInfo(Request r) {
        JsonObject a = account(r);
        if (a == null) return Reply.json(obj("retcode", "1001", "msg", "not login").toString());
        JsonObject base = obj("curPin", a.get("pin"), "nickname", a.get("nickname"),
                "headImageUrl", "http:" + image(r, a.get("avatar").getAsString()), "mobile", a.get("mobile"));
        JsonObject asset = obj("beanNum", a.get("beans").getAsString(), "redBalance", money(balance(a)));
        return Reply.json(obj("retcode", "0", "msg", "success",
                "data", obj("userInfo", obj("baseInfo", base), "assetInfo", asset)).toString());
    }

    /** Balance, what ends tonight (expiredBalance, countdownTime in s) and the list. */
    private static synchronized Reply redPackets(Request r) {
        JsonObject a = account(r);
        if (a == null) return Reply.json(obj("errcode", 13, "msg", "not login").toString());
        double expiring = 0;
        for (JsonObject p : redList(a)) {
            if (p.get("endTime").getAsLong() <= tonight()) expiring += p.get("balance").getAsDouble();
        }
        long countdown = expiring > 0 ? tonight() - System.currentTimeMillis() / 1000 : 0;
        JsonArray list = GSON.toJsonTree(redList(a)).getAsJsonArray();
        return Reply.json(obj("errcode", 0, "msg", "success", "data", obj("balance", money(balance(a)),
                "expiredBalance", money(expiring), "countdownTime", countdown,
                "useRedInfo", obj("count", list.size(), "redList", list))).toString());
    }

    private static Reply jsonp(Request r, JsonObject body) {
        return new Reply(200, "text/html; charset=utf-8", "try{" + r.query.get("callback") + "(" + body + ");}catch(e){}");
    }

    private static int number(Request r, String name) {
        try {
            return Integer.parseInt(r.query.get(name));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Page cp of pageSize favourites, images on this host. */
    private static synchronized Reply favList(Request r, String kind, String idKey) {
        JsonObject a = account(r);
        if (a == null) return jsonp(r, obj("iRet", "13", "errMsg", "not login"));
        JsonArray all = a.getAsJsonArray(kind);
        int size = number(r, "pageSize");
        JsonArray page = new JsonArray();
        for (int i = Math.max(0, (number(r, "cp") - 1) * size); i < Math.min(all.size(), number(r, "cp") * size); i++) {
            JsonObject f = all.get(i).getAsJsonObject();
            String img = image(r, f.get("image").getAsString());
            page.add(kind.equals("goods")
                    ? obj("commId", f.get(idKey), "commTitle", f.get("commTitle"), "imageUrl", img)
                    : obj("shopId", f.get(idKey), "shopName", f.get("shopName"), "shopUrl", img));
        }
        return jsonp(r, obj("iRet", "0", "errMsg", "success", "totalNum", all.size(), "data", page));
    }

    /** Deletes every id of the comma list, or none when one is unknown. */
    private static synchronized Reply favDelete(Request r, String kind, String idKey) {
        JsonObject a = account(r);
        if (a == null) return jsonp(r, obj("iRet", "13", "errMsg", "not login"));
        JsonArray all = a.getAsJsonArray(kind);
        List<JsonElement> found = new ArrayList<>();
        for (String id : String.valueOf(r.query.get(idKey)).split(",")) {
            JsonElement match = null;
            for (JsonElement f : all) {
                if (f.getAsJsonObject().get(idKey).getAsString().equals(id)) match = f;
            }
            if (match == null) return jsonp(r, obj("iRet", "9", "errMsg", "not in favourites: " + id));
            found.add(match);
        }
        for (JsonElement f : found) all.remove(f);
        return jsonp(r, obj("iRet", "0", "errMsg", "success"));
    }

    /** Page N of the bean records, 20 a page, newest first. */
    private static synchronized Reply beanDetail(Request r) {
        JsonObject a = account(r);
        if (a == null) return Reply.json(obj("code", "3", "message", "not login").toString());
        List<JsonElement> records = new ArrayList<>();
        a.getAsJsonArray("beanRecords").forEach(records::add);
        records.sort((x, y) -> y.getAsJsonObject().get("date").getAsString().compareTo(x.getAsJsonObject().get("date").getAsString()));
        int page;
        try {
            page = Integer.parseInt(r.form().get("page"));
        } catch (NumberFormatException e) {
            page = 1;
        }
        JsonArray list = new JsonArray();
        for (int i = Math.max(0, (page - 1) * 20); i < Math.min(records.size(), page * 20); i++) list.add(records.get(i));
        return Reply.json(obj("code", "0", "jingDetailList", list).toString());
    }

    /**
     * api.m.jd.com/client.action (routed by TimeApi): a game's figures (functionId names the game
     * in the account's "games") and the sign-ins of "signs": once a day, adding beans (with a
     * bean record) or to a game's figure.
     */
    static synchronized Reply clientAction(Request r) {
        String function = r.query.containsKey("functionId") ? r.query.get("functionId") : r.form().get("functionId");
        JsonObject a = account(r);
        if (a == null) return Reply.json(obj("code", "3", "msg", "not login").toString());
        JsonObject games = a.getAsJsonObject("games");
        if (games.has(function)) return Reply.json(obj("code", "0", "data", games.get(function)).toString());
        JsonObject sign = data.getAsJsonObject("signs").getAsJsonObject(function);
        if (sign == null) return Reply.json(obj("code", "1", "msg", "unknown functionId " + function).toString());
        if (!a.has("signed")) a.add("signed", new JsonObject());
        JsonObject signed = a.getAsJsonObject("signed");
        String today = LocalDate.now().toString();
        if (signed.has(function) && signed.get(function).getAsString().equals(today)) {
            return Reply.json(obj("code", "0", "data", obj("status", "2")).toString());
        }
        signed.addProperty(function, today);
        int amount = sign.get("amount").getAsInt();
        if (!sign.has("game")) {
            a.addProperty("beans", a.get("beans").getAsInt() + amount);
            a.getAsJsonArray("beanRecords").add(obj("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()),
                    "amount", String.valueOf(amount), "eventMassage", sign.get("event")));
        } else if (sign.has("field")) {
            JsonObject game = games.getAsJsonObject(sign.get("game").getAsString());
            game.addProperty(sign.get("field").getAsString(), game.get(sign.get("field").getAsString()).getAsInt() + amount);
        } else {
            games.addProperty(sign.get("game").getAsString(), games.get(sign.get("game").getAsString()).getAsInt() + amount);
        }
        return Reply.json(obj("code", "0", "data", obj("status", "1", "amount", amount)).toString());
    }
}
