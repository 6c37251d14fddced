/*
 * Carries fetched statistics or the client error; AnalyzeFragment checks the error first and reads
 * the statistics only when the error is null.
 */
package com.lanvilia.android.events;

import com.lanvilia.android.model.IQIStatitics;
import com.lanvilia.android.network.IQIClientError;

public class StatisticsFetchedEvent extends IQIBaseEvent {


    IQIStatitics statitics;

    public StatisticsFetchedEvent(IQIClientError error, IQIStatitics statistics) {
        super(error);

        this.statitics = statistics;
    }

    public IQIStatitics getStatistics() {
        return statitics;
    }
}
