/*
 * Downloads images over HTTP into the app cache directory, optionally re-encodes them through the
 * request's transformer, and decodes cached files into bitmaps handed back to the ImageRequest.
 * load is the full path: when the request's cache file is missing it calls downloadSource, then
 * transformAndSave with that same file as source and destination, and then decodes whatever file
 * exists. loadCached only decodes, and deletes files it cannot decode. downloadToCache is a static
 * variant that reports through a banner callback. Before each decode the code checks free memory,
 * runs one gc if that check fails, and returns when it still fails.
 */
package com.xiaomi.mibox.gamecenter.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import com.xiaomi.mibox.gamecenter.model.ImageRequest;

import unnamed.ApiRequest;
import unnamed.CacheCleanupPolicy;
import unnamed.IntArrayAllocator;
import unnamed.PortalBanners;

/**
 * Utilities for downloading, caching and transforming images.
 */
public class ImageFetcher {
	/**
	 * Root passed to ImageRequest.getCacheFile to locate each image's file.
	 */
	private final File cacheDir;

	/**
	 * The folder which hold the high density icons.
	 */
	private final File hdIconDir;

	/**
	 * Creates the cache and hd_icons directories if missing; a SecurityException is logged and
	 * construction continues.
	 */
	public ImageFetcher(Context context) {
		// Init disk cache.
		cacheDir = context.getCacheDir();
		if (!cacheDir.exists()) {
			try {
				cacheDir.mkdirs();
			} catch (SecurityException se) {
				Log.e("ImageFetcher",
						"Error creating cache folder" + se.toString());
			}
		}

		hdIconDir = new File(context.getFilesDir().getAbsolutePath()
				+ "/hd_icons");
		if (!hdIconDir.exists()) {
			try {
				hdIconDir.mkdirs();
			} catch (SecurityException se) {
				Log.e("ImageFetcher", "Error creating hd icon folder"
						+ se.toString());
			}
		}
	}

	/**
	 * CacheCleanupPolicy.toFileName maps each URL to the same cache file name every time. An
	 * existing file is reported through onDownloaded without any network call. A null or empty URL
	 * does nothing and calls no callback. FileNotFoundException and SecurityException are only
	 * logged, so the callback also hears nothing in those cases.
	 */
	public static void downloadToCache(Context context, String url, PortalBanners.BannerCallback callback) {
		if (!TextUtils.isEmpty(url)) {
			// Try download from network to disk.
			final String fileName = CacheCleanupPolicy.toFileName(url);
			File path = new File(context.getCacheDir(), fileName);
			if (!path.exists()) {
				try {
					ApiRequest request = new ApiRequest(url);
					request.setPost(false);
					request.setOverwrite(true);

					if (request.downloadTo(path) == ApiRequest.ResponseStatus.OK) {
						callback.onDownloaded(path);
					} else {
						callback.onFailed();						
					}
				} catch (FileNotFoundException fne) {
					Log.e("ImageFetcher", "Error downloading image: " + url + " " + fne.toString());
	
				} catch (SecurityException se) {
					Log.e("ImageFetcher", "Error downloading image: " + url + " " + se.toString());
				}
			} else {
				callback.onDownloaded(path);
			}
		}
	}

	/**
	 * The download status and both exceptions are ignored; callers learn the outcome by checking
	 * whether the file exists afterwards.
	 */
	private void downloadSource(ImageRequest request, File path) {
		String url = request.getUrl();

		try {
			ApiRequest apiRequest = new ApiRequest(url);
			apiRequest.setPost(false);
			apiRequest.setOverwrite(true);

			apiRequest.downloadTo(path);
		} catch (FileNotFoundException fne) {
		} catch (SecurityException se) {
		}
	}

