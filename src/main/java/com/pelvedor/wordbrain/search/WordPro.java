/*
 * Android activity that starts SDKBox, keeps the screen on and routes volume keys to music, then
 * forwards lifecycle, back-press and activity-result events to SDKBox and the Cocos2d-x helper.
 * The static instance, set in onCreate, lets static helpers act on the live activity, so onCreate
 * must run before them. Each exit path ends the engine, finishes the activity and terminates the
 * process.
 */
package com.pelvedor.wordbrain.search;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.WindowManager;

import com.sdkbox.plugin.SDKBox;
import com.elnetix.core.multiplayer.CoreMultiplayerActivity;

import org.cocos2dx.lib.Cocos2dxHelper;

public class WordPro extends CoreMultiplayerActivity {

    /**
     * Every static helper and the handler reach the activity through this field, so calling them
     * before onCreate would dereference null.
     */
    static WordPro instance;

    public static final int CONFIRM_EXIT = 0;
    public static final int EXIT = 1;

    /**
     * CONFIRM_EXIT shows a Yes/No dialog whose Yes runs the shutdown sequence, while EXIT runs it
     * at once.
     */
    private static Handler gameHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case CONFIRM_EXIT:
                    new AlertDialog.Builder(WordPro.instance).setTitle("Confirm")
                        .setMessage("Are you sure you want to exit?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Cocos2dxHelper.end();
                                instance.finish();
                                Cocos2dxHelper.terminateProcess();
                            }
                        }).setNegativeButton("No", null).show();
                    break;
                case EXIT:
                    Cocos2dxHelper.end();
                    instance.finish();
                    Cocos2dxHelper.terminateProcess();
                    break;
            }
            // Returning false lets the Handler also pass the message on to its own handleMessage.
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        SDKBox.init(this);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {


        // SDKBox gets the first chance at the result. Only when it declines is purchase data
        // logged, or, when there is none, the result passed to the superclass.
        if (!SDKBox.onActivityResult(requestCode, resultCode, data)) {
            if(data != null && data.getStringExtra("INAPP_PURCHASE_DATA") != null && !data.getStringExtra("INAPP_PURCHASE_DATA").isEmpty()) {
                Log.d("WOZZLE", data.getStringExtra("INAPP_PURCHASE_DATA"));
            } else{
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
        
    }


    @Override
    public void onStart() {
        super.onStart();
        SDKBox.onStart();
    }


    @Override
    protected void onStop() {
        super.onStop();
        SDKBox.onStop();

    }


    @Override
    protected void onResume() {
        super.onResume();
        SDKBox.onResume();
        Cocos2dxHelper.onResume();
    }
    @Override
    protected void onPause() {
        super.onPause();
        SDKBox.onPause();
        Cocos2dxHelper.onPause();
    }

    @Override
    public void onBackPressed() {
        // The superclass handles the back key only when SDKBox does not consume it.
        if (!SDKBox.onBackPressed()) {
            super.onBackPressed();
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    public static void confirmExit() {
        // Posts to the handler instead of building the dialog here, so the dialog is created on
        // the handler's thread.
        gameHandler.sendEmptyMessage(CONFIRM_EXIT);
    }

    public static void openURL(String url) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        instance.startActivity(i);

    }

    public static void vibrate() {
        Vibrator v = (Vibrator) instance.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrates for 500 milliseconds.
        v.vibrate(500);
    }

    protected Boolean isCustomWaitingUI() {
        return false;
    }

    public static void exit() {
        // This is the same shutdown order as the EXIT message, but it runs directly on the calling
        // thread instead of going through the handler.
        Cocos2dxHelper.end();
        instance.finish();
        Cocos2dxHelper.terminateProcess();
    }
}
