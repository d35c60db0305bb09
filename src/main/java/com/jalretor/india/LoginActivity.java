/*
 * Shows a sign-in screen that offers Facebook or Google login, registers the resulting identity
 * with a backend, and can apply a referral code. Each provider's callback (the Facebook Graph
 * response or the Google sign-in activity result) pulls out an id, a name and a picture URL and
 * passes them to loginToServer. That method posts them with the stored app id, saves the returned
 * main id, code and profile fields in shared preferences, then fetches a Firebase messaging token
 * for sendTokenToServer. Returning users leave once the token post ends, whatever its outcome.
 * First-time users stay and see the reference-code panel, and a code accepted through
 * submitReferenceCode finishes the screen.
 */
package com.jalretor.india;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import coders.hub.daily.game.R;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.firebase.messaging.FirebaseMessaging;

import common.Priority;

import listener.ResponseListener;

import networking.HttpRequest;

import utils.AppUtils;

import error.ApiError;

import com.google.android.gms.auth.api.Auth;

import org.json.JSONException;
import org.json.JSONObject;

import com.google.android.gms.auth.api.signin.GoogleSignInResult;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import com.google.android.gms.common.api.GoogleApiClient;

public class LoginActivity extends AppCompatActivity {

    private SignInButton googleSignInButton;
    private LoginButton facebookLoginButton;
    private CallbackManager callbackManager;
    private GoogleApiClient googleApiClient;

    private Button sendCodeButton;
    private RelativeLayout facebookLoginLayout, googleLoginLayout, referenceCodeLayout;
    private TextView skipLoginTextView;
    private EditText referenceCodeEditText;

