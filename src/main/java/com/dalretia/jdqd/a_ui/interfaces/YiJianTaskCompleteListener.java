/*
 * Declares two callbacks: completed takes a pid string and isStart takes a TaskView.
 */
package com.dalretia.jdqd.a_ui.interfaces;

import com.dalretia.jdqd.a_ui.view.TaskView;

public interface YiJianTaskCompleteListener {
    void completed(String pid);
    void isStart(TaskView taskView);
}
