package com.baidu.appx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.baidu.appx.adloader.IconResourceManager;

import java.io.File;

import org.junit.Test;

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
}
