/*
 * Base for result events: holds an optional client error, and the handlers shown treat a null
 * error as success.
 */
package com.lanvilia.android.events;

import com.lanvilia.android.network.IQIClientError;

public abstract class IQIBaseEvent {

    private IQIClientError mError;

    public IQIBaseEvent() {
    }

    public IQIBaseEvent(IQIClientError error) {
        mError = error;
    }

    public IQIClientError getError() {
        return mError;
    }
}
