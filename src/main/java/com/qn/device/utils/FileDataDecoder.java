package com.qn.device.utils;

import com.qn.device.filedata.FileData;

/**
 * The decrypted config file, JSON keyed by FileData's field names.
 */
public class FileDataDecoder {

    public static FileData decode(String json) {
        // TODO issue 2
        return null;
    }
}
