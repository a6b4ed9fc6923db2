/*
 * Declares seven option constants: the ExampleOptions set in the same order, without OPT_REMINDER
 * and OPT_WAKEUP.
 */
package com.example.uitest.enums;

public enum ExampleOptionsLoc {
    OPT_CALL,
    OPT_MESSAGE,
    OPT_NAV,
    OPT_SEARCH,
    OPT_MUSIC,
    OPT_WHATSAPP,
    OPT_TRANSLATION
}
