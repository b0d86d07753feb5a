/*
 * Chat message for BaseQuickAdapter's multi-type list. The adapter calls getItemType, from
 * MultiItemEntity, to pick the row layout, so itemType must be set before the bean is added. Every
 * field is mutable and a message is built with setters. key and xbList stay null on rows that
 * carry no tip-offs.
 */
package com.dalretia.jdqd.z.bean;

import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.util.List;

/**
 * One chat message of the robot screen. itemType is one of RobotAdapter's ROBOT_* types; an
 * ROBOT_XB answer holds the tip-offs found for key.
 */
public class RobotBean implements MultiItemEntity {
    private int itemType;
    private String content;
    private int contentType;
    private String key;
    private List<XBBean> xbList;

    @Override
    public int getItemType() {
        return itemType;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setContentType(int contentType) {
        this.contentType = contentType;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public List<XBBean> getXbList() {
        return xbList;
    }

    public void setXbList(List<XBBean> xbList) {
        this.xbList = xbList;
    }
}
