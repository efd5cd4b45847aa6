/*
 * Wraps a game-service helper library and a set of device queries for the host app. InitSamsungSDK
 * registers a bind listener and starts binding. Only when the bind callback fires is the helper
 * initialised and given its system and data callbacks, which fill mHeatLevel and mTotData for the
 * getters to return. The remaining methods read the app's version, permission and notification
 * state, open settings or license screens, and decide whether a screen reader is on. That last
 * answer is cached until on_resume clears it.
 */
package com.netease.harrypotter.na;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.accessibility.AccessibilityManager;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;
import com.samsung.android.game.compatibility.SharedMemory;
import com.samsung.android.game.gamelib.GameServiceHelper;

import java.util.ArrayList;
import java.util.List;

public class G92Misc {

    private static final String TAG = "SAMSUNG_SCENE_SDK";
    private GameServiceHelper mGameServiceHelper = null;
    private SharedMemory mSharedMem = null;

    private Context m_context;
    /**
     * Set to true only inside the bind callback, and reset to false each time InitSamsungSDK
     * starts a new bind, so it reports whether the latest bind has completed.
     */
    private boolean misBindSuccess = false;
    private SceneSDKListener mListner = null;
    private MyToTGPACallBack mTotCallBack = null;
    private BindListener mBindListner = null;
    /**
     * Holds the last value passed to systemCallBack and stays 0 until the bound service reports
     * one.
     */
    private int mHeatLevel = 0;
    /**
     * Holds the last string passed to the data callback and stays null until that callback has run
     * at least once.
     */
    private String mTotData;
    private int REQUEST_CODE_APP_INSTALL;

    /**
     * Together with m_IsGetAccessModeResult, this caches the result of IsAccessModeEnable. The
     * flag says whether the cached value is valid.
     */
    private boolean m_IsOpenAccessMode = false;
    private boolean m_IsGetAccessModeResult = false;

    private String m_newpackage;
    private static final String SCREEN_READER_INTENT_ACTION ="android.accessibilityservice.AccessibilityService";
    private static final String SCREEN_READER_INTENT_CATEGORY = "android.accessibilityservice.category.FEEDBACK_SPOKEN";

    public G92Misc(Context context) {
        m_context = context;
        // Uses the object's identity hash, since hashCode is not overridden here, so each instance
        // gets its own request code.
        REQUEST_CODE_APP_INSTALL = Math.abs(hashCode());
    }

    public void on_resume() {
        Log.i(TAG, "G92Misc on_resume");
        // Invalidates the cached accessibility answer so the next IsAccessModeEnable call reads
        // the system settings again, picking up changes made while the app was away.
        m_IsGetAccessModeResult = false;
    }

    /**
     * Always returns true, whatever happens with the bind. Whether the bind succeeded is learned
     * later through IsSamsungBindOK once the asynchronous callback has run.
     */
    public boolean InitSamsungSDK() {
        mGameServiceHelper = new GameServiceHelper();
        mBindListner = new BindListener();
        // The listener is registered before bind is called, so the bind callback has a receiver
        // when it arrives.
        mGameServiceHelper.registerBindListener(mBindListner);
        Log.d(TAG, "gamelib version: " + mGameServiceHelper.getVersion());
        misBindSuccess = false;
        try {
            mGameServiceHelper.bind(m_context);
        } catch (SecurityException e) {
            Log.d(TAG, "gamelib bind error");
        }

        return true;
    }

    public int updateGameInfo(String info) {
        // Checks only that InitSamsungSDK has created the helper, not that binding finished, so
        // calls made before the bind callback still reach the helper.
        if (null == mGameServiceHelper) {
            Log.d(TAG, "gamelib has not bind yet");
            return -1;
        }

        int ret = mGameServiceHelper.updateGameInfo(info);
        Log.d(TAG, "gamelib updateGameInfo:" + ret);
        return ret;
    }

    public int GetHeatLevel() {
        return mHeatLevel;
    }

    public String GetTotData() {
        return mTotData;
    }

