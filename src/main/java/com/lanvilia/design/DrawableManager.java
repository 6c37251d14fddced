package com.lanvilia.design;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import com.lanvilia.libs.Util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.net.MalformedURLException;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Keeps downloaded bitmaps in memory keyed by URL and, while USE_CACHE is true, mirrors them to
 * the file LanviLia/avatarfb on external storage, which the constructor reads back.
 */
public class DrawableManager {
	private boolean USE_CACHE = true;
	private final Map<String, Bitmap> bitmapMap;
	private Context context;

	public DrawableManager(Context cnx) {
		this.bitmapMap = Collections.synchronizedMap(new HashMap<String, Bitmap>());
		this.context = cnx;
		if (USE_CACHE) {
			// Every screen has its own manager, and all share the one file.
			synchronized (DrawableManager.class) {
				loadMap();
			}
		}
	}

	/**
	 * Rewrites the whole cache file from a copy of the in-memory map. Bitmap is not Serializable,
	 * so each value is stored as a Base64 string. Called holding the lock on DrawableManager.class.
	 */
	private void saveMap() {
		try {
			// Convert bitmaps to Base64 strings
			Map<String, String> bitmapStringMap = new HashMap<String, String>();
			// The map's lock is held only for the copy, so lookups on the UI thread don't wait for
			// the file.
			Map<String, Bitmap> copy;
			synchronized (bitmapMap) {
				copy = new HashMap<String, Bitmap>(bitmapMap);
			}

			for (Map.Entry<String, Bitmap> entry : copy.entrySet()) {
				bitmapStringMap.put(entry.getKey(),
						AvatarCreator.bitmapToBase64(entry.getValue()));
			}

			// Create File
			File file = new File(Environment.getExternalStorageDirectory()
					+ File.separator + "LanviLia"
					+ File.separator, "avatarfb");

			// Save map
			FileOutputStream fos = new FileOutputStream(file);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(bitmapStringMap);
			oos.flush();
			oos.close();
		}

		catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ConcurrentModificationException e) {
			// If the map changed while being copied, the stored file is deleted instead of
			// rewritten; the in-memory entries stay.
			clearCache();
		}
	}

	@SuppressWarnings("unchecked")
	private void loadMap() {
		try {
			Map<String, String> bitmapStringMap = new HashMap<String, String>();

			// Open file to be read
			File file = new File(Environment.getExternalStorageDirectory()
					+ File.separator + "LanviLia"
					+ File.separator, "avatarfb");

			// A missing file leaves the map empty.
			if (file.exists()) {
				// Read object
				FileInputStream fis = new FileInputStream(file);
				// Only HashMap and String may be resolved. Any other class in the stream raises
				// InvalidClassException, which lands in the IOException branch and deletes the
				// file.
				ObjectInputStream ois = new ObjectInputStream(fis) {
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc)
							throws IOException, ClassNotFoundException {
						String name = desc.getName();
						if (!HashMap.class.getName().equals(name)
								&& !String.class.getName().equals(name)) {
							throw new InvalidClassException(name,
									"Unexpected class in avatar cache");
						}
						return super.resolveClass(desc);
					}
				};
				bitmapStringMap = (Map<String, String>) ois.readObject();
				ois.close();

				// Convert String to bitmap
				for (Map.Entry<String, String> entry : bitmapStringMap
						.entrySet()) {
					bitmapMap.put(entry.getKey(),
							AvatarCreator.base64ToBitmap(entry.getValue()));
				}
			}
		} catch (StreamCorruptedException e) {
			clearCache();
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			// Caught before IOException, so a file that cannot be opened is kept rather than
			// deleted.
			e.printStackTrace();
		} catch (IOException e) {
			// Any other read failure, including a rejected class, deletes the file so the next
			// load starts empty.
			clearCache();
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes only the file; bitmaps already loaded into an instance's map remain.
	 */
	public static synchronized void clearCache() {
		Log.d("DrawableManager", "Do clearCache");
		try {
			File fileFBAvatar = new File(
					Environment.getExternalStorageDirectory() + File.separator
							+ "LanviLia" + File.separator,
					"avatarfb");
			if (fileFBAvatar.exists()) {
				fileFBAvatar.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when the download fails. A failure is not stored, so the next call for that URL
	 * tries again.
	 */
	public Bitmap fetchDrawable(String urlString) {

		Bitmap bitmap = null;
		if (bitmapMap.containsKey(urlString)) {
			bitmap = bitmapMap.get(urlString);
		} else {
			try {
				InputStream is = fetch(urlString);
				Bitmap tempBitmap = BitmapFactory.decodeStream(is);
				is.close();
				// An error page or any other body that is no picture decodes to null.
				if (tempBitmap == null)
					return null;
				Bitmap finalBitmap = AvatarCreator.decodeFromCamera(context,
						tempBitmap);

				// Downloads run on their own threads, and every screen's manager writes the same
				// file: one at a time rewrites it.
				bitmapMap.put(urlString, finalBitmap);
				if (USE_CACHE) {
					// Every new download rewrites the whole file.
					synchronized (DrawableManager.class) {
						saveMap();
					}
				}
				bitmap = finalBitmap;
			} catch (MalformedURLException e) {
				Log.e(this.getClass().getSimpleName(), "fetchDrawable failed",
						e);
			} catch (IOException e) {
				Log.e(this.getClass().getSimpleName(), "fetchDrawable failed",
						e);
			}
		}

		return bitmap;
	}

	/**
	 * Shows a cached bitmap at once, then, when the network is available, fetches on a background
	 * thread and posts the result back.
	 */
	public void setDrawable(final String urlString, final ImageView imageView) {
		if (bitmapMap.containsKey(urlString)) {
			imageView.setImageBitmap(bitmapMap.get(urlString));
		}

		if (Util.isNetworkAvailable(imageView.getContext())) {
			// Binds to the calling thread's Looper, so setDrawable must be called from a thread
			// that has one, such as the UI thread. On a cache hit the thread posts the same bitmap
			// again.
			final Handler handler = new Handler() {
				@Override
				public void handleMessage(Message message) {
					if (message.obj == null)
						Log.d("DrawableManager", "Image is null");
					else
						imageView.setImageDrawable((Drawable) message.obj);
				}
			};
			Thread thread = new Thread() {
				@Override
				public void run() {
					Bitmap bitmap = fetchDrawable(urlString);
					Drawable d = new BitmapDrawable(
							DrawableManager.this.context.getResources(), bitmap);
					Message message = handler.obtainMessage(1, d);
					handler.sendMessage(message);
				}

			};
			thread.start();
		}
	}

	private InputStream fetch(String urlString) throws MalformedURLException,
			IOException {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			HttpGet request = new HttpGet(urlString);
			HttpResponse response = httpClient.execute(request);
			// Read whole, so the client's connection can be closed before the caller decodes it.
			return new ByteArrayInputStream(EntityUtils.toByteArray(response.getEntity()));
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}
}
