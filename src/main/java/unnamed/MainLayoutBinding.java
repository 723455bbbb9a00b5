/*
 * Gives typed access to the views of one inflated layout. inflate loads the layout resource and
 * passes its root to bind. bind looks up each required child by ID, builds a nested binding for
 * the included layout, and returns an instance whose final fields hold all of them. The root must
 * be a ConstraintLayout because bind casts it. If any required child is missing, bind throws a
 * NullPointerException naming the first missing ID, so a partly filled binding is never returned.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.fenriren.zyon.AppResourceIds.ResGroupEIds;
import com.fenriren.zyon.AppResourceIds.ResGroupFIds;

/**
 * Instances come only from bind, either directly or through inflate, because the constructor is
 * private.
 */
public final class MainLayoutBinding implements ViewBinding {
  /**
   * Returned by getRoot. It is the same object as rootLayout, since bind takes both from the view
   * it was given.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final View firstView;

  @NonNull
  public final View secondView;

  @NonNull
  public final EditText editText;

  @NonNull
  public final FrameLayout frameLayout;

  /**
   * bind does not look this up by ID. It is the root view itself, cast to ConstraintLayout, so it
   * and getRoot refer to one object.
   */
  @NonNull
  public final ConstraintLayout rootLayout;

  /**
   * A nested binding rather than a view. bind finds the included root by ID and passes it to
   * IncludedLayoutBinding.bind.
   */
  @NonNull
  public final IncludedLayoutBinding includedLayout;

  @NonNull
  public final View thirdView;

  @NonNull
  public final View fourthView;

  @NonNull
  public final View fifthView;

  @NonNull
  public final View sixthView;

  /**
   * Guidelines are looked up and kept like any other child, so removing one from the layout makes
   * bind fail even if no code reads this field.
   */
  @NonNull
  public final Guideline firstGuideline;

  @NonNull
  public final Guideline secondGuideline;

  @NonNull
  public final ImageView firstImage;

  @NonNull
  public final ImageView secondImage;

  @NonNull
  public final LinearLayout linearLayout;

  @NonNull
  public final ImageView thirdImage;

  @NonNull
  public final ConstraintLayout innerLayout;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final RecyclerView firstList;

  @NonNull
  public final RecyclerView secondList;

  @NonNull
  public final TextView firstText;

  @NonNull
  public final TextView secondText;

  @NonNull
  public final TextView thirdText;

  @NonNull
  public final TextView fourthText;

  @NonNull
  public final TextView fifthText;

  @NonNull
  public final TextView sixthText;

  @NonNull
  public final TextView seventhText;

  @NonNull
  public final TextView eighthText;

  @NonNull
  public final View seventhView;

  @NonNull
  public final Guideline thirdGuideline;

