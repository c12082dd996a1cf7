/*
 * Wraps an input stream in an android.media.ExifInterface, and any IOException from reading it
 * passes to the caller.
 */
package com.galteren.app.obj;

import android.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

public abstract class ExifHelper {


    public static ExifInterface openExif(InputStream inputStream) throws IOException {
        return new ExifInterface(inputStream);
    }
}
