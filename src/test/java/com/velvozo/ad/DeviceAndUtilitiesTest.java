/*
 * Checks DeviceInfo's request parameters and its brand and name mapping. Also checks
 * AdManage.isTabletDevice across screen configurations, and three helpers on fixed inputs:
 * ByteArrayHttpClient, ImageLoader_Utils.CopyStream and the hex dump zzl.zza. Screen values come
 * from Robolectric qualifiers set per test with @Config.
 */
package com.velvozo.ad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.google.android.gms.common.util.zzl;
import com.sellato.tvnews.ImageLoader.ImageLoader_Utils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

public class DeviceAndUtilitiesTest extends HostApp {

    /**
     * w360dp-h640dp at xxhdpi, density 3 and 480 dpi, gives 360 x 3 = 1080 by 640 x 3 = 1920
     * pixels.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void connectionParametersDescribeThisDevice() {
        DeviceInfo.DeviceDo device = new DeviceInfo().getConnectionPara(activity);

        // Each field is already a key=value pair, ready to be joined into a query.
        assertEquals("appid=" + activity.getPackageName(), device.appID);
        assertEquals("o=6", device.osID);
        assertEquals("d=2", device.deviceID);
        assertEquals("v=3.8.1", device.versionNum);
        assertEquals("w=1080", device.screenWidth);
        assertEquals("h=1920", device.screenHigh);
        assertEquals("dip=480", device.dpi);
        assertEquals("tcn=0", device.strTcn);
        assertEquals("osVer=" + Build.VERSION.RELEASE, device.osVer);
        assertEquals("lat=0", device.lat);
        assertTrue(device.net, device.net.equals("n=2") || device.net.equals("n=3"));
        assertEquals(1920, DeviceInfo.getScreenHeight(activity));
    }

    @Test
    public void brandAndDeviceNamesAreMapped() {
        // A listed brand maps to its id, here "3". A model that already names the maker gets no
        // second prefix, only capitalised words.
        ShadowBuild.setBrand("samsung");
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("samsung galaxy s9");
        assertEquals("3", new DeviceInfo().getBrandId());
        assertEquals("Samsung Galaxy S9", DeviceInfo.getDeviceName());

        // An unlisted brand maps to "0". A model without the maker's name gets the capitalised
        // manufacturer put in front.
        ShadowBuild.setBrand("Unlisted");
        ShadowBuild.setManufacturer("google");
        ShadowBuild.setModel("Pixel 7");
        assertEquals("0", new DeviceInfo().getBrandId());
        assertEquals("Google Pixel 7", DeviceInfo.getDeviceName());
    }

    @Test
    public void phoneIsNoTablet() {
        assertFalse(AdManage.isTabletDevice(RuntimeEnvironment.getApplication()));
    }

    /**
     * xlarge at mdpi counts as a tablet while xlarge at ldpi does not, so density is checked as
     * well as screen size.
     */
    @Test
    @Config(qualifiers = "xlarge-mdpi")
    public void largeScreenAtAKnownDensityIsATablet() {
        assertTrue(AdManage.isTabletDevice(RuntimeEnvironment.getApplication()));
    }

    @Test
    @Config(qualifiers = "xlarge-ldpi")
    public void largeScreenAtAnUnlistedDensityIsNoTablet() {
        assertFalse(AdManage.isTabletDevice(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void byteArrayHttpClientGetsTheBytesOrNull() throws IOException {
        // The bytes must match the asset file exactly. A missing asset and a string that is not a
        // URL both give null, not an exception.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/adserver/assets/banner.png")),
                ByteArrayHttpClient.get(server.base() + "/assets/banner.png"));
        assertNull(ByteArrayHttpClient.get(server.base() + "/assets/missing.png"));
        assertNull(ByteArrayHttpClient.get("no url"));
    }

    @Test
    public void copyStreamCopiesAllAndThrowsAFailureOn() throws IOException {
        // Values 0 to 2999 cast to byte wrap every 256, so a dropped or reordered chunk would
        // change the copy.
        byte[] data = new byte[3000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        ImageLoader_Utils.CopyStream(new ByteArrayInputStream(data), copy);
        assertArrayEquals(data, copy.toByteArray());

        // Yields five 'a' bytes and then throws; CopyStream must pass that IOException on.
        InputStream failing = new InputStream() {
            int left = 5;

            @Override
            public int read() throws IOException {
                if (left-- <= 0) {
                    throw new IOException("gone");
                }
                return 'a';
            }
        };
        assertThrows(IOException.class, () -> ImageLoader_Utils.CopyStream(failing, new ByteArrayOutputStream()));
    }

    @Test
    public void hexDumpFormatsSixteenBytesALine() {
        // Bytes counting up from F0 wrap past FF to 00 and 01, so 18 bytes fill one full line and
        // two bytes of the next.
        byte[] bytes = new byte[18];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (0xF0 + i);
        }
        // Sixteen bytes a line with a dash after the eighth, each line led by its four-digit hex
        // offset: 0000, then 0010.
        assertEquals("0000: F0 F1 F2 F3 F4 F5 F6 F7 - F8 F9 FA FB FC FD FE FF\n0010: 00 01\n",
                zzl.zza(bytes, 0, 18, false));
        // With offset 5 and length 2, the single line starts at 0005.
        assertEquals("0005: F5 F6\n", zzl.zza(bytes, 5, 2, true));
        // Null when offset plus length runs past the array (0+19 and 5+14 both exceed 18), for
        // zero length, and for a null array.
        assertNull(zzl.zza(bytes, 0, 19, false));
        assertNull(zzl.zza(bytes, 5, 14, false));
        assertNull(zzl.zza(bytes, 0, 0, false));
        assertNull(zzl.zza(null, 0, 1, false));
    }
}
