/*
 * Holds the two string-resource arrays of the map tab's add menu; both end with add_member.
 */
package app.menu;

import com.brivanix.kuaibao.gp.R;

/**
 * The map tab's "add" menu: a type-one profile may also add a schedule.
 */
public class MenuItems {
    public static final Integer[] WITH_CALENDAR_ITEMS = {R.string.add_calendar_title, R.string.add_member};
    public static final Integer[] WITHOUT_CALENDAR_ITEMS = {R.string.add_member};
}
