/*
 * Read-only goods detail. skuId is kept as a String, the form JumpUtil.openJD accepts: without
 * "://" it becomes the item page link. imgUrls and detailImages each hold several URLs in one
 * string.
 */
package com.dalretia.jdqd.z.bean;

/**
 * Detail of one goods item. imgUrls and detailImages are comma-separated image URLs.
 */
public class HotDetailBean {
    private String skuId;
    private String goodsName;
    private String promotedCopywriting;
    private String imgUrls;
    private String detailImages;
    private int salesVolume;
    private double price;
    private double lowestPrice;

    public String getSkuId() {
        return skuId;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public String getPromotedCopywriting() {
        return promotedCopywriting;
    }

    public String getImgUrls() {
        return imgUrls;
    }

    public String getDetailImages() {
        return detailImages;
    }

    public int getSalesVolume() {
        return salesVolume;
    }

    public double getPrice() {
        return price;
    }

    public double getLowestPrice() {
        return lowestPrice;
    }
}
