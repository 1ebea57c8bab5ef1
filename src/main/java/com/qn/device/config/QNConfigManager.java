/*
 * Process-wide holder of one QNConfig, created lazily through the holder class. config stays null
 * until setConfig is called, and DeviceReceiver reads it only in its constructor.
 */
package com.qn.device.config;

import com.qn.device.out.QNConfig;

public class QNConfigManager {
    private QNConfig config;

    private QNConfigManager() {
    }

    private static class SingletonHolder {
        private static QNConfigManager instance = new QNConfigManager();
    }

    public static QNConfigManager getInstance() {
        return SingletonHolder.instance;
    }

    public QNConfig getConfig() {
        return config;
    }

    public void setConfig(QNConfig config) {
        this.config = config;
    }
}
