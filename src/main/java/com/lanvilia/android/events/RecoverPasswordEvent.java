/*
 * Signals a password recovery result; the error is null when the request succeeded.
 */
package com.lanvilia.android.events;

import com.lanvilia.android.network.IQIClientError;

public class RecoverPasswordEvent extends IQIBaseEvent {

    public RecoverPasswordEvent(IQIClientError error) {
        super(error);
    }
}
