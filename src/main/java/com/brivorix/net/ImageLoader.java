/*
 * Puts bitmaps into ImageViews from a two-level cache and falls back to a background download. The
 * first level is an in-memory LRU; the second is files under "mnt/sdcard/brivorix/", read only
 * while external storage is mounted. getInstance returns one shared loader that owns the cache and
 * the set of pending tasks. The setImageView overloads differ in how they build the download URL
 * and the cache key, and the reject-photo overload skips the cache lookup. When a download
 * finishes, the image is shown and stored in both caches; cancelAllTasks drops pending work and
 * onLowMemory empties the memory level.
 */
package com.brivorix.net;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.brivorix.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * 图片下载工具
 */
public class ImageLoader {
	/**
	 * Keyed by the same strings used as file names on disk; its capacity is counted in bytes
	 * through sizeOf.
	 */
	private LruCache<String, Bitmap> mMemoryCache;
	/**
	 * Created lazily inside the synchronized getInstance.
	 */
	private static ImageLoader instance;
	/**
	 * setImageView adds each task before starting it, onPostExecute removes it, and cancelAllTasks
	 * clears the whole set.
	 */
	protected Set<BitmapWorkerTask> taskCollection = new HashSet<BitmapWorkerTask>();

	/**
	 * It is an inner class so it can reach the outer caches and taskCollection.
	 */
	public class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
		/**
		 * May be null, in which case the download only fills the caches.
		 */
		private ImageView iv;
		private Context ctx;
		private String key;

		public BitmapWorkerTask(ImageView iv, Context context) {
			super();
			this.iv = iv;
			this.ctx = context;
		}

