/*
 * Carries the result of saving or fetching one dream: the client error, which is null on success,
 * plus the dream.
 */
package com.lanvilia.android.events;

import com.lanvilia.android.model.IQIDream;
import com.lanvilia.android.network.IQIClientError;

public class DreamFetchedEvent extends IQIBaseEvent {

    IQIDream dream;

    public DreamFetchedEvent(IQIClientError error,IQIDream dream) {
        super(error);
        this.dream = dream;
    }

    public IQIDream getDream() {
        return dream;
    }
}
