package org.cocos2dx.lib;

import android.app.Activity;

/**
 * Stand-in for the Cocos2d-x engine's activity: the plain Activity that the game extends, with no
 * engine behind it.
 */
public class Cocos2dxActivity extends Activity {
}
