/*
 * Wraps a list of HomeTaskBean as one Serializable object; the list is held exactly as given to
 * setList.
 */
package com.dalretia.jdqd.a_ui.bean;

import java.io.Serializable;
import java.util.List;

public class TaskListBean implements Serializable {
    private List<HomeTaskBean> list;

    public List<HomeTaskBean> getList() {
        return list;
    }

    public void setList(List<HomeTaskBean> list) {
        this.list = list;
    }
}
