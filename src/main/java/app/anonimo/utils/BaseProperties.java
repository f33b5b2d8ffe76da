package app.anonimo.utils;

/**
 * Constants of the app.
 */
public class BaseProperties {
    // base message ids of the reactions (level 0) and topics (level 1); each also names the
    // drawable message_<id>
    public static final int LEVEL_0_LIKE = 1;
    public static final int LEVEL_0_NOTICE = 2;
    public static final int LEVEL_0_DISLIKE = 3;
    public static final int LEVEL_1_LIGHTS = 4;
    public static final int LEVEL_1_TIRES = 5;
    public static final int LEVEL_1_TRAFFIC_LIGHTS = 6;
    public static final int LEVEL_1_LETTING = 7;
    public static final int LEVEL_1_CROSSING = 8;
    public static final int LEVEL_1_FIRE = 9;
    public static final int LEVEL_1_ACCIDENT = 10;
    public static final int LEVEL_1_PARKING = 11;
    public static final int LEVEL_1_COFFEE = 12;
    public static final int LEVEL_1_CHILD = 13;
    public static final int LEVEL_1_NICE_CAR = 14;
    public static final int LEVEL_1_SPEED = 15;

    // lists shown by Watched
    public static final int TAG_LIST = 1;
    public static final int MESSAGE_LIST = 2;

    // limits (counts)
    public static final int WATCHED_TAG_LIMIT = 10;
    public static final int MESSAGES_LIMIT = 100;

    // notification interval bounds and the least time between two requests, in minutes
    public static final int NOTIFICATION_INTERVAL_MIN = 15;
    public static final int NOTIFICATION_INTERVAL_MAX = 1440;
    public static final int NOTIFICATION_INTERVAL_FOR_REQUEST = 10;

    public static final int ALARM_REQUEST_CODE = 1001;
    public static final String ALARM_TAG = "anonimo:alarm";
}
