/*
 * Stand-in for DantSu's ESCPOS-ThermalPrinter-Android: a USB ticket printer is a device that can't
 * be had here. It lays out the formatted text as the printer would ([L], [C] and [R] align a line's
 * parts in the line's characters, tags such as <b> or <font ...> only style them) and writes the
 * printed ticket to the log under the tag "EscPosPrinter", where a run reads it.
 */
package com.dantsu.escposprinter;

import android.util.Log;

import com.dantsu.escposprinter.connection.usb.UsbConnection;
import com.dantsu.escposprinter.exceptions.EscPosBarcodeException;
import com.dantsu.escposprinter.exceptions.EscPosConnectionException;
import com.dantsu.escposprinter.exceptions.EscPosEncodingException;
import com.dantsu.escposprinter.exceptions.EscPosParserException;

public class EscPosPrinter {
    public static final String LOG_TAG = "EscPosPrinter";

    private final UsbConnection connection;
    private final int charsPerLine;
    private boolean connected = true;

    public EscPosPrinter(UsbConnection connection, int dpi, float widthMM, int charsPerLine) throws EscPosConnectionException {
        if (!connection.isConnected()) {
            throw new EscPosConnectionException("Unable to connect to the printer");
        }
        this.connection = connection;
        this.charsPerLine = charsPerLine;
    }

    public EscPosPrinter printFormattedTextAndCut(String text) throws EscPosConnectionException, EscPosParserException, EscPosEncodingException, EscPosBarcodeException {
        if (!connected || !connection.isConnected()) {
            throw new EscPosConnectionException("The printer is not connected");
        }
        StringBuilder ticket = new StringBuilder();
        for (String line : text.split("\n", -1)) {
            ticket.append(layOut(line)).append('\n');
        }
        Log.i(LOG_TAG, ticket.append("---- cut ----").toString());
        return this;
    }

    public void disconnectPrinter() {
        connected = false;
    }

    private String layOut(String line) throws EscPosParserException {
        StringBuilder left = new StringBuilder();
        StringBuilder center = new StringBuilder();
        StringBuilder right = new StringBuilder();
        StringBuilder part = left;
        int i = 0;
        while (i < line.length()) {
            if (line.startsWith("[L]", i) || line.startsWith("[C]", i) || line.startsWith("[R]", i)) {
                char align = line.charAt(i + 1);
                part = align == 'L' ? left : align == 'C' ? center : right;
                i += 3;
            } else if (line.charAt(i) == '<') {
                int end = line.indexOf('>', i);
                if (end < 0) {
                    throw new EscPosParserException("Unclosed tag in: " + line);
                }
                i = end + 1;
            } else {
                part.append(line.charAt(i++));
            }
        }
        StringBuilder out = new StringBuilder(left);
        int free = charsPerLine - left.length() - center.length() - right.length();
        if (center.length() > 0) {
            int before = Math.max(0, (charsPerLine - center.length()) / 2 - left.length());
            out.append(" ".repeat(before)).append(center);
            free -= before;
        }
        if (right.length() > 0) {
            out.append(" ".repeat(Math.max(0, free))).append(right);
        }
        return out.toString();
    }
}
