/*
 * Lifecycle contract for component beans; the loader calls start and stop and checks isAutoStart.
 */
package application.runtime;

public interface ServiceComponent {
    void start() throws ServiceComponentException;

    void stop() throws ServiceComponentException;

    void refresh() throws ServiceComponentException;

    public void setAutoStart(boolean autoStart);

    public boolean isAutoStart();

}
