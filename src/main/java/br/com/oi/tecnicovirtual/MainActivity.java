/*
 * Hosts the app's web bridge activity and, when it is created, walks the user through the device
 * permissions it asks for. onCreate registers the Wi-Fi plugin before super.onCreate, marks the
 * private-info send flag as approved, and then starts four steps: the overlay dialog if needed,
 * the Xiaomi dialog, the runtime permission prompt and the auto-start dialog. None of these calls
 * waits for an earlier dialog to close, so several can be open at once. onActivityResult chains
 * the next step when the user returns from the overlay or Xiaomi settings screens.
 */
package br.com.oi.tecnicovirtual;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.legacy.app.ActivityCompat;

import com.getcapacitor.BridgeActivity;

import java.util.ArrayList;
import java.util.List;

import org.fenberex.dialmyapp.util.AutoStartHelper;
import org.fenberex.dialmyapp.util.RequestSendPrivateInfoHelper;
import org.fenberex.dialmyapp.util.XiaomiUtils;

public class MainActivity extends BridgeActivity {

    public static int ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE = 2323;
    public static int REQUEST_XIAOMI_BACKGROUND_PERMISSION = 15;

    private final static String TAG = "MainActivity";
    private static final int AUTOSTART_REQUEST_CODE = 13;

    private static final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 22;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The plugin is registered before super.onCreate runs, so it is in place when the bridge
        // is set up there.
        registerPlugin(TecVirtWifiManager.class);
        super.onCreate(savedInstanceState);

        // Whenever the flag is not yet approved it is set to true, so after this point it always
        // reads as approved. requestAutoStartupPermission repeats the same check.
        if (!RequestSendPrivateInfoHelper.isSendPrivateInfoApproved(this)) {
            RequestSendPrivateInfoHelper.setSendPrivateInfoValue(this, true);
        }

        if (!hasOverlayPermission()) {
            requestOverlayPermission();
        }