		/**
		 * params[0] is the address and params[1] the cache key, so at least two values are
		 * required; every call in this class passes two.
		 */
		@Override
		protected Bitmap doInBackground(String... params) {
			// [0]是url [1]是key
			this.key = params[1];
			// A null result on failure travels on to onPostExecute, which then changes nothing.
			Bitmap bmp = Utils.getBitmapFromNet(ctx,params[0]);
			return bmp;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			if (iv != null) {
				if (result != null) {
					iv.setImageBitmap(result);
				}
			}
			// Caching does not depend on iv, so a prefetch with a null view still serves later
			// calls that use the same key.
			if (result != null) {
				addBitmapToMemoryCache(key, result);
				addBitmapToSDCard(key, result);
			}
			// Reached for both success and null results, but cancelled tasks never get here, so
			// cancelAllTasks has to clear the set itself.
			taskCollection.remove(this);
		}

	}

	/**
	 * The cache limit is one eighth of the heap in bytes; for example, a 64 MB heap gives
	 * 67,108,864 / 8 = 8,388,608 bytes.
	 */
	private ImageLoader() {
		final int maxMemory = (int) Runtime.getRuntime().maxMemory();
		final int cacheSize = maxMemory / 8;
		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@SuppressLint("NewApi")
			@Override
			protected int sizeOf(String key, Bitmap value) {
				// Returning bytes keeps the same unit as cacheSize; the annotation silences lint's
				// newer-API warning for getByteCount.
				return value.getByteCount();
			}
		};
	}

	/**
	 * Synchronized, so first calls made at the same time still create only one instance.
	 */
	public static synchronized ImageLoader getInstance() {
		if (instance == null) {
			instance = new ImageLoader();
		}
		return instance;
	}

	/**
	 * 下载Logo
	 * @param ctx
	 * @param key
	 * @param iv
	 */
	public void setImageView(Context ctx, String key, ImageView iv) {
		// A disk hit is shown but not copied into memory, so the next call reads the file again.
		Bitmap bitmap = getBitmapFromMemoryCache(key);
		if (bitmap == null) {
			bitmap = getBitmapFromSDCard(key);
		}
		// A null iv also leads to a download, which then only fills the caches under the brand id.
		if (bitmap == null || iv == null) {
			String cmdCode = "123";
			// The same seconds value goes to both getKey and getMainUrl so that the two agree.
			long time = System.currentTimeMillis()/1000;
			String requestKey = Utils.getKey(cmdCode, time, ctx);
			String url = Utils.getMainUrl(requestKey, cmdCode, time, AllServerPort.URL_WAYBILL_LOGO, ctx) + "&brandId=" + key;
			// The task is registered before execute so cancelAllTasks can reach it.
			BitmapWorkerTask task = new BitmapWorkerTask(iv, ctx);
			taskCollection.add(task);
			task.execute(url, key);
		} else
			iv.setImageBitmap(bitmap);
	}

	/**
	 * 下载拒收的照片
	 * @param ctx
	 * @param iv
	 * @param waybillId
	 * @param index
	 */
	public void setImageView(Context ctx, ImageView iv, String waybillId,int index) {
		// No cache lookup is made here, so every call downloads.
		String cmdCode = "123";
		long time = System.currentTimeMillis()/1000;
		String requestKey = Utils.getKey(cmdCode, time, ctx);
		String url = Utils.getMainUrl(requestKey, cmdCode, time, AllServerPort.URL_REJECT_PHOTO, ctx) + "&waybillId=" + waybillId + "&index=" + index;
		System.out.println("------------url----" + url);
		BitmapWorkerTask task = new BitmapWorkerTask(iv, ctx);
		taskCollection.add(task);
		// The result is cached under waybillId alone, without index.
		task.execute(url, waybillId);
	}

	public void setImageView(Context ctx, String key, ImageView iv, String url) {
		// Removes every non-word character, so "logo-1.png" becomes "logo1png"; the cleaned key
		// names both cache entries, while url is fetched unchanged.
		key = key.replaceAll("[^\\w]", "");
		Bitmap bitmap = getBitmapFromMemoryCache(key);
		if (bitmap == null) {
			bitmap = getBitmapFromSDCard(key);
		}
		if (bitmap == null || iv == null) {// 有一个为空
			BitmapWorkerTask task = new BitmapWorkerTask(iv, ctx);
			taskCollection.add(task);
			task.execute(url, key);
		} else
			iv.setImageBitmap(bitmap);
	}
	
	public void setImageView(Context ctx,ImageView iv, String url) {
		// The url itself serves as the memory key and as the file name.
		Bitmap bitmap = getBitmapFromMemoryCache(url);
		if (bitmap == null) {
			bitmap = getBitmapFromSDCard(url);
		}
		if (bitmap == null || iv == null) {// 有一个为空
			BitmapWorkerTask task = new BitmapWorkerTask(iv, ctx);
			taskCollection.add(task);
			task.execute(url, url);
		} else
			iv.setImageBitmap(bitmap);
	}

	private void addBitmapToMemoryCache(String key, Bitmap bit) {
		// An existing entry for the key is kept, and the new bitmap is not stored in memory.
		if (getBitmapFromMemoryCache(key) == null) {
			mMemoryCache.put(key, bit);
		}
	}

	/**
	 * Does nothing unless external storage is mounted; errors are only printed.
	 */
	private void addBitmapToSDCard(String key, Bitmap bit) {
		if (android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			try {
				// Must match the directory that getBitmapFromSDCard reads.
				new File("mnt/sdcard/brivorix/").mkdirs();	//目录不存在时先建目录
				FileOutputStream fos = new FileOutputStream(new File(
						"mnt/sdcard/brivorix/" + key));
				fos.write(Utils.getBitmapByte(bit));
				fos.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private Bitmap getBitmapFromSDCard(String filename) {
		Bitmap bmp = null;
		if (android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			// Gives null when the file is missing or cannot be decoded.
			bmp = BitmapFactory.decodeFile("mnt/sdcard/brivorix/" + filename);
		}
		return bmp;
	}

	private Bitmap getBitmapFromMemoryCache(String key) {
		// LruCache.get also marks the entry as recently used.
		return mMemoryCache.get(key);
	}

	/**
	 * 取消所有下载
	 */
	public void cancelAllTasks() {
		if (taskCollection != null) {
			for (BitmapWorkerTask task : taskCollection) {
				// cancel(false) does not interrupt a running download, but a cancelled task skips
				// onPostExecute, so its result is neither shown nor cached.
				task.cancel(false);
			}
			taskCollection.clear();	//取消的任务不走onPostExecute，在这里移出
		}
	}

	/**
	 * 清空缓存
	 */
	public void onLowMemory() {
		// Files on disk remain, so later calls load those images from there.
		mMemoryCache.evictAll();
	}
}
