package com.cyrivia.applock.receiver

import android.app.admin.DeviceAdminReceiver

/**
 * The device admin component for uninstall protection (policies in R.xml.my_admin).
 */
class DeviceAdminDemo : DeviceAdminReceiver()
