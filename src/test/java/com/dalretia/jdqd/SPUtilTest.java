/*
 * Calls SPUtil.getInstance() directly and checks what its getters return before anything is
 * stored, after writes, and after stored data is replaced or goes stale. Each test relies on
 * storage being empty at its start, which Robolectric provides by giving every test a fresh
 * application.
 */
package com.dalretia.jdqd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalretia.jdqd.a_ui.bean.HomeTaskBean;
import com.dalretia.jdqd.a_ui.bean.JDAccountBean;
import com.dalretia.jdqd.z.bean.RobotBean;
import com.dalretia.jdqd.z.bean.TodayTaskBean;
import com.dalretia.jdqd.z.bean.XBBean;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** Storage rules the account, task and robot screens rest on (SPUtil is set up by App). */
@RunWith(RobolectricTestRunner.class)
public class SPUtilTest {

    private static JDAccountBean account(String pid, String name) {
        JDAccountBean bean = new JDAccountBean();
        bean.setPid(pid);
        bean.setName(name);
        return bean;
    }

    @Test
    public void accountsAreReplacedAndDeletedByPid() {
        SPUtil sp = SPUtil.getInstance();
        // Before any account is stored the list is null rather than empty, and deleting from that
        // empty storage still leaves it null.
        assertNull(sp.getAccountList());
        sp.deleteAccount("a");
        assertNull(sp.getAccountList());

        sp.addAndUpdate(account("a", "first"));
        sp.addAndUpdate(account("b", "second"));
        // A bean whose pid is already stored replaces it in place: a stays first with the new
        // name, so two accounts remain.
        sp.addAndUpdate(account("a", "renamed"));
        List<JDAccountBean> list = sp.getAccountList();
        assertEquals(2, list.size());
        assertEquals("renamed", list.get(0).getName());
        assertEquals("b", list.get(1).getPid());

        sp.deleteAccount("a");
        // An unknown pid deletes nothing.
        sp.deleteAccount("unknown");
        list = sp.getAccountList();
        assertEquals(1, list.size());
        assertEquals("second", list.get(0).getName());

        sp.setCurrentAccount(list.get(0));
        assertEquals("b", sp.getCurrentAccount().getPid());
        // Setting null clears the current account.
        sp.setCurrentAccount(null);
        assertNull(sp.getCurrentAccount());
    }

    @Test
    public void todayTaskRollsOverWhenTheDayChanges() {
        SPUtil sp = SPUtil.getInstance();
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // With nothing stored, a new record dated today in yyyy-MM-dd form, with an empty list, is
        // returned.
        TodayTaskBean fresh = sp.getTodayTask();
        assertEquals(today, fresh.getTime());
        assertTrue(fresh.getTaskList().isEmpty());

        fresh.getTaskList().add("1");
        sp.setTodayTask(fresh);
        assertEquals(Arrays.asList("1"), sp.getTodayTask().getTaskList());

        TodayTaskBean old = new TodayTaskBean();
        old.setTime("2000-01-01");
        old.setTaskList(new ArrayList<>(Arrays.asList("1", "2")));
        // A stored record from an earlier day, here 2000-01-01 with two ids, comes back dated
        // today with its list emptied.
        sp.setTodayTask(old);
        TodayTaskBean rolled = sp.getTodayTask();
        assertEquals(today, rolled.getTime());
        assertTrue(rolled.getTaskList().isEmpty());
    }

    @Test
    public void taskListFallsBackToTheShippedOneAndCloseIdsStartUnset() {
        SPUtil sp = SPUtil.getInstance();
        // Nothing is stored yet, so the task list shipped with the app is returned.
        List<HomeTaskBean> shipped = sp.getTaskList();
        assertTrue(shipped.size() > 0);
        assertNull(sp.getCloseTask());

        shipped.get(0).setChecked(false);
        // The stored one-element list now wins over the shipped one, and its unchecked state
        // survives the round trip.
        sp.setTaskList(shipped.subList(0, 1));
        sp.setCloseTask(Arrays.asList(shipped.get(0).getId()));
        assertEquals(1, sp.getTaskList().size());
        assertEquals(false, sp.getTaskList().get(0).isChecked());
        assertEquals(Arrays.asList(shipped.get(0).getId()), sp.getCloseTask());
    }

    @Test
    public void robotHistoryIsNullUntilTheFirstMessage() {
        SPUtil sp = SPUtil.getInstance();
        assertNull(sp.getRobotList());
        RobotBean answer = new RobotBean();
        answer.setItemType(3);
        answer.setKey("milk");
        answer.setXbList(new Gson().fromJson("[{\"labelIds\":\"1\",\"content\":\"offer\"}]",
                new com.google.gson.reflect.TypeToken<List<XBBean>>() {
                }.getType()));
        // addRobotList appends in call order, and the first entry's nested XB list survives
        // storage, so its content reads back as offer.
        sp.addRobotList(answer);
        sp.addRobotList(new RobotBean());
        List<RobotBean> list = sp.getRobotList();
        assertEquals(2, list.size());
        assertEquals(3, list.get(0).getItemType());
        assertEquals("offer", list.get(0).getXbList().get(0).getContent());
    }
}
