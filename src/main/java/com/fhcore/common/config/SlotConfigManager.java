package com.fhcore.common.config;

import android.content.Context;

import com.fhcore.common.core.Constants;
import com.fhcore.common.utils.PrefUtils;

/**
 * Slot configs live in the SDK's shared preferences, under "slot_" + adType + "_" + slotId, as a
 * JSON object that the host writes.
 */
public final class SlotConfigManager {

    private static SlotConfigManager instance;
    private final Context context;

    private SlotConfigManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized SlotConfigManager getInstance(Context context) {
        if (instance == null) {
            instance = new SlotConfigManager(context);
        }
        return instance;
    }

    public SlotConfig getConfig(String slotId, int adType) {
        return new SlotConfig(PrefUtils.getJson(context, Constants.SP_NAME, "slot_" + adType + "_" + slotId));
    }
}
