/*
 * Walks a list of PermissionRequest entries in order, asking for each group that is not yet fully
 * granted and counting the groups that end up granted. show attaches the fragment, and
 * onActivityCreated reads the list and the what code from its arguments before starting
 * requestNextPermission. That method skips granted groups and stops at the first one with a
 * missing permission, either showing a ConfirmDialog or calling requestPermissions. Each later
 * path advances index and calls requestNextPermission again: a permission result, a return from a
 * settings screen through onResume, or a failed settings launch. Past the last entry it calls
 * dispatchEvent(500, what, allGranted) and removes itself.
 */
package app.permission;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.base.BaseFragment;
import app.dialog.ConfirmDialog;
import app.core.Logger;

import app.util.AppHelper;
import app.util2.AppUtils;

import com.brivanix.kuaibao.gp.R;

import java.io.Serializable;
import java.util.List;

public class PermissionFragment extends BaseFragment {

	private static final String TAG = "PermissionFragment";

	/**
	 * Guards dismiss so the remove transaction is committed at most once. show sets it back to
	 * false after attaching.
	 */
	public boolean dismissed;
	/**
	 * Comes from the "data" argument, and its order is the order in which requests are asked.
	 */
	public List<PermissionRequest> permissionRequests;
	/**
	 * Set here only on the direct requestPermissions path. Both onRequestPermissionsResult and
	 * onResume read it.
	 */
	public PermissionRequest currentRequest;
	/**
	 * Passed back unchanged as the second dispatchEvent argument.
	 */
	public int what;
	/**
	 * Position of the request being handled. It moves past every request, whether that request was
	 * granted, denied or skipped.
	 */
	public int index;
	/**
	 * True once a settings screen was launched, so the next onResume re-checks currentRequest and
	 * moves on.
	 */
	public boolean settingsOpened;
	/**
	 * Count of requests whose permissions were all granted. It is compared with the list size at
	 * the end.
	 */
	public int grantedCount;

	/**
	 * commitNow attaches the fragment synchronously before returning. If the transaction throws,
	 * the failure is only logged and no event is ever dispatched.
	 */
	public static void show(FragmentManager fm, List<PermissionRequest> data, int what) {
		Bundle args = new Bundle();
		// The runtime list class must be Serializable, because this cast runs before the try
		// block.
		args.putSerializable("data", (Serializable) data);
		args.putInt("what", what);
		PermissionFragment fragment = new PermissionFragment();
		fragment.setArguments(args);
		try {
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(fragment, "perm");
			ft.commitNow();
			fragment.dismissed = false;
		} catch (Exception e) {
			Logger.error(TAG, "showNow", e);
		}
	}

	/**
	 * Uses an asynchronous commit, so the fragment may still be attached briefly after this
	 * returns.
	 */
	public void dismiss() {
		if(!dismissed) {
			try {
				FragmentManager fm = getParentFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				ft.remove(this);
				ft.commit();
				dismissed = true;
			} catch (Exception e) {
				Logger.error(TAG, "dismiss", e);
			}
		}
	}