    public boolean IsSamsungBindOK() {
        return misBindSuccess;
    }

    boolean CheckSelfPermission(String permission)
    {
        return ContextCompat.checkSelfPermission(m_context, permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Turns the integer versionCode into a string. If the package lookup throws, the empty string
     * set above is returned.
     */
    public String getVersionCode() {
        String verCode = "";
        PackageManager manager = m_context.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(m_context.getPackageName(), 0);
            verCode = info.versionCode + "";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return verCode;
    }

    /**
     * Returns whatever versionName the package info holds. If the lookup throws, the empty string
     * set above is returned.
     */
    public String getVersionName() {
        String verName = "";
        PackageManager manager = m_context.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(m_context.getPackageName(), 0);
            verName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return verName;
    }

    public void openAppSetting(int type) {
        // A type of 1 opens the app details page, and every other value opens the notification
        // settings page.
        if (type == 1) {
            goto_details_settings(m_context);
        } else {
            goto_notification_settings(m_context);
        }
    }

    public void goto_details_settings(Context mContext) { //去应用的管理界面
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A "package:" URI naming this app makes the details screen open on this app.
        intent.setData(Uri.fromParts("package", mContext.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            mContext.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a different intent for each API level band. Unlike goto_details_settings, the final
     * startActivity is not wrapped in a try, so a missing target activity throws to the caller.
     */
    public void goto_notification_settings(Context mContext) {//去手机自带的通知权限的设置界面
        Intent intent = new Intent();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //8.0及以上
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, mContext.getPackageName());
        }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            //5.0 ~ 7.1
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            // On 5.0 to 7.1 the same action is used, but the package and uid are passed under
            // plain string keys instead of EXTRA_APP_PACKAGE.
            intent.putExtra("app_package", mContext.getPackageName());
            intent.putExtra("app_uid", mContext.getApplicationInfo().uid);
        }else{
            //4.4
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            intent.putExtra("com.android.settings.ApplicationPkgName", mContext.getPackageName());
        }
        mContext.startActivity(intent);
    }

    /**
     * Mixes two return conventions. For "G92_NOTICE" the result is 1 when notifications are
     * enabled and 0 when they are not. For any other name it is checkSelfPermission's value, where
     * 0 (PERMISSION_GRANTED) means granted and -1 means denied. So a 0 means opposite things
     * depending on the argument.
     */
    public int getPermission(String permission) {
        if (permission.equals("G92_NOTICE")) {
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(m_context);
            boolean isGranted = notificationManagerCompat.areNotificationsEnabled();
            if (isGranted) {
                return 1;
            } else {
                return 0;
            }
        } else {
            return ContextCompat.checkSelfPermission(m_context, permission);
        }
    }

    public boolean isHasInstallPermissionWithO(Context context) {
        if (context == null) {
            return false;
        }
        // canRequestPackageInstalls exists only from API 26, hence the "WithO" in the method name.
        return context.getPackageManager().canRequestPackageInstalls();
    }

    /**
     * The result is true only when accessibility is enabled and either a spoken-feedback service
     * is found active or a known screen-reader name appears in the enabled list. For example, with
     * accessibility on, no matching spoken-feedback service, but a listed reader enabled, the
     * result is true && (false || true), which is true.
     */
    public boolean IsAccessModeEnable()
    {
        if (m_context == null){
            return false;
        }

        if (m_IsGetAccessModeResult){
            return m_IsOpenAccessMode;
        }

        AccessibilityManager am = (AccessibilityManager) m_context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        boolean isAccessibilityEnabled_flag = am.isEnabled();
        Log.i(TAG, "isAccessibilityEnabled_flag: " + isAccessibilityEnabled_flag);

        boolean isExploreByTouchEnabled_flag = isScreenReaderActive(m_context);
        Log.i(TAG, "isExploreByTouchEnabled_flag: " + isExploreByTouchEnabled_flag);

        boolean isHasAccessibilityService_flag = isHasAccessibilityService(m_context);
        Log.i(TAG, "isHasAccessibilityService_flag: " + isHasAccessibilityService_flag);

        m_IsOpenAccessMode = isAccessibilityEnabled_flag && (isExploreByTouchEnabled_flag || isHasAccessibilityService_flag);
        // Marks the cached value valid, so later calls return it without querying again until
        // on_resume resets the flag.
        m_IsGetAccessModeResult = true;
        return m_IsOpenAccessMode;
    }

    /**
     * Finds services declaring the spoken-feedback category, then tests whether any is active. It
     * uses a different test for each API band: a status provider up to 4.0.3, the enabled-services
     * setting from 8.0, and running services in between. With no matching services it returns
     * false.
     */
    private static boolean isScreenReaderActive(Context context) {
        Intent screenReaderIntent = new Intent(SCREEN_READER_INTENT_ACTION);
        screenReaderIntent.addCategory(SCREEN_READER_INTENT_CATEGORY);
        PackageManager pm = context.getPackageManager();
        boolean is_screen_reader_active = false;
        List<ResolveInfo> screenReaders = pm.queryIntentServices(screenReaderIntent, 0);
        Log.i(TAG, "isScreenReaderActive 1");
        if (screenReaders != null && screenReaders.size() > 0) {
            // This gets a list of services that are filtering for the screen reader intent
            // Now we iterate through that list to see if they are turned on
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                Log.i(TAG, "isScreenReaderActive 2");
                ContentResolver cr = context.getContentResolver();
                Cursor cursor = null;
                int status = 0;
                for (ResolveInfo screenReader : screenReaders) {
                    //On these older versions, we check the status of all possible
                    //screen reader providers to determine if any are enabled.  To do
                    //this, we will try to load the absolute URI for that status flag.
                    //If it loads, we can query it to get the status.
                    Uri statusURI =
                            Uri.parse("content://" + screenReader.serviceInfo.packageName + ".providers.StatusProvider");
                    // Each reader package is asked for a status content URI. A null cursor means
                    // that package exposes no such provider, and the loop simply moves on.
                    cursor = cr.query(statusURI, null, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        status = cursor.getInt(0); // pull the first value out of the cursor
                        cursor.close();
                        // The first provider reporting status 1 ends the search, since one active
                        // reader is enough.
                        if (status == 1) {
                            // If the status is 1, then the screen reader is
                            // enabled, just assume the user wants this one
                            is_screen_reader_active = true;
                            break;
                        }
                    } else if (cursor != null) {
                        cursor.close();
                    }
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Log.i(TAG, "isScreenReaderActive 3");
                int is_screen_reader_active_flag = 0;
                for (ResolveInfo screenReader : screenReaders) {
                    String packageName = screenReader.serviceInfo.packageName;
                    String name = screenReader.serviceInfo.name;
                    // This forms the "package/class" string used by the enabled-services setting.
                    // For example, a service class "com.example.Svc" in package "com.example"
                    // becomes "com.example/com.example.Svc".
                    String realAccessibilityService = packageName + "/" + name;
                    // ORs a 1 or 0 into the flag for each service, so any single enabled reader
                    // makes the flag non-zero.
                    is_screen_reader_active_flag = is_screen_reader_active_flag | (isAccessibilitySettingsOn(context, realAccessibilityService) ? 1 : 0);
                }
                is_screen_reader_active = is_screen_reader_active_flag > 0;
            } else {
                Log.i(TAG, "isScreenReaderActive 4");
                List<String> runningServices = new ArrayList<String>();
                ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                // Passing Integer.MAX_VALUE requests every running service. Only the package names
                // are kept, so a reader counts as active if any service in its package is running.
                for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                    runningServices.add(service.service.getPackageName());
                }
                // A screen reader counts as active if its package has a running service
                int is_screen_reader_active_flag = 0;
                for (ResolveInfo screenReader : screenReaders) {
                    if (runningServices.contains(screenReader.serviceInfo.packageName)) {
                        is_screen_reader_active_flag = is_screen_reader_active_flag | 1;
                    }
                }
                is_screen_reader_active = is_screen_reader_active_flag > 0;
            }
        }
        return is_screen_reader_active;
    }

    /**
     * The setting is a colon-separated list of "package/class" entries. This returns true on a
     * case-insensitive exact match of one entry, and false when the setting is null or nothing
     * matches.
     */
    private static boolean isAccessibilitySettingsOn(Context mContext, String realAccessibilityService) {
        String prefString = Settings.Secure.getString(mContext.getApplicationContext().getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (prefString != null) {
            TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
            splitter.setString(prefString);
            while (splitter.hasNext()) {
                String accessibilityService = splitter.next();
                if (accessibilityService.equalsIgnoreCase(realAccessibilityService)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Unlike isAccessibilitySettingsOn, this uses substring matching against a fixed set of reader
     * service names. An entry that contains one of those names anywhere still counts.
     */
    private static boolean isHasAccessibilityService(Context mContext){
        String enabledService = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        Log.i(TAG, "isScreenReaderActive 5");
        if (enabledService != null) {
            Log.i(TAG, "isScreenReaderActive 6" + enabledService);
            TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
            splitter.setString(enabledService);
            while (splitter.hasNext()) {
                String accessibilityService = splitter.next();
                Log.i(TAG, "accessibility_service: " + accessibilityService);
                if (accessibilityService.contains("com.google.android.marvin.talkback/com.google.android.marvin.talkback.TalkBackService")
                        || accessibilityService.contains("com.google.android.marvin.talkback/.TalkBackService")
                        || accessibilityService.contains("com.bjbyhd.screenreader_huawei.ScreenReaderService")
                        || accessibilityService.contains("com.android.tback/com.google.android.marvin.talkback.TalkBackService")
                        || accessibilityService.contains("com.dianming.phoneapp/com.dianming.phoneapp.MyAccessibilityService"))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Starts the license list activity directly from m_context without adding
     * FLAG_ACTIVITY_NEW_TASK, unlike goto_details_settings.
     */
    public void OpenOssLicenses() {
        Intent intent = new Intent(m_context, OssLicensesMenuActivity.class);
        m_context.startActivity(intent);
    }

    /**
     * Returns the empty string no matter what the device state is.
     */
    public String getIMSI() {
        return "";
    }

    /**
     * Registered with the helper from bindCallBack, so it only receives events after a successful
     * bind.
     */
    private class SceneSDKListener implements GameServiceHelper.Listener {
        @Override
        public void systemCallBack(int arg) {
            Log.i(TAG, "gamelib systemCallBack. " + arg);
            // Stores the system value that GetHeatLevel returns.
            mHeatLevel = arg;
        }

        @Override
        public void resultCallBack(int arg0, int arg1) {
            Log.i(TAG, "gamelib resultCallBack. id: " + arg0 + ", result: " + arg1);
        }
    }

    private class BindListener implements GameServiceHelper.BindListener {
        // bindCallBack
        @Override
        public void bindCallBack() {
            Log.i(TAG, "gamelib bind success");
            misBindSuccess = true;
            // Runs on bind success in a set order: init the helper first, then register the system
            // listener, then register the data callback. Each step's result code is only logged,
            // so a failure in one step does not stop the later ones.
            int result = mGameServiceHelper.init();
            Log.d(TAG, "gamelib init:" + result);

            mListner = new SceneSDKListener();
            result = mGameServiceHelper.registerListener(mListner);
            Log.d(TAG, "gamelib register:" + result);

            mTotCallBack = new MyToTGPACallBack();
            result = mGameServiceHelper.registerToTGPACallback(mTotCallBack, 3.0F);
            Log.d(TAG, "gamelib registerToTGPACallback:" + result);
        }

    }

    /**
     * Receives strings from the bound service and keeps only the most recent one, which GetTotData
     * returns.
     */
    private class MyToTGPACallBack implements GameServiceHelper.ToTGPACallback {
        @Override
        public void totgpa(String arg0) {
            mTotData = arg0;
            Log.d(TAG, "gamelib totgpacallback:" + arg0);
        }
    }


}
