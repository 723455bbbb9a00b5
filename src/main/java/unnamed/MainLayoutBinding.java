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

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.recyclerview.widget.RecyclerView;

import com.fenriren.zyon.AppResourceIds.ResGroupEIds;
import com.fenriren.zyon.AppResourceIds.ResGroupFIds;

/**
 * Typed references to the children of main_layout that bind requires. An instance exists only when
 * every lookup in bind found its view.
 */
public final class MainLayoutBinding implements wva {
  @ul6
  private final ConstraintLayout rootView;

  @ul6
  public final View firstView;

  @ul6
  public final View secondView;

  @ul6
  public final EditText editText;

  @ul6
  public final FrameLayout frameLayout;

  /**
   * This is the root view itself, cast to ConstraintLayout, rather than a child looked up by ID.
   */
  @ul6
  public final ConstraintLayout rootLayout;

  /**
   * Binding for the included layout, built from the view found under ResGroupEIds.included_layout.
   */
  @ul6
  public final IncludedLayoutBinding includedLayout;

  @ul6
  public final View thirdView;

  @ul6
  public final View fourthView;

  @ul6
  public final View fifthView;

  @ul6
  public final View sixthView;

  @ul6
  public final Guideline firstGuideline;

  @ul6
  public final Guideline secondGuideline;

  @ul6
  public final ImageView firstImage;

  @ul6
  public final ImageView secondImage;

  @ul6
  public final LinearLayout linearLayout;

  @ul6
  public final ImageView thirdImage;

  @ul6
  public final ConstraintLayout innerLayout;

  @ul6
  public final ProgressBar progressBar;

  @ul6
  public final RecyclerView firstList;

  @ul6
  public final RecyclerView secondList;

  @ul6
  public final TextView firstText;

  @ul6
  public final TextView secondText;

  @ul6
  public final TextView thirdText;

  @ul6
  public final TextView fourthText;

  @ul6
  public final TextView fifthText;

  @ul6
  public final TextView sixthText;

  @ul6
  public final TextView seventhText;

  @ul6
  public final TextView eighthText;

  @ul6
  public final View seventhView;

  @ul6
  public final Guideline thirdGuideline;