	/**
	 * A request counts as granted only when every entry in its permissions array is granted, so an
	 * empty array counts as granted. Example: with three requests where the first is granted and
	 * the second is missing one permission, grantedCount becomes 1 and the method returns with
	 * index at 1 to wait for the user.
	 */
	public void requestNextPermission() {
		// Cleared so that onResume does nothing unless a new settings launch follows.
		settingsOpened = false;
		FragmentActivity activity = getActivity();
		for(; index < permissionRequests.size(); ++index) {
			PermissionRequest request = permissionRequests.get(index);
			boolean granted = true;
			for(String permission : request.permissions) {
				if(ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
					granted = false;
					break;
				}
			}
			if(!granted) {
				// A request that sets its own layout gets a dialog with that layout. The dialog
				// listener receives this fragment and the request.
				if(request.layoutRes != 0) {
					ConfirmDialog dialog = new ConfirmDialog(activity);
					dialog.layoutRes = request.layoutRes;
					dialog.backgroundColor = 0xB3000000;
					dialog.listener = new PermissionRequestListener(this, request);
					dialog.show();
				} else if(request.iconRes != 0) {
					ConfirmDialog dialog = new ConfirmDialog(activity);
					dialog.layoutRes = R.layout.dialog_note3;
					dialog.titleRes = request.messageRes;
					dialog.positiveTextRes = R.string.comm_auth;
					dialog.listener = new PermissionRequestListener(this, request);
					dialog.show();
					// iconRes is a drawable, shown in the message area under the title.
					((TextView) dialog.dialog.findViewById(R.id.content)).setCompoundDrawablesWithIntrinsicBounds(0, request.iconRes, 0, 0);
				} else {
					// With neither layoutRes nor iconRes set, the system prompt is shown directly.
					// Its result arrives in onRequestPermissionsResult with code 1000.
					currentRequest = request;
					requestPermissions(request.permissions, 1000);
				}
				// Stops here and waits, because the dialog, the system result or onResume resumes
				// the walk.
				return;
			}
			grantedCount++;
		}
		// Example: three requests with two fully granted sends false, and all three granted sends
		// true.
		dispatchEvent(500, what, grantedCount == permissionRequests.size());
		dismiss();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle args = getArguments();
		if(args != null) {
			try {
				// If the cast fails, the error is logged, the list stays null and the fragment
				// dismisses below.
				permissionRequests = (List<PermissionRequest>) args.getSerializable("data");
			} catch (Exception e) {
				Logger.error(TAG, "onActivityCreated", e);
			}
			what = args.getInt("what");
		}
		// A missing or empty list removes the fragment without dispatching any event.
		if(permissionRequests == null || permissionRequests.size() == 0) {
			dismiss();
		} else {
			// Counters are reset before the first walk starts.
			index = 0;
			grantedCount = 0;
			requestNextPermission();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if(requestCode == 1000) {
			// With no currentRequest or no permissions, nothing is counted and the walk just
			// advances.
			if(currentRequest != null && permissions.length > 0) {
				int i = 0;
				// Stops at the first denied permission. If grantResults is empty the loop never
				// runs, i equals its length of 0 and the request is counted.
				for(; i<grantResults.length; i++) {
					if(grantResults[i] != PackageManager.PERMISSION_GRANTED) {
						// When the system would not show a rationale for the denied permission,
						// the user is sent to a settings screen instead of the walk advancing.
						if(!shouldShowRequestPermissionRationale(permissions[i])) {
							Context context = getContext();
							// AppHelper.permissionSettingsIntent caches the chosen settings intent, so the manufacturer
							// lookup runs only while it is null.
							if(AppHelper.permissionSettingsIntent == null) {
								// Vendor-specific permission screens, falling back to the generic settings intent
								Intent intent = null;
								// For each manufacturer the first candidate for which AppUtils.canHandleIntent
								// returns true is kept. If none matches, intent stays null and
								// AppHelper.getAppDetailsIntent is used.
								switch (Build.MANUFACTURER.toLowerCase()) {
									case "huawei":
										// setClassName changes only the component of this same
										// Intent, so the extra put here is kept for each candidate
										// tried below.
										intent = new Intent().putExtra("packageName", context.getPackageName());
										if(AppUtils.canHandleIntent(intent.setClassName("com.huawei.systemmanager", "com.huawei.permissionmanager.ui.SingleAppActivity"), context)) {
										} else if(AppUtils.canHandleIntent(intent.setClassName("com.android.packageinstaller", "com.android.packageinstaller.permission.ui.ManagePermissionsActivity"), context)) {
										} else {
											intent = AppUtils.canHandleIntent(intent.setClassName("com.huawei.systemmanager", "com.huawei.permissionmanager.ui.MainActivity"), context)
												? intent : null;
										}
										break;
									case "xiaomi":
										intent = new Intent("miui.intent.action.APP_PERM_EDITOR").putExtra("extra_pkgname", context.getPackageName());
										if(AppUtils.canHandleIntent(intent, context)) {
										} else if(AppUtils.canHandleIntent(intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity"), context)) {
										} else {
											intent = AppUtils.canHandleIntent(intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity"), context)
												? intent : null;
										}
										break;
									case "vivo":
										String pkg = context.getPackageName();
										intent = new Intent().putExtra("packageName", pkg).putExtra("packagename", pkg);
										if(AppUtils.canHandleIntent(intent.setClassName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.SoftPermissionDetailActivity"), context)) {
										} else if(AppUtils.canHandleIntent(intent.setClassName("com.iqoo.secure", "com.iqoo.secure.safeguard.SoftPermissionDetailActivity"), context)) {
										} else if(AppUtils.canHandleIntent(intent.setClassName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.PurviewTabActivity"), context)) {
										} else {
											intent = AppUtils.canHandleIntent(intent.setClassName("com.iqoo.secure", "com.iqoo.secure.safeguard.SoftPermissionDetailActivity"), context)
												? intent : null;
										}
										break;
									case "oppo":
										intent = new Intent().putExtra("packageName", context.getPackageName());
										if(AppUtils.canHandleIntent(intent.setClassName("com.coloros.safecenter", "com.coloros.safecenter.permission.PermissionManagerActivity"), context)) {
										} else if(AppUtils.canHandleIntent(intent.setClassName("com.color.safecenter", "com.color.safecenter.permission.PermissionManagerActivity"), context)) {
										} else if(AppUtils.canHandleIntent(intent.setClassName("com.coloros.securitypermission", "com.coloros.securitypermission.permission.PermissionGroupsActivity"), context)) {
										} else if(AppUtils.canHandleIntent(intent.setClassName("com.coloros.securitypermission", "com.coloros.securitypermission.permission.PermissionManagerActivity"), context)) {
										} else {
											intent = AppUtils.canHandleIntent(intent.setClassName("com.oppo.safe", "com.oppo.safe.permission.PermissionAppListActivity"), context)
												? intent : null;
										}
										break;
									case "lg":
										intent = new Intent().putExtra("packageName", context.getPackageName());
										intent = AppUtils.canHandleIntent(intent.setClassName("com.android.settings", "com.android.settings.Settings$AccessLockSummaryActivity"), context)
											? intent : null;
										break;
									case "letv":
										intent = new Intent().putExtra("packageName", context.getPackageName());
										intent = AppUtils.canHandleIntent(intent.setClassName("com.letv.android.letvsafe", "com.letv.android.letvsafe.PermissionAndApps"), context)
											? intent : null;
										break;
									case "sony":
										intent = new Intent().putExtra("packageName", context.getPackageName());
										intent = AppUtils.canHandleIntent(intent.setClassName("com.sonymobile.cta", "com.sonymobile.cta.SomcCTAMainActivity"), context)
											? intent : null;
										break;
									case "smartisan":
										intent = new Intent().putExtra("packageName", context.getPackageName());
										intent = AppUtils.canHandleIntent(intent.setClassName("com.smartisanos.security", "com.smartisanos.security.MainActivity"), context)
											? intent : null;
										break;
									case "meizu":
										intent = new Intent("com.meizu.safe.security.SHOW_APPSEC");
										intent.putExtra("packageName", context.getPackageName());
										intent = AppUtils.canHandleIntent(intent.setClassName("com.meizu.safe", "com.meizu.safe.security.AppSecActivity"), context)
											? intent : null;
										break;
								}
								if(intent == null) {
									intent = AppHelper.getAppDetailsIntent(context);
								}
								// The cached intent is static in AppHelper, so later fragments
								// skip the lookup. setFlags replaces any flags already on it.
								AppHelper.permissionSettingsIntent = intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							}
							Intent intent = new Intent(AppHelper.permissionSettingsIntent);
							try {
								startActivity(intent);
								// The index is not advanced here. onResume does that after the
								// user returns and re-checks the grant.
								settingsOpened = true;
							} catch (Exception e) {
								if (Logger.isEnabled()) {
									Logger.warn(TAG, "showPermissionSettings", e);
								}
								// When the failed launch already used the app-details settings
								// action, there is no further fallback and the request is skipped
								// uncounted.
								if ("android.settings.APPLICATION_DETAILS_SETTINGS".equals(intent.getAction())) {
									index++;
									requestNextPermission();
								} else {
									// Replaces the cache with the AppHelper.getAppDetailsIntent intent and retries once. A
									// second failure skips the request uncounted.
									intent = AppHelper.permissionSettingsIntent = AppHelper.getAppDetailsIntent(getContext());
									try {
										startActivity(intent);
										settingsOpened = true;
									} catch (Exception e2) {
										if(Logger.isEnabled()) {
											Logger.warn(TAG, "system settings", e);
										}
										index++;
										requestNextPermission();
									}
								}
							}
							// Returns without advancing, since a launched settings screen hands
							// control to onResume and a failed one has already moved the walk on.
							return;
						}
						// A denial that can still show a rationale ends the scan with i below the
						// length, so the request is not counted.
						break;
					}
				}
				// Reached only when every result was granted, or when grantResults was empty.
				if(i == grantResults.length) {
					grantedCount++;
				}
			}
			// Advances whether the request was granted or denied.
			index++;
			requestNextPermission();
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if(settingsOpened) {
			settingsOpened = false;
			if(currentRequest != null) {
				FragmentActivity activity = getActivity();
				int granted = 0;
				for (String permission : currentRequest.permissions) {
					if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
						granted++;
					}
				}
				// Example: if a request holds two permissions and the user enabled only one,
				// granted is 1, so it is not counted but the walk still advances.
				if (granted == currentRequest.permissions.length) {
					grantedCount++;
				}
			}
			index++;
			requestNextPermission();
		}
	}
}
