package unnamed;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

/**
 * Binding for the layout main_layout includes under ResGroupEIds.included_layout; it holds only
 * the included root that MainLayoutBinding.bind passes in.
 */
public final class IncludedLayoutBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  private IncludedLayoutBinding(@NonNull View rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static IncludedLayoutBinding bind(@NonNull View rootView) {
    return new IncludedLayoutBinding(rootView);
  }
}
