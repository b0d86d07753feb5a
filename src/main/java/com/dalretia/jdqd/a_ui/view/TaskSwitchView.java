/*
 * A list row with a name, an icon and a switch, bound to one task bean. setData copies the bean's
 * alias, icon and checked state into the views. getData writes the switch's current state back
 * into that same bean and returns it, so setData must come first.
 */
package com.dalretia.jdqd.a_ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.bumptech.glide.Glide;
import com.dalretia.jdqd.R;
import com.dalretia.jdqd.a_ui.bean.HomeTaskBean;

public class TaskSwitchView extends LinearLayout {
    private TextView nameTv;
    private ImageView img;
    private SwitchCompat switchCompat;

    private HomeTaskBean bean;
    private Context context;

    public TaskSwitchView(Context context) {
        super(context);
        init(context);
    }

    public TaskSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TaskSwitchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * All three constructors end here, so the child views exist whichever constructor the inflater
     * calls.
     */
    private void init(Context context) {
        this.context = context;
        @SuppressLint("ResourceType")
        View view = LayoutInflater.from(context).inflate(R.layout.item_task_list, this, true);
        nameTv = view.findViewById(R.id.task_name);
        switchCompat = view.findViewById(R.id.switch_view);
        img = view.findViewById(R.id.img);

    }

    public void setData(HomeTaskBean bean) {
        this.bean = bean;
        nameTv.setText(bean.getAlias());
        // Loads through the context saved at construction rather than the bean's own context.
        Glide.with(context).load(bean.getIcon()).into(img);
        switchCompat.setChecked(bean.isChecked());
    }

    public HomeTaskBean getData() {
        // Mutates the bean passed to setData, so any other holder of that reference sees the new
        // checked state too.
        bean.setChecked(switchCompat.isChecked());
        return bean;
    }
}
