/*
 * Gives typed access to the views of the aktivita_hlavna layout, whose root must be a FrameLayout.
 * A caller either calls inflate, which builds the view tree from the layout resource and passes it
 * to bind, or calls bind directly on a tree it already holds. bind looks up fourteen views by id
 * in a fixed order and throws a NullPointerException naming the first one it cannot find. Only
 * when every lookup succeeds does it call the private constructor, so every public field of a
 * returned binding holds a non-null view.
 */
package sk.velvilor.kotva.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import sk.velvilor.kotva.R;

public final class AktivitaHlavnaBinding implements ViewBinding {
  /**
   * Root of the bound tree, kept private and exposed through getRoot with its FrameLayout type
   * rather than plain View.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout pasDomovska;

  @NonNull
  public final Button pasDomovskaSkryt;

  @NonNull
  public final TextView pasDomovskaText;

  @NonNull
  public final Button pasDomovskaTlacidlo;

  @NonNull
  public final LinearLayout pasTest;

  /**
   * Declared as plain View, so the lookup for this id succeeds whatever view class carries it in
   * the layout; every other field needs a view of its declared class.
   */
  @NonNull
  public final View rohNastaveni;

  @NonNull
  public final Button servisObnov;

  @NonNull
  public final Button servisZbal;

  @NonNull
  public final TextView servisnaZnacka;

  @NonNull
  public final TextView servisneUdaje;

  @NonNull
  public final LinearLayout servisnyPanel;

  @NonNull
  public final TextView testPopis;

  @NonNull
  public final TextView testVerzia;

  @NonNull
  public final WebView web;

  private AktivitaHlavnaBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout pasDomovska,
      @NonNull Button pasDomovskaSkryt, @NonNull TextView pasDomovskaText,
      @NonNull Button pasDomovskaTlacidlo, @NonNull LinearLayout pasTest, @NonNull View rohNastaveni,
      @NonNull Button servisObnov, @NonNull Button servisZbal, @NonNull TextView servisnaZnacka,
      @NonNull TextView servisneUdaje, @NonNull LinearLayout servisnyPanel,
      @NonNull TextView testPopis, @NonNull TextView testVerzia, @NonNull WebView web) {
    // Only bind calls this, after checking each argument for null, so the fields never need null
    // checks later.
    this.rootView = rootView;
    this.pasDomovska = pasDomovska;
    this.pasDomovskaSkryt = pasDomovskaSkryt;
    this.pasDomovskaText = pasDomovskaText;
    this.pasDomovskaTlacidlo = pasDomovskaTlacidlo;
    this.pasTest = pasTest;
    this.rohNastaveni = rohNastaveni;
    this.servisObnov = servisObnov;
    this.servisZbal = servisZbal;
    this.servisnaZnacka = servisnaZnacka;
    this.servisneUdaje = servisneUdaje;
    this.servisnyPanel = servisnyPanel;
    this.testPopis = testPopis;
    this.testVerzia = testVerzia;
    this.web = web;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AktivitaHlavnaBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root gets no LayoutParams from a container and is not attached to
    // anything; the caller places getRoot itself, for example with setContentView.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AktivitaHlavnaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so the inflater can build LayoutParams for the root from it, but
    // attaching is always off here and is done by addView below. Either way the binding wraps the
    // layout's own root, not the parent.
    View root = inflater.inflate(R.layout.aktivita_hlavna, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AktivitaHlavnaBinding bind(@NonNull View rootView) {
    // The first view that is not found leaves the block with its id kept in "id".
    int id;
    missingId: {
      // Lookups run in field order, so when several views are missing the exception names the
      // earliest one in this sequence.
      id = R.id.pasDomovska;
      // findChildViewById is generic, so its result is cast to the declared type on assignment; a
      // view of another class under this id throws ClassCastException instead of taking the
      // missing-view path.
      LinearLayout pasDomovska = ViewBindings.findChildViewById(rootView, id);
      if (pasDomovska == null) {
        break missingId;
      }

      id = R.id.pasDomovskaSkryt;
      Button pasDomovskaSkryt = ViewBindings.findChildViewById(rootView, id);
      if (pasDomovskaSkryt == null) {
        break missingId;
      }

      id = R.id.pasDomovskaText;
      TextView pasDomovskaText = ViewBindings.findChildViewById(rootView, id);
      if (pasDomovskaText == null) {
        break missingId;
      }

      id = R.id.pasDomovskaTlacidlo;
      Button pasDomovskaTlacidlo = ViewBindings.findChildViewById(rootView, id);
      if (pasDomovskaTlacidlo == null) {
        break missingId;
      }

      id = R.id.pasTest;
      LinearLayout pasTest = ViewBindings.findChildViewById(rootView, id);
      if (pasTest == null) {
        break missingId;
      }

      id = R.id.rohNastaveni;
      View rohNastaveni = ViewBindings.findChildViewById(rootView, id);
      if (rohNastaveni == null) {
        break missingId;
      }

      id = R.id.servisObnov;
      Button servisObnov = ViewBindings.findChildViewById(rootView, id);
      if (servisObnov == null) {
        break missingId;
      }

      id = R.id.servisZbal;
      Button servisZbal = ViewBindings.findChildViewById(rootView, id);
      if (servisZbal == null) {
        break missingId;
      }

      id = R.id.servisnaZnacka;
      TextView servisnaZnacka = ViewBindings.findChildViewById(rootView, id);
      if (servisnaZnacka == null) {
        break missingId;
      }

      id = R.id.servisneUdaje;
      TextView servisneUdaje = ViewBindings.findChildViewById(rootView, id);
      if (servisneUdaje == null) {
        break missingId;
      }

      id = R.id.servisnyPanel;
      LinearLayout servisnyPanel = ViewBindings.findChildViewById(rootView, id);
      if (servisnyPanel == null) {
        break missingId;
      }

      id = R.id.testPopis;
      TextView testPopis = ViewBindings.findChildViewById(rootView, id);
      if (testPopis == null) {
        break missingId;
      }

      id = R.id.testVerzia;
      TextView testVerzia = ViewBindings.findChildViewById(rootView, id);
      if (testVerzia == null) {
        break missingId;
      }

      id = R.id.web;
      WebView web = ViewBindings.findChildViewById(rootView, id);
      if (web == null) {
        break missingId;
      }

      // The root is cast only after every child is found, so a root that is not a FrameLayout
      // throws ClassCastException here rather than the missing-view exception.
      return new AktivitaHlavnaBinding((FrameLayout) rootView, pasDomovska, pasDomovskaSkryt,
          pasDomovskaText, pasDomovskaTlacidlo, pasTest, rohNastaveni, servisObnov, servisZbal,
          servisnaZnacka, servisneUdaje, servisnyPanel, testPopis, testVerzia, web);
    }
    // Reached only through a break. getResourceName turns the numeric id into its full name, so if
    // every view up to pasDomovskaText is found but pasDomovskaTlacidlo is not, the message ends
    // with a name of the form package:id/pasDomovskaTlacidlo.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
