package com.lanvilia.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.lanvilia.gson.UserInfo;
import com.lanvilia.stubserver.ApiServer;
import com.lanvilia.stubserver.OldApiRoutes;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;

/**
 * The stand-in API server for each test: started on a free port (with the older version's routes where
 * asked) and named in lanvilia.api.url before it, stopped after it.
 */
public class StandInServer extends ExternalResource {

    private final boolean mOldRoutes;
    private ApiServer mServer;

    public StandInServer() {
        this(false);
    }

    public StandInServer(boolean oldRoutes) {
        mOldRoutes = oldRoutes;
    }

    @Override
    protected void before() throws Throwable {
        mServer = ApiServer.start(0);
        if (mOldRoutes) OldApiRoutes.install(mServer);
        System.setProperty("lanvilia.api.url", mServer.baseUrl());
    }

    @Override
    protected void after() {
        mServer.stop();
        System.clearProperty("lanvilia.api.url");
    }

    public ApiServer get() {
        return mServer;
    }

    /** A created DreamService that the older screens get when they bind to it. */
    static DreamService bindDreamService(Application app) {
        DreamService service = Robolectric.buildService(DreamService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DreamService.class),
                service.onBind(new Intent(app, DreamService.class)));
        return service;
    }

    /** Ann's account (ann@example.org, secret12), made on the server through the older data service. */
    static void signUpOnServer(DreamService service) {
        UserInfo user = new UserInfo();
        user.setEmail("ann@example.org");
        user.setPassword("secret12");
        user.setUsername("Ann");
        service.addNewUser(user);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
