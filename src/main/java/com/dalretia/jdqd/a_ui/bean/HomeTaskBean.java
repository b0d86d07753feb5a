/*
 * Task entry that Gson builds from the saved list or from task_list.json; after loading, only
 * checked changes. It is Serializable so it can travel in an Intent or Bundle.
 */
package com.dalretia.jdqd.a_ui.bean;

import java.io.Serializable;

/**
 * One task of the task list. alias is its short name, its script is task_<id>.js; checked is whether it is on.
 */
public class HomeTaskBean implements Serializable {
    private String id;
    private String name;
    private String alias;
    private String icon;
    private boolean checked;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public String getIcon() {
        return icon;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
