/*
 * Wraps Google Sign-In for one activity. The constructor builds a client that requests an ID token
 * for the given web client id, plus the email. googlelogin launches the sign-in screen with
 * request code 1001, and the result must come back through onActivityResult. A successful sign-in
 * packs the account fields into JSON and reports them to SdkListen with code 1 on the main thread.
 * A failure is only logged and the callback is not called.
 */
package com.unity3d.kmjsdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import org.json.JSONException;
import org.json.JSONObject;

public class SDKGoogle {

    private GoogleSignInClient mGoogleSignInClient;

    private Activity mActivity;

    private String web_Client_id;

    private SdkListen mCallback;

    public SDKGoogle(Activity mActivity,String web_Client_id,SdkListen mCallback){
        this.mActivity=mActivity;
        this.web_Client_id=web_Client_id;
        this.mCallback=mCallback;
        Init();
    }

    String TAG="sdk_google:";

    public void Init(){
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(web_Client_id)
                .requestEmail()
                .build();

        // The client is bound to this activity, which must also receive the sign-in result.
        mGoogleSignInClient = GoogleSignIn.getClient(mActivity, gso);

    }

    public void googlelogin(){
        Log.d(TAG, "googlelogin: ");
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        // 1001 must match the request code checked in onActivityResult.
        mActivity.startActivityForResult(signInIntent, 1001);
    }

    public void googleSignOut() {
        mGoogleSignInClient.signOut().addOnCompleteListener(mActivity,
                new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        Log.d(TAG, "google sign out");
                    }
                });
    }

    public void onActivityResult(int requestCode,Intent data){
        Log.d(TAG, "onActivityResult: "+requestCode);
        if(requestCode==1001){
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask){
        Log.d(TAG, "handleSignInResult: ");
        try{
            // getResult throws ApiException when sign-in is cancelled or fails. The catch below
            // only logs it, so the caller gets no callback.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            // The options do not request a server auth code, so code can be null. JSONObject.put
            // with a null value leaves the "autocode" key out.
            String code=account.getServerAuthCode();
            String token=account.getIdToken();
            String id=account.getId();

            String name=account.getDisplayName();
            Uri avatar=account.getPhotoUrl();

            JSONObject obj =new JSONObject();
            obj.put("autocode",code);
            obj.put("token",token);
            obj.put("name",name);
            // The Uri is written out in its string form. A missing photo, like any other null
            // field, leaves its key out.
            obj.put("avatarUrl",avatar);
            obj.put("id",id);

            AndroidSDK.SetCallbackInfo(1,obj.toString(),this.mCallback);
        }catch (ApiException e){
            Log.w(TAG, "signInResult:failed code=" + e.getStatusCode());
        } catch (JSONException e) {
        }

    }

}
