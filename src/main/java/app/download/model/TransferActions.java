/*
 * Holds the broadcast action names for downloads, uploads and zero invites as public static
 * strings.
 */
package app.download.model;

/**
 * The transfer broadcast actions, set by TransferManager.init. Mutable shared statics: an
 * assignment anywhere is visible process-wide.
 */
public class TransferActions
{
    public static String downloadAction = "";
    public static String uploadAction = "";
    public static String zeroInviteAction = "";
}
