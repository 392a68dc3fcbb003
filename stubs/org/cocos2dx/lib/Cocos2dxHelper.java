package org.cocos2dx.lib;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Cocos2d-x engine's helper: no engine runs, so each call the game makes on it is
 * kept in order in calls, where a test can see that it was reached.
 */
public class Cocos2dxHelper {

    public static final List<String> calls = new ArrayList<>();

    public static void onResume() {
        calls.add("onResume");
    }

    public static void onPause() {
        calls.add("onPause");
    }

    public static void end() {
        calls.add("end");
    }

    public static void terminateProcess() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
