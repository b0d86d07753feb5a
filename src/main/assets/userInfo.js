// Reads the profile of the account whose cookie is arg and reports it as the JSON that
// JDAccountBean reads.
var res = JSON.parse(http.get("https://me-api.jd.com/user_new/info/GetJDUserInfoUnion", {
    "Cookie": arg,
    "Referer": "https://home.m.jd.com/myJd/newhome.action"
}));
if (res.msg !== "success") {
    callback.msg("cookie refused: " + res.msg);
} else {
    var base = res.data.userInfo.baseInfo;
    callback.userInfo(JSON.stringify({
        curPin: base.curPin,
        nickname: base.nickname,
        headImageUrl: base.headImageUrl,
        mobile: base.mobile,
        jdNum: String(res.data.assetInfo.beanNum),
        redBalance: String(res.data.assetInfo.redBalance)
    }));
}
