/*
 * Keeps one process-wide reporter holding the application context. report hands each event to
 * BackgroundExecutor, whose task turns the event's fields into query parameters of a non-POST
 * ApiRequest and executes it. init must run before getInstance, which returns null until then; a
 * later init replaces the instance.
 */
package unnamed;

import android.content.Context;

import com.xiaomi.mibox.gamecenter.model.BackgroundExecutor;

/**
 * Sends statistics events to ApiUrls.statsUrl, each on a background thread.
 */
public class StatisticsReporter {
    private static StatisticsReporter instance;
    private Context context;

    private StatisticsReporter(Context context) {
        this.context = context;
    }

    public static void init(Context context) {
        // Keeping the application context rather than the caller's means the static instance does
        // not hold on to an activity.
        instance = new StatisticsReporter(context.getApplicationContext());
    }

    public static StatisticsReporter getInstance() {
        return instance;
    }

    public void report(final StatEvent event) {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                send(event);
            }
        });
    }

    /**
     * Reports an action on a page: the page and the action fill the event's current page fields.
     */
    public void reportAction(StatEvent event, String page, String action) {
        // Overwrites the caller's event in place, so the same object carries this page and action
        // into any later report of it.
        event.curPage = page;
        event.curPageId = action;
        report(event);
    }

    private void send(StatEvent event) {
        ApiRequest request = new ApiRequest(ApiUrls.statsUrl);
        request.setPost(false);
        request.addParam("type", event.type.name().toLowerCase());
        request.addParam("fromPage", event.fromPage);
        request.addParam("fromPageId", event.fromPageId);
        request.addParam("fromLabel", event.fromLabel);
        request.addParam("curPage", event.curPage);
        request.addParam("curPageId", event.curPageId);
        request.addParam("position", event.position);
        request.addParam("extra", event.extra);
        request.execute();
    }
}