    private SharedPreferences preferences;
    private ProgressDialog progressDialog;
    /**
     * Set to true only when the login response reports first_time, and never reset; the token
     * callbacks read it to keep the screen open so the user can enter a reference code.
     */
    private boolean isFirstTimeUser = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Stretches the window to fill the screen in both dimensions, whatever size the theme
        // would give it.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        // Loaded before any handler runs, because the login, referral and token steps all read or
        // write these preferences.
        preferences = getSharedPreferences(AppUtils.INSTANCE.prefsName(),MODE_PRIVATE);
        bindViews();
        // Listeners attach to the fields set by bindViews, so they must be bound first.
        setupClickListeners();
        setupGoogleButton();
        setupFacebookLogin();
        // The client is built here, and onStart (which runs after onCreate) connects it, so it is
        // non-null before any sign-in click.
        setupGoogleClient();
    }

    // Bind views by their unique ids
    public void bindViews() {
        sendCodeButton = findViewById(R.id.btn_send_code);
        referenceCodeEditText = findViewById(R.id.edit_text_reference_code);
        referenceCodeLayout = findViewById(R.id.relative_layout_reference_coode);
        facebookLoginLayout = findViewById(R.id.relative_layout_facebook_login);
        googleLoginLayout = findViewById(R.id.relative_layout_google_login);
        googleSignInButton = findViewById(R.id.sign_in_button_google);
        facebookLoginButton = findViewById(R.id.sign_in_button_facebook);
        skipLoginTextView = findViewById(R.id.text_view_skip_login);
    }

    // Setup all click listeners
    public void setupClickListeners() {
        sendCodeButton.setOnClickListener(this::onSendCodeClicked);
        facebookLoginLayout.setOnClickListener(this::onFacebookLoginClicked);
        googleLoginLayout.setOnClickListener(this::onGoogleLoginLayoutClicked);
        googleSignInButton.setOnClickListener(this::onGoogleButtonClicked);
        skipLoginTextView.setOnClickListener(this::onSkipClicked);
    }

    // Listener for "Send Code" button click
    private void onSendCodeClicked(View v) {
        // Trimmed before the length check, so " abcd " becomes "abcd" (length 4) and passes, while
        // " ab1 " becomes "ab1" (length 3) and is rejected with a toast.
        String code = referenceCodeEditText.getText().toString().trim();

        if (code.length() < 4) {
            Toast.makeText(LoginActivity.this, "Reference key is very short. Try to use another one.", Toast.LENGTH_SHORT).show();
            return;
        }

        submitReferenceCode(code);
    }

    // Listener for Facebook login layout click
    private void onFacebookLoginClicked(View v) {
        // The custom layout only forwards the tap to the SDK button; the SDK then runs the login
        // and delivers its result through callbackManager.
        facebookLoginButton.performClick();
    }

    // Listener for Google login layout click
    private void onGoogleLoginLayoutClicked(View v) {
        startGoogleSignIn();
    }

    // Listener for Google sign-in button click
    private void onGoogleButtonClicked(View v) {
        startGoogleSignIn();
    }

    // Listener for skip login text click
    private void onSkipClicked(View v) {
        // Goes back through the overridden onBackPressed, so it also plays the slide animation.
        onBackPressed();
    }

    // Start Google sign-in intent
    private void startGoogleSignIn() {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
        // Request code 9001 must match the check in onActivityResult, or the Google result is
        // never handled.
        startActivityForResult(signInIntent, 9001);
    }

    // Setup Facebook login with callback
    public void setupFacebookLogin() {
        // Must exist before any activity result arrives, because onActivityResult forwards every
        // result to it without a null check.
        callbackManager = CallbackManager.Factory.create();
        facebookLoginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // Runs a Graph "me" request with the new access token; the reply comes back
                // asynchronously to handleGraphResponse.
                GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), this::handleGraphResponse);

                Bundle parameters = new Bundle();
                // handleFacebookProfile reads id, name and picture.data.url from these fields, so
                // removing any of them makes its parsing throw.
                parameters.putString("fields", "id,name,link,email,picture.type(large)");
                request.setParameters(parameters);
                request.executeAsync();
            }

            // Handle Facebook user profile response
            private void handleGraphResponse(JSONObject object, GraphResponse response) {
                // Only the JSON object is used; the GraphResponse wrapper is ignored.
                handleFacebookProfile(object);
            }

            @Override
            public void onError(FacebookException e) {
                // Errors and cancellations show the same message.
                Toast.makeText(getApplicationContext(), "Operation has been cancelled.", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancel() {
                Toast.makeText(LoginActivity.this, "Operation has been cancelled.", Toast.LENGTH_SHORT).show();
            }
        });
    }

    // Setup Google Sign-In client
    public void setupGoogleClient() {
        GoogleSignInOptions googleSignInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, googleSignInOptions)
                .build();
    }

    // Setup Google Sign-In button UI
    public void setupGoogleButton() {
        googleSignInButton = findViewById(R.id.sign_in_button_google);
        googleSignInButton.setSize(SignInButton.SIZE_STANDARD);

        // The cast assumes the button's first child is a TextView; any other child type would
        // throw ClassCastException here.
        TextView googleTextView = (TextView) googleSignInButton.getChildAt(0);
        googleTextView.setText(getResources().getString(R.string.login_gg_text));
    }

    // Submit reference code to server
    public void submitReferenceCode(String referCode) {
        // These values are written by loginToServer; before a login they fall back to "" and 0.
        String mainId = preferences.getString("main_id", "");
        long appId = preferences.getLong("user_id", 0L);
        String name = preferences.getString("name", "");

        // A new dialog is created for each call and stored in the field shared with loginToServer;
        // being cancelable, the user can dismiss it while the request is still running.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(true);
        progressDialog.setMessage(getResources().getString(R.string.operation_progress));
        progressDialog.show();

        HttpRequest request = HttpRequest.post(AppUtils.INSTANCE.getReferUrl())
                .addParam("id", mainId)
                .addParam("app_id", String.valueOf(appId))
                .addParam("name", name)
                .addParam("code", referCode)
                .setTag("test")
                .setPriority(Priority.MEDIUM)
                .build();

        request.getAsJSONObject(new ResponseListener() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // A missing "success" key throws JSONException, which is caught below and
                    // shown as the generic error.
                    int isSuccess = response.getInt("success");
                    if (isSuccess == 1) {
                        Toast.makeText(LoginActivity.this, getString(R.string.refer_applied), Toast.LENGTH_SHORT).show();
                        // Only an accepted code completes the login and closes the screen; a
                        // rejected code keeps the user here to retry.
                        AppUtils.INSTANCE.onLoginComplete(LoginActivity.this);
                        finish();
                    } else {
                        Toast.makeText(LoginActivity.this, getString(R.string.enter_correct_code), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    Toast.makeText(LoginActivity.this, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
                // Reached after the success branch, the rejection branch and the parse failure
                // alike, so the dialog always closes.
                progressDialog.dismiss();
            }

            @Override
            public void onError(ApiError error) {
                Toast.makeText(LoginActivity.this, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
            }
        });
    }

    // Login to server (sign up / sign in)
    public void loginToServer(String userId, String userToken, String userName, String userType, String userImage) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(true);
        progressDialog.setMessage(getResources().getString(R.string.operation_progress));
        progressDialog.show();

        // Falls back to 0 when no app user id has been stored yet.
        long appId = preferences.getLong("user_id", 0L);

        HttpRequest request = HttpRequest.post(AppUtils.INSTANCE.getLoginUrl())
                .addParam("app_id", String.valueOf(appId))
                .addParam("user_id", userId)
                .addParam("name", userName)
                .addParam("email", "")
                .addParam("image", userImage)
                .addParam("type", userType)
                .setTag("test")
                .setPriority(Priority.MEDIUM)
                .build();

        request.getAsJSONObject(new ResponseListener() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    int isSuccess = response.getInt("success");
                    if (isSuccess == 1) {
                        // All three keys are read before anything is saved, so a missing key
                        // throws and leaves the preferences unchanged.
                        boolean isFirstTime = response.getBoolean("first_time");
                        String referCode = response.getString("code");
                        String mainId = response.getString("id");

                        // Each value uses its own editor and apply call, giving five separate
                        // asynchronous writes.
                        preferences.edit().putString("main_id",mainId).apply();
                        preferences.edit().putString("code",referCode).apply();
                        preferences.edit().putString("name",userName).apply();
                        preferences.edit().putString("image",userImage).apply();
                        preferences.edit().putString("type",userType).apply();

                        // For a first-time user, the login options are swapped for the
                        // reference-code panel, and the flag stops sendTokenToServer from closing
                        // the screen.
                        if (isFirstTime) {
                            referenceCodeLayout.setVisibility(View.VISIBLE);
                            facebookLoginLayout.setVisibility(View.GONE);
                            googleLoginLayout.setVisibility(View.GONE);
                            isFirstTimeUser = true;

                            // Pre-fills a referral code stored under "refer_code"; with the empty
                            // default, the field is left as is.
                            String preReferCode = preferences.getString("refer_code", "");
                            if (!preReferCode.equals(""))
                                referenceCodeEditText.setText(preReferCode);
                        }

                        // The token is fetched asynchronously; if that fails, an empty token is
                        // sent, so the server post and the finish step still happen.
                        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                            if (task.isComplete()) {
                                String token = task.isSuccessful() ? task.getResult() : "";
                                sendTokenToServer(mainId, token);
                            }
                        });

                        // Shown as soon as the login succeeds, before the token post completes.
                        Toast.makeText(LoginActivity.this, getString(R.string.login_success), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(LoginActivity.this, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    Toast.makeText(LoginActivity.this, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
                // Runs on success, on a server rejection and on a parse failure alike.
                progressDialog.dismiss();
            }

            @Override
            public void onError(ApiError error) {
                Toast.makeText(LoginActivity.this, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
            }
        });
    }

    // Log in with the Facebook user profile
    private void handleFacebookProfile(JSONObject jsonProfile) {
        Log.d("LoginActivity", jsonProfile.toString());
        try {
            String facebookId = jsonProfile.getString("id");
            String userName = jsonProfile.getString("name");
            // Reads the nested picture.data.url path; any missing level throws, the catch only
            // prints the trace, and no server login happens.
            String profileImage = jsonProfile.getJSONObject("picture").getJSONObject("data").getString("url");

            // The Facebook id is passed as both the user id and the token argument.
            loginToServer(facebookId, facebookId, userName, "facebook", profileImage);
            // Clears the SDK session right after the server request is queued; the request already
            // holds the values it needs.
            LoginManager.getInstance().logOut();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Handle Google Sign-In result
    private void handleGoogleSignInResult(GoogleSignInResult signInResult) {
        Log.d("LoginActivity", "handleSignInResult:" + signInResult.isSuccess());
        // An unsuccessful result is only logged; the user sees no message.
        if (signInResult.isSuccess()) {
            GoogleSignInAccount acct = signInResult.getSignInAccount();
            String userId = acct.getId();
            String userName = acct.getDisplayName();
            // When the account has no photo, a fixed image URL is sent instead, so the image
            // parameter is never null.
            String profileImageUri = acct.getPhotoUrl() != null
                    ? acct.getPhotoUrl().toString()
                    : "https://lh3.googleusercontent.com/-XdUIqdMkCWA/AAAAAAAAAAI/AAAAAAAAAAA/4252rscbv5M/photo.jpg";
            // As with Facebook, the account id fills both the user id and token arguments.
            loginToServer(userId, userId, userName, "google", profileImageUri);
            // Signs out of the Google client once the values have been handed to loginToServer.
            Auth.GoogleSignInApi.signOut(googleApiClient);
        }
    }

    // Send device token to server after login
    public void sendTokenToServer(String userId, String token) {
        HttpRequest request = HttpRequest.post(AppUtils.INSTANCE.getTokenUrl())
                .addParam("id", userId)
                .addParam("token", token)
                .setTag("test")
                .setPriority(Priority.MEDIUM)
                .build();

        request.getAsJSONObject(new ResponseListener() {
            @Override
            public void onSuccess(JSONObject response) {
                // The response body is ignored; success and error both finish the screen unless
                // the reference-code panel is showing.
                if (!isFirstTimeUser) finish();
            }

            @Override
            public void onError(ApiError error) {
                if (!isFirstTimeUser) finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to the Facebook manager first; it handles its own request codes, and
        // Google's 9001 is checked separately below.
        callbackManager.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 9001) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleGoogleSignInResult(result);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super so the slide animation replaces the default exit transition.
        overridePendingTransition(R.anim.slide_in_top_fade, R.anim.slide_out_bottom_fade);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Connected only between onStart and onStop, matching the screen's visible lifetime.
        googleApiClient.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        googleApiClient.disconnect();
    }

}
