/*
 * Models an asset summary reply as nested beans. The top level holds one small object per section
 * plus a few scalar counts, and each static nested class mirrors one JSON object from the sample
 * in the class comment. Field names match the sample keys exactly, underscores included, so a
 * mapper that binds by field name needs no annotations. Every type is a getter and setter bean
 * with no logic, and primitive fields read 0 when a key is missing.
 */
package com.dalretia.jdqd.a_ui.bean;

@SuppressWarnings("all")
public class JDAssetInfoBean {
    /**
     * userInfo : {"beanNum":"12694","tieNum":0}
     * fruit : {"value":0,"name":"我的苹果树","growth":"62%"}
     * cfd : {"rich":0,"coin":0}
     * health : {"score":0}
     * redPacket : {"jxRed":0,"jsRed":0,"jdRed":0,"jxRedExpire":0,"jsRedExpire":0,"jdRedExpire":0,"expireTime":""}
     * beaut : {"coins":0}
     * jd_js : {"gold":4390}
     * jd_pet : {"value":0,"name":"","growth":""}
     * jdzz : 1
     * market : 0
     * dotCoupon : 0
     * secondsCoins : 11
     * zhongdou : {"value":1,"growth":11}
     */

    private UserInfoDTO userInfo;
    /**
     * Object sections missing from a reply stay null, so these getters may return null and callers
     * must check before reading nested values.
     */
    private FruitDTO fruit;
    private CfdDTO cfd;
    private HealthDTO health;
    private RedPacketDTO redPacket;
    private BeautDTO beaut;
    private JdJsDTO jd_js;
    private JdPetDTO jd_pet;
    /**
     * jx_mc has no entry in the sample above but is bound by name like the other sections.
     */
    private JxMcDTO jx_mc;
    /**
     * Held as a String although the sample shows the number 1, so callers compare or parse text
     * rather than an int.
     */
    private String jdzz;
    /**
     * These three counts are primitives, so a missing key and a real zero both read as 0.
     */
    private int market;
    private int dotCoupon;
    private int secondsCoins;
    private ZhongDouDTO zhongdou;

    public JdPetDTO getJd_pet() {
        return jd_pet;
    }

    public void setJd_pet(JdPetDTO jd_pet) {
        this.jd_pet = jd_pet;
    }

    public JxMcDTO getJx_mc() {
        return jx_mc;
    }

    public void setJx_mc(JxMcDTO jx_mc) {
        this.jx_mc = jx_mc;
    }

    public JdJsDTO getJd_js() {
        return jd_js;
    }

    public void setJd_js(JdJsDTO jd_js) {
        this.jd_js = jd_js;
    }

    public ZhongDouDTO getZhongdou() {
        return zhongdou;
    }

    public void setZhongdou(ZhongDouDTO zhongdou) {
        this.zhongdou = zhongdou;
    }

    public int getMarket() {
        return market;
    }

    public void setMarket(int market) {
        this.market = market;
    }

