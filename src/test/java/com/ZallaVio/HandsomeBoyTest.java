/*
 * Checks HandsomeBoy.GetSum, which reads the installed APK named by the app's ApplicationInfo. It
 * returns the MD5 of each of four entries, in PARTS order, joined by colons, or the exception's
 * text when an entry or the file cannot be read. apk writes a zip whose entries hold their own
 * names as bytes, so each expected digest is just the MD5 of a name. install points
 * publicSourceDir at that zip.
 */
package com.ZallaVio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.ZallaVio.Aurora7.ZallaVioActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class HandsomeBoyTest {
    /**
     * The four entries GetSum reads, in the order their digests appear in the sum.
     */
    static final String[] PARTS = {"classes.dex", "resources.arsc", "lib/arm64-v8a/libmain.so", "lib/arm64-v8a/libil2cpp.so"};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** An APK-shaped zip holding each given entry, its bytes being its own name. */
    public static File apk(File file, String... entries) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (String entry : entries) {
                zip.putNextEntry(new ZipEntry(entry));
                zip.write(entry.getBytes("UTF-8"));
            }
        }
        return file;
    }

    /** The host's part: the installed APK that the app's ApplicationInfo points at. */
    public static void install(File apk) {
        ZallaVioActivity host = Robolectric.setupActivity(ZallaVioActivity.class);
        // Changing the mutable package info in place lets later ApplicationInfo lookups see the
        // test's file.
        shadowOf(host.getPackageManager()).getInternalMutablePackageInfo(host.getPackageName())
                .applicationInfo.publicSourceDir = apk.getPath();
    }

    static String md5(byte[] bytes) throws Exception {
        // BigInteger drops leading zero digits, so "%032x" pads the hex back out to 32 characters.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
    }

    @Test
    public void sumJoinsTheMd5sOfTheApksParts() throws Exception {
        install(apk(folder.newFile("base.apk"), PARTS));

        // The names are ASCII, so getBytes() yields the same bytes as the UTF-8 ones apk wrote.
        assertEquals(md5(PARTS[0].getBytes()) + ":" + md5(PARTS[1].getBytes()) + ":" + md5(PARTS[2].getBytes())
                + ":" + md5(PARTS[3].getBytes()), HandsomeBoy.GetSum());
    }

    @Test
    public void sumIsTheErrorTextWhenAPartOrTheApkIsMissing() throws Exception {
        install(apk(folder.newFile("base.apk"), PARTS[0], PARTS[1], PARTS[2]));
        String sum = HandsomeBoy.GetSum();
        // With the last entry absent, the sum is the text of a FileNotFoundException that names
        // that entry.
        assertTrue(sum, sum.startsWith("java.io.FileNotFoundException") && sum.contains(PARTS[3]));

        install(new File(folder.getRoot(), "missing.apk"));
        assertTrue(HandsomeBoy.GetSum().startsWith("java."));
    }

    @Test
    public void md5KeepsLeadingZerosAndClosesTheStream() throws Exception {
        byte[] data = "168".getBytes();
        // The digest of "168" begins with two zero hex digits, so this case checks the padding.
        assertEquals("006f52e9102a8d3be2fe5614f42ba989", md5(data));
        final boolean[] closed = {false};
        InputStream in = new ByteArrayInputStream(data) {
            @Override
            public void close() {
                closed[0] = true;
            }
        };

        assertEquals(md5(data), HandsomeBoy.calculateMD5(in));
        assertTrue(closed[0]);
    }
}
