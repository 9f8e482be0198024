/*
 * Small replacement for the APK-expansion zip library, which no registry serves: it opens one zip
 * file and hands out its entries' bytes through java.util.zip.
 */
package com.android.vending.expansion.zipfile;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipResourceFile {
    private final ZipFile mZipFile;

    public ZipResourceFile(String zipFileName) throws IOException {
        mZipFile = new ZipFile(zipFileName);
    }

    public InputStream getInputStream(String assetPath) throws IOException {
        ZipEntry entry = mZipFile.getEntry(assetPath);
        if (entry == null) {
            throw new FileNotFoundException(assetPath + " not found in " + mZipFile.getName());
        }
        return mZipFile.getInputStream(entry);
    }
}
