/*
 * Listener told when the group named by tagName changes, with a Left or Right direction.
 */
package com.handmark.mpp;

public interface GroupChanged {
    public enum ChangeDirection {
        Left,
        Right
    }
    public void onGroupChanged(String tagName, ChangeDirection changeType);
}
