/*
 * Turns app actions into backend requests and reports each result to listeners as an event on one
 * shared bus. A single lazily created instance owns a private EventBus; screens subscribe through
 * registerForEvents and unregisterForEvents. Each server method hands a callback to the IQIClient
 * singleton, and the callback posts a matching event. When the error marks the session invalid,
 * most callbacks call logout instead, so subscribers get a LogoutEvent rather than the result
 * event. downloadCircleImage is separate: it loads a round, bordered picture into an ImageView
 * through Ion.
 */
package com.lanvilia.android.controller;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.lanvilia.android.activity.PasscodeActivity;
import com.lanvilia.android.events.DreamDeletedEvent;
import com.lanvilia.android.events.DreamFetchedEvent;
import com.lanvilia.android.events.DreamsFetchedEvent;
import com.lanvilia.android.events.LogoutEvent;
import com.lanvilia.android.events.RecoverPasswordEvent;
import com.lanvilia.android.events.StatisticsFetchedEvent;
import com.lanvilia.android.events.UserLoginEvent;
import com.lanvilia.android.events.UserUpdatedEvent;
import com.lanvilia.android.model.IQIDream;
import com.lanvilia.android.model.IQIStatitics;
import com.lanvilia.android.model.IQIUser;
import com.lanvilia.android.network.IQIClient;
import com.lanvilia.android.network.IQIClientError;
import com.lanvilia.android.receivers.ReminderReceiver;
import com.lanvilia.android.util.Settings;
import com.facebook.Session;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.bitmap.Transform;
import com.koushikdutta.ion.builder.Builders;
import com.makeramen.RoundedDrawable;

import de.greenrobot.event.EventBus;

import java.util.List;

public class IQIController {

    // We'll make this a singleton object
    private static IQIController sInstance;
    /**
     * Private to this controller rather than the library's default bus, so subscribers only
     * receive events that this class posts.
     */
    private EventBus mEventBus;

    /**
     * Synchronized so that concurrent first calls cannot build two controllers; every later call
     * returns the same instance.
     */
    public static synchronized IQIController getInstance() {

        if (sInstance == null) {

            sInstance = new IQIController();
        }

        return sInstance;
    }

    /**
     * Package-private, so code outside this package uses getInstance. The controller registers at
     * priority 100000, well above the default 0 that registerForEvents uses, so within each post
     * it is called before other subscribers.
     */
    IQIController() {

        mEventBus = new EventBus();
        mEventBus.register(this, 100000); // Very HIGH priority
    }

    /**
     * Uses the default priority; EventBus finds the object's onEvent handler methods by their
     * names.
     */
    public void registerForEvents(Object obj) {

        mEventBus.register(obj);
    }

    /**
     * Any Throwable from unregister is caught and dropped, so this call never throws to the
     * caller.
     */
    public void unregisterForEvents(Object obj) {

        try {

            mEventBus.unregister(obj);
        }
        catch (Throwable e) {}
    }

    /**
     * By the EventBus naming rule, a handler with an Object parameter receives every event posted
     * on this bus, on a background thread; the empty body means that delivery has no effect.
     */
    public void onEventBackgroundThread(Object event) {

    }

    /**
     * Same as the five-argument form with reference false, so the current user's profile is left
     * untouched.
     */
    public void downloadCircleImage(final ImageView imageView, String url, final int borderColor, boolean noCache) {

        downloadCircleImage(imageView, url, borderColor, noCache, false);
    }

    /**
     * Fetches url with Ion, scales it to 300 by 300, rounds and borders it in the transform, then
     * shows it in imageView; noCache makes Ion skip its cache for this load.
     */
    public void downloadCircleImage(final ImageView imageView, String url, final int borderColor, boolean noCache, final boolean reference) {

        Builders.Any.B builder = Ion.with(imageView.getContext()).load(url);

        if (noCache) {
            builder.noCache();
        }

        builder.withBitmap()
                .resize(300, 300)
                .transform(new Transform() {

                    @Override
                    public Bitmap transform(Bitmap b) {

                        // Radius and border come from the width by integer division: a
                        // 300-pixel-wide bitmap gets radius 150, which makes a circle, and border
                        // 300 / 2 / 10 = 15; a 301-pixel width also gives 150 and 15.
                        Bitmap bitmap = RoundedDrawable.fromBitmap(b)
                                .setCornerRadius(b.getWidth() / 2)
                                .setBorderWidth(b.getWidth() / 2 / 10)
                                .setBorderColor(borderColor)
                                .toBitmap();

                        // With reference set, the source bitmap is kept on the current user's
                        // profile. It is never recycled: Ion keeps it in its memory cache for the
                        // next load of the same URL.
                        if (reference) {

                            IQIUser.getCurrent().profile.selected_bitmap = b;
                        }

                        return bitmap;
                    }

                    @Override
                    public String key() {

                        // The key is a fixed string that depends neither on borderColor nor on
                        // reference.
                        return "circle_image";
                    }
                })
                .intoImageView(imageView);
    }

    /**
     * The user, theme, passcode and reminder are cleared before LogoutEvent is posted, so
     * subscribers already see the logged-out state when it arrives.
     */
    public void logout() {

        IQIUser.remove(); // Delete our current user

        // Remove the theme associated with the current user and have the default theme
        Settings.setUserTheme(-1);

        // Remove the current passcode from the memory
        PasscodeActivity.PasscodeAppLockManager.getInstance().getAppLock().setPassword(null);

        // Turn the daily reminder off, as the Settings switch does: nothing fires while signed out
        Settings.setReminderEnabled(false);
        ReminderReceiver.cancelReminder();

        // We need to logout from Facebook as well
        Session session = Session.getActiveSession();
		// Facebook is signed out only when an active session exists; with none, this step is
		// skipped and logout still posts its event.
		if (session != null) {
			session.closeAndClearTokenInformation();
		}
        
        // Send logout event
        mEventBus.post(new LogoutEvent());
    }
    
