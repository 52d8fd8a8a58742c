/*
 * Alarm manager for a controller's history, always named Alarm history; it passes the controller
 * id and count on to AlarmManagerInfo and differs only by answering true from isHistory.
 */
package eu.ixmero.info.deviceinfo;

/**
 * Info about the alarm history of one controller. Its entries report isHistory.
 */
public class AlarmHistoryManagerInfo extends AlarmManagerInfo {

    private static final long serialVersionUID = -532416278274877593L;

    public AlarmHistoryManagerInfo(String controllerId, int count) {
        super("Alarm history", controllerId, count);
    }

    @Override
    protected boolean isHistory() {
        return true;
    }
}
