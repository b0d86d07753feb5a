/*
 * Holds one goods entry as a mutable bean with a title, an image URL, an id and a selection flag.
 * It is filled either through the three-argument constructor or through the setters.
 */
package com.dalretia.jdqd.a_ui.bean;

public class GoodsBean {

    /**
     * Starts false with both constructors, and only setSelect changes it.
     */
    private boolean isSelect = false;
    private String commTitle;
    private String imageUrl;
    private String commId;

    public GoodsBean() {
    }

    public GoodsBean(String commTitle, String imageUrl, String commId) {
        this.commTitle = commTitle;
        this.imageUrl = imageUrl;
        this.commId = commId;
    }

    public boolean isSelect() {
        return isSelect;
    }

    public void setSelect(boolean select) {
        isSelect = select;
    }

    public String getCommTitle() {
        return commTitle;
    }

    public void setCommTitle(String commTitle) {
        this.commTitle = commTitle;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getCommId() {
        return commId;
    }

    public void setCommId(String commId) {
        this.commId = commId;
    }
}
