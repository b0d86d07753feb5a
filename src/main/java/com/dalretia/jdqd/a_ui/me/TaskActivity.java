/*
 * Lists each saved task with an on/off switch and writes the choices back when the screen is left.
 * onCreate builds one TaskSwitchView per task from SPUtil's list. Leaving by the back button or
 * the back key goes through the same steps: getResult() saves the edited list and the ids of tasks
 * switched off, the result 10086 is set, a sticky TipsBean is posted on EventBus for later
 * subscribers, and the activity finishes.
 */
package com.dalretia.jdqd.a_ui.me;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.dalretia.jdqd.R;
import com.dalretia.jdqd.SPUtil;
import com.dalretia.jdqd.a_ui.bean.HomeTaskBean;
import com.dalretia.jdqd.a_ui.view.TaskSwitchView;
import com.dalretia.jdqd.z.bean.TipsBean;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * 抢购任务管理
 * 是否开启抢购任务
 */
public class TaskActivity extends AppCompatActivity {

    /**
     * Every task, in view order, saved as the new task list. Rebuilt on each save.
     */
    private final List<HomeTaskBean> resultList = new ArrayList<>();
    /**
     * Ids of tasks left unchecked, rebuilt together with resultList on each save.
     */
    private final List<String> closeIds = new ArrayList<>();

    public void back(View v) {
        getResult();
        setResult(10086);
        EventBus.getDefault().postSticky(new TipsBean());
        finish();
    }

    /**
     * Views in the same order as the stored list; getResult() reads them back.
     */
    private List<TaskSwitchView> switchViews;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_list);
        LinearLayout contentView = findViewById(R.id.content_view);
        switchViews = new ArrayList<>();
        final List<HomeTaskBean> taskBeanList = SPUtil.getInstance().getTaskList();
        // When no list is stored, no views are made, so leaving the screen saves empty lists.
        if (taskBeanList == null) return;
        for (HomeTaskBean bean : taskBeanList) {
            TaskSwitchView taskSwitchView = new TaskSwitchView(this);
            taskSwitchView.setData(bean);
            switchViews.add(taskSwitchView);
            contentView.addView(taskSwitchView);
        }
    }

    //获取数据
    private void getResult() {
        // Clearing both lists first keeps repeated calls from piling up duplicates.
        closeIds.clear();
        resultList.clear();
        for (TaskSwitchView t : switchViews) {
            HomeTaskBean h = t.getData();
            if (!h.isChecked()) { //关闭了的
                closeIds.add(h.getId());
            }
            resultList.add(h);
        }
        SPUtil.getInstance().setTaskList(resultList);
        SPUtil.getInstance().setCloseTask(closeIds);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            getResult();
            setResult(10086);
            EventBus.getDefault().postSticky(new TipsBean());
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
