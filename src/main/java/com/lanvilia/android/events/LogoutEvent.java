/*
 * Signals a logout; it is built without an error, so getError returns null.
 */
package com.lanvilia.android.events;

public class LogoutEvent extends IQIBaseEvent {
}
