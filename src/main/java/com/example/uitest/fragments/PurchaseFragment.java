/*
 * Declares a Fragment subclass with no members, so it supplies no view.
 */
package com.example.uitest.fragments;

import androidx.fragment.app.Fragment;

public class PurchaseFragment extends Fragment {
}
