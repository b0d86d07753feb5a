/*
 * Runs the user's tasks one after another, showing one TaskView row for each task that is not
 * switched off. The tasks come from SPUtil, and showTasks builds viewList again when TaskActivity
 * returns result 10086. isStart, completeNum and canStart hold the state shared by the start
 * button, row callbacks, Back and the settings button. Stopping locks the start button for 3
 * seconds through handler. Each row reports through completed(), which starts the next row until
 * completeNum reaches the row count. Leaving or opening settings during a run first asks for
 * confirmation.
 */
package com.dalretia.jdqd.z;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dalretia.jdqd.R;
import com.dalretia.jdqd.SPUtil;
import com.dalretia.jdqd.a_ui.bean.HomeTaskBean;
import com.dalretia.jdqd.a_ui.interfaces.YiJianTaskCompleteListener;
import com.dalretia.jdqd.a_ui.me.TaskActivity;
import com.dalretia.jdqd.a_ui.view.TaskView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class YiJianTaskActivity extends AppCompatActivity implements YiJianTaskCompleteListener {

    /**
     * Read once in onCreate and not read again, so showTasks filters this same list each time it
     * runs.
     */
    List<HomeTaskBean> list;

    private LinearLayout contentLayout;
    private TextView startView;
    /**
     * Rows in the order they appear on screen; completeNum indexes into this list.
     */
    List<TaskView> viewList;
    /**
     * Index of the row running now, and the number of rows finished; it equals viewList.size()
     * when the run is over.
     */
    private int completeNum = 0;
    private boolean isStart = false;

    /**
     * False only during the 3-second cool-down after a stop; while false, both the start button
     * and the rows' start icons show a toast instead of acting.
     */
    private boolean canStart = true;


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Uses the looper of the thread that creates the activity; any message it gets ends the
     * cool-down and turns the button red again.
     */
    private final Handler handler = new Handler(Objects.requireNonNull(Looper.myLooper())){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            canStart = true;
            startView.setBackground(getDrawable(R.drawable.shape_red_bg));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_yijian_task_list);

        // Keeps the screen on while this activity's window is showing.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                ,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        contentLayout = findViewById(R.id.content_view);
        startView = findViewById(R.id.start);
        list = SPUtil.getInstance().getTaskList();
        showTasks();
        ScrollView scrollView = findViewById(R.id.scrollView);
        scrollView.fullScroll(View.FOCUS_DOWN);

        findViewById(R.id.set_task).setOnClickListener(view->{
            // Settings open directly when no run is active or every row has finished; in the
            // middle of a run the dialog's confirm button closes the activity instead.
            if (!isStart){
                startActivityForResult(new Intent(YiJianTaskActivity.this,TaskActivity.class),10086);
            }else if (completeNum == viewList.size()){
                startActivityForResult(new Intent(YiJianTaskActivity.this,TaskActivity.class),10086);
            }else {
                askDialog();
            }
        });

        startView.setOnClickListener(view->{
            if (canStart){
                if (isStart){
                    // Stopping halts every row, then disables starting for 3000 ms, so a second
                    // press within that time only shows the toast.
                    for (TaskView t : viewList) {
                        t.stop();
                    }
                    isStart = false;
                    canStart = false;
                    startView.setText("开始执行");
                    startView.setBackground(getDrawable(R.drawable.shape_gray_bg));
                    handler.sendEmptyMessageDelayed(1,3000);
                }else {
                    // The main button always starts from the first row.
                    startFrom(0);
                }
            }else {
                Toast.makeText(this, "操作太频繁，稍后再试！", Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void back(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Uses the same three cases as the settings button: leave when idle, leave when all rows
        // are done, otherwise ask first.
        if (!isStart){
            finish();
        }else if (completeNum == viewList.size()){
            finish();
        }else {
            askDialog();
        }
    }

    private void askDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示");
        builder.setMessage("是否终止任务并退出？");
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Finishing leads to onDestroy, which stops every row.
                YiJianTaskActivity.this.finish();
            }
        });
        builder.create().show();
    }


    @Override
    protected void onDestroy() {
        // Every row is stopped here, whether or not a run was going.
        for (TaskView t : viewList) {
            t.stop();
        }
        super.onDestroy();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Rows are rebuilt only when both the request code and the result code are 10086; any
        // other result leaves them as they are.
        if (requestCode == 10086){
            if (resultCode == 10086){
                showTasks();
            }
        }
    }

    private void showTasks() {
        // The old rows are removed and a new viewList is made, so rows from before are no longer
        // counted by completeNum.
        contentLayout.removeAllViews();
        viewList = new ArrayList<>();
        // A null idList shows every task. Otherwise tasks whose id is in idList (the switched-off
        // ones) get no view.
        List<String> idList = SPUtil.getInstance().getCloseTask();
        for (HomeTaskBean task : list) {
            if (idList != null){
                if (!idList.contains(task.getId())){
                    TaskView taskView = new TaskView(this);
                    taskView.setTask(task);
                    taskView.setListener(this);
                    viewList.add(taskView);
                    contentLayout.addView(taskView);
                }
            }else {
                TaskView taskView = new TaskView(this);
                taskView.setTask(task);
                taskView.setListener(this);
                viewList.add(taskView);
                contentLayout.addView(taskView);
            }
        }
    }

    @Override
    public void isStart(TaskView taskView) {
        // A row's own start icon runs the list as the start button does, but from that row on.
        if (canStart) {
            startFrom(viewList.indexOf(taskView));
        } else {
            Toast.makeText(this, "操作太频繁，稍后再试！", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Each run sets the count to the row it starts at, so completed() goes on with the rows after
     * it, and puts those rows into waiting before starting the first of them.
     */
    private void startFrom(int index) {
        completeNum = index;
        // With 5 rows and index 2, rows 2 to 4 are set to wait, row 2 starts, and completeNum
        // becomes 2.
        for (TaskView t : viewList.subList(index, viewList.size())) {
            t.myWait();
        }
        viewList.get(index).start();
        isStart = true;
        startView.setText("结束任务");
    }

    @Override
    public void completed(String taskId) {
        // Continuing the example, completions bring the count to 3 and 4, starting rows 3 and 4;
        // the fifth completion makes it 5, which equals the size and ends the run.
        completeNum++;
        if (completeNum == viewList.size()){
            isStart = false;
            startView.setText("开始执行");
        }else {
            viewList.get(completeNum).start();
        }
    }
}
