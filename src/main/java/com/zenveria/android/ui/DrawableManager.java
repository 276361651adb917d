package com.zenveria.android.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenveria.android.ContentSourceManager;
import com.zenveria.android.R;
import com.zenveria.android.Zenveria;
import com.zenveria.android.database.DatabaseManager;
import com.zenveria.android.network.NetworkManager;
import com.zenveria.android.utils.CustomThread;
import com.zenveria.android.utils.Hasher;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads the app's pictures: thumbnails for lists and pages, banners, document images and the
 * splash image.
 * Thumbnails are scaled to the size asked for and kept in memory (per URL and size) and, as
 * downloaded, on external storage under Zenveria.FILE_PATH_CACHE_IMAGES, where
 * FileUpdateUtils prunes old ones. Downloads run on worker threads, newest request first, and
 * only for the page tagged by setCurrentlyVisible.
 */
public class DrawableManager {

	private static final int WORKER_COUNT = 2;
	private static final int MAX_QUEUED = 100;
	/** A failed URL is not asked for again within this time; its callers show their default. */
	private static final long FAILURE_RETRY_DELAY = 60 * 1000L;
	/** Stored banner text colours older than this are fetched again. */
	private static final long TEXT_COLOR_MAX_AGE = 24 * 60 * 60 * 1000L;
	/** Longest side of a document image (zoom viewer). */
	private static final int MAX_DOC_SIZE = 2048;

	private static Drawable defaultThumb = null;

	private final LruCache<String, Bitmap> memoryCache;
	private final Handler uiHandler = new Handler(Looper.getMainLooper());

	/** Queued or loading requests; the queue is also the lock of requests, failures and workers. */
	private final LinkedList<Request> queue = new LinkedList<Request>();
	private final HashMap<String, Request> requests = new HashMap<String, Request>();
	private final HashMap<String, Long> failures = new HashMap<String, Long>();
	private final ArrayList<LoaderThread> workers = new ArrayList<LoaderThread>();

	/** Key of the image each view was last bound to; touched on the UI thread only. */
	private final WeakHashMap<ImageView, String> viewKeys = new WeakHashMap<ImageView, String>();

	/** Banner text colours by colour document URL, as BannerTextColorHandler stores them. */
	private final ConcurrentHashMap<String, Integer> textColors = new ConcurrentHashMap<String, Integer>();
	/** Sources whose banner text colour could not be had in this run. */
	private final ConcurrentHashMap<String, Boolean> textColorFailures = new ConcurrentHashMap<String, Boolean>();

	private volatile String currentlyVisible = null;

