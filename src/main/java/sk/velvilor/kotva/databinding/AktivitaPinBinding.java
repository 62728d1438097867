/*
 * Gives typed access to the five views of the aktivita_pin layout, whose root is a LinearLayout
 * rather than a ScrollView. inflate builds the tree from the layout resource and hands it to bind.
 * bind finds bodky, hlaska, klavesnica, verzia and zrusit in that order, throws a
 * NullPointerException naming the first missing one, and builds the binding only when all five
 * exist.
 */
package sk.velvilor.kotva.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import sk.velvilor.kotva.R;

public final class AktivitaPinBinding implements ViewBinding {
  /**
   * Returned by getRoot typed as LinearLayout; the cast in bind requires the layout root to be
   * one.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout bodky;

  @NonNull
  public final TextView hlaska;

  @NonNull
  public final GridLayout klavesnica;

  @NonNull
  public final TextView verzia;

  /**
   * Typed TextView, not Button, so whatever handles taps on this view works with a TextView.
   */
  @NonNull
  public final TextView zrusit;

  private AktivitaPinBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout bodky,
      @NonNull TextView hlaska, @NonNull GridLayout klavesnica, @NonNull TextView verzia,
      @NonNull TextView zrusit) {
    // Only bind reaches this constructor, so every argument has already passed its null check.
    this.rootView = rootView;
    this.bodky = bodky;
    this.hlaska = hlaska;
    this.klavesnica = klavesnica;
    this.verzia = verzia;
    this.zrusit = zrusit;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AktivitaPinBinding inflate(@NonNull LayoutInflater inflater) {
    // Builds the tree with no parent and leaves it unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AktivitaPinBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is always left to the addView call below, which needs a non-null parent when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.aktivita_pin, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AktivitaPinBinding bind(@NonNull View rootView) {
    // The first view that is not found leaves the block with its id kept in "id".
    int id;
    missingId: {
      // The lookup order matches the constructor's parameter order, and the first failing lookup
      // decides which id the exception reports.
      id = R.id.bodky;
      LinearLayout bodky = ViewBindings.findChildViewById(rootView, id);
      if (bodky == null) {
        break missingId;
      }

      id = R.id.hlaska;
      TextView hlaska = ViewBindings.findChildViewById(rootView, id);
      if (hlaska == null) {
        break missingId;
      }

      id = R.id.klavesnica;
      GridLayout klavesnica = ViewBindings.findChildViewById(rootView, id);
      if (klavesnica == null) {
        break missingId;
      }

      id = R.id.verzia;
      TextView verzia = ViewBindings.findChildViewById(rootView, id);
      if (verzia == null) {
        break missingId;
      }

      id = R.id.zrusit;
      TextView zrusit = ViewBindings.findChildViewById(rootView, id);
      if (zrusit == null) {
        break missingId;
      }

      // The LinearLayout cast runs only after all five children are found, so a root of another
      // class fails with ClassCastException rather than the missing-view exception.
      return new AktivitaPinBinding((LinearLayout) rootView, bodky, hlaska, klavesnica, verzia,
          zrusit);
    }
    // Example: with verzia missing and the three earlier views present, the message ends with a
    // name of the form package:id/verzia.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
