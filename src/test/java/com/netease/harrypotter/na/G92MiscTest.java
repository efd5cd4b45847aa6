/*
 * Checks G92Misc against Robolectric's shadows, with each test building a fresh resumed activity
 * and instance. The tests drive the game-service callbacks, version lookups, settings screens,
 * permission answers, access-mode detection and the licences screen, and assert on the results.
 * Settings and package-manager state is set through shadows before each query, and started screens
 * are read back in the order they were started.
 */
package com.netease.harrypotter.na;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.provider.Settings;
import android.view.accessibility.AccessibilityManager;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;
import com.samsung.android.game.gamelib.GameServiceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class G92MiscTest {
    private Activity activity;
    private G92Misc misc;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        misc = new G92Misc(activity);
    }

    @Test
    public void gameServiceBindsAndPassesOnWhatTheServiceSends() {
        // Before InitSamsungSDK the game calls report -1 and no binding.
        assertEquals(-1, misc.updateGameInfo("{}"));
        assertFalse(misc.IsSamsungBindOK());

        misc.InitSamsungSDK();
        assertTrue(misc.IsSamsungBindOK());
        assertEquals(0, misc.updateGameInfo("{}"));
        // Until the service calls back, heat level reads 0 and the ToT string is null.
        assertEquals(0, misc.GetHeatLevel());
        assertNull(misc.GetTotData());
        // After binding, the helper's static callbacks feed this instance, so heat level 4 and
        // fps=30 come straight back.
        GameServiceHelper.listener.systemCallBack(4);
        GameServiceHelper.toTGPACallback.totgpa("fps=30");
        assertEquals(4, misc.GetHeatLevel());
        assertEquals("fps=30", misc.GetTotData());
    }

    @Test
    public void appVersionComesFromTheManifest() {
        assertEquals("1", misc.getVersionCode());
        assertEquals("1.0", misc.getVersionName());
    }

    @Test
    public void openAppSettingStartsDetailsForOneAndNotificationsOtherwise() {
        ShadowActivity shadow = shadowOf(activity);
        // 1 opens the app's details page, keyed by a package: URI; 2 opens the notification
        // settings with the package name as an extra.
        misc.openAppSetting(1);
        Intent details = shadow.getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals(Uri.fromParts("package", activity.getPackageName(), null), details.getData());

        misc.openAppSetting(2);
        Intent notices = shadow.getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notices.getAction());
        assertEquals(activity.getPackageName(), notices.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void permissionStateFollowsNotificationsGrantsAndThePackageManager() {
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        shadowOf(notifications).setNotificationsEnabled(true);
        // G92_NOTICE is not a real permission: it answers 1 with notifications on and 0 with them
        // off. Real permissions answer 0 when granted and -1 when denied.
        assertEquals(1, misc.getPermission("G92_NOTICE"));
        shadowOf(notifications).setNotificationsEnabled(false);
        assertEquals(0, misc.getPermission("G92_NOTICE"));

        assertEquals(-1, misc.getPermission(Manifest.permission.CAMERA));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertEquals(0, misc.getPermission(Manifest.permission.CAMERA));

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertTrue(misc.isHasInstallPermissionWithO(activity));
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        assertFalse(misc.isHasInstallPermissionWithO(activity));
        // A null context answers false rather than throwing.
        assertFalse(misc.isHasInstallPermissionWithO(null));
    }

    @Test
    public void accessModeNeedsAccessibilityAndAKnownReaderAndIsKeptUntilResume() {
        // The reader is listed but accessibility is off, so the answer is false.
        setReaders("com.google.android.marvin.talkback/.TalkBackService");
        assertFalse(misc.IsAccessModeEnable());

        // on_resume makes the next call work the answer out again, and that call sees
        // accessibility on and returns true.
        misc.on_resume();
        setAccessibility(true);
        assertTrue(misc.IsAccessModeEnable());

        setReaders(null);
        // Clearing the readers leaves the kept true in place until the next on_resume, after which
        // the answer is false.
        assertTrue(misc.IsAccessModeEnable());
        misc.on_resume();
        assertFalse(misc.IsAccessModeEnable());
    }

    @Test
    public void accessModeFindsAResolvedScreenReaderInTheSecureSetting() {
        // The reader becomes known by resolving for the accessibility-service intent with the
        // spoken-feedback category.
        ComponentName reader = new ComponentName("org.example.reader", "org.example.reader.ReaderService");
        Intent intent = new Intent("android.accessibilityservice.AccessibilityService");
        intent.addCategory("android.accessibilityservice.category.FEEDBACK_SPOKEN");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = reader.getPackageName();
        info.serviceInfo.name = reader.getClassName();
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, info);
        setAccessibility(true);

        setReaders("org.example.other/org.example.other.Svc");
        assertFalse(misc.IsAccessModeEnable());
        // Drops the false kept from the line above so the new setting is read.
        misc.on_resume();
        // Entries are colon-separated and compared without regard to case, so an upper-cased copy
        // of the resolved reader placed after another entry still matches.
        setReaders("org.example.other/org.example.other.Svc:" + reader.flattenToString().toUpperCase());
        assertTrue(misc.IsAccessModeEnable());
    }

    @Test
    public void openOssLicensesStartsTheLicencesScreen() {
        misc.OpenOssLicenses();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(OssLicensesMenuActivity.class.getName(), started.getComponent().getClassName());
    }

    private void setAccessibility(boolean enabled) {
        shadowOf((AccessibilityManager) activity.getSystemService(Context.ACCESSIBILITY_SERVICE)).setEnabled(enabled);
    }

    /**
     * A null value clears the reader list in the secure setting.
     */
    private void setReaders(String readers) {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, readers);
    }
}