	/**
	 * Decodes source, runs the request's transformer and writes the result to dest as PNG or JPEG
	 * at quality 100, chosen by isPng. It writes only when the transformer returns a different
	 * bitmap object. On null or the same object, dest is untouched, so in load the downloaded file
	 * stays as it is. Every decoded bitmap is recycled here and nothing is returned.
	 */
	private void transformAndSave(ImageRequest request, File source, File dest) {
		if (source != null && source.exists()) {
			// Check for low memory & gc
			if (!IntArrayAllocator.hasFreeMemory(16834L)) {
				System.gc();
				if (!IntArrayAllocator.hasFreeMemory(16834L))
					return;
			}

			// Decode the source.
			BitmapFactory.Options decodeOpts = new BitmapFactory.Options();
			decodeOpts.inDither = false;
			decodeOpts.inPurgeable = true;
			decodeOpts.inTempStorage = new byte[16834];
			File rawFile = new File(source.getAbsolutePath());
			FileInputStream fs = null;
			Bitmap bitmap = null;
			try {
				fs = new FileInputStream(rawFile);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}
			if (fs != null) {
				try {
					bitmap = BitmapFactory.decodeFileDescriptor(fs.getFD(),
							null, decodeOpts);
				} catch (OutOfMemoryError e2) {
					System.gc();
					Runtime.getRuntime().gc();
					e2.printStackTrace();
				} catch (IOException e3) {
					e3.printStackTrace();
				} finally {
					if (decodeOpts != null) {
						// Dropping the scratch buffer lets it be collected once decoding is done.
						decodeOpts.inTempStorage = null;
					}
					if (fs != null) {
						try {
							fs.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

				}
			}

			if (null != bitmap) {
				Bitmap transformed = null;
				if (request.getTransformer() != null) {
					transformed = request.getTransformer().transform(bitmap);
				}

				if (transformed != null && bitmap != transformed) {
					// Save bitmap.
					boolean saved = false;

					BufferedOutputStream os = null;
					try {
						os = new BufferedOutputStream(new FileOutputStream(
								dest));
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
					if (os != null) {
						saved = request.isPng() ? transformed.compress(
								Bitmap.CompressFormat.PNG, 100, os)
								: transformed.compress(
										Bitmap.CompressFormat.JPEG, 100, os);
						try {
							os.flush();
						} catch (IOException e) {
							e.printStackTrace();
							saved = false;
						} finally {
							try {
								os.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
					if (!saved) {
						// Opening dest already truncated it, so deleting it on a failed compress
						// or flush makes the next load download the image again.
						dest.delete();
					}
					bitmap.recycle();
					transformed.recycle();
				} else {
					bitmap.recycle();
				}
			}
		}
	}

	/**
	 * Never touches the network and throws on a null request. Returns null when there is no cache
	 * file, memory stays low, or decoding fails. A file that opens but decodes to null is deleted
	 * so a later load can fetch it again. An OutOfMemoryError or IOException returns null at once
	 * and keeps the file.
	 */
	public Bitmap loadCached(ImageRequest image) {
		if (null == image) {
			throw new IllegalArgumentException("image");
		}

		File path = image.getCacheFile(cacheDir);
		Bitmap bitmap = null;

		if (path != null && path.exists()) {
			// Check for low memory.
			if (!IntArrayAllocator.hasFreeMemory(16834L)) {
				System.gc();
				if (!IntArrayAllocator.hasFreeMemory(16834L))
					return bitmap;
			}

			// Decode the image file.
			BitmapFactory.Options decodeOpts = new BitmapFactory.Options();
			decodeOpts.inDither = false;
			decodeOpts.inPurgeable = true;
			decodeOpts.inTempStorage = new byte[16834];
			File rawFile = new File(path.getAbsolutePath());
			FileInputStream fs = null;
			try {
				fs = new FileInputStream(rawFile);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			}
			if (fs != null) {
				try {
					bitmap = BitmapFactory.decodeFileDescriptor(fs.getFD(),
							null, decodeOpts);
				} catch (OutOfMemoryError e2) {
					System.gc();
					Runtime.getRuntime().gc();
					e2.printStackTrace();
					return null;
				} catch (IOException e3) {
					e3.printStackTrace();
					return null;
				} finally {
					if (decodeOpts != null) {
						decodeOpts.inTempStorage = null;
					}
					if (fs != null) {
						try {
							fs.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}

			if (bitmap != null) {
				// The file's modification time goes to the request along with the bitmap.
				image.setBitmap(bitmap, path.lastModified());
			} else
				path.delete();
		}
		return bitmap;
	}

	/**
	 * Returns null when getCacheFile yields null, the download or transform leaves no file, memory
	 * stays low, or decoding fails.
	 */
	public Bitmap load(ImageRequest image) {
		if (null == image) {
			throw new IllegalArgumentException("image");
		}

		File path = image.getCacheFile(cacheDir);
		Bitmap bitmap = null;

		// Try to load from disk cache.
		if (null != path) {
			// Source and destination are the same file: the download lands at the cache path, and
			// transformAndSave overwrites it in place only when the transformer produces a new
			// bitmap.
			if (!path.exists()) {
				// Look for the src bitmap.
				File src = path;

				// Download src.
				downloadSource(image, src);
				// Transform to dest.
				transformAndSave(image, src, path);
			}

			// Checked again because the download may have failed or transformAndSave may have
			// deleted the file.
			if (path.exists()) {
				// Check for low memory.
				if (!IntArrayAllocator.hasFreeMemory(16834L)) {
					System.gc();
					if (!IntArrayAllocator.hasFreeMemory(16834L))
						return bitmap;
				}

				// Decode the image file.
				BitmapFactory.Options decodeOpts = new BitmapFactory.Options();
				decodeOpts.inDither = false;
				decodeOpts.inPurgeable = true;
				decodeOpts.inTempStorage = new byte[16834];
				File rawFile = new File(path.getAbsolutePath());
				FileInputStream fs = null;
				try {
					fs = new FileInputStream(rawFile);
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
				}
				if (fs != null) {
					try {
						bitmap = BitmapFactory.decodeFileDescriptor(
								fs.getFD(), null, decodeOpts);
					} catch (OutOfMemoryError e2) {
						System.gc();
						Runtime.getRuntime().gc();
						e2.printStackTrace();
					} catch (IOException e3) {
						e3.printStackTrace();
					} finally {
						if (decodeOpts != null) {
							decodeOpts.inTempStorage = null;
						}
						if (fs != null) {
							try {
								fs.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}

					}
				}

				// Unlike loadCached, an undecodable file is kept here.
				if (bitmap != null) {
					image.setBitmap(bitmap, path.lastModified());
				}
			}
		}

		return bitmap;
	}
}
