/*
 * Declares nine option constants in a fixed order, from OPT_CALL through OPT_WAKEUP.
 */
package com.example.uitest.enums;

public enum ExampleOptions {
    OPT_CALL,
    OPT_MESSAGE,
    OPT_NAV,
    OPT_REMINDER,
    OPT_SEARCH,
    OPT_MUSIC,
    OPT_WHATSAPP,
    OPT_TRANSLATION,
    OPT_WAKEUP
}
