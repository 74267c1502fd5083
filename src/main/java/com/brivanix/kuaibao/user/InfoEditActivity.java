/*
 * Edits the current user's profile: first and last name, birthday, avatar, plus logout. onCreate
 * fills the fields from the cached profile in ContactRepository. The save button takes one of two
 * paths: if a cropped avatar is pending, it uploads only that file; otherwise it checks the names
 * and sends the whole profile through saveProfile. Avatar picking runs through AvatarHelper in
 * activity results: gallery (1) and camera (2) images go on to crop, and the crop result (3) is
 * previewed and sets avatarChanged. The birthday picker writes the birthday string that save later
 * copies into the profile.
 */
package com.brivanix.kuaibao.user;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brivanix.kuaibao.gp.R;

import app.base.BaseActivity;
import app.base.TaskQueue;
import app.model.UserProfile;
import app.image.AvatarImageLoader;
import app.memo.ActivityDialogListener;
import app.memo.AvatarHelper;
import app.memo.ImagePickListener;
import app.core.main.avatar.UploadObserver;
import app.core.main.upload.AvatarResultStep;
import app.core.main.upload.AvatarSource;
import app.core.main.upload.AvatarUploadStep;
import app.net.ApiClient;
import app.net.AuthObserver;
import app.dialog.ConfirmDialog;
import app.util.AppHelper;
import app.util2.AppUtils;
import app.core.main.media.bitmap.BitmapHelper;
import app.media.cache.ContactRepository;
import app.core.kit.calendar.picker.DateTimePicker;
import app.core.kit.calendar.picker.config.DateTimePickerConfig;
import app.core.kit.calendar.picker.data.PickerMode;
import app.core.kit.calendar.picker.data.TimeKey;
import app.core.kit.calendar.picker.listener.OnTimeSelectListener;
import app.event.BusEvent;
import app.event.EventBus;
import app.core.Logger;
import app.media.PickOptions;
import app.menu.ItemMenu;
import common.text.TextHelper;

import io.reactivex.Observable;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.joda.time.LocalDate;

public class InfoEditActivity extends BaseActivity implements View.OnClickListener, OnTimeSelectListener {

    public EditText firstNameEt;
    public EditText lastNameEt;
    public TextView birthdayView;
    /**
     * Visible only for a VIP profile; for others it stays INVISIBLE, so it still takes up layout
     * space.
     */
    public View badgeView;

    public AvatarHelper avatarManager;

    public DateTimePicker datePicker;
    public String birthday;
    public ImageView avatarPreview;
    /**
     * Set when a crop result is previewed, and read by the save button to choose the upload path.
     * saveProfile resets it after a successful update.
     */
    public boolean avatarChanged;

    public UserProfile user;
    /**
     * Key 0 holds the observer of the profile update, and onDestroy clears the queue.
     */
    public final TaskQueue requests = new TaskQueue(1);

    /**
     * Returns true only when both names are empty. One filled name is enough, so ("", "Smith")
     * gives false.
     */
    public final boolean isProfileEmpty(String firstName, String secondName) {
        boolean first = TextUtils.isEmpty(firstName);
        boolean second = TextUtils.isEmpty(secondName);
        Logger.debug("InfoEdit", "" + first + second);
        return first && second;
    }