  /**
   * Only stores references. Many parameters share the types View, TextView or Guideline, so a
   * reordering here or in the call in bind would still compile but put views in the wrong fields.
   */
  private MainLayoutBinding(@NonNull ConstraintLayout rootView, @NonNull View firstView,
      @NonNull View secondView, @NonNull EditText editText, @NonNull FrameLayout frameLayout,
      @NonNull ConstraintLayout rootLayout, @NonNull IncludedLayoutBinding includedLayout, @NonNull View thirdView,
      @NonNull View fourthView, @NonNull View fifthView, @NonNull View sixthView, @NonNull Guideline firstGuideline,
      @NonNull Guideline secondGuideline, @NonNull ImageView firstImage, @NonNull ImageView secondImage,
      @NonNull LinearLayout linearLayout, @NonNull ImageView thirdImage, @NonNull ConstraintLayout innerLayout,
      @NonNull ProgressBar progressBar, @NonNull RecyclerView firstList, @NonNull RecyclerView secondList,
      @NonNull TextView firstText, @NonNull TextView secondText, @NonNull TextView thirdText, @NonNull TextView fourthText,
      @NonNull TextView fifthText, @NonNull TextView sixthText, @NonNull TextView seventhText, @NonNull TextView eighthText,
      @NonNull View seventhView, @NonNull Guideline thirdGuideline) {
    this.rootView = rootView;
    this.firstView = firstView;
    this.secondView = secondView;
    this.editText = editText;
    this.frameLayout = frameLayout;
    this.rootLayout = rootLayout;
    this.includedLayout = includedLayout;
    this.thirdView = thirdView;
    this.fourthView = fourthView;
    this.fifthView = fifthView;
    this.sixthView = sixthView;
    this.firstGuideline = firstGuideline;
    this.secondGuideline = secondGuideline;
    this.firstImage = firstImage;
    this.secondImage = secondImage;
    this.linearLayout = linearLayout;
    this.thirdImage = thirdImage;
    this.innerLayout = innerLayout;
    this.progressBar = progressBar;
    this.firstList = firstList;
    this.secondList = secondList;
    this.firstText = firstText;
    this.secondText = secondText;
    this.thirdText = thirdText;
    this.fourthText = fourthText;
    this.fifthText = fifthText;
    this.sixthText = sixthText;
    this.seventhText = seventhText;
    this.eighthText = eighthText;
    this.seventhView = seventhView;
    this.thirdGuideline = thirdGuideline;
  }

  /**
   * Implements ViewBinding and returns the view that was passed to bind, which is what callers
   * attach or set as content.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attachment, so the caller must add the returned root somewhere
   * to show it.
   */
  @NonNull
  public static MainLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * If attachToParent is true, parent must be non-null, or addView below throws a
   * NullPointerException.
   */
  @NonNull
  public static MainLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps inflate from attaching the root. The parent still serves during inflation, and
    // the root is added below only when the caller asks for it.
    View root = inflater.inflate(ResGroupFIds.main_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Inflation and lookup are split so a root inflated elsewhere can be bound with bind alone.
    return bind(root);
  }

