/*
 * Empty Activity subclass that adds nothing; MusicSelectActivity extends it.
 */
package com.torrafen.ringeditor;

import android.app.Activity;

public class BaseActivity extends Activity {

}
