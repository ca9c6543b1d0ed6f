package com.norbetra.android.errorhandler;

import java.io.File;
import java.io.IOException;

/**
 * One stored error: its stack trace file and the file that counts its occurrences.
 */
public class ErrorData {

    protected File errorFile;

    protected File countFile;

    public ErrorData(File errorFile, File countFile) {
        this.errorFile = errorFile;
        this.countFile = countFile;
    }

    public String getError() throws IOException {
        return ErrorHandler.readFileContent(errorFile);
    }

    public int getCount() throws IOException {
        return Integer.parseInt(ErrorHandler.readFileContent(countFile).trim());
    }

}
