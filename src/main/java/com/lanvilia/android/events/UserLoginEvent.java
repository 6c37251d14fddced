/*
 * Signals a login result; the error is null when the login succeeded.
 */
package com.lanvilia.android.events;

import com.lanvilia.android.network.IQIClientError;

public class UserLoginEvent extends IQIBaseEvent {

    public UserLoginEvent(IQIClientError error) {
        super(error);
    }
}
