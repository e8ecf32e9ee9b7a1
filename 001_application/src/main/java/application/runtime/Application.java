/*
 * Template for an application run: main calls the subclass's initialization hook and, if that
 * reports failure, calls shutdown and returns -1; otherwise it returns whatever the subclass's
 * start hook returns.
 */
package application.runtime;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class Application {
    private static Log log = LogFactory.getLog(Application.class);

    protected abstract void onShutdown();

    protected abstract void onFinalize();

    protected abstract boolean onInitilaize();

    protected abstract int onStart(String[] parameters);

    public void shutdown() {
        onShutdown();
    }

    protected void finalize() throws Throwable {
        onFinalize();
        super.finalize();
    }

    public int main(String[] parameters) {
        log.info("Main Application is invoked.");
        if (!onInitilaize()) {
            shutdown();
            return -1;
        }
        return onStart(parameters);
    }
}
