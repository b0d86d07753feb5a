/*
 * Read-only post model filled from JSON. createTime stays the server's string, unparsed, and the
 * praise and subscription counts are ints.
 */
package com.dalretia.jdqd.z.bean;

/**
 * One money-saving post. cover is an image path, content the HTML body of the detail.
 */
public class SaveMoneyBean {
    private int id;
    private String name;
    private String cover;
    private String createTime;
    private int praiseCount;
    private int subscriptionCount;
    private String content;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCover() {
        return cover;
    }

    public String getCreateTime() {
        return createTime;
    }

    public int getPraiseCount() {
        return praiseCount;
    }

    public int getSubscriptionCount() {
        return subscriptionCount;
    }

    public String getContent() {
        return content;
    }
}
