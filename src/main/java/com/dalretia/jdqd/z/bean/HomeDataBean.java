/*
 * Read-only card model filled from JSON by field name. type picks the shop, both prices are
 * doubles, and an absent field stays 0 or null.
 */
package com.dalretia.jdqd.z.bean;

/**
 * One goods card of the home feed. type 1 is a JD item, 2 a Taobao item.
 */
public class HomeDataBean {
    private int type;
    private String title;
    private String image;
    private double couponPrice;
    private double discountPrice;
    private String url;

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getImage() {
        return image;
    }

    public double getCouponPrice() {
        return couponPrice;
    }

    public double getDiscountPrice() {
        return discountPrice;
    }

    public String getUrl() {
        return url;
    }
}