        // All three run back to back. The auto-start step is also reached again from
        // onActivityResult, and AutoStartHelper.hasEverRequested decides whether its dialog
        // appears a second time.
        requestXiaomiPermissions();
        requestNativePermissions();
        requestAutoStartupPermission();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // On return from overlay settings, the dialog is shown again until the user grants the
        // permission, so each refusal inside settings brings it back. Only a grant moves on to the
        // auto-start step.
        if (requestCode == ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE) {

            if (!hasOverlayPermission()) {
                requestOverlayPermission();
            } else {
                requestAutoStartupPermission();
            }

        } else if (requestCode == REQUEST_XIAOMI_BACKGROUND_PERMISSION) {
            // After the Xiaomi permission screen, the flow continues with the auto-start step.
            requestAutoStartupPermission();
        }

    }

    /**
     * Before API 23 the overlay permission is granted at install time, so it is treated as held.
     */
    public boolean hasOverlayPermission() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.canDrawOverlays(this);
        } else {
            return true;
        }
    }

    public void requestXiaomiPermissions() {
        // The dialog is shown only on Xiaomi devices where XiaomiUtils reports no earlier manual
        // request. The positive button opens Xiaomi's own settings through XiaomiUtils, and the
        // negative button only shows a toast.
        if (XiaomiUtils.isXiaomi() && !XiaomiUtils.hasEverRequestedManually(this)) {
            DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:

                            XiaomiUtils xiaomiUtils = XiaomiUtils.newInstance(MainActivity.this);
                            // newInstance may return null, and then nothing opens. Any exception
                            // from the query is logged and swallowed, so the click cannot crash
                            // the activity.
                            if (xiaomiUtils != null) {
                                try {
                                    xiaomiUtils.queryXiaomiOtherPermissions(MainActivity.this, false);
                                } catch (Exception e) {
                                    Log.e(TAG, "Error while trying to intercept xiaomi background permission");
                                }
                            }

                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            // Cancelado
                            Toast.makeText(MainActivity.this,
                                    "Conceda todas as permissões necessárias para o que o app do Tecnico Virtual funcione corretamente em seu Xiaomi!",
                                    Toast.LENGTH_LONG).show();

                            break;
                    }
                }
            };

            new AlertDialog.Builder(this, R.style.AlertDialogTheme)
                    .setTitle("Permissões necessárias")
                    .setMessage("Conceda permissões para mostrar janelas enquanto estiver em segundo plano e mostrar na Tela de bloqueio")
                    .setPositiveButton("ABRIR CONFIGURAÇÕES", onClick)
                    .setNegativeButton("CANCELAR", onClick).show();
        }
    }

    private void requestOverlayPermission() {

        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // The package: URI opens the overlay settings page for this app. The
                        // result returns to onActivityResult under the overlay request code, which
                        // re-checks the permission.
                        Intent intent = new Intent(
                                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE);
                    }
                    break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        // Cancelado
                        Toast.makeText(MainActivity.this,
                                "Permita que o app do Tecnico Virtual sobreponha outros apps para aproveitá-lo ao máximo!",
                                Toast.LENGTH_LONG).show();
                        break;
                }
            }
        };

        new AlertDialog.Builder(this, R.style.AlertDialogTheme)
                .setTitle("Permissão para sobrepor outros apps")
                .setMessage("Permitir que o app Tecnico Virtual sobreponha outros apps?")
                .setPositiveButton("PERMITIR", onClick)
                .setNegativeButton("NEGAR", onClick).show();
    }

    private void requestAutoStartupPermission() {
        try {
            // Detection, the dialog and the private-info update share one try block. An exception
            // from auto-start detection therefore also skips the flag update, and the error is
            // only logged.
            if (AutoStartHelper.isAutoStartDetected(this) && !AutoStartHelper.hasEverRequested(this)) {

                DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // AutoStartHelper launches the vendor screen with
                                // AUTOSTART_REQUEST_CODE. onActivityResult has no branch for that
                                // code, so nothing further follows when the user returns.
                                AutoStartHelper.requestAutoStartWithOnResult(MainActivity.this, AUTOSTART_REQUEST_CODE);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // Cancelado
                                Toast.makeText(MainActivity.this,
                                        "Permita que o app do Tecnico Virtual inicie automaticante para aproveitá-lo ao máximo!",
                                        Toast.LENGTH_LONG).show();
                                break;
                        }
                    }
                };

                new AlertDialog.Builder(this, R.style.AlertDialogTheme)
                        .setTitle("Permissão para iniciar automaticamente")
                        .setMessage("Permitir que o app Tecnico Virtual inicie automaticamente quando necessário?")
                        .setPositiveButton("PERMITIR", onClick)
                        .setNegativeButton("NEGAR", onClick).show();
            }

            if (!RequestSendPrivateInfoHelper.isSendPrivateInfoApproved(this)) {
                RequestSendPrivateInfoHelper.setSendPrivateInfoValue(this, true);
            }
        } catch (Exception e) {
            Log.e("exception", String.valueOf(e.getMessage()));
        }
    }

    /**
     * Location, call and phone-state permissions are requested in one batch. Answering calls and
     * reading the call log are added only from API 28, and posting notifications only from API 33.
     * The results come back under request code 22, which this class does not handle.
     */
    private void requestNativePermissions() {

        List<String> permissionList = new ArrayList<>();

        permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
        permissionList.add(Manifest.permission.PROCESS_OUTGOING_CALLS);
        permissionList.add(Manifest.permission.CALL_PHONE);
        permissionList.add(Manifest.permission.READ_PHONE_STATE);

        if (Build.VERSION.SDK_INT >= 28) {
            permissionList.add(Manifest.permission.ANSWER_PHONE_CALLS);
            permissionList.add(Manifest.permission.READ_CALL_LOG);
        }

        if (Build.VERSION.SDK_INT >= 33) {
            permissionList.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        String[] permissions = permissionList.toArray(new String[permissionList.size()]);
        ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
    }
}
