/*
 * Records a user's response to a notification: the kind of action, and for a button the action's
 * id and URL, as public fields.
 */
package com.lorredex.push;

/**
 * What the user did with a notification.
 */
public class ChabokNotificationAction {
    public enum ActionType {
        Opened,
        Dismissed,
        ActionTaken
    }

    public ActionType type;
    public String actionID;
    public String actionUrl;
}
