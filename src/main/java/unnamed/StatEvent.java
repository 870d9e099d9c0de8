/*
 * Holds one statistics event as public mutable fields; StatisticsReporter reads each field and
 * sends it as one request parameter.
 */
package unnamed;

/**
 * One statistics event: where the user came from, where they are and what happened there.
 */
public class StatEvent {
    /**
     * send lowercases the constant's name, so these go out as type statistics or download.
     */
    public enum EventType {
        STATISTICS, DOWNLOAD
    }

    public EventType type;
    public String fromPage;
    public String fromPageId;
    public String fromLabel;
    public String curPage;
    public String curPageId;
    public String position;
    public String extra;

    /**
     * Leaves fromLabel, the current page fields, position and extra null; reportAction can fill
     * the current page fields later.
     */
    public static StatEvent create(EventType type, String fromPage, String fromPageId) {
        return create(type, fromPage, fromPageId, null, null, null, null, null);
    }

    public static StatEvent create(EventType type, String fromPage, String fromPageId, String fromLabel,
            String curPage, String curPageId, String position, String extra) {
        StatEvent event = new StatEvent();
        event.type = type;
        event.fromPage = fromPage;
        event.fromPageId = fromPageId;
        event.fromLabel = fromLabel;
        event.curPage = curPage;
        event.curPageId = curPageId;
        event.position = position;
        event.extra = extra;
        return event;
    }
}
