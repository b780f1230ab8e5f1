package com.lansazo.delfast.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.lansazo.delfast.fragments.MainActivityFragment;
import com.lansazo.delfast.utils.PopUpWorker;
import com.lansazo.delfast.utils.SharedPreferencesWorker;
import com.lansazo.delfast.utils.Utils;

public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferencesWorker.init(this);
        Utils.init(this);
        PopUpWorker.init(this);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, MainActivityFragment.newInstance())
                    .commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The role screen has closed: leave instead of showing the login form to a logged-in user
        if (requestCode == MainActivityFragment.COURIER_ACTIVITY_RESULT
                || requestCode == MainActivityFragment.CLIENT_ACTIVITY_RESULT) {
            finish();
        }
    }
}
