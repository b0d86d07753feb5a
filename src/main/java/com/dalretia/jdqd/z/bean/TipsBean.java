package com.dalretia.jdqd.z.bean;

/**
 * Sticky event TaskActivity posts when the task settings were saved.
 */
public class TipsBean {
}
