/*
 * Stand-in for com.github.javiersantos:MaterialStyledDialogs (not served by any registry here):
 * where the dialog's header puts the title. See MaterialStyledDialog.
 */
package com.github.javiersantos.materialstyleddialogs.enums;

public enum Style {
    /** the icon stands on the header, the title below it */
    HEADER_WITH_ICON,
    /** the title stands on the header */
    HEADER_WITH_TITLE
}
