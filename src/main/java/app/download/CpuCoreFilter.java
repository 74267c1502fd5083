/*
 * Selects directory entries named cpu followed by digits, such as cpu0 or cpu12 but not cpufreq,
 * so the accepted entries count the cores.
 */
package app.download;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

/**
 * Accepts the cpu0, cpu1, ... entries of /sys/devices/system/cpu/, one per core.
 */
public class CpuCoreFilter implements FileFilter {
    public final DmDownloadManager manager;

    public CpuCoreFilter(DmDownloadManager manager) {
        this.manager = manager;
    }

    @Override
    public boolean accept(File file) {
        return Pattern.matches("cpu[0-9]+", file.getName());
    }
}
