/*
 * Base loader that runs up to three AsyncTasks one after another: a cursor task, then an optional
 * loader task, then a JSON network task, each supplied by a subclass factory. When isValid accepts
 * a task's result, it replaces the held result and is delivered. The next task starts from
 * onPostExecute, so local data can show before the network reply. A ResultListener hears when
 * loads start and finish and whether data has loaded; page, lastCount and lastId hold paging state
 * for subclasses.
 */
package com.xiaomi.mibox.gamecenter.loader;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Pair;

import com.google.android.collect.Lists;
import com.xiaomi.mibox.gamecenter.data.DiskBackedCache;
import com.xiaomi.mibox.gamecenter.db.DbColumns;
import com.xiaomi.mibox.gamecenter.db.DbUris;

import java.util.ArrayList;

import org.json.JSONObject;

import unnamed.ApiRequest;

/**
 * 基础类所有加载器继承的
 */
public abstract class BaseLoader<T> extends Loader<T> {

    protected DiskBackedCache prefs;
    protected T result;
    protected volatile boolean loading;
    protected boolean loaderTaskEnabled;
    protected boolean cursorTaskEnabled;
    protected boolean jsonTaskEnabled;
    protected boolean deliverResults;
    /**
     * Becomes true only once a result has actually been delivered; hasLoadedData needs both this
     * and a non-null result.
     */
    private boolean hasCache;
    private ArrayList<AsyncTask<Void, Void, T>> tasks;// 用来表明所要去的加载动作
    /**
     * Index of the next entry in tasks to run; entries before it have already been started.
     */
    private int nextTask;
    protected boolean paged;
    /**
     * -1 means no page size is known yet, which hasMore treats as no more data.
     */
    protected volatile int lastCount = -1; 
    protected long lastId = -1;
    protected int page = 1;
    protected String listCdnDomain;
    private ResultListener listener;

    public BaseLoader(Context context) {
        super(context);
        resetState();
    }

    /**
     * By default the cursor and JSON tasks are on and the loader task is off.
     */
    private void resetState() {
        this.loading = false;
        this.loaderTaskEnabled = false;
        this.cursorTaskEnabled = true;
        this.jsonTaskEnabled = true;
        this.deliverResults = true;
        this.hasCache = false;//获得有效内容它的默认值为false
        this.tasks = Lists.newArrayList();
        this.nextTask = 0;
        this.prefs = DiskBackedCache.getInstance();
        this.page = 1;
        this.paged = false;
    }

    /**
     * The listener gets the current state at once, so one attached during a load still learns that
     * a load is running.
     */
    public void setListener(ResultListener listener) {
        this.listener = listener;
        if (listener != null) {
            this.listener.onStatusChanged(this.hasLoadedData(), this.loading);
        }
    }

