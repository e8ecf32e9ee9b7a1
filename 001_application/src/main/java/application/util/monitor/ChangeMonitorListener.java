package application.util.monitor;

/**
 * This interface defines the callback notified by a ChangeMonitor.
 *
 */
public interface ChangeMonitorListener
{
    /**
     * changeType may carry several CM_ bits at once, so test each with a mask.
     */
    public void onChanged(int changeType, Object source);
}
