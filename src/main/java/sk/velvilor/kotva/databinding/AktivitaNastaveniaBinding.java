/*
 * Gives typed access to the views of the aktivita_nastavenia layout, whose root must be a
 * ScrollView. inflate builds the tree from the layout resource and always ends in bind, and bind
 * can also be called on a tree built elsewhere. bind looks up twenty-two views in a fixed order:
 * five Buttons, five LinearLayouts and twelve TextViews. It stops at the first id it cannot find
 * and throws a NullPointerException with that id's resource name. A binding exists only when all
 * lookups succeed, so none of its public fields is ever null, and each keeps the same view for the
 * binding's whole life.
 */
package sk.velvilor.kotva.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import sk.velvilor.kotva.R;

public final class AktivitaNastaveniaBinding implements ViewBinding {
  /**
   * Root of the bound tree, returned by getRoot with its ScrollView type so callers need no cast.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * The five Buttons come first in the constructor and in bind, in alphabetical order of their
   * ids, as every later group does too.
   */
  @NonNull
  public final Button btnAktualizovat;

  @NonNull
  public final Button btnDiagnostika;

  @NonNull
  public final Button btnDomovska;

  @NonNull
  public final Button btnKopirovat;

  @NonNull
  public final Button btnZavriet;

  /**
   * These five fields are typed LinearLayout, so a layout that declares one of these ids on
   * another ViewGroup subclass fails in bind with a ClassCastException.
   */
  @NonNull
  public final LinearLayout dlazdicaPin;

  @NonNull
  public final LinearLayout dlazdicaPokrocile;

  @NonNull
  public final LinearLayout dlazdicaRefresh;

  @NonNull
  public final LinearLayout dlazdicaZalohy;

  @NonNull
  public final LinearLayout dlazdicaZamok;

  /**
   * The twelve TextView fields run from here to the end of the list; any TextView subclass under
   * these ids is also accepted by the assignment in bind.
   */
  @NonNull
  public final TextView nazovZariadenia;

  @NonNull
  public final TextView stavDomovska;

  @NonNull
  public final TextView stavSpravca;

  @NonNull
  public final TextView stavVerzia;

  @NonNull
  public final TextView stavZaloh;

  @NonNull
  public final TextView stavZamku;

  @NonNull
  public final TextView udajIp;

  @NonNull
  public final TextView udajMac;

  @NonNull
  public final TextView udajSiet;

  @NonNull
  public final TextView udajZariadenie;

  @NonNull
  public final TextView varovaniePin;

  @NonNull
  public final TextView vysledokDiagnostiky;

  private AktivitaNastaveniaBinding(@NonNull ScrollView rootView,
      @NonNull Button btnAktualizovat, @NonNull Button btnDiagnostika, @NonNull Button btnDomovska,
      @NonNull Button btnKopirovat, @NonNull Button btnZavriet, @NonNull LinearLayout dlazdicaPin,
      @NonNull LinearLayout dlazdicaPokrocile, @NonNull LinearLayout dlazdicaRefresh,
      @NonNull LinearLayout dlazdicaZalohy, @NonNull LinearLayout dlazdicaZamok,
      @NonNull TextView nazovZariadenia, @NonNull TextView stavDomovska,
      @NonNull TextView stavSpravca, @NonNull TextView stavVerzia, @NonNull TextView stavZaloh,
      @NonNull TextView stavZamku, @NonNull TextView udajIp, @NonNull TextView udajMac,
      @NonNull TextView udajSiet, @NonNull TextView udajZariadenie, @NonNull TextView varovaniePin,
      @NonNull TextView vysledokDiagnostiky) {
    // The argument order must match the call at the end of bind exactly. Every argument has the
    // same declared type as its neighbours in a group, so swapped arguments would still compile
    // while wiring fields to the wrong views.
    this.rootView = rootView;
    this.btnAktualizovat = btnAktualizovat;
    this.btnDiagnostika = btnDiagnostika;
    this.btnDomovska = btnDomovska;
    this.btnKopirovat = btnKopirovat;
    this.btnZavriet = btnZavriet;
    this.dlazdicaPin = dlazdicaPin;
    this.dlazdicaPokrocile = dlazdicaPokrocile;
    this.dlazdicaRefresh = dlazdicaRefresh;
    this.dlazdicaZalohy = dlazdicaZalohy;
    this.dlazdicaZamok = dlazdicaZamok;
    this.nazovZariadenia = nazovZariadenia;
    this.stavDomovska = stavDomovska;
    this.stavSpravca = stavSpravca;
    this.stavVerzia = stavVerzia;
    this.stavZaloh = stavZaloh;
    this.stavZamku = stavZamku;
    this.udajIp = udajIp;
    this.udajMac = udajMac;
    this.udajSiet = udajSiet;
    this.udajZariadenie = udajZariadenie;
    this.varovaniePin = varovaniePin;
    this.vysledokDiagnostiky = vysledokDiagnostiky;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    // Returns the same root passed to bind, not a new view, so it can be attached or set as
    // content only once.
    return rootView;
  }

