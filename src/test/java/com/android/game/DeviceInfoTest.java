/*
 * Checks the device facts the platform helpers report: free storage in MB, app version, OS level,
 * an MD5 digest, and the low-memory log line. It also checks that messages and low-storage
 * warnings appear as toasts. Storage is faked through ShadowStatFs. The numbers are chosen to pin
 * down the MB arithmetic and the exact 100 MB threshold. Toasts are posted to the main looper, so
 * the tests wait with until before reading them.
 */
package com.android.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

public class DeviceInfoTest extends GameTest {
    @Test
    public void reportsTheDevice() throws Exception {
        start();
        // 51,200 available blocks of 4096 bytes make 209,715,200 bytes, which is 200 MB at
        // 1,048,576 bytes per MB.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 51200, 51200); // 4096-byte blocks
        assertEquals("200", PlatformUtils.getFreeMB());
        assertEquals("1.4.17", PlatformUtils.getApplicationVersion(false));
        // With true the version gains a fourth, build component.
        assertEquals("1.4.17.18", PlatformUtils.getApplicationVersion(true));
        assertEquals(Build.VERSION.SDK_INT, PlatformUtils.getOSVersion());
        // The digest comes back as 32 lowercase hex characters.
        assertEquals("004bb90ea71d90d052e24141252fa580", PlatformUtils.md5("p1284"));

        PlatformUtils.doLowMemoryCheck();
        // The memory check logs two numbers under the activity's tag and, under test memory state,
        // shows no toast.
        assertTrue(messages("GameActivity").stream().anyMatch(m -> m.matches("availableMemory: \\d+, \\d+")));
        assertEquals(0, ShadowToast.shownToastCount());

        PlatformUtils.showMessage("Saved", "Your game is safe");
        // The toast is shown from the main looper, so the test waits for it before reading the
        // text.
        until(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("Saved: Your game is safe", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void warnsOnlyUnder100MB() throws Exception {
        start();
        File storage = Environment.getExternalStorageDirectory();
        ShadowStatFs.registerStats(storage, 2000000, 2000000, 2000000); // 8,192,000,000 bytes: past an int
        // 2,000,000 times 4096 is 8,192,000,000 bytes, which is 7812.5 MB and truncates to 7812;
        // an int product would wrap and give a different value.
        assertEquals("7812", PlatformUtils.getFreeMB());
        PlatformUtils.doFreeSpaceCheck();
        // 25,600 blocks times 4096 bytes is exactly 104,857,600 bytes, which is 100 MB, and that
        // must not warn.
        ShadowStatFs.registerStats(storage, 25600, 25600, 25600); // 100 MB
        PlatformUtils.doFreeSpaceCheck();
        // The condition already holds, so this only idles the looper once, letting any toast
        // posted by the two checks appear.
        until(() -> true);
        assertEquals(0, ShadowToast.shownToastCount());

        // One block under 100 MB is enough to trigger the warning, so the threshold is strictly
        // below 100 MB.
        ShadowStatFs.registerStats(storage, 25599, 25599, 25599);
        PlatformUtils.doFreeSpaceCheck();
        until(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("Your device is low on storage. This game might not run correctly until you free up some space.",
                ShadowToast.getTextOfLatestToast());
    }
}
