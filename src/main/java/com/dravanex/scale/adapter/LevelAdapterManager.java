/*
 * One shared instance holds the installed level adapter; getLevelAdapter returns null while none
 * is held, leaving the choice of default to the caller.
 */
package com.dravanex.scale.adapter;

/**
 * Holds the level adapter an app installs; none means the default levels.
 */
public class LevelAdapterManager {
    private static final LevelAdapterManager instance = new LevelAdapterManager();
    private FatAndBmiLevelAdapter levelAdapter;

    private LevelAdapterManager() {
    }

    public static LevelAdapterManager getInstance() {
        return instance;
    }

    public FatAndBmiLevelAdapter getLevelAdapter() {
        return levelAdapter;
    }
}
