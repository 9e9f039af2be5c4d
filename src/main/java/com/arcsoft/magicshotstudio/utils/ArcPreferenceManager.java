/*
 * Reads and writes four boolean settings in the private preferences file "PicAction_Setting". A
 * getter returns the stored value or that setting's VALUE_*_DEFAULT. Every setter commits straight
 * away through one editor that is created once and reused. The class can also register one change
 * listener and unregister it later.
 */
package com.arcsoft.magicshotstudio.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class ArcPreferenceManager {
    public static final boolean VALUE_IS_FIRST_START_DEFAULT = true;
    public static final boolean VALUE_MANUAL_MODE_DEFAULT = false;
    public static final boolean VALUE_DUMP_DATA_DEFAULT = false;
    public static final boolean VALUE_OPEN_LOG_DEFAULT = false;

    public static final String SETTING_KEY_IS_FIRST_START = "KEY_IS_FIRST_START";
    public static final String SETTING_KEY_MANUAL_MODE = "KEY_MANUAL_MODE";
    public static final String SETTING_KEY_DUMP_DATA = "KEY_DUMP_DATA";
    public static final String SETTING_KEY_OPEN_LOG = "KEY_OPEN_LOG";

    /**
     * Both fields are set in initSharedPreferences; the constructor calls it, so every method
     * after construction can rely on them being non-null.
     */
    private SharedPreferences mPreferences;
    private SharedPreferences.Editor mEditor;

    private SharedPreferences.OnSharedPreferenceChangeListener listener = null;

    public ArcPreferenceManager(Context context) {
        initSharedPreferences(context);
    }

    /**
     * Can be called again with another Context; doing so replaces the preferences object and the
     * editor together, so the two always refer to the same file.
     */
    public void initSharedPreferences(Context context) {
        mPreferences = context.getSharedPreferences("PicAction_Setting", Context.MODE_PRIVATE);
        mEditor = mPreferences.edit();
    }


    public boolean getFirstStart() {
        return mPreferences.getBoolean(SETTING_KEY_IS_FIRST_START, VALUE_IS_FIRST_START_DEFAULT);
    }

    public void setFirstStart(boolean isFirst) {
        mEditor.putBoolean(SETTING_KEY_IS_FIRST_START, isFirst);
        // commit writes synchronously and returns whether it succeeded; the result is discarded
        // here.
        mEditor.commit();
    }

    public boolean isManualModeChecked() {
        return mPreferences.getBoolean(SETTING_KEY_MANUAL_MODE, VALUE_MANUAL_MODE_DEFAULT);
    }

    public void setManualMode(boolean mBoolean) {
        mEditor.putBoolean(SETTING_KEY_MANUAL_MODE, mBoolean);
        mEditor.commit();
    }

    public boolean isDumpDataChecked() {
        return mPreferences.getBoolean(SETTING_KEY_DUMP_DATA, VALUE_DUMP_DATA_DEFAULT);
    }

    public void setDumpData(boolean mBoolean) {
        mEditor.putBoolean(SETTING_KEY_DUMP_DATA, mBoolean);
        mEditor.commit();
    }

    public boolean isOpenLogChecked() {
        return mPreferences.getBoolean(SETTING_KEY_OPEN_LOG, VALUE_OPEN_LOG_DEFAULT);
    }

    public void setOpenLog(boolean mBoolean) {
        mEditor.putBoolean(SETTING_KEY_OPEN_LOG, mBoolean);
        mEditor.commit();
    }

    /**
     * Resets three settings with three separate commits. The first-start flag is left untouched,
     * so restoring defaults does not make the app count as freshly started.
     */
    public void restoreDefault() {
        setDumpData(VALUE_DUMP_DATA_DEFAULT);
        setManualMode(VALUE_MANUAL_MODE_DEFAULT);
        setOpenLog(VALUE_OPEN_LOG_DEFAULT);
    }

    /**
     * SharedPreferences keeps only a weak reference to its listeners, so holding the listener in a
     * field keeps it alive for as long as this manager exists.
     */
    public void setOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        this.listener = listener;
        mPreferences.registerOnSharedPreferenceChangeListener(listener);
    }
    /**
     * Passes in the listener stored by the last setOnSharedPreferenceChangeListener; if none was
     * ever set, nothing happens.
     */
    public void unregisterOnSharedPreferenceChangeListener() {
        if (listener != null) {
            mPreferences.unregisterOnSharedPreferenceChangeListener(listener);
        }
    }

}
