// 签到领京豆: signs in every account of the cookie array (arg) once a day for beans.
var cookies = JSON.parse(arg);
for (var i = 0; i < cookies.length; i++) {
    var who = "账号" + (i + 1) + "：";
    try {
        var res = JSON.parse(http.post("https://api.m.jd.com/client.action?functionId=signBeanAct", "appid=ld&body=%7B%7D", {"Cookie": cookies[i]}));
        if (res.code !== "0") callback.msg(who + res.msg);
        else if (res.data.status === "1") callback.msg(who + "签到成功，获得" + res.data.amount + "京豆");
        else callback.msg(who + "今天已签到");
    } catch (e) {
        callback.msg(who + e);
    }
}
callback.complete();
