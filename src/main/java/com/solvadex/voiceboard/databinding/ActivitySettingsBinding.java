/*
 * Wraps the settings screen's inflated view tree, whose root is a ScrollView, and exposes seven of
 * its child views as typed final fields. The inflate overloads turn the layout resource into views
 * and pass the root to bind. bind looks up each required child by id and builds the holder only
 * when every one is found; otherwise it throws, naming the first id it could not find. Callers
 * show getRoot() and use the fields to wire up the buttons, the test text field, the log and the
 * models container.
 */
package com.solvadex.voiceboard.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.solvadex.voiceboard.R;

public final class ActivitySettingsBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnEnable;

  @NonNull
  public final Button btnMicPerm;

  @NonNull
  public final Button btnPick;

  @NonNull
  public final Button btnTest;

  @NonNull
  public final EditText editTest;

  @NonNull
  public final TextView log;

  @NonNull
  public final LinearLayout modelsBox;

  private ActivitySettingsBinding(@NonNull ScrollView rootView, @NonNull Button btnEnable,
      @NonNull Button btnMicPerm, @NonNull Button btnPick, @NonNull Button btnTest,
      @NonNull EditText editTest, @NonNull TextView log, @NonNull LinearLayout modelsBox) {
    this.rootView = rootView;
    this.btnEnable = btnEnable;
    this.btnMicPerm = btnMicPerm;
    this.btnPick = btnPick;
    this.btnTest = btnTest;
    this.editTest = editTest;
    this.log = log;
    this.modelsBox = modelsBox;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent, so the caller must add getRoot() to a view hierarchy itself.
   */
  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false and adding the view manually keeps the returned view as
    // the layout's own root rather than the parent, which bind relies on when it casts to
    // ScrollView.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    // When attachToParent is true, parent must be non-null, or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Each lookup stores its id before searching, so a break leaves id holding the view that was
    // not found. The checks run in field order, so only the first absent view is reported.
    missingId: {
      id = R.id.btnEnable;
      Button btnEnable = ViewBindings.findChildViewById(rootView, id);
      if (btnEnable == null) {
        break missingId;
      }

      id = R.id.btnMicPerm;
      Button btnMicPerm = ViewBindings.findChildViewById(rootView, id);
      if (btnMicPerm == null) {
        break missingId;
      }

      id = R.id.btnPick;
      Button btnPick = ViewBindings.findChildViewById(rootView, id);
      if (btnPick == null) {
        break missingId;
      }

      id = R.id.btnTest;
      Button btnTest = ViewBindings.findChildViewById(rootView, id);
      if (btnTest == null) {
        break missingId;
      }

      id = R.id.editTest;
      EditText editTest = ViewBindings.findChildViewById(rootView, id);
      if (editTest == null) {
        break missingId;
      }

      id = R.id.log;
      TextView log = ViewBindings.findChildViewById(rootView, id);
      if (log == null) {
        break missingId;
      }

      id = R.id.modelsBox;
      LinearLayout modelsBox = ViewBindings.findChildViewById(rootView, id);
      if (modelsBox == null) {
        break missingId;
      }

      // The cast requires the layout root to be a ScrollView; any other root type fails here with
      // a ClassCastException.
      return new ActivitySettingsBinding((ScrollView) rootView, btnEnable, btnMicPerm, btnPick,
          btnTest, editTest, log, modelsBox);
    }
    // getResourceName turns the numeric id into its package:type/name form, so the error message
    // is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