    /**
     * Sends the whole edited profile. A non-null reply is marked changed and stored through
     * AppHelper. It is then cached by uid in ContactRepository and announced as bus event 302
     * before the screen finishes. A null reply only shows a failure toast and keeps the screen
     * open. The waiting dialog is dismissed in both cases, and key 0 is cancelled first.
     */
    public final void saveProfile(final Dialog dialog) {
        Logger.debug("InfoEdit", "update profile");
        Observable update = ApiClient.applySchedulers(ApiClient.service.updateProfile(user));
        AuthObserver observer = new AuthObserver() {
            @Override
            public void onResult(int type, Object value) {
                UserProfile raw = (UserProfile) value;
                InfoEditActivity.this.requests.cancel(0);
                if (raw != null) {
                    raw.changed = true;
                    AppHelper.updateProfile(raw);
                    ContactRepository.profiles.put(raw.uid, raw);
                    BusEvent busEvent = new BusEvent(302, raw);
                    EventBus.instance.post(busEvent);
                    InfoEditActivity.this.finish();
                    InfoEditActivity.this.avatarChanged = false;
                } else {
                    AppUtils.showShortToast(R.string.update_profile_fail);
                }
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        };
        update.subscribe(observer);
        requests.put(0, observer);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.right_text_view) {

            // The waiting dialog opens before either path runs. The avatar path passes it to
            // ActivityDialogListener, and the name path dismisses it itself on failure.
            ConfirmDialog cd = new ConfirmDialog(this);
            cd.layoutRes = R.layout.dialog_waiting;
            cd.setMessage(R.string.saving_avatar);
            final Dialog dialog = cd.show();
            if (avatarChanged) {
                AvatarHelper helper = avatarManager;
                ActivityDialogListener listener = new ActivityDialogListener(this, dialog);
                File cropFile = helper.cropFile;
                // The upload runs only if a cropped file exists on disk.
                if (cropFile != null && cropFile.exists()) {
                    File file = helper.cropFile;
                    // The same one-element array goes to both steps, so a value the upload step
                    // stores there can be read by the result step.
                    String[] uploaded = new String[1];
                    AvatarSource source = new AvatarSource(file);
                    Observable upload = ApiClient.applySchedulers(Observable.create(source)
                            .flatMap(new AvatarUploadStep(uploaded, file))
                            .flatMap(new AvatarResultStep(file, uploaded)));
                    UploadObserver observer = new UploadObserver(helper, listener);
                    upload.subscribe(observer);
                    helper.uploadObserver = observer;
                }
            } else {
                // The trimmed names are used only for the empty check. The raw text is what gets
                // saved, so "  Ann " keeps its spaces.
                String firstName = TextHelper.trimmedText(firstNameEt);
                String secondName = lastNameEt.getText().toString().trim();
                if (isProfileEmpty(firstName, secondName)) {
                    AppUtils.showErrorToast(R.string.profile_name_tip);
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                } else {
                    user.firstName = firstNameEt.getText().toString();
                    user.lastName = lastNameEt.getText().toString();
                    // The birthday may still be the value loaded in onCreate if the picker was
                    // never used.
                    user.birthday = birthday;
                    saveProfile(dialog);
                }
            }

        } else if (id == R.id.left_image_view) {
            onBackPressed();
        } else if (id == R.id.avatar_edit) {
            AvatarHelper helper = avatarManager;
            ItemMenu.show(helper.activity, PickOptions.options, new ImagePickListener(helper));
        } else if (id == R.id.birthday_tv) {
            // Starts from today when no birthday is set or the stored string fails to parse.
            LocalDate date = LocalDate.now();
            try {
                if (!TextUtils.isEmpty(birthday)) {
                    date = LocalDate.parse(birthday);
                }
            } catch (Exception ignore) {
            }
            long dateFrom = AppHelper.nextHourMillis(date);

            // The picker is built only once, so its range and preselected date are fixed by the
            // first open; a birthday picked later does not move them.
            if (datePicker == null) {
                DateTimePickerConfig config = new DateTimePickerConfig();
                config.listener = this;
                config.cancelText = getString(R.string.comm_cancel);
                config.confirmText = getString(R.string.common_sure);
                config.title = getString(R.string.select_time);
                config.monthUnit = getString(R.string.month);
                config.dayUnit = getString(R.string.day);
                config.yearUnit = getString(R.string.year);
                // Selectable range: 70 * 365 days back up to 365 days ahead
                config.minTime = new TimeKey(dateFrom - 2207520000000L);
                config.maxTime = new TimeKey(31536000000L + dateFrom);
                config.selectedTime = new TimeKey(dateFrom);
                config.dividerColor = getResources().getColor(R.color.divider);
                config.mode = PickerMode.YEAR_MONTH_DAY;
                config.hintColor = getResources().getColor(R.color.textHint);
                config.textColor = getResources().getColor(R.color.textMajor);
                config.textSize = 14;
                DateTimePicker picker = new DateTimePicker();
                picker.config = config;
                datePicker = picker;
            }
            datePicker.show(getSupportFragmentManager(), "setBirthday");

        } else if (id == R.id.logout) {
            // Logs out, posts bus event 13 and closes this screen.
            AppHelper.logout();
            BusEvent busEvent = new BusEvent(13);
            EventBus.instance.post(busEvent);
            finish();
        }
    }

    @Override
    public void handleEvent(int which, int arg, Object value) {
        if (which == 500) {
            if (arg == 4006) {
                // Event 500 with arg 4006 and a true Boolean is a second route to the same
                // permission handling as onRequestPermissionsResult.
                if (value instanceof Boolean && (Boolean) value) {
                    avatarManager.onStoragePermissionGranted();
                }
            }
        }
    }