    public UserInfoDTO getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfoDTO userInfo) {
        this.userInfo = userInfo;
    }

    public FruitDTO getFruit() {
        return fruit;
    }

    public void setFruit(FruitDTO fruit) {
        this.fruit = fruit;
    }

    public CfdDTO getCfd() {
        return cfd;
    }

    public void setCfd(CfdDTO cfd) {
        this.cfd = cfd;
    }

    public HealthDTO getHealth() {
        return health;
    }

    public void setHealth(HealthDTO health) {
        this.health = health;
    }

    public RedPacketDTO getRedPacket() {
        return redPacket;
    }

    public void setRedPacket(RedPacketDTO redPacket) {
        this.redPacket = redPacket;
    }

    public BeautDTO getBeaut() {
        return beaut;
    }

    public void setBeaut(BeautDTO beaut) {
        this.beaut = beaut;
    }

    public String getJdzz() {
        return jdzz;
    }

    public void setJdzz(String jdzz) {
        this.jdzz = jdzz;
    }

    public int getDotCoupon() {
        return dotCoupon;
    }

    public void setDotCoupon(int dotCoupon) {
        this.dotCoupon = dotCoupon;
    }

    public int getSecondsCoins() {
        return secondsCoins;
    }

    public void setSecondsCoins(int secondsCoins) {
        this.secondsCoins = secondsCoins;
    }

    /**
     * Both values are ints here, unlike FruitDTO, whose growth is text such as 62%.
     */
    public static class ZhongDouDTO {
        /**
         * value : 1
         * growth : 11
         */

        private int value;
        private int growth;

        public int getValue() {
            return value;
        }

        public void setValue(int value) {
            this.value = value;
        }

        public int getGrowth() {
            return growth;
        }

        public void setGrowth(int growth) {
            this.growth = growth;
        }
    }

    /**
     * A separate type from JxMcDTO even though both have an int coins field, so the two sections
     * never share a value.
     */
    public static class BeautDTO {
        /**
         * coins : 0
         */

        private int coins;

        public int getCoins() {
            return coins;
        }

        public void setCoins(int coins) {
            this.coins = coins;
        }
    }

    /**
     * Holds the single gold count of the jd_js object, 4390 in the sample.
     */
    public static class JdJsDTO {
        /**
         * gold : 4390
         */

        private int gold;

        public int getGold() {
            return gold;
        }

        public void setGold(int gold) {
            this.gold = gold;
        }
    }

    /**
     * Amounts are doubles so fractional values fit, and each one reads 0.0 when its key is
     * missing. expireTime stays text and is empty in the sample.
     */
    public static class RedPacketDTO {
        /**
         * jxRed : 0
         * jsRed : 0
         * jdRed : 0
         * jxRedExpire : 0
         * jsRedExpire : 0
         * jdRedExpire : 0
         * expireTime :
         */

        private double jxRed;
        private double jsRed;
        private double jdRed;
        private double jxRedExpire;
        private double jsRedExpire;
        private double jdRedExpire;
        private String expireTime;
        /**
         * miniRed and miniRedExpire follow the same pattern but are not in the sample above.
         */
        private double miniRed;
        private double miniRedExpire;

        public double getMiniRed() {
            return miniRed;
        }

        public void setMiniRed(double miniRed) {
            this.miniRed = miniRed;
        }

        public double getMiniRedExpire() {
            return miniRedExpire;
        }

        public void setMiniRedExpire(double miniRedExpire) {
            this.miniRedExpire = miniRedExpire;
        }

        public double getJxRed() {
            return jxRed;
        }

        public void setJxRed(double jxRed) {
            this.jxRed = jxRed;
        }

        public double getJsRed() {
            return jsRed;
        }

        public void setJsRed(double jsRed) {
            this.jsRed = jsRed;
        }

        public double getJdRed() {
            return jdRed;
        }

        public void setJdRed(double jdRed) {
            this.jdRed = jdRed;
        }

        public double getJxRedExpire() {
            return jxRedExpire;
        }

        public void setJxRedExpire(double jxRedExpire) {
            this.jxRedExpire = jxRedExpire;
        }

        public double getJsRedExpire() {
            return jsRedExpire;
        }

        public void setJsRedExpire(double jsRedExpire) {
            this.jsRedExpire = jsRedExpire;
        }

        public double getJdRedExpire() {
            return jdRedExpire;
        }

        public void setJdRedExpire(double jdRedExpire) {
            this.jdRedExpire = jdRedExpire;
        }

        public String getExpireTime() {
            return expireTime;
        }

        public void setExpireTime(String expireTime) {
            this.expireTime = expireTime;
        }
    }

    /**
     * One int score, 0 in the sample and also 0 when the key is absent.
     */
    public static class HealthDTO {
        /**
         * score : 0
         */

        private int score;

        public int getScore() {
            return score;
        }

        public void setScore(int score) {
            this.score = score;
        }
    }

    public static class JxMcDTO {
        /**
         * coins : 0
         * eggcnt : 0
         */

        private int coins;
        /**
         * coins and eggcnt are both ints, and neither key appears in the sample at the top of the
         * class.
         */
        private int eggcnt;

        public int getCoins() {
            return coins;
        }

        public void setCoins(int coins) {
            this.coins = coins;
        }

        public int getEggcnt() {
            return eggcnt;
        }

        public void setEggcnt(int eggcnt) {
            this.eggcnt = eggcnt;
        }
    }

    public static class CfdDTO {
        /**
         * rich : 0
         * coin : 0
         */

        private int rich;
        /**
         * coin is a long while rich is an int, so coin can go past the int range without overflow.
         */
        private long coin;

        public int getRich() {
            return rich;
        }

        public void setRich(int rich) {
            this.rich = rich;
        }

        public long getCoin() {
            return coin;
        }

        public void setCoin(long coin) {
            this.coin = coin;
        }
    }

    /**
     * Same shape as FruitDTO, with an int value and with name and growth as text, both empty
     * strings in the sample.
     */
    public static class JdPetDTO {
        /**
         * value : 0
         * name :
         * growth :
         */

        private int value;
        private String name;
        private String growth;

        public int getValue() {
            return value;
        }

        public void setValue(int value) {
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getGrowth() {
            return growth;
        }

        public void setGrowth(String growth) {
            this.growth = growth;
        }
    }

    public static class FruitDTO {
        /**
         * value : 0
         * name : 我的苹果树
         * growth : 62%
         */

        private int value;
        private String name;
        /**
         * growth keeps the percent sign, as in 62%, so it displays as is but needs parsing before
         * any arithmetic.
         */
        private String growth;

        public int getValue() {
            return value;
        }

        public void setValue(int value) {
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getGrowth() {
            return growth;
        }

        public void setGrowth(String growth) {
            this.growth = growth;
        }
    }

    /**
     * nickName and headImageUrl are not in the sample but are bound by name like the other fields.
     */
    public static class UserInfoDTO {
        /**
         * beanNum : 12694
         * tieNum : 0
         */

        private String nickName;
        private String headImageUrl;
        /**
         * beanNum is text, for example "12694", while tieNum is a plain int.
         */
        private String beanNum;
        private int tieNum;
        /**
         * A boxed Double, so a missing jintie stays null rather than 0.0, and unboxing it without
         * a check throws a NullPointerException.
         */
        private Double jintie;

        public String getNickName() {
            return nickName;
        }

        public void setNickName(String nickName) {
            this.nickName = nickName;
        }

        public String getHeadImageUrl() {
            return headImageUrl;
        }

        public void setHeadImageUrl(String headImageUrl) {
            this.headImageUrl = headImageUrl;
        }

        public String getBeanNum() {
            return beanNum;
        }

        public void setBeanNum(String beanNum) {
            this.beanNum = beanNum;
        }

        public int getTieNum() {
            return tieNum;
        }

        public void setTieNum(int tieNum) {
            this.tieNum = tieNum;
        }

        public Double getJintie() {
            return jintie;
        }

        public void setJintie(Double jintie) {
            this.jintie = jintie;
        }
    }
}
