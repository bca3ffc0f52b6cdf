/*
 * Tracks open activities in a static stack that screens add themselves to and remove themselves
 * from. deleteSameUserActivity walks that stack to finish any LoginVerifyActivity whose "userBean"
 * extra has the given session ID.
 */
package com.solmevik.eBrokerKey;

import android.app.Activity;

import com.solmevik.eBrokerKey.business.activity.LoginVerifyActivity;
import com.solmevik.eBrokerKey.business.bean.UserBean;

import java.util.ArrayList;
import java.util.Stack;

/**
 * The stack of open screens.
 */
public class AppManager {
    /**
     * The stack is static and keeps each activity referenced until removeActivity is called for
     * it.
     */
    private static Stack<Activity> activityStack = new Stack<>();
    private static AppManager instance = new AppManager();

    public static AppManager getAppManager() {
        return instance;
    }

    public void addActivity(Activity activity) {
        activityStack.add(activity);
    }

    public void removeActivity(Activity activity) {
        activityStack.remove(activity);
    }

    /**
     * Closes a verification screen that already shows this login session.
     */
    public void deleteSameUserActivity(String sessionID) {
        // A copy is walked, so the stack can change while screens finish without breaking the
        // loop.
        for (Activity activity : new ArrayList<>(activityStack)) {
            if (activity instanceof LoginVerifyActivity && activity.getIntent().getExtras() != null) {
                UserBean userBean = (UserBean) activity.getIntent().getExtras().get("userBean");
                // A null sessionID, or a bean without one, matches nothing.
                if (userBean != null && sessionID != null && sessionID.equals(userBean.getSessionID())) {
                    activity.finish();
                }
            }
        }
    }
}
