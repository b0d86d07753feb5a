/*
 * Wraps a list of JDAccountBean as one Serializable object; the list stays null until
 * setAccountList stores the list it is given.
 */
package com.dalretia.jdqd.a_ui.bean;

import java.io.Serializable;
import java.util.List;

public class JDAccountListBean implements Serializable {

    private List<JDAccountBean> accountList;

    public List<JDAccountBean> getAccountList() {
        return accountList;
    }

    public void setAccountList(List<JDAccountBean> accountList) {
        this.accountList = accountList;
    }
}