    @Override
    public void onTimeSelected(DateTimePicker view, long millis) {
        // This string is shown as-is, and LocalDate.parse reads it on the next picker open.
        birthday = AppUtils.formatDateTime(millis, true);
        birthdayView.setText(birthday);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_layout);
        avatarManager = new AvatarHelper(this);
        findViewById(R.id.left_image_view).setOnClickListener(this);
        findViewById(R.id.logout).setOnClickListener(this);
        TextView saveView = findViewById(R.id.right_text_view);
        saveView.setText(R.string.comm_finish);
        saveView.setOnClickListener(this);
        TextView titleView = findViewById(R.id.center_text_view);
        titleView.setText(R.string.profile_title);
        findViewById(R.id.avatar_edit).setOnClickListener(this);
        avatarPreview = findViewById(R.id.preference_avatar_preview);
        birthdayView = findViewById(R.id.birthday_tv);
        firstNameEt = findViewById(R.id.first_name_et);
        lastNameEt = findViewById(R.id.second_name_et);
        // Each watcher uses the same limit as its LengthFilter: 8 for the first name and 12 for
        // the last name.
        firstNameEt.addTextChangedListener(new LengthLimitWatcher(8));
        firstNameEt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
        lastNameEt.addTextChangedListener(new LengthLimitWatcher(12));
        lastNameEt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});
        birthdayView.setOnClickListener(this);

        // The profile is read from the cache by the current uid and used with no null check.
        user = ContactRepository.getProfile(UserProfile.currentUid);
        // The watchers are already attached, so these setText calls count as their first change.
        firstNameEt.setText(user.firstName);
        lastNameEt.setText(user.lastName);
        birthday = user.birthday;
        birthdayView.setText(birthday);

        AvatarImageLoader.loadAvatar(avatarPreview, user);

        badgeView = findViewById(R.id.badge);
        badgeView.setVisibility(user.isVip() ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        requests.clear();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes are handled separately: 1 is a gallery pick sent to crop, 3 is the crop
        // result, and 2 is a camera shot sent to crop.
        if (requestCode == 1 && data != null) {
            if (resultCode == Activity.RESULT_OK) {
                avatarManager.startCrop(data.getData());
            }
        }
        if (requestCode == 3 && data != null) {
            if (resultCode == Activity.RESULT_OK) {
                if (avatarManager.cropFile != null && avatarManager.cropFile.exists()) {
                    Bitmap bitmap = null;
                    FileInputStream fis = null;
                    try {
                        fis = new FileInputStream(avatarManager.cropFile);
                        FileDescriptor fd = fis.getFD();
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = 1;
                        // The first decode reads only the image size, without allocating pixels.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFileDescriptor(fd, null, options);

                        // The full decode is skipped if the bounds pass was cancelled or could not
                        // read a width or height.
                        if (!(options.mCancel || options.outWidth == -1 || options.outHeight == -1)) {
                            // The sample size is chosen for a 300 by 300 target, to keep the
                            // preview small.
                            options.inSampleSize = BitmapHelper.calculateInSampleSize(options, 300, 300);
                            options.inJustDecodeBounds = false;
                            options.inDither = false;
                            // RGB_565 uses 2 bytes per pixel, half of ARGB_8888, and has no alpha.
                            options.inPreferredConfig = Bitmap.Config.RGB_565;
                            bitmap = BitmapFactory.decodeFileDescriptor(fd, null, options);
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (fis != null) {
                            try {
                                fis.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                    if (bitmap != null) {
                        avatarPreview.setImageBitmap(bitmap);
                    } else {
                        avatarPreview.setImageURI(AppUtils.getFileUri(avatarManager.cropFile));
                    }
                    // Set even on the URI fallback, so the next save uploads the cropped file.
                    avatarChanged = true;
                }
            }
        }

        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            if (avatarManager.cameraFile != null && avatarManager.cameraFile.exists()) {
                Uri uri = AppUtils.getFileUri(avatarManager.cameraFile);
                avatarManager.startCrop(uri);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 4006 is the same value checked in handleEvent.
        if (requestCode == 4006) {
            // Only the first permission result is checked.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                avatarManager.onStoragePermissionGranted();
            }
        }
    }

    /**
     * Shows a toast when the text reaches its limit. The filter stops it going past, so the length
     * can be at most the limit. The first change, the profile text loaded in onCreate, never shows
     * a toast. For example, with a limit of 8, a loaded 8-letter name stays silent, and a later
     * edit that brings it to 8 letters shows the toast.
     */
    public class LengthLimitWatcher implements TextWatcher {
        public int changeCount = 0;
        public int maxLength;

        public LengthLimitWatcher(int maxLength) {
            this.maxLength = maxLength;
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            int length = s.length();
            if (length >= maxLength && changeCount > 0) {
                AppUtils.showToast(getString(R.string.no_more_than_max, maxLength), Toast.LENGTH_SHORT);
            }
            ++changeCount;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
    }
}
