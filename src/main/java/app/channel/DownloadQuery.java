/*
 * Builds a content-resolver query over downloads from optional filters and runs it. query turns
 * status, network, device and cloud filters into parenthesized clauses joined by AND, and orders
 * by create time. Status and network filters are bit masks, each bit standing for a set of stored
 * codes. A null or -1 mask adds no clause. The setters return this so that calls can be chained
 * before query.
 */
package app.channel;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import common.text.TextHelper;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class DownloadQuery {
    /**
     * Status group bits; a null or -1 value means no status filter, and the field is ignored when
     * exactStatus is true.
     */
    public Integer statusMask = null;
    /**
     * Compared for equality only when exactStatus is set.
     */
    public int statusValue;
    public String orderColumn = "createtime";
    /**
     * 1 orders ascending; query treats any other value as descending.
     */
    public int orderDirection = 2;
    public String deviceId = null;
    /**
     * Network bits: 1, 2 and 4 select net values 0, 1 and 2.
     */
    public Integer networkMask = null;
    public List<Integer> cloudIds;
    /**
     * When true, the single statusValue clause replaces the statusMask filter.
     */
    public boolean exactStatus = false;

    /**
     * Plain concatenation, e.g. ("=", 2) gives "net=2"; values are inlined, not bound as
     * arguments.
     */
    public final String networkCondition(String operator, int value) {
        return "net" + operator + value;
    }

    public final String statusCondition(String operator, int value) {
        return "status" + operator + value;
    }

    /**
     * Adds an order to the result set.
     *
     * @param column the column to order by, only 1 (create time) is supported
     * @param direction either 1 (ascending) or 2 (descending)
     */
    public DownloadQuery setOrder(int column, int direction) {
        // The direction is validated before the column, so a bad direction is reported first.
        if (direction != 1 && direction != 2) {
            throw new IllegalArgumentException(TextHelper.concat("Invalid direction: ", direction));
        }

        if (column == 1) {
            orderColumn = "createtime";
        } else {
            throw new IllegalArgumentException(TextHelper.concat("Cannot order by ", column));
        }
        orderDirection = direction;
        return this;
    }

    /**
     * No delimiter goes before the first token; an empty iterable gives "".
     */
    public final String join(String delimiter, Iterable<String> tokens) {
        StringBuilder sb = new StringBuilder();
        boolean firstTime = true;
        for (String token : tokens) {
            if (firstTime) {
                firstTime = false;
            } else {
                sb.append(delimiter);
            }
            sb.append(token);
        }
        return sb.toString();
    }

    /**
     * Clauses are collected in a fixed order and joined with AND. For example, statusMask 2|4,
     * networkMask 1 and a deviceId give "(status=9 OR status=7) AND (net=0) AND device=?" ordered
     * by "createtime DESC". With no filters, the selection is an empty string.
     */
    public Cursor query(ContentResolver resolver, String[] projection, Uri uri) {
        List<String> selectionParts = new ArrayList<String>();
        if (exactStatus) {
            selectionParts.add(TextHelper.newBuilder("(").append(statusCondition("=", statusValue)).append(")").toString());
        } else if (statusMask != null && statusMask != -1) {
            List<String> parts = new ArrayList<>();
            // Bit 1 covers four status codes at once; bit 0x10 covers the range 1 through 6.
            if ((statusMask & 1) != 0) {
                parts.add(statusCondition("=", 8));
                parts.add(statusCondition("=", 10));
                parts.add(statusCondition("=", 11));
                parts.add(statusCondition("=", 12));
            }
            if ((statusMask & 2) != 0) {
                parts.add(statusCondition("=", 9));
            }
            if ((statusMask & 4) != 0) {
                parts.add(statusCondition("=", 7));
            }
            if ((statusMask & 8) != 0) {
                parts.add(statusCondition("=", 0));
            }
            if ((statusMask & 0x10) != 0) {
                parts.add(TextHelper.newBuilder("(")
                        .append(statusCondition(">=", 1))
                        .append(" AND ")
                        .append(statusCondition("<=", 6)).append(")").toString());
            }
            if ((statusMask & 0x20) != 0) {
                parts.add(statusCondition("=", 21));
            }
            selectionParts.add(TextHelper.newBuilder("(").append(join(" OR ", parts)).append(")").toString());
        }

        if (networkMask != null && networkMask != -1) {
            List<String> parts = new ArrayList<>();
            if ((networkMask & 1) != 0) {
                parts.add(networkCondition("=", 0));
            }
            if ((networkMask & 2) != 0) {
                parts.add(networkCondition("=", 1));
            }
            if ((networkMask & 4) != 0) {
                parts.add(networkCondition("=", 2));
            }
            selectionParts.add(TextHelper.newBuilder("(").append(join(" OR ", parts)).append(")").toString());
        }

        String[] selectionArgs = null;
        // The device id is the only value bound through a placeholder, so selectionArgs has at
        // most one element.
        if (deviceId != null) {
            selectionParts.add("device=?");
            selectionArgs = new String[] {deviceId};
        }

        // Cloud ids are inlined as literals and ORed together, e.g. ids 3 and 5 give "(cloud=3 OR
        // cloud=5)".
        if (cloudIds != null && cloudIds.size() > 0) {
            List<String> clouds = new ArrayList<>();
            for (Integer cloudId : cloudIds) {
                clouds.add("cloud=" + cloudId);
            }
            selectionParts.add(TextHelper.newBuilder("(").append(join(" OR ", clouds)).append(")").toString());
        }

        String selection = join(" AND ", selectionParts);
        String orderDirection = (this.orderDirection == 1 ? "ASC" : "DESC");
        String orderBy = orderColumn + " " + orderDirection;
        return resolver.query(uri, projection,
                selection, selectionArgs, orderBy);
    }

    /**
     * Adds a filter to match all downloads that belongs to the cloud
     * accounts.
     *
     * @param cloudId cloud account id
     * @return this object
     */
    public DownloadQuery addCloudId(int cloudId) {
        // The list is created lazily, and the contains check skips duplicate ids.
        if (cloudIds == null) {
            cloudIds = new LinkedList<>();
        }

        if (!cloudIds.contains(cloudId)) {
            cloudIds.add(cloudId);
        }
        return this;
    }

}
