/*
 * Asks for the READ_PHONE_STATE permission from an otherwise empty web-view layout, optionally
 * showing a Huawei protected-apps dialog first. The dialog is shown whenever the configuration
 * asks for it, whether or not the permission is already granted. Once the system returns the
 * user's answer, the result is reported to analytics, user data is refreshed through
 * UserDataManager, and the activity closes. When the permission is already granted and no dialog
 * is configured, the activity finishes straight from onCreate without showing anything.
 */
package org.fenberex.dialmyapp.activities;

import android.Manifest;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import org.fenberex.dialmyapp.app.AppAwareActivity;
import org.fenberex.dialmyapp.app.GAManager;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.userdata.UserDataManager;
import org.fenberex.dialmyapp.util.LibraryResourcesIdentifierUtil;
import org.fenberex.dialmyapp.util.PermissionUtils;
import org.fenberex.dialmyapp.util.UtilsHuawei;

public class AskPermissionActivity extends AppAwareActivity {

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(LibraryResourcesIdentifierUtil.getLayoutIdentifier(this, "dma_webview"));
        // When the permission is already granted, no request is made, so no result callback
        // arrives: the activity then finishes itself below unless the dialog is shown.
        if (!PermissionUtils.checkPermissionGranted(this, Manifest.permission.READ_PHONE_STATE)) {
            GAManager.reportNativeEvent(application, "request_permission", Manifest.permission.READ_PHONE_STATE);
            // The request code is not checked in onRequestPermissionsResult, which treats any
            // result as the answer to this request.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 128);
        }
        // When this dialog is shown, nothing here calls finish, so closing the activity is left to
        // the dialog handler or to the permission result.
        if (application.getConfiguration().shouldShowHuaweiDialog()) {

            String dialogTitle = this.getString(LibraryResourcesIdentifierUtil.getStringIdentifier(this, "huawei_dialog_title"));
            String dialogMessage = this.getString(LibraryResourcesIdentifierUtil.getStringIdentifier(this, "huawei_dialog_message"));
            String dialogOkButton = this.getString(LibraryResourcesIdentifierUtil.getStringIdentifier(this, "huawei_dialog_ok_button"));
            String dialogStopAskingButton = this.getString(LibraryResourcesIdentifierUtil.getStringIdentifier(this, "huawei_dialog_dont_show_again"));
            UtilsHuawei.handleProtectedAppsAlert(this, dialogTitle, dialogMessage, dialogOkButton, dialogStopAskingButton);
        }
        else if (PermissionUtils.checkPermissionGranted(this, Manifest.permission.READ_PHONE_STATE)) {
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (permissions.length > 0) {
            // Only the first permission is reported, and its grant result is assumed to be
            // present. For example, READ_PHONE_STATE granted (0) is sent as "READ_PHONE_STATE:0"
            // and denied (-1) as "READ_PHONE_STATE:-1".
            GAManager.reportNativeEvent(application, "permissions_result", permissions[0].replace("android.permission.", "") + ":" + grantResults[0]);
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("force", true);
        // Runs whether the user granted or denied, so user data is refreshed after every answer.
        InjectingRef.getManager(application).get(UserDataManager.class).updateUserData();
        finish();
    }
}
