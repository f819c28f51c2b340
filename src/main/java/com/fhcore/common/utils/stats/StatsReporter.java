package com.fhcore.common.utils.stats;

import com.fhcore.common.core.Constants;
import com.fhcore.common.core.UiDispatcher;
import com.fhcore.common.task.RequestHelper;
import com.fhcore.common.utils.StringUtil;

/**
 * Sends an event to the ad server: its id, the app id and the event's own query parameters.
 */
public final class StatsReporter {

    private StatsReporter() {
    }

    public static void report(int eventId, String params) {
        UiDispatcher dispatcher = UiDispatcher.getInstance();
        new RequestHelper(dispatcher.getContext(), null).track(dispatcher.getServerUrl() + Constants.Paths.EVENT
                        + "?app_id=" + StringUtil.encode(dispatcher.getAppId()) + "&event_id=" + eventId + "&" + params);
    }
}
