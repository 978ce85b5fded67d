/*
 * Gives typed access to the view tree of the bluecode_activity layout: its ConstraintLayout root
 * and the FragmentContainerView child with id bluecode. Both inflate overloads inflate the layout
 * and pass the root to bind, which looks the child up by id and throws NullPointerException naming
 * the id if it is absent.
 */
package ch.globus.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ch.globus.R;

public final class BluecodeActivityBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FragmentContainerView bluecode;

  private BluecodeActivityBinding(@NonNull ConstraintLayout rootView,
      @NonNull FragmentContainerView bluecode) {
    this.rootView = rootView;
    this.bluecode = bluecode;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BluecodeActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BluecodeActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching and adds the root afterwards only when asked, so parent must be
    // non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.bluecode_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BluecodeActivityBinding bind(@NonNull View rootView) {
    int id;
    // Breaking out of this labeled block skips the return, so only a failed lookup reaches the
    // exception below.
    missingId: {
      id = R.id.bluecode;
      FragmentContainerView bluecode =
          (FragmentContainerView) ViewBindings.findChildViewById(rootView, id);
      if (bluecode == null) {
        break missingId;
      }

      // The cast requires the given root to be a ConstraintLayout; any other view type throws
      // ClassCastException here.
      return new BluecodeActivityBinding((ConstraintLayout) rootView, bluecode);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
