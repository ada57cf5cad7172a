package com.e1c.mobile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * A stream that native code opened onto the file that receives a capture result.
 */
class NativeFileOutputStream extends FileOutputStream {
    /**
     * Creates the file or truncates it; throws when it cannot be opened.
     */
    NativeFileOutputStream(File file) throws FileNotFoundException {
        super(file);
    }
}
