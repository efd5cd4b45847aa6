package com.google.android.gms.oss.licenses;

import android.app.Activity;

/** Stand-in for the open source licences screen of play-services-oss-licenses, which no registry serves. */
public class OssLicensesMenuActivity extends Activity {
}
