/*
 * Stand-in for uk.co.senab.bitmapcache.BitmapLruCache (Android-BitmapCache 1.x API): not the real
 * library; written from the app's calls only. A memory-only LRU of bitmaps keyed by url, sized by
 * bitmap bytes. Evicted bitmaps are not recycled (views may still show them); the GC frees them.
 */
package uk.co.senab.bitmapcache;

import android.graphics.Bitmap;
import android.util.LruCache;

public class BitmapLruCache {

	private final LruCache<String, CacheableBitmapWrapper> mMemoryCache;

	BitmapLruCache(int maxBytes) {
		mMemoryCache = new LruCache<String, CacheableBitmapWrapper>(maxBytes) {
			@Override
			protected int sizeOf(String key, CacheableBitmapWrapper value) {
				Bitmap b = value.getBitmap();
				return b != null ? b.getRowBytes() * b.getHeight() : 0;
			}
		};
	}

	/** The wrapper cached under url, or null. */
	public CacheableBitmapWrapper get(String url) {
		if (url == null)
			return null;
		return mMemoryCache.get(url);
	}

	/** Caches bitmap under url and returns its wrapper. */
	public CacheableBitmapWrapper put(String url, Bitmap bitmap) {
		CacheableBitmapWrapper wrapper = new CacheableBitmapWrapper(url, bitmap);
		if (url != null && bitmap != null)
			mMemoryCache.put(url, wrapper);
		return wrapper;
	}

	public void remove(String url) {
		if (url != null)
			mMemoryCache.remove(url);
	}

	/** Empties the memory cache (called on low memory). */
	public void trimMemory() {
		mMemoryCache.evictAll();
	}

	public static class Builder {
		/** An eighth of the heap, as the 1.x default memory cache did roughly. */
		public BitmapLruCache build() {
			long max = Runtime.getRuntime().maxMemory() / 8;
			return new BitmapLruCache((int) Math.min(Integer.MAX_VALUE, Math.max(1024 * 1024, max)));
		}
	}
}
