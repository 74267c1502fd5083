package app.download.model;

/**
 * Mutable shared statics: an assignment anywhere is visible process-wide.
 */
public class DefaultValues
{
    public static String placeholderA = "";
    public static String placeholderB = "";
    public static String placeholderC = "";
}
