/*
 * Read-only holder of the app config. No field has a setter, so the fields are filled reflectively
 * by JSON deserialization, and any key missing from the config stays null, 0 or false.
 */
package com.dalretia.jdqd.z.bean;

/**
 * App config from the vendor's script/config "value" object; SPUtil keeps the last one received.
 */
public class AppInitBean {
    private String newVersion;
    /**
     * An int, kept apart from the String newVersion; the two are separate keys.
     */
    private int version;
    private String versionDesc;
    /**
     * False whenever the key is absent.
     */
    private boolean forceUpdate;
    private String bySelfSearchUrl;
    private String faq;
    private String posterUrl;
    private String qrCode;

    public String getNewVersion() {
        return newVersion;
    }

    public int getVersion() {
        return version;
    }

    public String getVersionDesc() {
        return versionDesc;
    }

    public boolean getForceUpdate() {
        return forceUpdate;
    }

    public String getBySelfSearchUrl() {
        return bySelfSearchUrl;
    }

    public String getFaq() {
        return faq;
    }

    public String getPosterUrl() {
        return posterUrl;
    }

    public String getQrCode() {
        return qrCode;
    }
}