  /**
   * Expects rootView to be the layout's ConstraintLayout root. Any other type fails with a
   * ClassCastException at the casts below, not with the missing-view error.
   */
  @NonNull
  public static MainLayoutBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by its ID.
    int id;
    // Each lookup writes its ID into id before searching, so when a break leaves the block, id
    // still holds the ID that was not found. The block's only normal exit is the return at its
    // end.
    missingId: {
      id = ResGroupEIds.first_view;
      View firstView = ViewBindings.findChildViewById(rootView, id);
      if (firstView == null) {
        break missingId;
      }

      id = ResGroupEIds.second_view;
      View secondView = ViewBindings.findChildViewById(rootView, id);
      if (secondView == null) {
        break missingId;
      }

      id = ResGroupEIds.edit_text;
      // Each cast assumes the view with that ID has the declared type. If the layout gives it
      // another type, a ClassCastException is thrown instead of the missing-view message.
      EditText editText = (EditText) ViewBindings.findChildViewById(rootView, id);
      if (editText == null) {
        break missingId;
      }

      id = ResGroupEIds.frame_layout;
      FrameLayout frameLayout = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (frameLayout == null) {
        break missingId;
      }

      // No ID lookup guards this field; it reuses the root, so it is never null once the cast
      // succeeds.
      ConstraintLayout rootLayout = (ConstraintLayout) rootView;

      id = ResGroupEIds.included_layout;
      View includedLayout = ViewBindings.findChildViewById(rootView, id);
      if (includedLayout == null) {
        break missingId;
      }
      // The included layout is bound at once, before the remaining lookups, so its own binding
      // work runs even when a later lookup here breaks out.
      IncludedLayoutBinding includedLayoutBinding = IncludedLayoutBinding.bind(includedLayout);

      id = ResGroupEIds.third_view;
      View thirdView = ViewBindings.findChildViewById(rootView, id);
      if (thirdView == null) {
        break missingId;
      }

      id = ResGroupEIds.fourth_view;
      View fourthView = ViewBindings.findChildViewById(rootView, id);
      if (fourthView == null) {
        break missingId;
      }

      id = ResGroupEIds.fifth_view;
      View fifthView = ViewBindings.findChildViewById(rootView, id);
      if (fifthView == null) {
        break missingId;
      }

      id = ResGroupEIds.sixth_view;
      View sixthView = ViewBindings.findChildViewById(rootView, id);
      if (sixthView == null) {
        break missingId;
      }

      id = ResGroupEIds.first_guideline;
      Guideline firstGuideline = (Guideline) ViewBindings.findChildViewById(rootView, id);
      if (firstGuideline == null) {
        break missingId;
      }

      id = ResGroupEIds.second_guideline;
      Guideline secondGuideline = (Guideline) ViewBindings.findChildViewById(rootView, id);
      if (secondGuideline == null) {
        break missingId;
      }

      id = ResGroupEIds.first_image;
      ImageView firstImage = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (firstImage == null) {
        break missingId;
      }

      id = ResGroupEIds.second_image;
      ImageView secondImage = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (secondImage == null) {
        break missingId;
      }

      id = ResGroupEIds.linear_layout;
      LinearLayout linearLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (linearLayout == null) {
        break missingId;
      }

      id = ResGroupEIds.third_image;
      ImageView thirdImage = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (thirdImage == null) {
        break missingId;
      }

      id = ResGroupEIds.inner_layout;
      ConstraintLayout innerLayout = (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
      if (innerLayout == null) {
        break missingId;
      }

      id = ResGroupEIds.progress_bar;
      ProgressBar progressBar = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = ResGroupEIds.first_list;
      RecyclerView firstList = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (firstList == null) {
        break missingId;
      }

      id = ResGroupEIds.second_list;
      RecyclerView secondList = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
      if (secondList == null) {
        break missingId;
      }

      id = ResGroupEIds.first_text;
      TextView firstText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (firstText == null) {
        break missingId;
      }

      id = ResGroupEIds.second_text;
      TextView secondText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (secondText == null) {
        break missingId;
      }

      id = ResGroupEIds.third_text;
      TextView thirdText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (thirdText == null) {
        break missingId;
      }

      id = ResGroupEIds.fourth_text;
      TextView fourthText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (fourthText == null) {
        break missingId;
      }

      id = ResGroupEIds.fifth_text;
      TextView fifthText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (fifthText == null) {
        break missingId;
      }

      id = ResGroupEIds.sixth_text;
      TextView sixthText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (sixthText == null) {
        break missingId;
      }

      id = ResGroupEIds.seventh_text;
      TextView seventhText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (seventhText == null) {
        break missingId;
      }

      id = ResGroupEIds.eighth_text;
      TextView eighthText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (eighthText == null) {
        break missingId;
      }

      id = ResGroupEIds.seventh_view;
      View seventhView = ViewBindings.findChildViewById(rootView, id);
      if (seventhView == null) {
        break missingId;
      }

      id = ResGroupEIds.third_guideline;
      Guideline thirdGuideline = (Guideline) ViewBindings.findChildViewById(rootView, id);
      if (thirdGuideline == null) {
        break missingId;
      }

      // Reached only after every lookup found a view. The root is cast again for the rootView
      // field, so it is the same object passed as rootLayout.
      return new MainLayoutBinding((ConstraintLayout) rootView, firstView, secondView, editText,
          frameLayout, rootLayout, includedLayoutBinding, thirdView, fourthView, fifthView, sixthView,
          firstGuideline, secondGuideline, firstImage, secondImage, linearLayout, thirdImage,
          innerLayout, progressBar, firstList, secondList, firstText, secondText, thirdText,
          fourthText, fifthText, sixthText, seventhText, eighthText, seventhView, thirdGuideline);
    }
    // Reached only through a break. getResourceName turns the numeric ID into its resource name,
    // so if third_view is absent the message names that entry instead of a bare integer.
    throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
  }
}
