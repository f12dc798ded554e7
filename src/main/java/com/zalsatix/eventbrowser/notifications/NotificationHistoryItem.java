package com.zalsatix.eventbrowser.notifications;

/**
 * One row of the notification history: the message that was sent, when it was sent (UTC,
 * "yyyy-MM-dd'T'HH:mm:ss") and whether the user has cleared it.
 */
public class NotificationHistoryItem extends Notification {

    private String _id;
    private String message;
    private String datetime;
    private boolean cleared;

    public NotificationHistoryItem() {
    }

    /**
     * The id of the history entry itself, used to clear it.
     */
    public String get_id() {
        return _id;
    }

    public String getMessage() {
        return message;
    }

    public String getDatetime() {
        return datetime;
    }

    public boolean isCleared() {
        return cleared;
    }

    public void setCleared(boolean cleared) {
        this.cleared = cleared;
    }
}
