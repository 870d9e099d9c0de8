/*
 * Loads bitmaps for ImageViews on a thread pool so that one fetch serves every view that asks for
 * an equal request. A display call first checks the loading set. If the request is already
 * loading, the view is parked in the view map. Otherwise the fetcher's cache is tried, and on a
 * miss the request is queued and a task is submitted. Each task takes one pending request, fetches
 * it, drops it from the loading set, and posts a cached show for every parked view whose tag still
 * equals that request. getInstance returns null until initialize has run.
 */
package com.xiaomi.mibox.gamecenter.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.widget.ImageView;

import com.xiaomi.mibox.gamecenter.model.ImageRequest;
import com.xiaomi.mibox.gamecenter.widget.ScreenShotImageViewEX;

import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {
    /**
     * Stays null until initialize is called, so getInstance callers get null before then.
     */
    private static ImageLoader instance = null;

    public static ImageLoader getInstance() {
        return instance;
    }

    private Context context = null;
    private ImageFetcher fetcher;
    /**
     * Requests queued but not yet taken by a task. As a HashSet, equal requests collapse into one
     * entry, and the order in which they are taken is not defined.
     */
    private final HashSet<ImageRequest> pendingRequests = new HashSet<ImageRequest>();
    /**
     * Holds a request from the first display call that claims it until finishLoad, or until a
     * cache hit releases it. Membership decides whether a later call waits or starts its own load.
     */
    private final HashSet<ImageRequest> loadingRequests = new HashSet<ImageRequest>();
    /**
     * Each view maps to at most one request, so a newer display call on the same view replaces its
     * entry.
     */
    private final ConcurrentHashMap<ImageView, ImageRequest> viewRequests = new ConcurrentHashMap<ImageView, ImageRequest>();
    private ExecutorService executor;
    /**
     * Bound to the looper of the constructing thread; the shows posted by finishLoad run there.
     */
    private final Handler handler = new Handler();

    private ImageLoader(Context context) {
        this.context = context;
        fetcher = new ImageFetcher(context);
        // At most five fetches run at once, and each task handles a single request.
        executor = Executors.newFixedThreadPool(5);
    }

    /**
     * Only the first call builds the loader; the context from later calls is ignored.
     */
    public static void initialize(Context context) {
        if (instance == null) {
            instance = new ImageLoader(context);
        }
    }

    private void showResource(ImageView view, int resource) {
        view.setImageResource(resource);
    }

    /**
     * A null bitmap leaves the view unchanged. ScreenShotImageViewEX receives the bitmap through
     * its own setter.
     */
    private void showBitmap(ImageView view, Bitmap bitmap) {
        if(bitmap == null) {
            return;
        }
        if (view instanceof ScreenShotImageViewEX){
        	((ScreenShotImageViewEX) view).setBitmap(bitmap);
        } else {
        	view.setImageBitmap(bitmap);
        }
    }

    private void showDrawable(ImageView view, Drawable drawable) {
        view.setImageDrawable(drawable);
    }

    private class LoadTask implements Runnable {
        @Override
        public void run() {
            ImageRequest request;

            synchronized (pendingRequests) {
                if (pendingRequests.isEmpty()) {
                    return;
                }

                request = null;
                // Takes whatever the iterator yields first and removes it under the lock, so no
                // two tasks fetch the same entry. When equal requests have collapsed, the extra
                // tasks find the set empty and return.
                Iterator<ImageRequest> iterator = pendingRequests.iterator();
                if (iterator.hasNext()) {
                    request = iterator.next();
                    iterator.remove();
                }
            }

            if (request == null) {
                return;
            }
            // The returned bitmap is unused here; the later tryShowCached reads it through
            // hasBitmap or loadCached.
            fetchBitmap(request);
            finishLoad(request);
        }

        private Bitmap fetchBitmap(ImageRequest request) {
            return fetcher.load(request);
        }

        private void finishLoad(final ImageRequest request) {
            HashSet<ImageView> views = new HashSet<ImageView>();
            // The request leaves the loading set before its views are collected: a display call
            // before this joins the waiting views, one after it shows the fetched bitmap itself.
            synchronized (loadingRequests) {
                loadingRequests.remove(request);
            }
            synchronized (viewRequests) {
                // Collects every view waiting on an equal request and removes it from the map, so
                // each view is posted at most once per load.
                Iterator<ImageView> iter = viewRequests.keySet().iterator();
                while (iter.hasNext()) {
                    ImageView view = iter.next();
                    if (request.equals(viewRequests.get(view))) {
                        views.add(view);
                        iter.remove();
                    }
                }
            }

            for (final ImageView view : views) {
                synchronized (view) {
                    // Only update views that still show this request
                    if (request.equals(view.getTag())) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // isDelay true selects showBitmap and runs on the handler's
                                // thread. If no bitmap is available, the view keeps its
                                // placeholder.
                                tryShowCached(view, request, true);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Registers the view so that finishLoad can find it once the fetch completes.
     */
    private synchronized void trackView(ImageView view, ImageRequest request) {
        viewRequests.put(view, request);
    }

    private void submitLoadTask() {
        executor.execute(new LoadTask());
    }

    private void applyBitmap(ImageView view, Bitmap bitmap) {
        if(bitmap == null) {
            return;
        }
        if (view instanceof ScreenShotImageViewEX){
        	((ScreenShotImageViewEX) view).setBitmap(bitmap);
        } else {
        	view.setImageBitmap(bitmap);
        }
      }

    public void display(ImageView view, ImageRequest request, int defaultResourceId) {
        if (view == null) {
            return;
        }

        if (request == null) {
            // Setting the tag to null makes any earlier load for this view fail its tag check, so
            // only the default resource stays.
            synchronized (view) {
                view.setTag(request);
                showResource(view, defaultResourceId);
            }
        } else {
            displayOrQueue(view, request, defaultResourceId, loadingRequests, pendingRequests, viewRequests);
        }
    }

    public void displayOrQueue(ImageView view, ImageRequest request, int defaultResourceId,
    		HashSet<ImageRequest> tmpLoadingRequests, HashSet<ImageRequest> tmpPendingRequests,
    		ConcurrentHashMap<ImageView, ImageRequest> tmpViewRequests) {
        boolean loading = false;
        // Check and add happen under one lock, so exactly one caller claims an equal request. For
        // example, when two views ask for the same image, the first queues it and the second sees
        // loading true and parks its view.
        synchronized (tmpLoadingRequests) {
            loading = tmpLoadingRequests.contains(request);
            if (!loading) {
                tmpLoadingRequests.add(request);
            }
        }

        if (loading) {
            // Already start loading
            synchronized (view) {
                view.setTag(request);
                showResource(view, defaultResourceId);
            }
            synchronized (tmpViewRequests) {
                tmpViewRequests.put(view, request);
            }
        } else if (tryShowCached(view, request, false)) {
            synchronized (tmpLoadingRequests) {
                tmpLoadingRequests.remove(request);
            }
        } else {

            // Not cached locally, load in background
            synchronized (view) {
                view.setTag(request);
                showResource(view, defaultResourceId);
            }
            // The view is tracked before the request becomes pending, so a task cannot finish
            // before this view is waiting on it.
            trackView(view, request);

            synchronized (tmpPendingRequests) {
                tmpPendingRequests.add(request);
            }

            // One task per queued request; a task that finds nothing left simply returns.
            submitLoadTask();
        }
    }

    public void displayDrawable(ImageView view, ImageRequest request, Drawable drawable) {
        if (view == null) {
            return;
        }

        if (request == null) {
            synchronized (view) {
                view.setTag(request);
                showDrawable(view, drawable);
            }
        } else {
            displayDrawableOrQueue(view, request, drawable, loadingRequests, pendingRequests, viewRequests);
        }
    }

    /**
     * Follows the same claim, park, cache and queue steps as displayOrQueue, with a Drawable as
     * the placeholder.
     */
    public void displayDrawableOrQueue(ImageView view, ImageRequest request, Drawable drawable,
    		HashSet<ImageRequest> tmpLoadingRequests, HashSet<ImageRequest> tmpPendingRequests,
    		ConcurrentHashMap<ImageView, ImageRequest> tmpViewRequests) {
        boolean loading = false;
        synchronized (tmpLoadingRequests) {
            loading = tmpLoadingRequests.contains(request);
            if (!loading) {
                tmpLoadingRequests.add(request);
            }
        }

        if (loading) {
            // Already start loading
            synchronized (view) {
                view.setTag(request);
                showDrawable(view, drawable);
            }
            synchronized (tmpViewRequests) {
                tmpViewRequests.put(view, request);
            }
        } else if (tryShowCached(view, request, false)) {
            synchronized (tmpLoadingRequests) {
                tmpLoadingRequests.remove(request);
            }
        } else {

            // Not cached locally, load in background
            synchronized (view) {
                view.setTag(request);
                showDrawable(view, drawable);
            }
            trackView(view, request);

            synchronized (tmpPendingRequests) {
            	tmpPendingRequests.add(request);
            }

            submitLoadTask();
        }
    }

    /**
     * Returns true only when the request ends up with a bitmap. In that case it also tags the view
     * and shows the bitmap; otherwise the view is untouched.
     */
    public boolean tryShowCached(ImageView view, ImageRequest request, boolean isDelay) {
        boolean show = true;

        if (!request.hasBitmap()) {   //not loaded yet, let the fetcher try its cache
            fetcher.loadCached(request);
        }
        if (request.hasBitmap()) {
            synchronized (view) {
                view.setTag(request);
                // Both paths show the bitmap in the same way. The flag only records whether the
                // call came from a finished background load.
                if (isDelay) {
                    showBitmap(view, request.getBitmap());
                } else {
                    applyBitmap(view, request.getBitmap());
                }
            }
        } else {
            show = false;
        }

        return show;
    }
}