	public DrawableManager() {
		// An eighth of the heap, counted in kilobytes.
		int maxKb = (int)(Runtime.getRuntime().maxMemory() / 1024 / 8);
		memoryCache = new LruCache<String, Bitmap>(maxKb) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return Math.max(1, value.getByteCount() / 1024);
			}
		};
	}

	/**
	 * Loads the stored banner text colours after dropping those too old to trust.
	 */
	public void init(DatabaseManager databaseManager) {
		try {
			databaseManager.deleteImageTextColorOlderThan(System.currentTimeMillis() - TEXT_COLOR_MAX_AGE);
			textColors.putAll(databaseManager.getImageTextColors());
		} catch (RuntimeException e) {
			Zenveria.error("DrawableManager.init: " + e);
		}
	}

	public void setDefaultThumb(Drawable drawable) {
		defaultThumb = drawable;
	}

	public static Drawable getDefautThumb() {
		return defaultThumb;
	}

	/**
	 * Tags the page whose images may load; null stops loading. Queued requests of other pages are
	 * dropped.
	 */
	public void setCurrentlyVisible(String key) {
		currentlyVisible = key;
		synchronized (queue) {
			Iterator<Request> it = queue.iterator();
			while (it.hasNext()) {
				Request r = it.next();
				if (!r.force && !TextUtils.equals(r.page, key)) {
					it.remove();
					requests.remove(r.key);
				}
			}
		}
	}

	/**
	 * Empties the memory cache (low memory, exit) and forgets failed URLs.
	 */
	public void clearCache() {
		memoryCache.evictAll();
		synchronized (queue) {
			failures.clear();
		}
	}

	/**
	 * Puts the image of url, scaled to fit maxPx, into iv from memory, or else loads it on a worker
	 * thread and, on the UI thread, sets it into iv (unless iv was bound to another image since)
	 * and calls notify.notifyDataSetChanged() (notify may be null).
	 * force: the view is a single one of its screen (not a recycled row) and its image is loaded
	 * even when its page is not the visible one.
	 * Returns false when the image is neither cached nor being loaded: no url, a recent failure,
	 * or no visible page; the caller then shows its default.
	 */
	public boolean fetchDrawableOnThread(String url, int maxPx, ImageView iv, BaseAdapter notify, boolean force) {
		if (TextUtils.isEmpty(url) || iv == null) {
			return false;
		}
		String key = getKey(url, maxPx);
		String previousKey = viewKeys.put(iv, key);
		Bitmap bitmap = memoryCache.get(key);
		if (bitmap != null) {
			iv.setImageBitmap(bitmap);
			return true;
		}
		String page = currentlyVisible;
		if (page == null && !force) {
			return false;
		}
		synchronized (queue) {
			Long failedAt = failures.get(key);
			if (failedAt != null) {
				if (System.currentTimeMillis() - failedAt < FAILURE_RETRY_DELAY) {
					return false;
				}
				failures.remove(key);
			}
			Request r = requests.get(key);
			if (r == null) {
				r = new Request(url, maxPx, key);
				requests.put(key, r);
				queue.addFirst(r);
				while (queue.size() > MAX_QUEUED) {
					requests.remove(queue.removeLast().key);
				}
			} else if (queue.remove(r)) {
				// still waiting: the newest request goes first
				queue.addFirst(r);
			}
			r.page = page;
			r.force |= force;
			r.targets.add(new WeakReference<ImageView>(iv));
			if (notify != null && !r.adapters.contains(notify)) {
				r.adapters.add(notify);
			}
			startWorkers();
		}
		// A view that showed another image must not show it while this one loads.
		if (previousKey != null && !previousKey.equals(key) && defaultThumb != null) {
			iv.setImageDrawable(defaultThumb);
		}
		return true;
	}

	/**
	 * Memory cache only (used while a list scrolls): false when the image is not there.
	 */
	public boolean getDrawableFromCache(String url, int maxPx, ImageView iv) {
		if (TextUtils.isEmpty(url) || iv == null) {
			return false;
		}
		String key = getKey(url, maxPx);
		viewKeys.put(iv, key);
		Bitmap bitmap = memoryCache.get(key);
		if (bitmap == null) {
			return false;
		}
		iv.setImageBitmap(bitmap);
		return true;
	}

	/**
	 * The whole image of a document for the zoom viewer, at most MAX_DOC_SIZE on its longer side.
	 * Blocks; null on failure.
	 */
	public static Bitmap getBitmapDoc(String url) {
		if (TextUtils.isEmpty(url)) {
			return null;
		}
		return loadBitmap(url, MAX_DOC_SIZE);
	}

	// ---------------------------------------------------------------------------------------
	// banners

	/**
	 * Loads the banner of call into bannerImage and colours banner_text1/banner_text2 of
	 * bannerLayout with the source's banner text colour. Without a banner the fallback drawable
	 * for the width is shown. bannerLayout is made VISIBLE at the end when call.setVisibleAfter(true)
	 * was set. Returns the running task, so the screen can cancel it.
	 */
	public AsyncTask<Void, Void, Bitmap> setBanner(View bannerLayout, ImageView bannerImage, SetBannerCall call) {
		if (call == null) {
			return null;
		}
		BannerTask task = new BannerTask(bannerLayout, bannerImage, call);
		// Not on the serial executor: a slow banner must not hold up the app's other tasks.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return task;
	}

	/**
	 * A banner request: the source's banner for a width and orientation.
	 * The URL is CSASSETS_HEADER + slug + "/banner-" + width + "px-" + ("port" or "land") + ".png",
	 * width being the largest of 320, 480, 600, 800 and 1024 not above the screen width (320 for
	 * narrower screens); the fallback is defaultbanner<width>px for the default source (source
	 * null) and csbanner<width>px for the others.
	 */
	public static class SetBannerCall {
		private static final int[] WIDTHS = { 320, 480, 600, 800, 1024 };
		private static final int[] DEFAULT_BANNERS = { R.drawable.defaultbanner320px, R.drawable.defaultbanner480px,
				R.drawable.defaultbanner600px, R.drawable.defaultbanner800px, R.drawable.defaultbanner1024px };
		private static final int[] CS_BANNERS = { R.drawable.csbanner320px, R.drawable.csbanner480px,
				R.drawable.csbanner600px, R.drawable.csbanner800px, R.drawable.csbanner1024px };

		private final String slug;
		private final int width;
		private final int fallback;
		private final String bannerUrl;
		private boolean visibleAfter = false;

		/**
		 * @param source content source slug, null for the default source
		 * @param user the user the screen shows; banners are the same for every user of a source,
		 *            so it does not change the request
		 */
		public SetBannerCall(String source, int width, boolean portrait, String user) {
			boolean isDefault = (source == null) || ContentSourceManager.DEFAULT_SOURCE.equals(source)
					|| Zenveria.contentSourceManager.isDefaultContentSourceSlug(source);
			String s = source;
			if (s == null) {
				s = Zenveria.contentSourceManager.getDefaultContentSourceSlug();
				if (s == null) {
					s = ContentSourceManager.DEFAULT_SOURCE;
				}
			}
			slug = s;
			int index = 0;
			for (int i = 0; i < WIDTHS.length; i++) {
				if (WIDTHS[i] <= width) {
					index = i;
				}
			}
			this.width = WIDTHS[index];
			fallback = isDefault ? DEFAULT_BANNERS[index] : CS_BANNERS[index];
			bannerUrl = NetworkManager.CSASSETS_HEADER + slug + "/banner-" + this.width + "px-"
					+ (portrait ? "port" : "land") + ".png";
		}

		public void setVisibleAfter(boolean visibleAfter) {
			this.visibleAfter = visibleAfter;
		}

		public String getBannerUrl() {
			return bannerUrl;
		}
	}

	private class BannerTask extends AsyncTask<Void, Void, Bitmap> {
		private final View bannerLayout;
		private final ImageView bannerImage;
		private final SetBannerCall call;
		private final String colorKey;

		BannerTask(View bannerLayout, ImageView bannerImage, SetBannerCall call) {
			this.bannerLayout = bannerLayout;
			this.bannerImage = bannerImage;
			this.call = call;
			colorKey = NetworkManager.getBannerTextColorUrl(call.slug);
		}

		@Override
		protected void onPreExecute() {
			if (bannerImage != null && bannerImage.getDrawable() == null) {
				bannerImage.setImageResource(call.fallback);
			}
			applyTextColor();
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			String key = getKey(call.bannerUrl, call.width);
			Bitmap bitmap = memoryCache.get(key);
			if (bitmap == null) {
				bitmap = loadBitmap(call.bannerUrl, call.width);
				if (bitmap != null) {
					memoryCache.put(key, bitmap);
				}
			}
			if (!isCancelled() && !textColors.containsKey(colorKey) && !textColorFailures.containsKey(call.slug)
					&& !Zenveria.isForceOffline()) {
				try {
					// also stored in the database by the handler
					textColors.put(colorKey, Zenveria.getNetworkManager().getBannerTextColor(call.slug));
				} catch (Exception e) {
					textColorFailures.put(call.slug, Boolean.TRUE);
					Zenveria.log("DrawableManager: no banner text colour for " + call.slug + ": " + e);
				}
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (bannerImage != null) {
				if (bitmap != null) {
					bannerImage.setImageBitmap(bitmap);
				} else {
					bannerImage.setImageResource(call.fallback);
				}
			}
			applyTextColor();
			if (call.visibleAfter && bannerLayout != null) {
				bannerLayout.setVisibility(View.VISIBLE);
			}
		}

		private void applyTextColor() {
			Integer color = textColors.get(colorKey);
			if (color == null || bannerLayout == null) {
				return;
			}
			View text1 = bannerLayout.findViewById(R.id.banner_text1);
			if (text1 instanceof TextView) {
				((TextView)text1).setTextColor(color);
			}
			View text2 = bannerLayout.findViewById(R.id.banner_text2);
			if (text2 instanceof TextView) {
				((TextView)text2).setTextColor(color);
			}
		}
	}

	// ---------------------------------------------------------------------------------------
	// splash

	/**
	 * The source's boot image for this kind of device; config is the source slug plus "/".
	 */
	public static String getSplashUrl(String config) {
		return NetworkManager.CSASSETS_HEADER + config + Zenveria.getDeviceSpecificBehavour().getSplashName();
	}

	/**
	 * Stores the source's boot image under Zenveria.FILE_PATH_SYSTEM. When the source has none
	 * (404) the stored one is removed; on other failures it is kept. Blocks.
	 */
	public static void getSplashFromNetwork(String config) {
		File file = getSplashFile();
		if (file == null) {
			return;
		}
		int[] status = new int[1];
		byte[] data = download(getSplashUrl(config), status);
		if (data != null) {
			if (isImage(data)) {
				writeFile(file, data);
			}
		} else if (status[0] == HttpURLConnection.HTTP_NOT_FOUND) {
			file.delete();
		}
	}

	/**
	 * The stored boot image, null when there is none.
	 */
	public static Bitmap getSplashFromFileSystem() {
		File file = getSplashFile();
		if (file == null || !file.isFile()) {
			return null;
		}
		try {
			return BitmapFactory.decodeFile(file.getAbsolutePath());
		} catch (OutOfMemoryError e) {
			Zenveria.error("DrawableManager.getSplashFromFileSystem: " + e);
			return null;
		}
	}

	private static File getSplashFile() {
		if (!Zenveria.isExternalStorageReady) {
			return null;
		}
		File dir = new File(Environment.getExternalStorageDirectory(), Zenveria.FILE_PATH_SYSTEM);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			return null;
		}
		return new File(dir, Zenveria.getDeviceSpecificBehavour().getSplashName());
	}

	// ---------------------------------------------------------------------------------------
	// loading

	private static String getKey(String url, int maxPx) {
		return maxPx + "|" + url;
	}

	/**
	 * A queued or running load; its views and adapters are told on the UI thread.
	 */
	private static class Request {
		final String url;
		final int maxPx;
		final String key;
		String page;
		boolean force;
		final ArrayList<WeakReference<ImageView>> targets = new ArrayList<WeakReference<ImageView>>();
		final ArrayList<BaseAdapter> adapters = new ArrayList<BaseAdapter>();

		Request(String url, int maxPx, String key) {
			this.url = url;
			this.maxPx = maxPx;
			this.key = key;
		}
	}

	private void startWorkers() {
		// called holding the queue lock
		while (workers.size() < WORKER_COUNT) {
			LoaderThread worker = new LoaderThread(workers.size());
			worker.setDaemon(true);
			workers.add(worker);
			worker.start();
		}
		for (LoaderThread worker : workers) {
			worker.wakeUp();
		}
	}

	/**
	 * The next request worth loading; requests of pages no longer visible are dropped.
	 */
	private Request nextRequest() {
		synchronized (queue) {
			while (!queue.isEmpty()) {
				Request r = queue.removeFirst();
				if (r.force || (r.page != null && r.page.equals(currentlyVisible))) {
					return r;
				}
				requests.remove(r.key);
			}
			return null;
		}
	}

	private void load(final Request r) {
		final Bitmap bitmap = loadBitmap(r.url, r.maxPx);
		synchronized (queue) {
			requests.remove(r.key);
			if (bitmap == null) {
				failures.put(r.key, System.currentTimeMillis());
			}
		}
		if (bitmap != null) {
			memoryCache.put(r.key, bitmap);
		}
		uiHandler.post(new Runnable() {
			public void run() {
				deliver(r, bitmap);
			}
		});
	}

	private void deliver(Request r, Bitmap bitmap) {
		if (!r.force && (r.page == null || !r.page.equals(currentlyVisible))) {
			// the page is gone; the image stays cached
			return;
		}
		if (bitmap != null) {
			for (WeakReference<ImageView> ref : r.targets) {
				ImageView iv = ref.get();
				if (iv != null && r.key.equals(viewKeys.get(iv))) {
					iv.setImageBitmap(bitmap);
				}
			}
		}
		// On failure the adapters rebind, and their callers put in their defaults.
		for (BaseAdapter adapter : r.adapters) {
			adapter.notifyDataSetChanged();
		}
	}

	private class LoaderThread extends CustomThread {
		LoaderThread(int index) {
			super("DrawableManager.LoaderThread" + index);
		}

		@Override
		protected void perform() throws InterruptedException {
			isRun = true;
			while (isRun) {
				Request r = nextRequest();
				if (r == null) {
					waitFor(30000);
				} else {
					try {
						load(r);
					} catch (RuntimeException e) {
						Zenveria.error("DrawableManager: loading " + r.url + " failed: " + e);
					}
				}
			}
		}
	}

	/**
	 * The image of url scaled to fit maxPx (0 = as is), from the disk cache or else downloaded
	 * into it. Blocks; null on failure.
	 */
	private static Bitmap loadBitmap(String url, int maxPx) {
		File file = getCacheFile(url);
		if (file != null && file.isFile()) {
			Bitmap bitmap = decodeScaled(null, file, maxPx);
			if (bitmap != null) {
				// kept fresh, so the old-file cleanup takes unused images only
				file.setLastModified(System.currentTimeMillis());
				return bitmap;
			}
			file.delete();
		}
		byte[] data = download(url, null);
		if (data == null) {
			return null;
		}
		Bitmap bitmap = decodeScaled(data, null, maxPx);
		if (bitmap != null && file != null) {
			writeFile(file, data);
		}
		return bitmap;
	}

	/**
	 * Cache file of url: MD5 of the url plus the extension of its kind (png, jpg or gif, as
	 * FileUpdateUtils recognises images). Null without external storage.
	 */
	private static File getCacheFile(String url) {
		if (!Zenveria.isExternalStorageReady) {
			return null;
		}
		File dir = new File(Environment.getExternalStorageDirectory(), Zenveria.FILE_PATH_CACHE_IMAGES);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			return null;
		}
		String path = url.toLowerCase();
		int end = path.indexOf('?');
		if (end >= 0) {
			path = path.substring(0, end);
		}
		String extension = ".png";
		if (path.endsWith(".jpg") || path.endsWith(".jpeg")) {
			extension = ".jpg";
		} else if (path.endsWith(".gif")) {
			extension = ".gif";
		}
		return new File(dir, Hasher.getHashFromString(url) + extension);
	}

	/**
	 * Decodes data, or file when data is null, sampled down and then scaled so that its longer
	 * side is at most maxPx (when maxPx > 0).
	 */
	private static Bitmap decodeScaled(byte[] data, File file, int maxPx) {
		try {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			decode(data, file, bounds);
			if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
				return null;
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			if (maxPx > 0) {
				int larger = Math.max(bounds.outWidth, bounds.outHeight);
				int sample = 1;
				while (larger / (sample * 2) >= maxPx) {
					sample *= 2;
				}
				options.inSampleSize = sample;
			}
			Bitmap bitmap = decode(data, file, options);
			if (bitmap == null) {
				return null;
			}
			int larger = Math.max(bitmap.getWidth(), bitmap.getHeight());
			if (maxPx > 0 && larger > maxPx) {
				float scale = (float)maxPx / larger;
				int w = Math.max(1, Math.round(bitmap.getWidth() * scale));
				int h = Math.max(1, Math.round(bitmap.getHeight() * scale));
				Bitmap scaled = Bitmap.createScaledBitmap(bitmap, w, h, true);
				if (scaled != bitmap) {
					bitmap.recycle();
				}
				bitmap = scaled;
			}
			return bitmap;
		} catch (OutOfMemoryError e) {
			Zenveria.error("DrawableManager.decodeScaled: " + e);
			return null;
		}
	}

	private static Bitmap decode(byte[] data, File file, BitmapFactory.Options options) {
		if (data != null) {
			return BitmapFactory.decodeByteArray(data, 0, data.length, options);
		}
		return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
	}

	private static boolean isImage(byte[] data) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
		return bounds.outWidth > 0 && bounds.outHeight > 0;
	}

	/**
	 * The body of a 200 answer to a GET of url, else null; status (when given) gets the response
	 * code, 0 when there was none.
	 */
	private static byte[] download(String url, int[] status) {
		HttpURLConnection con = null;
		InputStream in = null;
		try {
			con = NetworkManager.openConnector(url);
			int code = con.getResponseCode();
			if (status != null) {
				status[0] = code;
			}
			if (code != HttpURLConnection.HTTP_OK) {
				return null;
			}
			int length = con.getContentLength();
			ByteArrayOutputStream out = new ByteArrayOutputStream(length > 0 ? length : 16384);
			in = new BufferedInputStream(con.getInputStream(), 8192);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} catch (IOException e) {
			Zenveria.error("DrawableManager.download " + url + ": " + e);
		} catch (RuntimeException e) {
			Zenveria.error("DrawableManager.download " + url + ": " + e);
		} catch (OutOfMemoryError e) {
			Zenveria.error("DrawableManager.download " + url + ": " + e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			if (con != null) {
				con.disconnect();
			}
		}
		return null;
	}

	/**
	 * Writes through a temporary file, so readers never see half a file.
	 */
	private static void writeFile(File file, byte[] data) {
		File tmp = new File(file.getParentFile(), file.getName() + "." + Thread.currentThread().getId() + ".tmp");
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(tmp);
			out.write(data);
			out.close();
			out = null;
			if (!tmp.renameTo(file)) {
				file.delete();
				if (!tmp.renameTo(file)) {
					tmp.delete();
				}
			}
		} catch (IOException e) {
			Zenveria.error("DrawableManager.writeFile " + file + ": " + e);
			tmp.delete();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
