package app.zip.lib.progress;

/**
 * zip4j's ProgressMonitor with one end for every outcome of an operation.
 */
public class ProgressMonitor extends net.lingala.zip4j.progress.ProgressMonitor {

    /**
     * Ends the current operation, whether it succeeded or not: the monitor is ready for the next.
     */
    public void endProgress() {
        reset();
    }
}
