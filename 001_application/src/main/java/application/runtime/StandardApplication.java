/*
 * Default application: initialization opens the system, component and user contexts, start returns
 * 0 at once, and both shutdown and finalization close the contexts.
 */
package application.runtime;

public class StandardApplication extends Application {

    protected  int onStart(String[] parameters)
    {
        // nothing to do here
        return 0;
    }
    
    protected  void onFinalize()
    {
        BasisRuntime.closeContext();
    }

    protected void onShutdown()
    {
        BasisRuntime.closeContext();
    }

    protected boolean onInitilaize() {
        return BasisRuntime.openContext(true, true, true);
    }

}
