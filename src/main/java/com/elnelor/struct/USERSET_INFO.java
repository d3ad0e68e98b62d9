/*
 * Holds user settings as twelve int fields. Even on/off options such as soundOn are ints, and all
 * start at zero.
 */
package com.elnelor.struct;

public class USERSET_INFO {
    public int themeId;
    public int language;
    public int fontColor;
    public int autoSave;
    public int soundOn;
    public int vibrateOn;
    public int fontSizeSetting;
    public int cacheSize;
    public int lineSpacing;
    public int maxRetry;
    public int recordLimit;
    public int showHints;
}
