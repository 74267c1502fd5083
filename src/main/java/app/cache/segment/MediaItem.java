/*
 * Holds one media entry's fields and builds its content Uri on demand; equality and hashing ignore
 * every field.
 */
package app.cache.segment;

import android.content.ContentUris;
import android.net.Uri;

import app.download.model.DownloadInfo;
import app.download.model.TransferManager;

public class MediaItem {

	public long mediaId;
	public String filePath;
	public int type;
	public int height;
	public long size;
	public long duration;
	public boolean valid;
	public DownloadInfo info;

	public Uri uri;

	/**
	 * A Uri assigned directly is returned as is; otherwise one is built from
	 * TransferManager.uploadUri plus mediaId and cached, so later changes to mediaId do not change
	 * it.
	 */
	public Uri getUri() {
		if (uri != null) {
			return uri;
		}

		uri =  ContentUris.withAppendedId(TransferManager.uploadUri, mediaId);

		return uri;
	}
	
	@Override
	public int hashCode() {
		// Always returns 31, which is consistent with equals treating all instances as equal, so a
		// hash set keeps at most one MediaItem.
		final int prime = 31;
		int result = 1;
		result = prime * result;
		return result;
	}

	// all MediaItem instances compare equal
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (MediaItem.class != obj.getClass())
			return false;
		return true;
	}
}
