package sk.velvilor.kotva

import android.app.admin.DeviceAdminReceiver

/** Správca zariadenia — komponent pre všetky volania DevicePolicyManager. */
class SpravcaZariadenia : DeviceAdminReceiver()
