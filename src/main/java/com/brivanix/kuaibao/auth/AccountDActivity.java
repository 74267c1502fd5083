package com.brivanix.kuaibao.auth;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.brivanix.kuaibao.gp.R;
import com.brivanix.kuaibao.main.MainActivity;

import app.core.main.account.AccountDetailFragment;
import app.core.main.account.AccountFragment;

import app.base.BaseActivity;
import app.base.ReportHost;

/**
 * Hosts the account screens. Fragments report user actions through handleEvent.
 */
public class AccountDActivity extends BaseActivity implements ReportHost {

    @Override
    public void handleEvent(int event, int param1, Object param2) {
        switch (event) {
            // Event 201 with param1 0 stays here and commits AccountDetailFragment under the
            // "account" tag. Any other param1 starts MainActivity.
            case 201:
                if (param1 == 0) {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.setCustomAnimations(R.anim.slide_in_right, 0);
                    transaction.replace(android.R.id.content, new AccountDetailFragment(), "account");
                    transaction.commit();
                } else {
                    Intent it = new Intent(this, MainActivity.class);
                    startActivity(it);
                }
                break;
            case 202:
                // Event 202 opens MainActivity on page 0.
                Intent it = new Intent(this, MainActivity.class).putExtra("page", 0);
                startActivity(it);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.custom_title_bar);

        // A recreated activity gets its page back from the saved state.
        if (savedInstanceState == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // The initial AccountFragment also uses the "account" tag.
            transaction.add(android.R.id.content, new AccountFragment(), "account");
            transaction.commit();
        }

        findViewById(R.id.back).setOnClickListener(this);
    }

}
