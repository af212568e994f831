/*
 * Stand-in for DantSu's ESCPOS-ThermalPrinter-Android (a USB ticket printer, a device that can't be
 * had here): see EscPosPrinter.
 */
package com.dantsu.escposprinter.exceptions;

public class EscPosParserException extends Exception {
    public EscPosParserException(String message) {
        super(message);
    }
}
