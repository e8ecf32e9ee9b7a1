/*
 * Opens the contexts held in SystemContext in a fixed order: system first, then components, then
 * user, each gated by its own flag. Only a failed system context stops the sequence and makes
 * openContext return false; component or user failures are logged as warnings and the method still
 * returns true. closeContext shuts the components down before closing the system context.
 */
package application.runtime;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BasisRuntime {

    private static Log log = LogFactory.getLog(BasisRuntime.class);

    public static boolean openContext(boolean initSystem,
            boolean initComponents, boolean initUser) {
        if (initSystem) {
            log.info("SystemContext is initializing...");
            if (!SystemContext.openSystemContext()) {
                log.error("SystemContext was not initialized.");
                return false;
            }
            log.info("SystemContext was initilaized.");
        }
        if (initComponents) {
            log.info("ComponentContext is initializing...");
            if (SystemContext.openComponentContext()) {
                log.info("ComponentContext was initilaized.");
                // Components are started only when their context opened; the true argument goes to
                // SystemContext.startComponents and its result is not checked.
                SystemContext.startComponents(true);
            } else {
                log.warn("ComponentContext was not initialized.");
            }
        }
        if (initUser) {
            log.info("UserContext is initializing...");
            if (SystemContext.openUserContext()) {
                log.info("UserContext was initilaized.");
            } else {
                log.warn("UserContext was not initialized.");
            }
        }
        return true;
    }

    public static void closeContext() {
        SystemContext.shutdownComponents();
        SystemContext.close();
    }

    protected void finalize() throws Throwable {
        closeContext();
        super.finalize();
    }
}
