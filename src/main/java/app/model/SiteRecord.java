/*
 * Serializable saved-site record with coordinates, radius and alias; areatype starts at 0.
 */
package app.model;

import java.io.Serializable;

public class SiteRecord implements Serializable {
    public String careid;
    public Double[] coordinates;
    public String site;
    public int areatype = 0;
    public int radius;
    public String alias;
    public long id;
    public int p;
}
