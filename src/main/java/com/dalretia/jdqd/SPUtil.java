/*
 * Keeps settings, accounts, the task list, today's record, chat history and the token in one
 * private SharedPreferences file. Composite values go through the private get and put pair as Gson
 * JSON strings, while flags and numbers use the typed SharedPreferences calls. Every write uses
 * apply(), so it is visible in memory at once and reaches disk later. List helpers load the whole
 * list, change it and save all of it back.
 */
package com.dalretia.jdqd;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dalretia.jdqd.a_ui.bean.HomeTaskBean;
import com.dalretia.jdqd.a_ui.bean.JDAccountBean;
import com.dalretia.jdqd.a_ui.bean.TaskListBean;
import com.dalretia.jdqd.z.bean.AppInitBean;
import com.dalretia.jdqd.z.bean.RobotBean;
import com.dalretia.jdqd.z.bean.TodayTaskBean;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * App settings in one SharedPreferences file. Objects and lists are kept as Gson JSON; a getter
 * returns null when nothing was saved, except where noted.
 */
public class SPUtil {
    /**
     * Stays null until init runs; getInstance never creates one.
     */
    private static SPUtil instance;
    private final Context context;
    private final SharedPreferences sp;
    private final Gson gson = new Gson();

    private SPUtil(Context context) {
        // Holding the application context rather than an Activity keeps it usable for as long as
        // the process lives.
        this.context = context.getApplicationContext();
        sp = this.context.getSharedPreferences("jdqd", Context.MODE_PRIVATE);
    }

    /**
     * Called by the Application on every start; replaces any earlier instance.
     */
    public static void init(Context context) {
        instance = new SPUtil(context);
    }

    public static SPUtil getInstance() {
        return instance;
    }

    private <T> T get(String key, Type type) {
        String json = sp.getString(key, null);
        // Gson needs the full generic Type, which is why list keys pass a TypeToken subclass and
        // single beans pass a Class.
        return json == null ? null : gson.fromJson(json, type);
    }

    private void put(String key, Object value) {
        // putString with null removes the key, so after put(key, null) the matching getter returns
        // null again.
        sp.edit().putString(key, value == null ? null : gson.toJson(value)).apply();
    }

    public JDAccountBean getCurrentAccount() {
        return get("current_account", JDAccountBean.class);
    }

    public void setCurrentAccount(JDAccountBean bean) {
        put("current_account", bean);
    }

    public List<JDAccountBean> getAccountList() {
        return get("account_list", new TypeToken<List<JDAccountBean>>() {
        }.getType());
    }

    public void setAccountList(List<JDAccountBean> list) {
        put("account_list", list);
    }

    /**
     * Replaces the saved account with the same pid, or appends the bean when there is none.
     */
    public void addAndUpdate(JDAccountBean bean) {
        // Works on a new list parsed from JSON, so a change only persists through setAccountList.
        List<JDAccountBean> list = getAccountList();
        if (list == null) {
            list = new ArrayList<>();
        }
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getPid().equals(bean.getPid())) {
                // Replacing in place keeps the account at its position in the list.
                list.set(i, bean);
                setAccountList(list);
                return;
            }
        }
        list.add(bean);
        setAccountList(list);
    }

    public void deleteAccount(String pid) {
        List<JDAccountBean> list = getAccountList();
        if (list != null) {
            // removeIf drops every entry with that pid, duplicates included. With no saved list,
            // nothing is written.
            list.removeIf(bean -> bean.getPid().equals(pid));
            setAccountList(list);
        }
    }

    public AppInitBean getAppInit() {
        return get("app_init", AppInitBean.class);
    }

    public void setAppInit(AppInitBean bean) {
        put("app_init", bean);
    }

    public String getQRCode() {
        // Each of these getters parses app_init from JSON again; nothing is cached.
        AppInitBean bean = getAppInit();
        return bean == null ? null : bean.getQrCode();
    }

    public String getPosterUrl() {
        AppInitBean bean = getAppInit();
        return bean == null ? null : bean.getPosterUrl();
    }

    public String getFAQ() {
        AppInitBean bean = getAppInit();
        return bean == null ? null : bean.getFaq();
    }

    public String getBySelfSearchUrl() {
        // Stored as plain text, not through Gson.
        return sp.getString("by_self_search_url", null);
    }

    public void setBySelfSearchUrl(String url) {
        sp.edit().putString("by_self_search_url", url).apply();
    }

    /**
     * The typed accessors let callers use their own keys in the same file. Reading a key with a
     * different type than it was written with makes SharedPreferences throw ClassCastException.
     */
    public boolean getBoolean(String key, boolean defValue) {
        return sp.getBoolean(key, defValue);
    }

    public void setBoolean(String key, boolean value) {
        sp.edit().putBoolean(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        return sp.getInt(key, defValue);
    }

    public void setInt(String key, int value) {
        sp.edit().putInt(key, value).apply();
    }

    /**
     * The saved task list, or the one shipped in assets/task_list.json when none was saved.
     */
    public List<HomeTaskBean> getTaskList() {
        // A saved list takes priority. The asset is read only when nothing is saved, and it is not
        // written back, so later calls read it again.
        List<HomeTaskBean> list = get("task_list", new TypeToken<List<HomeTaskBean>>() {
        }.getType());
        if (list != null) {
            return list;
        }
        try (InputStreamReader reader = new InputStreamReader(context.getAssets().open("task_list.json"), StandardCharsets.UTF_8)) {
            // An IOException, such as a missing asset, yields null.
            return gson.fromJson(reader, TaskListBean.class).getList();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void setTaskList(List<HomeTaskBean> list) {
        put("task_list", list);
    }

    /**
     * Ids of the switched-off tasks; null until TaskActivity saves them.
     */
    public List<String> getCloseTask() {
        return get("close_task", new TypeToken<List<String>>() {
        }.getType());
    }

    public void setCloseTask(List<String> ids) {
        put("close_task", ids);
    }

    /**
     * Today's record; once the day has changed, a new empty one for today.
     */
    public TodayTaskBean getTodayTask() {
        // The day is compared as yyyy-MM-dd text in the device's zone, so a record saved at 23:59
        // is replaced one minute later.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        TodayTaskBean bean = get("today_task", TodayTaskBean.class);
        if (bean == null || !today.equals(bean.getTime())) {
            // The new record is not saved here; it replaces the stale one only when the caller
            // passes it to setTodayTask.
            bean = new TodayTaskBean();
            bean.setTime(today);
            bean.setTaskList(new ArrayList<>());
        }
        return bean;
    }

    public void setTodayTask(TodayTaskBean bean) {
        put("today_task", bean);
    }

    public boolean isActivation() {
        return sp.getBoolean("activation", false);
    }

    /**
     * Only ever writes true; nothing here clears the flag.
     */
    public void setActivation() {
        sp.edit().putBoolean("activation", true).apply();
    }

    public String getToken() {
        return sp.getString("token", null);
    }

    public void setToken(String token) {
        sp.edit().putString("token", token).apply();
    }

    /**
     * Saved chat history; null until the first addRobotList.
     */
    public List<RobotBean> getRobotList() {
        return get("robot_list", new TypeToken<List<RobotBean>>() {
        }.getType());
    }

    public void addRobotList(RobotBean bean) {
        // Every message reads and rewrites the whole history, so each call costs more as the list
        // grows.
        List<RobotBean> list = getRobotList();
        if (list == null) {
            list = new ArrayList<>();
        }
        list.add(bean);
        put("robot_list", list);
    }
}
