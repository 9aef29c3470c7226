/*
 * Stand-in for the game engine's UnityPlayerActivity, which the engine brings at run time: a plain
 * Activity, so that the project's own activity can extend it and run under the Android host.
 */
package com.unity3d.player;

import android.app.Activity;

/**
 * Unlike Unity's, this creates no UnityPlayer.
 */
public class UnityPlayerActivity extends Activity {
}
