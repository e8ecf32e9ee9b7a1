package application.util.monitor;

/**
 * This interface defines the class can detect the change of any object.
 * 
 * 
 */
public interface ChangeMonitor {


    /**
     * Change types are separate bits, so one event can combine several of them with bitwise OR.
     */
    public final static int CM_CREATED = 1;
    public final static int CM_MODIFIED = 2;
    public final static int CM_DELETED = 4;
    public final static int CM_MOVED = 8;
    public final static int CM_SELECTED = 16;
    public final static int CM_UNSELECTED = 32;

    public void addChangeMonitorListener(ChangeMonitorListener listener) ;
    public void fireChanged(int changeType, Object source);
}
