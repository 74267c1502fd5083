// Stand-in for the geocoding service that app.geo.Geocoder asks (an outside service that can't be had
// here), served by the stand-in backend under /geo/: it finds places in the small gazetteer it holds.
// GET geo/search?q=TEXT answers the places whose name or district holds TEXT, less a leading city name;
// GET geo/reverse?lat=..&lnt=.. answers the address of the nearest place: its name within PLACE_METERS,
// only its city and district within CITY_METERS, nothing farther. Answers are JSON lists of AddressInfo.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.model.AddressInfo;

public class GeocodingService implements HttpHandler {
    static final double PLACE_METERS = 1000;
    static final double CITY_METERS = 50000;

    /** name, district, city, province, country, latitude, longitude */
    final List<String[]> places = new ArrayList<>();

    public GeocodingService() {
        add("深圳湾公园", "南山区", "深圳市", "广东省", "中国", "22.5045", "113.9438");
        add("深圳北站", "龙华区", "深圳市", "广东省", "中国", "22.6093", "114.0290");
        add("华强北", "福田区", "深圳市", "广东省", "中国", "22.5445", "114.0855");
        add("北京大学", "海淀区", "北京市", "北京市", "中国", "39.9869", "116.3059");
        add("天安门广场", "东城区", "北京市", "北京市", "中国", "39.9055", "116.3976");
        add("Place Bellecour", "2e arrondissement", "Lyon", "Auvergne-Rhône-Alpes", "France", "45.7578", "4.8320");
        add("Rue de la République", "2e arrondissement", "Lyon", "Auvergne-Rhône-Alpes", "France", "45.7614", "4.8357");
        add("Parc de la Tête d'Or", "6e arrondissement", "Lyon", "Auvergne-Rhône-Alpes", "France", "45.7772", "4.8550");
    }

    public synchronized void add(String... place) {
        places.add(place);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = StandInBackend.query(ex.getRequestURI().getRawQuery());
        String path = ex.getRequestURI().getPath();
        List<AddressInfo> answer = new ArrayList<>();
        if (path.endsWith("/search") && q.containsKey("q")) {
            answer = search(q.get("q"));
        } else if (path.endsWith("/reverse") && q.containsKey("lat") && q.containsKey("lnt")) {
            AddressInfo a = reverse(Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lnt")));
            if (a != null) answer.add(a);
        }
        StandInBackend.send(ex, 200, "application/json", StandInBackend.gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    synchronized List<AddressInfo> search(String text) {
        List<AddressInfo> found = new ArrayList<>();
        for (String[] p : places) {
            String rest = text.trim().toLowerCase(Locale.ROOT);
            String city = p[2].toLowerCase(Locale.ROOT);
            if (rest.startsWith(city)) rest = rest.substring(city.length()).trim();
            if (!rest.isEmpty() && (p[0] + " " + p[1]).toLowerCase(Locale.ROOT).contains(rest)) {
                found.add(address(p, true));
            }
        }
        return found;
    }

    synchronized AddressInfo reverse(double lat, double lng) {
        String[] nearest = null;
        double best = CITY_METERS;
        for (String[] p : places) {
            double d = StandInBackend.meters(lat, lng, Double.parseDouble(p[5]), Double.parseDouble(p[6]));
            if (d <= best) {
                best = d;
                nearest = p;
            }
        }
        if (nearest == null) return null;
        AddressInfo a = address(nearest, best <= PLACE_METERS);
        a.latitude = lat;
        a.longitude = lng;
        return a;
    }

    static AddressInfo address(String[] p, boolean named) {
        AddressInfo a = new AddressInfo();
        a.site = named ? p[0] : null;
        a.district = p[1];
        a.city = p[2];
        a.province = p[3];
        a.country = p[4];
        a.latitude = Double.parseDouble(p[5]);
        a.longitude = Double.parseDouble(p[6]);
        return a;
    }
}
