/*
 * Carries one account as a mutable, Serializable bean. Gson fills it from a user info JSON reply
 * whose keys differ from the field names, as the SerializedName annotations map them. The cookie
 * and the select and edit flags have no annotation, so Gson reads and writes them under their own
 * field names.
 */
package com.dalretia.jdqd.a_ui.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class JDAccountBean implements Serializable {

    /**
     * Filled from the JSON key headImageUrl, not photoUrl.
     */
    @SerializedName("headImageUrl")
    private String photoUrl;
    @SerializedName("nickname")
    private String name;
    private String cookie;
    /**
     * JDAccountActivity matches, selects and deletes accounts by this value, never by name.
     */
    @SerializedName("curPin")
    private String pid;
    @SerializedName("mobile")
    private String account;
    /**
     * The bean count arrives as text under jdNum, so nothing here parses it as a number.
     */
    @SerializedName("jdNum")
    private String goldBean;
    /**
     * These two flags drive the list UI and are never renamed for JSON, so an annotated server
     * reply does not fill them under another key.
     */
    private boolean isSelect;
    private boolean isEdit;
    @SerializedName("redBalance")
    private String redBalance;

    public String getRedBalance() {
        return redBalance;
    }

    public void setRedBalance(String redBalance) {
        this.redBalance = redBalance;
    }

    public String getGoldBean() {
        return goldBean;
    }

    public void setGoldBean(String goldBean) {
        this.goldBean = goldBean;
    }


    @Override
    public String toString() {
        return "JDAccountBean{" +
                "photoUrl='" + photoUrl + '\'' +
                ", name='" + name + '\'' +
                ", cookie='" + cookie + '\'' +
                ", pid='" + pid + '\'' +
                ", account='" + account + '\'' +
                ", goldBean='" + goldBean + '\'' +
                ", isSelect=" + isSelect +
                ", isEdit=" + isEdit +
                '}';
    }

    public boolean isEdit() {
        return isEdit;
    }

    public void setEdit(boolean edit) {
        isEdit = edit;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public boolean isSelect() {
        return isSelect;
    }

    public void setSelect(boolean select) {
        isSelect = select;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCookie() {
        return cookie;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }
}