    // --------------------------------------
    // Server calls to our backend
    // --------------------------------------

    public void recoverPassword(String email) {

        // An invalid-session error leads to logout, so subscribers receive a LogoutEvent and no
        // RecoverPasswordEvent; any other outcome, error or not, is posted with that error.
        IQIClient.getInstance().recoverPassword(email, new IQIClient.OnRequestCompleted() {

            @Override
            public void onRequestCompleted(IQIClientError error) {
                
                // Handle invalid session
                if (error != null && error.isInvalidSession()) {
            		
                	IQIController.this.logout();
                }
                else {

                    mEventBus.post(new RecoverPasswordEvent(error));
                }
            }
        });
    }
    
    public void loginUser(IQIUser user) {

        // The user returned by the client is not put in the event; subscribers get only the error,
        // or a LogoutEvent when the session is invalid.
        IQIClient.getInstance().loginUser(user, new IQIClient.OnUserCompleted() {

            @Override
            public void onUserCompleted(IQIClientError error, IQIUser user) {
                
                // Handle invalid session
                if (error != null && error.isInvalidSession()) {
            		
                	IQIController.this.logout();
                }
                else {

                    mEventBus.post(new UserLoginEvent(error));
                }
            }
        });
    }

    public void registerUser(IQIUser user) {

        // There is no invalid-session check here: every result is posted, as the same
        // UserLoginEvent that loginUser posts, so one handler serves both.
        IQIClient.getInstance().registerUser(user, new IQIClient.OnUserCompleted() {

            @Override
            public void onUserCompleted(IQIClientError error, IQIUser user) {

                mEventBus.post(new UserLoginEvent(error));
            }
        });
    }
    
    public void updateUser(IQIUser user) {

        // Like registerUser, this posts on every result, so an invalid session reaches subscribers
        // as a UserUpdatedEvent carrying that error.
        IQIClient.getInstance().updateUser(user, new IQIClient.OnUserCompleted() {

            @Override
            public void onUserCompleted(IQIClientError error, IQIUser user) {

                mEventBus.post(new UserUpdatedEvent(error));
            }
        });
    }
    
    public void fetchStatistics() {
    	
    	// On success the statistics object goes into the event together with the error, which may
    	// be null.
    	IQIClient.getInstance().fetchStatistics(new IQIClient.OnStatisticsCompleted() {

            @Override
            public void onStatisticsCompleted(IQIClientError error, IQIStatitics statistics) {

                // Handle invalid session
        		if (error != null && error.isInvalidSession()) {
            		
                	IQIController.this.logout();
                }
                else {
    
                    mEventBus.post(new StatisticsFetchedEvent(error, statistics));
                }
            }
        });
    }

    public void fetchDreams(int page) {

        // page goes to the client unchanged; the resulting list comes back in a
        // DreamsFetchedEvent.
        IQIClient.getInstance().fetchDreams(page, new IQIClient.OnDreamsCompleted() {

            @Override
            public void onDreamsCompleted(IQIClientError error, List<IQIDream> dreams) {

                // Handle invalid session
        		if (error != null && error.isInvalidSession()) {
            		
                	IQIController.this.logout();
                }
                else {
    
                    mEventBus.post(new DreamsFetchedEvent(error, dreams));
                }
            }
        });
    }

    public void fetchSimilarDreams(IQIDream dream) {

        // Posts the same event type as fetchDreams, so a subscriber cannot tell the two results
        // apart by type alone.
        IQIClient.getInstance().fetchSimilarDreams(dream, new IQIClient.OnDreamsCompleted() {

            @Override
            public void onDreamsCompleted(IQIClientError error, List<IQIDream> dreams) {

                // Handle invalid session
                if (error != null && error.isInvalidSession()) {

                    IQIController.this.logout();
                }
                else {

                    mEventBus.post(new DreamsFetchedEvent(error, dreams));
                }
            }
        });
    }

    public void postDream(IQIDream dream) {

        // The dream handed to the event is the one the client returns, not the argument passed in.
        IQIClient.getInstance().postDream(dream, new IQIClient.OnDreamCompleted() {

            @Override
            public void onDreamCompleted(IQIClientError error, IQIDream dream) {

                // Handle invalid session
        		if (error != null && error.isInvalidSession()) {
            		
                	IQIController.this.logout();
                }
                else {
    
                    mEventBus.post(new DreamFetchedEvent(error, dream));
                }
            }
        });
    }

    public void deleteDream(IQIDream dream) {

        // Subscribers get the deleted dream along with the error in a DreamDeletedEvent.
        IQIClient.getInstance().deleteDream(dream, new IQIClient.OnDreamDeletedCompleted() {

            @Override
            public void onDreamDeletedCompleted(IQIClientError error, IQIDream dream) {

                // Handle invalid session
        		if (error != null && error.isInvalidSession()) {
            		
                	IQIController.this.logout();
                }
                else {
    
                    mEventBus.post(new DreamDeletedEvent(error, dream));
                }
            }
        });
    }

    public void registerDevice(String regId) {

        // No callback is given, so no event is posted and failures do not reach subscribers.
        IQIClient.getInstance().registerDevice(IQIUser.getCurrent(), regId);
    }
}
