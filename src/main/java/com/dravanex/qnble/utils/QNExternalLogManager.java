/*
 * One shared instance holds the external log listener; QNLogUtils reads it on every log call, so
 * setting or clearing it takes effect from the next line, and null sends lines only to Logcat.
 */
package com.dravanex.qnble.utils;

/**
 * Holds the listener that receives every SDK log line.
 */
public class QNExternalLogManager {
    private static final QNExternalLogManager instance = new QNExternalLogManager();
    private QNExternalLogListener qnExternalLogListener;

    private QNExternalLogManager() {
    }

    public static QNExternalLogManager getInstance() {
        return instance;
    }

    public QNExternalLogListener getQnExternalLogListener() {
        return qnExternalLogListener;
    }

    public void setQnExternalLogListener(QNExternalLogListener qnExternalLogListener) {
        this.qnExternalLogListener = qnExternalLogListener;
    }
}
