/*
 * Read-only menu entry except for jumpType, the one field with a setter. JumpUtil.jumpToMiniApp
 * builds the WeChat link from minAppId and appUrl, so appUrl serves as a mini-program path there
 * and as a web address for jumpType 4.
 */
package com.dalretia.jdqd.z.bean;

/**
 * One menu entry. jumpType 4 opens appUrl as a web page, 3 opens the second-level page of id, any
 * other the mini program minAppId at path appUrl; -1 and -2 are the grid's local more/collapse
 * entries.
 */
public class HomeMenuBean {
    private int id;
    private String name;
    private String imgId;
    private String slogan;
    private int jumpType;
    private String appUrl;
    private String minAppId;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImgId() {
        return imgId;
    }

    public String getSlogan() {
        return slogan;
    }

    public int getJumpType() {
        return jumpType;
    }

    public void setJumpType(int jumpType) {
        this.jumpType = jumpType;
    }

    public String getAppUrl() {
        return appUrl;
    }

    public String getMinAppId() {
        return minAppId;
    }
}
