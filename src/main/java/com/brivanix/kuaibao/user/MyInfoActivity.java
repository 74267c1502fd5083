package com.brivanix.kuaibao.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivanix.kuaibao.gp.R;

import app.base.BaseActivity;
import app.event.BusEvent;
import app.event.EventSubscriber;
import app.image.AvatarImageLoader;
import app.media.cache.ContactRepository;
import app.model.UserProfile;

/**
 * The signed-in user's own profile, opened from a group's member grid (extra group_id): avatar,
 * name and birthday; the button opens the profile editor, and an edited profile (BusEvent 302)
 * shows at once.
 */
public class MyInfoActivity extends BaseActivity {
    public UserProfile profile;
    public EventSubscriber subscription;

    public String userId() {
        return UserProfile.currentUid;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_info);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.action).setOnClickListener(this);
        showProfile(ContactRepository.getProfile(userId()));
        subscription = new EventSubscriber(true) {
            @Override
            public void onEvent(BusEvent event) {
                if (event.code == 302 && profile.equals(event.payload)) {
                    showProfile((UserProfile) event.payload);
                }
            }
        };
    }

    public void showProfile(UserProfile user) {
        profile = user;
        ((TextView) findViewById(R.id.title)).setText(ContactRepository.getDisplayName(user));
        ((TextView) findViewById(R.id.birthday_tv)).setText(user.birthday);
        AvatarImageLoader.loadAvatar((ImageView) findViewById(R.id.avatar), user);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.action) {
            startActivity(new Intent(this, InfoEditActivity.class));
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        subscription.dispose();
    }
}
