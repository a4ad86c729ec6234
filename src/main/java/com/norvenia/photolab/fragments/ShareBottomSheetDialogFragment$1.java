/*
 * Show listener for the share bottom sheet. Once the dialog appears, it finds the sheet's frame by
 * the Material design_bottom_sheet id and sets its BottomSheetBehavior to state 3.
 */
package com.norvenia.photolab.fragments;

import android.content.DialogInterface;
import android.widget.FrameLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.norvenia.aiportraits.R;

class ShareBottomSheetDialogFragment$1 implements DialogInterface.OnShowListener {
  final ShareBottomSheetDialogFragment fragment;

  ShareBottomSheetDialogFragment$1(ShareBottomSheetDialogFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onShow(final DialogInterface dialogInterface) {
    try {
      BottomSheetDialog dialog = (BottomSheetDialog) dialogInterface;
      FrameLayout bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
      if (bottomSheet != null) {
        BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
        bottomSheetBehavior.setState(3);
      }
    } catch (Throwable e) {
      // Any failure, such as a different dialog type, is only printed, leaving the sheet in its
      // default state.
      e.printStackTrace();
    }

  }
}
