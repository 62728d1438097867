/*
 * Gives typed access to the five views of the aktivita_parovanie layout, whose root must be a
 * ScrollView. inflate builds the tree and passes it to bind, which checks each id in order and
 * throws a NullPointerException naming the first view it cannot find. The private constructor runs
 * only after every lookup succeeds, so all fields of a returned binding are non-null.
 */
package sk.velvilor.kotva.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import sk.velvilor.kotva.R;

public final class AktivitaParovanieBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout blokOKotve;

  @NonNull
  public final LinearLayout bodky;

  @NonNull
  public final TextView hlaska;

  /**
   * Typed GridLayout, so the view under this id must be a GridLayout or a subclass of it.
   */
  @NonNull
  public final GridLayout klavesnica;

  @NonNull
  public final TextView odkazNastavenia;

  private AktivitaParovanieBinding(@NonNull ScrollView rootView,
      @NonNull LinearLayout blokOKotve, @NonNull LinearLayout bodky, @NonNull TextView hlaska,
      @NonNull GridLayout klavesnica, @NonNull TextView odkazNastavenia) {
    // Called only from bind with views that were already checked.
    this.rootView = rootView;
    this.blokOKotve = blokOKotve;
    this.bodky = bodky;
    this.hlaska = hlaska;
    this.klavesnica = klavesnica;
    this.odkazNastavenia = odkazNastavenia;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static AktivitaParovanieBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AktivitaParovanieBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only supplies LayoutParams for the root; attaching is done below and
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.aktivita_parovanie, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AktivitaParovanieBinding bind(@NonNull View rootView) {
    // The first view that is not found leaves the block with its id kept in "id".
    int id;
    missingId: {
      // The ids bodky, hlaska and klavesnica are also used by AktivitaPinBinding, but each bind
      // searches only below its own rootView, so the shared names do not clash.
      id = R.id.blokOKotve;
      LinearLayout blokOKotve = ViewBindings.findChildViewById(rootView, id);
      if (blokOKotve == null) {
        break missingId;
      }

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

      id = R.id.odkazNastavenia;
      TextView odkazNastavenia = ViewBindings.findChildViewById(rootView, id);
      if (odkazNastavenia == null) {
        break missingId;
      }

      // The root is cast to ScrollView after the children are found; another root class throws
      // ClassCastException here.
      return new AktivitaParovanieBinding((ScrollView) rootView, blokOKotve, bodky, hlaska,
          klavesnica, odkazNastavenia);
    }
    // Example: if blokOKotve and bodky are found but hlaska is not, the message ends with a name
    // of the form package:id/hlaska.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
