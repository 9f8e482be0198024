/*
 * Fingerprints the installed APK by MD5-hashing four of its zip entries. GetSum finds the APK path
 * through the current Unity activity and feeds each entry's stream to calculateMD5, which reads it
 * to the end, closes it and returns 32 hex digits; the four sums are joined with ':'.
 */
package com.ZallaVio;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HandsomeBoy {
    final static String PATH = "assets/bin/Data/Managed/";
    final static String TAG = "HandsomeBoy";
    /**
     * Shared across calls; each calculateMD5 call replaces it with a new instance.
     */
    private static MessageDigest digest;

    /**
     * Returns null only if no MD5 provider exists; a read error is rethrown unchecked, and the
     * stream is closed once reading begins.
     */
    public static String calculateMD5(InputStream is) {
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG,"Exception while getting digest", e);
            return null;
        }
    
        byte[] buffer = new byte[8192];
        int len;
        try {
            while ((len = is.read(buffer)) > 0) {
                digest.update(buffer, 0, len);
            }
    
    
            byte[] digestBytes = digest.digest();
            // Signum 1 keeps the value positive, so no minus sign appears when the first byte is
            // 0x80 or higher.
            BigInteger bigInt = new BigInteger(1, digestBytes);
            String md5 = bigInt.toString(16);
    
            // Restores the dropped zeros, so the sum always has 32 digits.
            while (md5.length() < 32)
                md5 = "0" + md5;
    
            return md5;
        } catch (IOException e) {
            throw new RuntimeException("Unable to process file for MD5", e);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                Log.e(TAG,"Exception on closing MD5 input stream", e);
            }
        }
    }
    public static String GetSum() {
        String sum = "";
        // Outside the try, so currentActivity must already be set.
        final PackageManager pm = UnityPlayer.currentActivity.getPackageManager();
        // MD5 of the APK's code, resources and native libraries, joined by ':'
        try {
            ApplicationInfo ai = pm.getApplicationInfo( UnityPlayer.currentActivity.getPackageName(), 0);
            String apkPath = ai.publicSourceDir;
            ZipResourceFile apkFile = new ZipResourceFile(apkPath);
            InputStream entryStream = apkFile.getInputStream("classes.dex");
            sum = calculateMD5(entryStream);
            entryStream = apkFile.getInputStream("resources.arsc");
            sum = sum + ":" + calculateMD5(entryStream);
            entryStream = apkFile.getInputStream("lib/arm64-v8a/libmain.so");
            sum = sum + ":" + calculateMD5(entryStream);
            entryStream = apkFile.getInputStream("lib/arm64-v8a/libil2cpp.so");
            sum = sum + ":" + calculateMD5(entryStream);
        }catch(Exception e){
            // Any exception discards the partial result and returns the exception's text instead
            // of sums.
            e.printStackTrace();
            sum = e.toString();
        }
        return sum;
    }
    
}
