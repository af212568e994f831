/*
 * Stand-in for DantSu's ESCPOS-ThermalPrinter-Android (a USB ticket printer, a device that can't be
 * had here): a USB device of the host's UsbManager that a ticket is printed to. See EscPosPrinter.
 */
package com.dantsu.escposprinter.connection.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

public class UsbConnection {
    private final UsbManager usbManager;
    private final UsbDevice device;
    private boolean connected = true;

    public UsbConnection(UsbManager usbManager, UsbDevice device) {
        this.usbManager = usbManager;
        this.device = device;
    }

    public UsbDevice getDevice() {
        return device;
    }

    /** The printer answers while the device is attached, its permission granted and not disconnected. */
    public boolean isConnected() {
        return connected && usbManager.getDeviceList().containsValue(device) && usbManager.hasPermission(device);
    }

    public void disconnect() {
        connected = false;
    }
}
