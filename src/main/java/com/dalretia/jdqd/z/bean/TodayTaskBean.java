/*
 * Mutable day record: time names the day and taskList holds the ids done on it, both set through
 * setters. Checking whether the list is today's means comparing time with a date string in the
 * same yyyy-MM-dd form.
 */
package com.dalretia.jdqd.z.bean;

import java.util.List;

/**
 * Ids of the tasks done on the day time (yyyy-MM-dd).
 */
public class TodayTaskBean {
    private String time;
    private List<String> taskList;

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public List<String> getTaskList() {
        return taskList;
    }

    public void setTaskList(List<String> taskList) {
        this.taskList = taskList;
    }
}
