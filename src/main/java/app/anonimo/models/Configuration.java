package app.anonimo.models;

import java.util.Date;

/**
 * The app's configuration row: API token and salt, the date of the newest downloaded message, the
 * core and actual API URLs and the notification settings (interval in minutes).
 */
public class Configuration extends Model {
    private String token;
    private String salt;
    private String lastMessageDate;
    private String coreApi;
    private String actualApi;
    private boolean notification;
    private boolean notificationForMainTagOnly;
    private int notificationInterval;
    /**
     * Time of the last background check in milliseconds since the epoch; 0 when never checked.
     */
    private long lastNotificationDate;

    public String getToken() { return token; }
    public void setToken(String token) { this.token = token; }

    public void setSalt(String salt) { this.salt = salt; }

    public String getLastMessageDate() { return lastMessageDate; }
    public void setLastMessageDate(String lastMessageDate) { this.lastMessageDate = lastMessageDate; }

    public String getCoreApi() { return coreApi; }
    public void setCoreApi(String coreApi) { this.coreApi = coreApi; }

    public String getActualApi() { return actualApi; }
    public void setActualApi(String actualApi) { this.actualApi = actualApi; }

    public boolean isNotification() { return notification; }
    public void setNotification(boolean notification) { this.notification = notification; }

    public boolean isNotificationForMainTagOnly() { return notificationForMainTagOnly; }
    public void setNotificationForMainTagOnly(boolean notificationForMainTagOnly) { this.notificationForMainTagOnly = notificationForMainTagOnly; }

    public int getNotificationInterval() { return notificationInterval; }
    public void setNotificationInterval(int notificationInterval) { this.notificationInterval = notificationInterval; }

    public Date getLastNotificationDate() { return new Date(lastNotificationDate); }
    public void setLastNotificationDate(long lastNotificationDate) { this.lastNotificationDate = lastNotificationDate; }
}
