/*
 * Gates entry to the app. On first run, when isFirst is 0 in the "loginUser" preferences, a
 * ConsentDialog must be accepted. Accepting stores isFirst as 1 and, on Android M and later,
 * requests phone-state and storage permissions before SplashActivity starts. Later runs go
 * straight to SplashActivity, and choosing exit in the dialog closes the app.
 */
package com.gallatra.musicplayer.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.widget.RelativeLayout;

public class XhActivity extends Activity {
  private SharedPreferences prefs;
  private String[]           permissionList={
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
  };
  private int                requestCode=100;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    RelativeLayout layout = new RelativeLayout(this);
    layout.setBackgroundColor(Color.WHITE);
    layout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));
    setContentView(layout);
    prefs = getSharedPreferences("loginUser", Activity.MODE_PRIVATE);
    if(prefs.getInt("isFirst",0)==0){
      ConsentDialog dialog=new ConsentDialog(this);
      dialog.setListener(new ConsentDialog.DialogListener() {
        @Override public final void onExit () {
          finish();
        }

        @Override public final void onAgree () {
          SharedPreferences.Editor edit=prefs.edit();
          edit.putInt("isFirst",1);
          // commit writes the flag synchronously, so it is saved before the permission request
          // starts.
          edit.commit();
          if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            requestPermissions(permissionList,requestCode);
          }else{
            startSplash();
          }
        }
      });
      dialog.show();
    }else{
      startSplash();
    }
  }

  @RequiresApi(api = Build.VERSION_CODES.M)
  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    // Only the request made with code 100 in onAgree is handled.
    if(requestCode==this.requestCode){
      int grantCount=0;
      for (int i=0; i<permissions.length; i++) {
        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
          finish();
        } else {
          grantCount++;
        }
      }

      // SplashActivity starts only when every requested permission was granted; this activity
      // finishes in either case.
      if(grantCount==permissions.length){
        startSplash();
      }
      finish();
    }
  }
  /**
   * Starts SplashActivity by its class name in this package and finishes, so back doesn't return
   * here.
   */
  private void startSplash(){
    Intent intent=new Intent();
    intent.setClassName(getApplicationContext(), "com.gallatra.musicplayer.activity.SplashActivity");
    startActivity(intent);
    finish();
  }
}
