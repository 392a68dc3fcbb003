package com.sdkbox.plugin;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the SDKBox plugin host with no plugin installed: it keeps each lifecycle call in
 * order in calls, claims no activity result and consumes no back press.
 */
public class SDKBox {

    public static final List<String> calls = new ArrayList<>();

    public static void init(Activity activity) {
        calls.add("init");
    }

    public static void onStart() {
        calls.add("onStart");
    }

    public static void onStop() {
        calls.add("onStop");
    }

    public static void onResume() {
        calls.add("onResume");
    }

    public static void onPause() {
        calls.add("onPause");
    }

    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public static boolean onBackPressed() {
        return false;
    }
}