  /**
   * Private, so instances come only from bind, which passes every reference only after checking it
   * is non-null.
   */
  private MainLayoutBinding(@ul6 ConstraintLayout rootView, @ul6 View firstView,
      @ul6 View secondView, @ul6 EditText editText, @ul6 FrameLayout frameLayout,
      @ul6 ConstraintLayout rootLayout, @ul6 IncludedLayoutBinding includedLayout, @ul6 View thirdView,
      @ul6 View fourthView, @ul6 View fifthView, @ul6 View sixthView, @ul6 Guideline firstGuideline,
      @ul6 Guideline secondGuideline, @ul6 ImageView firstImage, @ul6 ImageView secondImage,
      @ul6 LinearLayout linearLayout, @ul6 ImageView thirdImage, @ul6 ConstraintLayout innerLayout,
      @ul6 ProgressBar progressBar, @ul6 RecyclerView firstList, @ul6 RecyclerView secondList,
      @ul6 TextView firstText, @ul6 TextView secondText, @ul6 TextView thirdText, @ul6 TextView fourthText,
      @ul6 TextView fifthText, @ul6 TextView sixthText, @ul6 TextView seventhText, @ul6 TextView eighthText,
      @ul6 View seventhView, @ul6 Guideline thirdGuideline) {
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
   * Returns the inflated root; rootLayout refers to this same view.
   */
  @Override
  @ul6
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root is not attached and gets no layout params from a parent.
   */
  @ul6
  public static MainLayoutBinding inflate(@ul6 LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @ul6
  public static MainLayoutBinding inflate(@ul6 LayoutInflater inflater,
      @vn6 ViewGroup parent, boolean attachToParent) {
    // Inflating against parent without attaching lets the root's layout params be generated for
    // that parent; attaching is done separately below.
    View root = inflater.inflate(ResGroupFIds.main_layout, parent, false);
    // parent must be non-null when attachToParent is true, or addView is called on null.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @ul6
  public static MainLayoutBinding bind(@ul6 View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by its ID.
    int id;
    // Leaving this block by break means a lookup returned null. id is set before each lookup, so
    // it still holds the failing ID when control reaches the report below.
    missingId: {
      id = ResGroupEIds.first_view;
      View firstView = yva.a(rootView, id);
      if (firstView == null) {
        break missingId;
      }

      id = ResGroupEIds.second_view;
      View secondView = yva.a(rootView, id);
      if (secondView == null) {
        break missingId;
      }

      id = ResGroupEIds.edit_text;
      // A child with this ID but another view type fails the cast with ClassCastException instead
      // of being reported as missing.
      EditText editText = (EditText) yva.a(rootView, id);
      if (editText == null) {
        break missingId;
      }

      id = ResGroupEIds.frame_layout;
      FrameLayout frameLayout = (FrameLayout) yva.a(rootView, id);
      if (frameLayout == null) {
        break missingId;
      }

      // No lookup is done here. The root must itself be a ConstraintLayout, or this cast throws
      // before the remaining children are checked.
      ConstraintLayout rootLayout = (ConstraintLayout) rootView;

      id = ResGroupEIds.included_layout;
      View includedLayout = yva.a(rootView, id);
      if (includedLayout == null) {
        break missingId;
      }
      // Any failure inside IncludedLayoutBinding.bind happens here, before the lookups below run.
      IncludedLayoutBinding includedLayoutBinding = IncludedLayoutBinding.bind(includedLayout);

      id = ResGroupEIds.third_view;
      View thirdView = yva.a(rootView, id);
      if (thirdView == null) {
        break missingId;
      }

      id = ResGroupEIds.fourth_view;
      View fourthView = yva.a(rootView, id);
      if (fourthView == null) {
        break missingId;
      }

      id = ResGroupEIds.fifth_view;
      View fifthView = yva.a(rootView, id);
      if (fifthView == null) {
        break missingId;
      }

      id = ResGroupEIds.sixth_view;
      View sixthView = yva.a(rootView, id);
      if (sixthView == null) {
        break missingId;
      }

      id = ResGroupEIds.first_guideline;
      Guideline firstGuideline = (Guideline) yva.a(rootView, id);
      if (firstGuideline == null) {
        break missingId;
      }

      id = ResGroupEIds.second_guideline;
      Guideline secondGuideline = (Guideline) yva.a(rootView, id);
      if (secondGuideline == null) {
        break missingId;
      }

      id = ResGroupEIds.first_image;
      ImageView firstImage = (ImageView) yva.a(rootView, id);
      if (firstImage == null) {
        break missingId;
      }

      id = ResGroupEIds.second_image;
      ImageView secondImage = (ImageView) yva.a(rootView, id);
      if (secondImage == null) {
        break missingId;
      }

      id = ResGroupEIds.linear_layout;
      LinearLayout linearLayout = (LinearLayout) yva.a(rootView, id);
      if (linearLayout == null) {
        break missingId;
      }

      id = ResGroupEIds.third_image;
      ImageView thirdImage = (ImageView) yva.a(rootView, id);
      if (thirdImage == null) {
        break missingId;
      }

      id = ResGroupEIds.inner_layout;
      ConstraintLayout innerLayout = (ConstraintLayout) yva.a(rootView, id);
      if (innerLayout == null) {
        break missingId;
      }

      id = ResGroupEIds.progress_bar;
      ProgressBar progressBar = (ProgressBar) yva.a(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = ResGroupEIds.first_list;
      RecyclerView firstList = (RecyclerView) yva.a(rootView, id);
      if (firstList == null) {
        break missingId;
      }

      id = ResGroupEIds.second_list;
      RecyclerView secondList = (RecyclerView) yva.a(rootView, id);
      if (secondList == null) {
        break missingId;
      }

      id = ResGroupEIds.first_text;
      TextView firstText = (TextView) yva.a(rootView, id);
      if (firstText == null) {
        break missingId;
      }

      id = ResGroupEIds.second_text;
      TextView secondText = (TextView) yva.a(rootView, id);
      if (secondText == null) {
        break missingId;
      }

      id = ResGroupEIds.third_text;
      TextView thirdText = (TextView) yva.a(rootView, id);
      if (thirdText == null) {
        break missingId;
      }

      id = ResGroupEIds.fourth_text;
      TextView fourthText = (TextView) yva.a(rootView, id);
      if (fourthText == null) {
        break missingId;
      }

      id = ResGroupEIds.fifth_text;
      TextView fifthText = (TextView) yva.a(rootView, id);
      if (fifthText == null) {
        break missingId;
      }

      id = ResGroupEIds.sixth_text;
      TextView sixthText = (TextView) yva.a(rootView, id);
      if (sixthText == null) {
        break missingId;
      }

      id = ResGroupEIds.seventh_text;
      TextView seventhText = (TextView) yva.a(rootView, id);
      if (seventhText == null) {
        break missingId;
      }

      id = ResGroupEIds.eighth_text;
      TextView eighthText = (TextView) yva.a(rootView, id);
      if (eighthText == null) {
        break missingId;
      }

      id = ResGroupEIds.seventh_view;
      View seventhView = yva.a(rootView, id);
      if (seventhView == null) {
        break missingId;
      }

      id = ResGroupEIds.third_guideline;
      Guideline thirdGuideline = (Guideline) yva.a(rootView, id);
      if (thirdGuideline == null) {
        break missingId;
      }

      // The root is cast again for the rootView field; it is the same object as rootLayout.
      return new MainLayoutBinding((ConstraintLayout) rootView, firstView, secondView, editText,
          frameLayout, rootLayout, includedLayoutBinding, thirdView, fourthView, fifthView, sixthView,
          firstGuideline, secondGuideline, firstImage, secondImage, linearLayout, thirdImage,
          innerLayout, progressBar, firstList, secondList, firstText, secondText, thirdText,
          fourthText, fifthText, sixthText, seventhText, eighthText, seventhView, thirdGuideline);
    }
    // getResourceName turns the numeric ID into its resource name for the message, and throws
    // Resources.NotFoundException if the ID has no name.
    ol1.a("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    // Reached only if ol1.a returns; the caller then receives null rather than a binding.
    return null;
  }
}
