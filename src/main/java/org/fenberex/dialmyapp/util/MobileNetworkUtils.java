package org.fenberex.dialmyapp.util;

import android.content.Context;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.TelephonyManager;

import java.util.List;

import org.fenberex.dialmyapp.app.BaseApplication;

public class MobileNetworkUtils {
    /** Cell id of the registered GSM, WCDMA or LTE cell; -1 when unknown or not permitted. */
    @SuppressWarnings("MissingPermission")
    public static Object getCellId(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            List<CellInfo> cells = tm.getAllCellInfo();
            if (cells != null) {
                for (CellInfo cell : cells) {
                    if (!cell.isRegistered())
                        continue;
                    if (cell instanceof CellInfoLte)
                        return ((CellInfoLte) cell).getCellIdentity().getCi();
                    if (cell instanceof CellInfoWcdma)
                        return ((CellInfoWcdma) cell).getCellIdentity().getCid();
                    if (cell instanceof CellInfoGsm)
                        return ((CellInfoGsm) cell).getCellIdentity().getCid();
                }
            }
        } catch (Exception e) {
            BaseApplication.i("getCellId: " + e);
        }
        return -1;
    }
}
