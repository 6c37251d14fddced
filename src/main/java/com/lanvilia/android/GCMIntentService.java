package com.lanvilia.android;

import android.content.Context;
import android.content.Intent;

import com.belvadex.library.gcm.GCMUtils;
import com.google.android.gcm.GCMBaseIntentService;

/**
 * The service the GCM client hands registrations and messages to (it looks for
 * &lt;package&gt;.GCMIntentService).
 */
public class GCMIntentService extends GCMBaseIntentService {

    @Override
    protected void onRegistered(Context context, String registrationId) {
        GCMUtils.onDeviceRegistered(registrationId);
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        GCMUtils.generateNotification(intent);
    }
}
