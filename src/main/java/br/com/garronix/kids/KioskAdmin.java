/*
 * Empty device-admin receiver; every callback keeps DeviceAdminReceiver's default behaviour.
 */
package br.com.garronix.kids;

import android.app.admin.DeviceAdminReceiver;

public final class KioskAdmin extends DeviceAdminReceiver {}
