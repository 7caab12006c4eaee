package com.qihoo.gamecenter.sdk.activity;

import android.app.Activity;

/**
 * Stand-in for the 360 game SDK's screen host; the stand-in Matrix never starts it.
 */
public class ContainerActivity extends Activity {
}