  @NonNull
  public static AktivitaNastaveniaBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attaching, so the root's layout attributes that need a
    // parent are dropped when the tree is built.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AktivitaNastaveniaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches directly; the parent is used only to create LayoutParams for the
    // root, and attaching is handled separately below.
    View root = inflater.inflate(R.layout.aktivita_nastavenia, parent, false);
    // With attachToParent true and a null parent, addView fails before bind runs, so no binding is
    // returned.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AktivitaNastaveniaBinding bind(@NonNull View rootView) {
    // The first view that is not found leaves the block with its id kept in "id".
    int id;
    missingId: {
      // Each step first stores the id and then looks it up, so that after a break the id variable
      // holds exactly the id that was not found.
      id = R.id.btnAktualizovat;
      // The search covers the views below rootView, not rootView itself, so an id placed on the
      // ScrollView root is not found here.
      Button btnAktualizovat = ViewBindings.findChildViewById(rootView, id);
      if (btnAktualizovat == null) {
        break missingId;
      }

      id = R.id.btnDiagnostika;
      Button btnDiagnostika = ViewBindings.findChildViewById(rootView, id);
      if (btnDiagnostika == null) {
        break missingId;
      }

      id = R.id.btnDomovska;
      Button btnDomovska = ViewBindings.findChildViewById(rootView, id);
      if (btnDomovska == null) {
        break missingId;
      }

      id = R.id.btnKopirovat;
      Button btnKopirovat = ViewBindings.findChildViewById(rootView, id);
      if (btnKopirovat == null) {
        break missingId;
      }

      id = R.id.btnZavriet;
      Button btnZavriet = ViewBindings.findChildViewById(rootView, id);
      if (btnZavriet == null) {
        break missingId;
      }

      id = R.id.dlazdicaPin;
      LinearLayout dlazdicaPin = ViewBindings.findChildViewById(rootView, id);
      if (dlazdicaPin == null) {
        break missingId;
      }

      id = R.id.dlazdicaPokrocile;
      LinearLayout dlazdicaPokrocile = ViewBindings.findChildViewById(rootView, id);
      if (dlazdicaPokrocile == null) {
        break missingId;
      }

      id = R.id.dlazdicaRefresh;
      LinearLayout dlazdicaRefresh = ViewBindings.findChildViewById(rootView, id);
      if (dlazdicaRefresh == null) {
        break missingId;
      }

      id = R.id.dlazdicaZalohy;
      LinearLayout dlazdicaZalohy = ViewBindings.findChildViewById(rootView, id);
      if (dlazdicaZalohy == null) {
        break missingId;
      }

      id = R.id.dlazdicaZamok;
      LinearLayout dlazdicaZamok = ViewBindings.findChildViewById(rootView, id);
      if (dlazdicaZamok == null) {
        break missingId;
      }

      id = R.id.nazovZariadenia;
      TextView nazovZariadenia = ViewBindings.findChildViewById(rootView, id);
      if (nazovZariadenia == null) {
        break missingId;
      }

      id = R.id.stavDomovska;
      TextView stavDomovska = ViewBindings.findChildViewById(rootView, id);
      if (stavDomovska == null) {
        break missingId;
      }

      id = R.id.stavSpravca;
      TextView stavSpravca = ViewBindings.findChildViewById(rootView, id);
      if (stavSpravca == null) {
        break missingId;
      }

      id = R.id.stavVerzia;
      TextView stavVerzia = ViewBindings.findChildViewById(rootView, id);
      if (stavVerzia == null) {
        break missingId;
      }

      id = R.id.stavZaloh;
      TextView stavZaloh = ViewBindings.findChildViewById(rootView, id);
      if (stavZaloh == null) {
        break missingId;
      }

      id = R.id.stavZamku;
      TextView stavZamku = ViewBindings.findChildViewById(rootView, id);
      if (stavZamku == null) {
        break missingId;
      }

      id = R.id.udajIp;
      TextView udajIp = ViewBindings.findChildViewById(rootView, id);
      if (udajIp == null) {
        break missingId;
      }

      id = R.id.udajMac;
      TextView udajMac = ViewBindings.findChildViewById(rootView, id);
      if (udajMac == null) {
        break missingId;
      }

      id = R.id.udajSiet;
      TextView udajSiet = ViewBindings.findChildViewById(rootView, id);
      if (udajSiet == null) {
        break missingId;
      }

      id = R.id.udajZariadenie;
      TextView udajZariadenie = ViewBindings.findChildViewById(rootView, id);
      if (udajZariadenie == null) {
        break missingId;
      }

      id = R.id.varovaniePin;
      TextView varovaniePin = ViewBindings.findChildViewById(rootView, id);
      if (varovaniePin == null) {
        break missingId;
      }

      id = R.id.vysledokDiagnostiky;
      TextView vysledokDiagnostiky = ViewBindings.findChildViewById(rootView, id);
      if (vysledokDiagnostiky == null) {
        break missingId;
      }

      // The ScrollView cast runs last, so a layout with the right children under a different root
      // class fails only here, with ClassCastException.
      return new AktivitaNastaveniaBinding((ScrollView) rootView, btnAktualizovat, btnDiagnostika,
          btnDomovska, btnKopirovat, btnZavriet, dlazdicaPin, dlazdicaPokrocile, dlazdicaRefresh,
          dlazdicaZalohy, dlazdicaZamok, nazovZariadenia, stavDomovska, stavSpravca, stavVerzia,
          stavZaloh, stavZamku, udajIp, udajMac, udajSiet, udajZariadenie, varovaniePin,
          vysledokDiagnostiky);
    }
    // getResourceName converts the stored id into a readable name; for example, if udajIp is the
    // first missing view, the message reads "Missing required view with ID: " followed by a name
    // of the form package:id/udajIp.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
