/*
 * A site name with start and end kept as strings.
 */
package app.model;

public class SiteRange {
	public String site;
	public String start;
	public String end;
}
