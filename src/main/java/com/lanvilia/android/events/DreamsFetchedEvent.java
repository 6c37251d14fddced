/*
 * Carries a list of dreams from a fetch together with the client error, which handlers treat as
 * success when it is null.
 */
package com.lanvilia.android.events;

import com.lanvilia.android.model.IQIDream;
import com.lanvilia.android.network.IQIClientError;

import java.util.List;

public class DreamsFetchedEvent extends IQIBaseEvent {

    List<IQIDream> dreams;

    public DreamsFetchedEvent(IQIClientError error, List<IQIDream> dreams) {
        super(error);
        this.dreams = dreams;
    }

    public List<IQIDream> getDreams() {
        return dreams;
    }
}
