package app.download.model;

/**
 * Mutable shared statics: an assignment anywhere is visible process-wide.
 */
public class DefaultValues
{
    public static String downloadAction = "";
    public static String uploadAction = "";
    public static String zeroInviteAction = "";
}
