/*
 * Declares an empty activity that adds nothing to Activity's defaults.
 */
package com.zentavex.iaskuseniormath;

import android.app.Activity;

public class DownloadActivity extends Activity {
}
