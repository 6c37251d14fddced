/*
 * Queues dreams in a private file and, while the network is up, uploads them one at a time through
 * a bound DreamService. uploadDreamWhenConnected starts the service with a dream, and
 * onStartCommand appends it to the stored array; the first connection registers serviceReceiver
 * and binds, and onServiceConnected starts the first upload. Each completion broadcast clears the
 * uploading flag and, on success, drops the head and calls uploadDreams again. An empty queue
 * deletes the file, posts a count notification, refreshes DreamService data and stops the service.
 */
package com.lanvilia.android;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.lanvilia.gson.Dreams;
import com.lanvilia.libs.Util;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public final class UploadService extends Service {
	/**
	 * Every queue change rewrites this file, so the queue is read back from disk each time rather
	 * than held in memory.
	 */
	private static final String FILENAME = "dreams_to_upload";
	private static final String INTENT_DREAM = "DREAM";
	private static final int NOTIFICATION_ID = 100;

	private DreamService dreamService;
	private boolean serviceBound;
	/**
	 * Set from the addNewDream call until a completion broadcast arrives or the call throws;
	 * uploadDreams starts nothing while it is true.
	 */
	private boolean uploading;
	/**
	 * Counts dreams reported added since the last summary notification, which shows this number
	 * and then resets it to zero.
	 */
	private int dreamsUploaded = 0;

	private final ServiceConnection dreamServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			dreamService = ((DreamService.DreamServiceBinder) service).getService();
			uploadDreams();
		}

		public void onServiceDisconnected(ComponentName name) {
		}
	};

	private final BroadcastReceiver serviceReceiver = new BroadcastReceiver() {
		@Override
		public synchronized void onReceive(final Context context, final Intent intent) {
			// The add screen's own adds broadcast "new_dream_added" too: they answer no queued dream.
			if (!intent.getBooleanExtra("new_dream_added_from_queue", false)) {
				return;
			}
			// The presence of the extra marks the end of an upload, whether it succeeded or
			// failed; a false value leaves the head queued, and it is only retried on the next
			// connection event or start command.
			if (intent.hasExtra("new_dream_added")) {
				uploading = false;
			}
			if (intent.getBooleanExtra("new_dream_added", false)) {
				dreamsUploaded++;
				Dreams[] dreams = readDreamsToUpload();
				if (dreams != null && dreams.length != 0) {
					// Drops the head, the dream just uploaded: [A, B, C] becomes [B, C], and [A]
					// becomes an empty array, which makes the next uploadDreams post the summary
					// and stop.
					Dreams[] newDreams = new Dreams[dreams.length - 1];
					if (newDreams.length != 0) {
						System.arraycopy(dreams, 1, newDreams, 0, newDreams.length);
					}
					writeDreamsToUpload(newDreams);
				}
				uploadDreams();
			}
		}
	};

	private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
			// onConnectionChanged ignores false, so losing the network neither unbinds nor cancels
			// an upload already started.
			onConnectionChanged(!noConnectivity);
		}
	};

	/**
	 * Carries the dream under INTENT_DREAM, which onStartCommand reads back with
	 * getSerializableExtra.
	 */
	private static final class UploadDreamWhenConnectedIntent extends Intent {
		public UploadDreamWhenConnectedIntent(final Context context, final Dreams dream) {
			super(context, UploadService.class);
			putExtra(INTENT_DREAM, dream);
		}
	}

	public static void uploadDreamWhenConnected(final Context context, final Dreams dream) {
		Intent intent = new UploadDreamWhenConnectedIntent(context, dream);
		context.startService(intent);
	}

	@Override
	public void onCreate() {
		// Registered for the service's whole life, while serviceReceiver is registered only once
		// binding starts, which is why onDestroy checks serviceBound before unregistering it.
		registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(networkReceiver);
		if (serviceBound) {
			unregisterReceiver(serviceReceiver);
			unbindService(dreamServiceConnection);
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// A sticky restart delivers a null intent; then no dream is added and only the stored
		// queue is resumed.
		Serializable dream = intent == null ? null : intent.getSerializableExtra(INTENT_DREAM);
		if (dream != null && dream instanceof Dreams) {
			addDreamToQueue((Dreams) dream);
		}
		// Without a network the dream stays queued and networkReceiver resumes the upload later.
		if (Util.isNetworkAvailable(this)) {
			onConnectionChanged(true);
		}
		return START_STICKY;
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}

	/**
	 * A null read means no file or an unreadable one, and stops with no notification. An empty
	 * array means every queued dream was uploaded. While a dream is uploading, nothing more is
	 * started: its completion starts the next.
	 */
	private synchronized void uploadDreams() {
		if (dreamService != null && !uploading) {
			Dreams[] dreams = readDreamsToUpload();
			if (dreams != null) {
				if (dreams.length != 0) {
					try {
						uploading = true;
						// Only the head is sent; its completion broadcast removes it and calls
						// back here for the next one.
						dreamService.addNewDream(dreams[0], true);
					} catch (Exception e) {
						// Clearing the flag lets a later call retry the same head dream.
						uploading = false;
					}
				} else {
					deleteDreamsToUpload();
					NotificationCompat.Builder nb = new NotificationCompat.Builder(this)
							.setSmallIcon(R.drawable.ic_notification)
							.setContentTitle(getString(R.string.app_name))
							.setContentText(
									getResources().getQuantityString(R.plurals.uploaded_dreams, dreamsUploaded,
											dreamsUploaded))
							.setContentIntent(PendingIntent.getService(getApplicationContext(), 0, new Intent(), 0))
							.setAutoCancel(true);
					NotificationManager notiMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
					notiMgr.notify(NOTIFICATION_ID, nb.getNotification());
					dreamService.updateAllData(false, true, false, false);
					dreamsUploaded = 0;
					stopSelf();
				}
			} else {
				stopSelf();
			}
		}
	}

	/**
	 * Returns whether the rewrite succeeded.
	 */
	private synchronized boolean addDreamToQueue(final Dreams dream) {
		Dreams[] dreams = readDreamsToUpload();
		// New dreams go to the back and uploads take index 0. So queue [A] plus B becomes [A, B],
		// and A, which may be uploading already, stays at the head that its completion drops.
		Dreams[] newDreams = new Dreams[dreams != null ? dreams.length + 1 : 1];
		newDreams[newDreams.length - 1] = dream;
		if (dreams != null) {
			System.arraycopy(dreams, 0, newDreams, 0, dreams.length);
		}
		return writeDreamsToUpload(newDreams);
	}

	private void onConnectionChanged(final boolean connected) {
		if (connected) {
			if (!serviceBound) {
				// The receiver is registered and the service bound only once, even when a second
				// connection event comes before the binding completes. onServiceConnected then
				// starts the first upload.
				serviceBound = true;
				// Only broadcasts with action "LanviLia" from senders holding SERVICE_BROADCAST
				// reach serviceReceiver.
				registerReceiver(serviceReceiver, new IntentFilter("LanviLia"), Manifest.permission.SERVICE_BROADCAST, null);
				bindService(new Intent(this, DreamService.class), dreamServiceConnection, BIND_AUTO_CREATE);
			} else {
				uploadDreams();
			}
		}
	}

	private boolean deleteDreamsToUpload() {
		return deleteFile(FILENAME);
	}

	private Dreams[] readDreamsToUpload() {
		Dreams[] dreams = null;
		Object obj = readObjectFromFile(this, FILENAME);
		// Anything but a Dreams array, including a missing or unreadable file, comes back as null.
		if (obj != null && obj instanceof Dreams[]) {
			dreams = (Dreams[]) obj;
		}
		return dreams;
	}

	private boolean writeDreamsToUpload(Dreams[] dreams) {
		return writeObjectToFile(this, dreams, FILENAME);
	}

	private static boolean writeObjectToFile(final Context context, final Object objectToWrite, final String filePath) {
		ObjectOutputStream objectOut = null;
		try {
			// MODE_PRIVATE replaces the file's contents, so each write stores the whole array.
			FileOutputStream fileOut = context.openFileOutput(filePath, Context.MODE_PRIVATE);
			objectOut = new ObjectOutputStream(fileOut);
			objectOut.writeObject(objectToWrite);
			fileOut.getFD().sync();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (objectOut != null) {
				try {
					objectOut.close();
				} catch (IOException e) {
					// Do nothing
				}
			}
		}
	}

	private static Object readObjectFromFile(final Context context, final String filePath) {
		Object object = null;
		ObjectInputStream objectIn = null;
		try {
			FileInputStream fileIn = context.getApplicationContext().openFileInput(filePath);
			objectIn = new ObjectInputStream(fileIn);
			object = objectIn.readObject();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (objectIn != null) {
				try {
					objectIn.close();
				} catch (IOException e) {
					// Do nothing
				}
			}
		}
		return object;
	}
}
