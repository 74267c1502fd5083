/*
 * App usage statistics: a total, per-app entries with duration and ratio, and a list of long time
 * values.
 */
package app.model;

import java.util.List;

public class TopStatsResult {
    public long total;
    public List<AppUsage> top_stats;
    public List<Long> time_list;

    public static class AppUsage {
        public String package_name;
        public String name;
        public String icon;
        public long duration;
        public double ratio;
        public String atype;
    }
}
