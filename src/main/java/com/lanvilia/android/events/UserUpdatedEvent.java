/*
 * Signals a user update result; the error is null on success.
 */
package com.lanvilia.android.events;

import com.lanvilia.android.network.IQIClientError;

public class UserUpdatedEvent extends IQIBaseEvent {

    public UserUpdatedEvent(IQIClientError error) {
        super(error);
    }
}
