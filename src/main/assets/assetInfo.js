// Reads the current account's assets (cookie in arg) and reports them as the JSON that
// JDAssetInfoBean reads.
var headers = {"Cookie": arg, "Referer": "https://home.m.jd.com/myJd/newhome.action"};
var user = JSON.parse(http.get("https://me-api.jd.com/user_new/info/GetJDUserInfoUnion", headers));
if (user.msg !== "success") {
    callback.msg("cookie refused: " + user.msg);
} else {
    var asset = {
        userInfo: {
            nickName: user.data.userInfo.baseInfo.nickname,
            headImageUrl: user.data.userInfo.baseInfo.headImageUrl,
            beanNum: String(user.data.assetInfo.beanNum),
            tieNum: 0
        }
    };
    // Each game keeps its own figures: [functionId, key in the result].
    var games = [["initForFarm", "fruit"], ["initPetTown", "jd_pet"], ["jxbfdQueryUserInfo", "cfd"],
        ["jdhealth_getHomeData", "health"], ["beautyQueryCoins", "beaut"], ["speedGoldBalance", "jd_js"],
        ["jxmcGetHomePageInfo", "jx_mc"], ["interactTaskIndex", "jdzz"], ["marketCoinBalance", "market"],
        ["dotCouponBalance", "dotCoupon"], ["homePageV2", "secondsCoins"], ["plantBeanIndex", "zhongdou"],
        ["mySubsidyBalance", "jintie"]];
    for (var i = 0; i < games.length; i++) {
        var res = JSON.parse(http.get("https://api.m.jd.com/client.action?functionId=" + games[i][0] + "&appid=ld&body=%7B%7D", headers));
        asset[games[i][1]] = res.data;
    }
    asset.jdzz = String(asset.jdzz);
    asset.userInfo.jintie = asset.jintie;
    delete asset.jintie;
    // Red packets by where they can be used; those ending by tonight count as expiring.
    var red = JSON.parse(http.get("https://m.jingxi.com/user/info/QueryUserRedEnvelopesV2?type=1&orgFlag=JD_PinGou_New"
        + "&page=1&cashRedType=1&redBalanceFlag=1&channel=1&_=" + Date.now() + "&sceneval=2&g_login_type=1&g_ty=ls", headers));
    var tonight = new Date();
    tonight.setHours(23, 59, 59, 0);
    var packet = {jdRed: 0, jxRed: 0, jsRed: 0, miniRed: 0, jdRedExpire: 0, jxRedExpire: 0, jsRedExpire: 0, miniRedExpire: 0, expireTime: ""};
    var list = red.data.useRedInfo.redList;
    for (var j = 0; j < list.length; j++) {
        var r = list[j];
        var kind = r.orgLimitStr.indexOf("京喜") >= 0 ? "jx" : r.orgLimitStr.indexOf("特价版") >= 0 ? "js"
            : r.orgLimitStr.indexOf("小程序") >= 0 ? "mini" : "jd";
        var amount = Number(r.balance);
        packet[kind + "Red"] += amount;
        if (r.endTime * 1000 <= tonight.getTime()) {
            packet[kind + "RedExpire"] += amount;
            if (packet.expireTime === "" || r.endTime < packet.expireTime) packet.expireTime = String(r.endTime);
        }
    }
    for (var k in packet) {
        if (k !== "expireTime") packet[k] = Math.round(packet[k] * 100) / 100;
    }
    asset.redPacket = packet;
    callback.userInfo(JSON.stringify(asset));
}
