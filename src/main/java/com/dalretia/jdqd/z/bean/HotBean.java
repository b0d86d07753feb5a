/*
 * Read-only goods summary filled from JSON. The sales figure is an int count and both prices are
 * doubles. Nothing here ties price to lowestPrice.
 */
package com.dalretia.jdqd.z.bean;

/**
 * One goods item of the 好价 list and of the similar-goods grid.
 */
public class HotBean {
    private int id;
    private String goodsName;
    private String imgUrl;
    private int salesVolume;
    private double price;
    private double lowestPrice;

    public int getId() {
        return id;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public String getImgUrl() {
        return imgUrl;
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
