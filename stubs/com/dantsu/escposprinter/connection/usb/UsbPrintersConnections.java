/*
 * Stand-in for DantSu's ESCPOS-ThermalPrinter-Android (a USB ticket printer, a device that can't be
 * had here): the USB devices that the host lists, each a printer. See EscPosPrinter.
 */
package com.dantsu.escposprinter.connection.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class UsbPrintersConnections {
    private final UsbManager usbManager;

    public UsbPrintersConnections(Context context) {
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /** null where the host has no USB. */
    public UsbConnection[] getList() {
        if (usbManager == null) {
            return null;
        }
        List<UsbConnection> printers = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            printers.add(new UsbConnection(usbManager, device));
        }
        return printers.toArray(new UsbConnection[0]);
    }
}
