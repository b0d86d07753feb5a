package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;

import standin.StandInServer.Reply;
import standin.StandInServer.Request;

/**
 * Replaces the four time servers the floating clock asks: Taobao's mtop.common.getTimestamp
 * (api.m.taobao.com), JD's client.action functionId=serverConfig (api.m.jd.com; other functionIds
 * go to JdApi), Suning's getSystemTime_querySystemTime2 as JSONP (ju.m.suning.com) and Pinduoduo's
 * /api/server/_stm (api.pinduoduo.com). Each answers this machine's current time in its own shape.
 */
public class TimeApi {

    /**
     * Every time these handlers report comes from this machine's own clock, unlike the real time
     * servers, which report their own. An offset the app works out from these answers is therefore
     * close to zero, apart from request latency.
     */
    static void register(StandInServer s) {
        s.route("/rest/api3.do", TimeApi::taobao);
        s.route("/client.action", TimeApi::jd);
        s.route("/ajax/getSystemTime_querySystemTime2.html", TimeApi::suning);
        s.route("/api/server/_stm", r -> {
            JsonObject o = new JsonObject();
            o.addProperty("server_time", System.currentTimeMillis());
            return Reply.json(o.toString());
        });
    }

    private static Reply taobao(Request r) {
        String api = r.query.getOrDefault("api", "");
        JsonObject o = new JsonObject();
        o.addProperty("api", api);
        o.addProperty("v", "*");
        JsonArray ret = new JsonArray();
        JsonObject data = new JsonObject();
        if (api.equals("mtop.common.getTimestamp")) {
            ret.add("SUCCESS::接口调用成功");
            data.addProperty("t", String.valueOf(System.currentTimeMillis()));
        } else {
            ret.add("FAIL_SYS_API_NOT_FOUNDED::请求API不存在");
        }
        o.add("ret", ret);
        o.add("data", data);
        return Reply.json(o.toString());
    }

    private static Reply jd(Request r) throws Exception {
        String function = r.query.get("functionId");
        if (function == null) function = r.form().get("functionId");
        if (!"serverConfig".equals(function)) return JdApi.clientAction(r);
        JsonObject config = new JsonObject();
        config.addProperty("currentTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()));
        JsonObject o = new JsonObject();
        o.addProperty("code", "0");
        o.add("serverConfig", config);
        return Reply.json(o.toString());
    }

    /** JSONP: callback({...}) with nothing after the closing parenthesis. */
    private static Reply suning(Request r) {
        Date now = new Date();
        JsonObject o = new JsonObject();
        o.addProperty("sysTime1", new SimpleDateFormat("yyyyMMddHHmmss").format(now));
        o.addProperty("sysTime2", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now));
        o.addProperty("timeStamp", now.getTime());
        return new Reply(200, "application/javascript; charset=utf-8", r.query.getOrDefault("callback", "querySystemTime2") + "(" + o + ")");
    }
}
