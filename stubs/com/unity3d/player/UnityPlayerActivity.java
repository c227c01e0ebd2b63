// Stand-in for Unity's player activity (Unity is not rebuilt): a plain Activity that the plug-ins extend.
package com.unity3d.player;

import android.app.Activity;

/**
 * The body is empty here, unlike Unity's activity, which creates and hosts the player view.
 */
public class UnityPlayerActivity extends Activity {
}
