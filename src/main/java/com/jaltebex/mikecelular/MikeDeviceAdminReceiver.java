/*
 * Extends DeviceAdminReceiver without overriding anything, so every callback keeps its default
 * behavior.
 */
package com.jaltebex.mikecelular;

import android.app.admin.DeviceAdminReceiver;

public class MikeDeviceAdminReceiver extends DeviceAdminReceiver {}
