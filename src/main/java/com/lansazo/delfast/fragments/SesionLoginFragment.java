/*
 * Lets a courier link a social account through either the Facebook login SDK or the VK SDK, and
 * passes the resulting profile link to ParseApi.setSocialAccountUrl. For Facebook, the
 * CallbackManager made in onCreate receives results forwarded from onActivityResult. Its callbacks
 * and the ProfileTracker all call updateUrl, and a successful login also records an event and
 * opens the courier profile screen. The VK button toggles between login and logout. The static
 * sentVkRequest fetches the VK user and sets the link from that user's id.
 */
package com.lansazo.delfast.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.lansazo.delfast.DelfastApplication;
import com.lansazo.delfast.R;
import com.lansazo.delfast.apis.ParseApi;
import com.lansazo.delfast.navigation.MFragmentManager;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiUser;

import org.json.JSONArray;
import org.json.JSONException;

public class SesionLoginFragment extends Fragment implements View.OnClickListener {

    public static final String FRAGMENT_TAG = "soc_login_fragment";
    /**
     * The permission scope passed to VKSdk.login.
     */
    private static final String[] sMyScope = new String[]{"friends", "wall",
            "photos"};
    /**
     * The link computed by the last updateUrl call.
     */
    private String url;
    private Button vkBtn;
    private LoginButton fbBtn;
    private ProfileTracker profileTracker;
    private CallbackManager callbackManager;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The callback manager is created here, before onCreateView registers the login callback
        // with it. onActivityResult feeds it the login results.
        callbackManager = CallbackManager.Factory.create();
    }

    private void updateUrl() {
        boolean hasAccessToken = AccessToken.getCurrentAccessToken() != null;
        Profile profile = Profile.getCurrentProfile();
        // Both a token and a profile are needed to build the link; otherwise an empty string is
        // sent, so a logged-out state passes an empty value.
        if (hasAccessToken && profile != null) {
            url = "http://facebook.com/" + profile.getId();
        } else {
            url = "";
        }
        ParseApi.setSocialAccountUrl(url);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_social, container, false);
        vkBtn = (Button) v.findViewById(R.id.btn_vk_login);
        fbBtn = (LoginButton) v.findViewById(R.id.btn_fb_login);
        // The LoginButton is bound to this fragment so the login result comes back through this
        // fragment's onActivityResult.
        fbBtn.setFragment(this);
        vkBtn.setOnClickListener(this);
        fbBtn.setOnClickListener(this);
        // wakeUpSession returns true when a saved VK session exists, so the button offers logout
        // straight away.
        if (VKSdk.wakeUpSession(getContext())) {
            vkBtn.setText(R.string.logout);
        }
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        updateUrl();
                        DelfastApplication.getInstance().trackEvent("FB", "sign In", "Social network");
                        MFragmentManager.nextFragment(MFragmentManager.FRAGMENT_COURIER_PROFILE);
                    }

                    @Override
                    public void onCancel() {
                        updateUrl();
                    }

                    @Override
                    public void onError(FacebookException error) {
                        updateUrl();
                    }
                });
        // The tracker runs from its creation until onDestroy stops it, and it refreshes the link
        // on every profile change.
        profileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(Profile oldProfile, Profile
                    currentProfile) {
                updateUrl();
            }
        };
        return v;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_vk_login:
                // The label switches to logout as soon as the login starts, before any result
                // arrives. onResume sets it again from isLoggedIn.
                if (VKSdk.isLoggedIn()) {
                    VKSdk.logout();
                    vkBtn.setText(R.string.action_sign_in_vk);
                    break;
                } else {
                    VKSdk.login(getActivity(), sMyScope);
                    DelfastApplication.getInstance().trackEvent("VK", "sign In", "Social network");
                    vkBtn.setText(R.string.logout);
                    break;
                }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The button label is synced with the real VK login state each time the fragment resumes.
        if (VKSdk.isLoggedIn()) {
            vkBtn.setText(R.string.logout);
        } else {
            vkBtn.setText(R.string.action_sign_in_vk);
        }
        AppEventsLogger.activateApp(getContext());
        // updateUrl runs on every resume so ParseApi gets the current Facebook state even when no
        // callback has fired.
        updateUrl();
    }

    @Override
    public void onPause() {
        super.onPause();
        AppEventsLogger.deactivateApp(getContext());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        profileTracker.stopTracking();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Uses no fragment state, so it can be called without an instance. It asks VK users.get for
     * the listed fields over a secure request, without the system language.
     */
    public static void sentVkRequest() {
        VKRequest request = VKApi.users().get(VKParameters.from("fields", "id,first_name,last_name,sex,bdate,city,country"));
        request.secure = true;
        request.useSystemLanguage = false;
        request.executeWithListener(new VKRequest.VKRequestListener() {

            // These fields belong to a new listener on each call, so the link starts empty each
            // time.
            VKApiUser user = null;
            String url = "";

            @Override
            public void onComplete(VKResponse response) {
                try {
                    // Only the first element of the "response" array is parsed. On a JSON error,
                    // user stays null and an empty link is sent.
                    JSONArray array = response.json.getJSONArray("response");
                    user = new VKApiUser(array.getJSONObject(0));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (user != null) {
                    url = "http://vk.com/id" + user.id;
                    System.out.println(url);
                }
                ParseApi.setSocialAccountUrl(url);
            }
        });
    }
}
