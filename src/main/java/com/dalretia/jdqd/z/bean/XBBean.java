/*
 * Tip-off model; being Serializable, it can go into an Intent extra or a Bundle.
 * JumpUtil.jumpByType reads labelIds to choose JD, Taobao or the web screen.
 */
package com.dalretia.jdqd.z.bean;

import java.io.Serializable;

/**
 * One tip-off. labelIds "1" is a JD offer, "2" a Taobao one; images is comma-separated.
 */
public class XBBean implements Serializable {
    private String labelIds;
    private String content;
    private String images;
    private String createTime;

    public String getLabelIds() {
        return labelIds;
    }

    public String getContent() {
        return content;
    }

    public String getImages() {
        return images;
    }

    public String getCreateTime() {
        return createTime;
    }
}
