/*
 * A serializable group of permissions to ask for together, with the layout, message and icon
 * resources PermissionFragment uses to present it.
 */
package app.permission;

import java.io.Serializable;

/**
 * 权限请求
 */
public class PermissionRequest implements Serializable {

	public String[] permissions;
	public int layoutRes;
	public int messageRes;
	public int iconRes;

	public PermissionRequest() {}

	public PermissionRequest(String[] permissions, int messageRes, int iconRes) {
		this.permissions = permissions;
		this.messageRes = messageRes;
		this.iconRes = iconRes;
	}
}
