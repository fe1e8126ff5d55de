/*
 * Acts as the launch screen that gates entry to AppActivity. On creation it closes at once if it
 * is not the task root; otherwise it runs the GHome privacy agreement, then starts the game on
 * consent, or shows a toast and finishes on refusal. Separately, requestAppPermissions checks
 * storage-write and phone-state permissions and either starts the game or asks for both.
 * onRequestPermissionsResult then starts the game only if storage was granted.
 */
package org.cocos2dx.cpp;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import com.velrizo.sdk.GHome;
import com.velrizo.sdk.common.IGHomeApi;
import com.galmera.gameplus.utils.ToastUtil;

import java.util.Map;

public class PermissionActivity extends Activity {

    private static final int  PERMISSION_REQUEST_CODE = 1;
    private static final String TAG = "PermissionActivity";

    /**
     * Set to this in onCreate. It is the activity handed to GHome and used for the refusal toast.
     */
    private Activity m_myActivity = null;

	private void startMainActivity()
	{
		Log.i("cocos2d", "StartMainActivit \n" );
		Intent intent = new Intent(this, AppActivity.class);
        startActivity(intent);
        // Finishing after the start keeps this screen off the back stack, so pressing back in the
        // game does not return here.
        finish();
	}

	private Activity getMyActivity() {
		return m_myActivity;
	}

	private void ghomePrivacyAgreement()
	{
		Log.i("cocos2d","=======ghomePrivacyAgreement=======");
		// Captured as a final local so the anonymous callback can reach this instance's private
		// methods.
		final PermissionActivity activity = this;
		GHome.getInstance().doPrivacyAgreement(getMyActivity(), "YOUR_GHOME_APP_ID", new IGHomeApi.Callback() {
			@Override
			public void callback(int ret, String origin, Map<String, String> data) {
							
				// Only ret 0 counts as consent. Any other value shows a toast and closes the
				// screen without starting the game.
				if(ret == 0) {
					activity.startMainActivity();
					Log.i("cocos2d", "PermissionActivity StartMainActivit \n" );
				} else {
					ToastUtil.showMessage(activity.getMyActivity(), "玩家不同意隐私条款", Toast.LENGTH_SHORT);
					activity.finish();
				}
			}
		});
	}

    private void requestAppPermissions() {
		Log.i("cocos2d", "requestAppPermission \n" );
		int w = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		int r = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
		// The request is skipped only when both permissions are granted. If either is missing,
		// both are requested together under PERMISSION_REQUEST_CODE.
		if (w == PackageManager.PERMISSION_GRANTED && r == PackageManager.PERMISSION_GRANTED) {
			Log.i("cocos2d", "requestAppPermission success \n" );
			startMainActivity();
		} else {
			Log.i("cocos2d", "requestAppPermission going \n" );
			ActivityCompat.requestPermissions(this, new String[]
			{
				Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_PHONE_STATE,

			}, PERMISSION_REQUEST_CODE);
		}
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		m_myActivity = this;
        
        // When opened into a task that already exists, the privacy flow is skipped and this screen
        // closes, so the running game shows again.
        if (!isTaskRoot()) {
	        Log.i(TAG, "PermissionActivity  isTaskRoot\n" );
            finish();
            return;
        }

		ghomePrivacyAgreement();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.i(TAG, "onRequestPermissionsResult size"+permissions.length+"\n" );
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results carrying any other request code are ignored.
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                Log.i(TAG, "onRequestPermissionsResult PERMISSION_REQUEST_CODE");
                boolean haveStorage = false;
                // The two arrays are parallel, so index i pairs a permission with its result. If
                // the request was interrupted, the arrays come back empty, haveStorage stays
                // false, and the toast below is shown.
                for (int i=0; i<permissions.length; i++)
                {
				        		Log.i(TAG, "onRequestPermissionsResult permission ["+permissions[i]+"]" + "  grantResults ["+grantResults[i] +"] \n" );
		                if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
		                {
				        		Log.i(TAG, "onRequestPermissionsResult permission  grantResults is ok \n" );
			                if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE))
			                {
				        		Log.i(TAG, "WRITE_EXTERNAL_STORAGE is ok  \n" );
			                	haveStorage = true;
			                }
				        		else if (permissions[i].equals(Manifest.permission.READ_PHONE_STATE))
				        		{
					    				Log.i(TAG, "READ_PHONE_STATE is ok  \n" );
					    		}
		                }
                }
                // If storage is denied, the screen shows a toast and stays open, and the game is
                // not started.
                if (!haveStorage) {
                    Toast.makeText(this,"Can't some permission, trident may not work!",Toast.LENGTH_LONG).show();
                } else {
					Log.i(TAG, "StartMainActivit  \n" );
                	startMainActivity();
                }
                break;
            default:
                break;
        }
    }

    protected void showLowVersionDialog() {

    }
 }
