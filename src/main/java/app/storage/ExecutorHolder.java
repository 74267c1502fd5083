package app.storage;

import android.os.Process;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public enum ExecutorHolder {
    INSTANCE;
    public volatile ThreadPoolExecutor executor = null;

    ExecutorHolder() {
    }

    /**
     * Builds one shared pool lazily, under the class lock. It keeps 4 core threads and allows
     * three per CPU, for example 12 on 4 cores. Extra idle threads exit after 30 seconds.
     * SynchronousQueue holds no tasks, so a task submitted while every thread is busy runs on the
     * thread that submits it (a burst of transfer progress reports does that).
     */
    public ThreadPoolExecutor getExecutor() {
        final int cpuCount = Runtime.getRuntime().availableProcessors();
        if (executor == null) {
            synchronized (ExecutorHolder.class) {
                if (executor == null) {
                    executor = new ThreadPoolExecutor(4, cpuCount * 3, 30L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), new ThreadFactory() {

                        @Override
                        public Thread newThread(Runnable r) {
                            return new Thread(r) {
                                @Override
                                public void run() {
                                    // Each worker drops to background priority before running its
                                    // task.
                                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                                    super.run();
                                }
                            };
                        }
                    }, new ThreadPoolExecutor.CallerRunsPolicy());


                }
            }
        }

        return executor;
    }
}
