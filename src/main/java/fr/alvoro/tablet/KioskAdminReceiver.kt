package fr.alvoro.tablet

import android.app.admin.DeviceAdminReceiver

/**
 * Empty device-admin receiver — needed so the app can be set as device-owner.
 */
class KioskAdminReceiver : DeviceAdminReceiver()