    /**
     * Builds a selection with the type quoted and typeId unquoted: type "hot" and typeId "5" give
     * list_type='hot' and type_id=5. Returns null only for an empty type; with no row or a query
     * failure it returns the pair (-1, null).
     */
    protected Pair<Long, String> queryLastEntry(String type, String typeId) {
        if (TextUtils.isEmpty(type)) {
            return null;
        }
        Cursor cursor = null;
        long id = -1;
        String publishAt = null;
        try {
            StringBuilder builder = new StringBuilder();

            builder.append("list_type").append("='").append(type)
                    .append("'");

            if (!TextUtils.isEmpty(typeId)) {
                builder.append(" and ").append("type_id").append("=")
                        .append(typeId);
            }
            cursor = getContext().getContentResolver().query(DbUris.TimeTable.uri, DbColumns.timeColumns,
                    builder.toString(), null, null);
            if (cursor != null) {
                // only the first row is read
                if (cursor.moveToNext()) {
                    // Columns are read by position, id first and publish time second, relying on
                    // the order of DbColumns.timeColumns.
                    id = cursor.getLong(0);
                    publishAt = cursor.getString(1);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return new Pair<Long, String>(id, publishAt);

    }

    @Override
    protected void onForceLoad() {
        // A forced load rebuilds the chain from scratch, so flag changes such as loadNextPage
        // disabling the cursor task apply to it.
        tasks.clear();
        nextTask = 0;

        addTasks(tasks);
        executeNextTask();
    }

    /**
     * Order matters: cursor, then loader, then JSON; a factory returning null simply leaves its
     * step out.
     */
    protected void addTasks(ArrayList<AsyncTask<Void, Void, T>> tasklist) {
        if (cursorTaskEnabled) {
            CursorTask cursorTask = createCursorTask();
            if (cursorTask != null) {
                tasklist.add(cursorTask);
            }
        }

        if (loaderTaskEnabled) {
            LoaderTask loaderTask = createLoaderTask();
            if (loaderTask != null) {
                tasklist.add(loaderTask);
            }
        }
        if (jsonTaskEnabled) {
            JsonTask jsonTask = createJsonTask();
            if (jsonTask != null) {
                tasklist.add(jsonTask);
            }
        }
    }

    public void setCursorTaskEnabled(boolean enabled) {
        this.cursorTaskEnabled = enabled;
    }

    protected LoaderTask createLoaderTask() {
        return null;
    }

    protected CursorTask createCursorTask() {
        return null;
    }

    protected JsonTask createJsonTask() {
        return null;
    }

    /**
     * Only state changes here; no load starts. The next forced load skips the cursor task and,
     * when paged, asks for the incremented page.
     */
    public void loadNextPage() {
        if (paged) {
            page++;
        }
        setCursorTaskEnabled(false);
    }

    public boolean hasMore() {
        // True only when lastCount is at least 20: 20 or 35 give true, while 7 or -1 give false.
        return (-1 == lastCount) ? false : (lastCount >= 20 || -1 == lastCount) ? true : false;
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * A held result is redelivered at once, and a load in progress is not restarted. Otherwise a
     * load starts when nothing is held or when takeContentChanged reports a content change, which
     * it also clears.
     */
    @Override
    protected void onStartLoading() {
        if (result != null) {
            deliverResult(result);
        }
        if (loading) {
            return;
        }
        if (result == null || takeContentChanged()) {
            forceLoad();
        }
    }

    protected boolean hasLoadedData() {
        return result != null && hasCache;
    }

    protected boolean hasPendingTasks() {
        return nextTask < tasks.size();
    }

    protected void executeNextTask() {
        if (!hasPendingTasks()) {
            return;
        }
        AsyncTask<Void, Void, T> task = null;
        // Null entries are skipped; nextTask advances before execute, so each task is started at
        // most once.
        while (task == null && hasPendingTasks()) {
            task = tasks.get(nextTask);
            nextTask++;
        }
        if (task != null) {
            task.execute();
        }
    }

    protected abstract class LoadTask extends AsyncTask<Void, Void, T> {

        @Override
        protected void onPreExecute() {
            // Set here and cleared in onPostExecute, both on the main thread, before the next
            // task's onPreExecute sets it again.
            loading = true;
            if (listener != null) {
                listener.onLoadStarted(hasLoadedData());
            }
        }

        @Override
        protected void onPostExecute(T newresult) {
            loading = false;
            // A rejected result leaves the previous one in place, yet the listener is still told
            // and the chain continues, so a failed network task keeps the cursor data.
            if (isValid(newresult)) {
                result = newresult;
                if (deliverResults) {
                    deliverResult(newresult);
                    // With deliverResults off, results are stored but not delivered, and hasCache
                    // keeps its earlier value.
                    hasCache = true;
                }
            }
            if (listener != null) {
                // The second argument tells the listener whether more tasks will follow.
                listener.onLoadFinished(hasLoadedData(), hasPendingTasks());
            }
            executeNextTask();
        }

        protected boolean isValid(T result) {
            return result != null;
        }
    }

    protected abstract class LoaderTask extends LoadTask {

    }

    protected abstract class CursorTask extends LoadTask {
        protected abstract Cursor queryCursor();

        protected abstract T parseCursor(Cursor cursor);

        /**
         * The default keeps only the new data; a subclass can override this to merge it with the
         * held result, which is read on the background thread.
         */
        protected T combine(T old, T coming) {
            return coming;
        }

        @Override
        protected T doInBackground(Void... params) {
            Cursor cursor = queryCursor();
            T parsed = parseCursor(cursor);
            // The cursor is closed right after parsing, so parseCursor must copy what it needs; a
            // null cursor still reaches parseCursor.
            if (cursor != null) {
                cursor.close();
            }
            return combine(result, parsed);
        }
    }

    
    protected abstract class JsonTask extends LoadTask {
        protected abstract ApiRequest buildRequest();
        
        protected abstract T parseResponse(JSONObject response);
        
        protected T combine(T old, T coming) {
            return coming;
        }

        @Override
        protected T doInBackground(Void... params) {
            T parsed = null;
            ApiRequest request = buildRequest();
            if (request != null) {
                ApiRequest.ResponseStatus status = request.execute();
                // Any status but OK, or a null request, yields null, which isValid rejects, so the
                // earlier result survives.
                if (ApiRequest.ResponseStatus.OK == status) {
                    parsed = parseResponse(request.getResult());
                    return combine(result, parsed);
                }
            }
            return null;
        }
    }
}
