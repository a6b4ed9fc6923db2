/*
 * Declares two navigation preference constants in a fixed declaration order.
 */
package com.example.uitest.enums;

public enum NavigationPrefs {
    NAV_WAZE,
    NAV_GOOGLE
}
