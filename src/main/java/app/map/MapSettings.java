/*
 * Caches the map type from the "map_type" preference, defaulting to normal; while the cache holds
 * 0, each call reads the preference again.
 */
package app.map;

import com.google.android.gms.maps.GoogleMap;

import app.core.AppContext;
import app.util2.AppUtils;

public class MapSettings {

    public static int mapType;

    public static int getMapType(){
        if (mapType == 0){
            mapType = AppUtils.getIntPref(AppContext.instance.context, "pref_app", "map_type", GoogleMap.MAP_TYPE_NORMAL);
        }
        return mapType;
    }
}
