package com.baidu.appx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.baidu.appx.adloader.IconResourceManager;
import com.baidu.appx.util.DeviceInfo;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

public class StartupTest extends HostTestBase {

    @Test
    public void startUpDownloadsTheIconsAndReportsInstalledApps() throws Exception {
        IconResourceManager icons = IconResourceManager.getInstance();
        icons.clearLocalResources();
        assertEquals("appx_close", icons.getCloseIconPath());

        new BDNativeAd(host, API_KEY, "native");

        waitFor("the icons", () -> new File(icons.getCornerIconPath()).exists()
                && new File(icons.getCloseIconPath()).exists() && new File(icons.getDownloadIconPath()).exists());
        assertTrue(icons.getCloseIconPath().endsWith("CloseIcon.png"));
        assertTrue(icons.getDownloadIconPath().endsWith("DownloadIcon.png"));
        waitFor("the installed apps", () -> server.installedApps.contains(host.getPackageName()));
    }

    @Test
    public void startUpWithoutACardOrPhoneStateStillReportsInstalledApps() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        TelephonyManager phone = (TelephonyManager) host.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setReadPhoneStatePermission(false);
        IconResourceManager icons = IconResourceManager.getInstance();
        icons.clearLocalResources();
        assertEquals("", DeviceInfo.getImei(host));

        new BDNativeAd(host, API_KEY, "native");

        waitFor("the installed apps", () -> server.installedApps.contains(host.getPackageName()));
        assertEquals("appx_close", icons.getCloseIconPath());
    }
}
