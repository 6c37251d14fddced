/*
 * Carries the result of deleting a dream: the client error, which handlers treat as success when
 * null, plus the affected dream.
 */
package com.lanvilia.android.events;

import com.lanvilia.android.model.IQIDream;
import com.lanvilia.android.network.IQIClientError;

public class DreamDeletedEvent extends IQIBaseEvent {


    IQIDream dream;

    public DreamDeletedEvent(IQIClientError error,IQIDream dream) {
        super(error);
        this.dream = dream;
    }

    public IQIDream getDream() {
        return dream;
    }
}
