package com.velsatia.JustinBieber10000Hours;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An ImageView that can maintain the aspect ratio of an Image.
 */
public class AspectRatioImageView extends ImageView {
  /**
   * Each flag is read from bit 0x01 or bit 0x02 of styled attribute 0, so both can be set
   * together, and then the drawable is fitted inside the available box.
   */
  private final boolean    heightFromWidth;
  private final boolean    widthFromHeight;
  /**
   * -1 means no reference view, and the ancestor walk in onMeasure is skipped.
   */
  private final int        referenceViewId;
  /**
   * Fractions of the reference view's size. When both are 1.0 the reference view is ignored
   * entirely, even if an id is set.
   */
  private final double     widthRatio;
  private final double     heightRatio;

  public AspectRatioImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AspectRatioImageView(Context context, AttributeSet attrs,
      int defStyle) {
    super(context, attrs, defStyle);
    TypedArray imageViewStyle = context.obtainStyledAttributes(attrs,
        R.styleable.AspectRatioImageView, defStyle, 0);

    // Get configured preferences (attribute 0 holds the "from" flags)
    this.heightFromWidth = (imageViewStyle.getInt(R.styleable.AspectRatioImageView_aspectSource, 0) & 0x01) == 0x01;
    this.widthFromHeight = (imageViewStyle.getInt(R.styleable.AspectRatioImageView_aspectSource, 0) & 0x02) == 0x02;
    this.referenceViewId = imageViewStyle.getResourceId(R.styleable.AspectRatioImageView_referenceView, -1);
    // Attribute 3 is the width ratio and attribute 1 the height ratio. Both default to 1.0 when
    // unset.
    this.widthRatio = imageViewStyle.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
    this.heightRatio = imageViewStyle.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
    
    // Recycle the styling attributes
    imageViewStyle.recycle();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Get the measurements specs
    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    int suggestedWidth = MeasureSpec.getSize(widthMeasureSpec);
    int suggestedHeight = MeasureSpec.getSize(heightMeasureSpec);
    int paddingTopBottom = getPaddingTop() + getPaddingBottom();
    int paddingLeftRight = getPaddingLeft() + getPaddingRight();
    // Padding is removed from the measured space here and added back when the final EXACTLY specs
    // are built. For example, a 300 px spec with 10 px padding on each side leaves 280 px for the
    // drawable.
    double availableHeight = MeasureSpec.getSize(heightMeasureSpec)
        - paddingTopBottom;
    double availableWidth = MeasureSpec.getSize(widthMeasureSpec)
        - paddingLeftRight;

    // Get the size of the reference view and scale it accordingly
    if ((referenceViewId != -1)
        && !((widthRatio == 1.0) && (heightRatio == 1.0))) {
      // Only ancestors are searched, starting at the parent and ending at the top view, whose
      // parent is not a View. A sibling with the reference id is never found, and the walk stops
      // at the first match.
      View referenceView = (getParent() instanceof View) ? (View) getParent() : null;
      while (referenceView != null) {
        if (referenceView.getId() == referenceViewId) {
          // Figure out the maximum size of the views
          ViewGroup.LayoutParams params = referenceView.getLayoutParams();
          if (params != null) {
            // A positive layout size (not MATCH_PARENT or WRAP_CONTENT) wins over the measured
            // size. The measured size may still be 0 if the reference view has not been measured
            // yet.
            double refWidth = ((params.width > 0) ? params.width
                : referenceView.getMeasuredWidth());
            // For example, a 400 px reference with ratio 0.5 and 20 px horizontal padding gives
            // 180 px.
            refWidth = (refWidth * widthRatio) - paddingLeftRight;
            double refHeight = ((params.height > 0) ? params.height
                : referenceView.getMeasuredHeight());
            refHeight = (refHeight * heightRatio) - paddingTopBottom;

            // Set the sizes
            if ((refWidth > 0) && (availableWidth > refWidth)) {
              availableWidth = refWidth;
            }
            if ((refHeight > 0) && (availableHeight > refHeight)) {
              availableHeight = refHeight;
            }
          }
          break;
        }
        referenceView = (referenceView.getParent() instanceof View)
            ? (View) referenceView.getParent() : null;
      }
    }

    // Get the drawable
    Drawable drawable = getDrawable();
    if (drawable != null) {
      
      // If maintaining both aspect ratios, fit the drawable in the space
      if (heightFromWidth && widthFromHeight) {
        double drawableWidth = drawable.getIntrinsicWidth();
        double drawableHeight = drawable.getIntrinsicHeight();
        if ((drawableWidth > 0.0) && (drawableHeight > 0.0)) {
          // Create a scale factor based on the smallest possible scale
          double scalingWidth = Math.abs(availableWidth / drawableWidth);
          double scalingHeight = Math.abs(availableHeight / drawableHeight);
          double scaleFactor = Math.min(scalingWidth, scalingHeight);

          // Apply the scale, and add padding to the measurements
          int scaledWidth = (int) ((drawableWidth * scaleFactor) + 0.5);
          int scaledHeight = (int) ((drawableHeight * scaleFactor) + 0.5);
          widthMeasureSpec = MeasureSpec.makeMeasureSpec(scaledWidth
              + paddingLeftRight, MeasureSpec.EXACTLY);
          heightMeasureSpec = MeasureSpec.makeMeasureSpec(scaledHeight
              + paddingTopBottom, MeasureSpec.EXACTLY);
        } else {
          // Sizes would be invalid, revert to defaults
          widthMeasureSpec = MeasureSpec.makeMeasureSpec(suggestedWidth,
              widthMode);
          heightMeasureSpec = MeasureSpec.makeMeasureSpec(suggestedHeight,
              heightMode);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Only preserve height based on current width
      } else if (heightFromWidth) {
        double drawableWidth = drawable.getIntrinsicWidth();
        if (drawableWidth > 0.0) {
          // Scale the drawable to maintain the aspect ratio
          double drawableHeight = drawable.getIntrinsicHeight();
          // Height follows the width. For example, 280 px of width and a 100x50 drawable give a
          // height of 140, plus padding.
          double aspect = availableWidth * drawableHeight / drawableWidth;
          heightMeasureSpec = MeasureSpec.makeMeasureSpec(
              ((int) (aspect + 0.5)) + paddingTopBottom, MeasureSpec.EXACTLY);
          // Only the height spec is forced. The width keeps whatever mode the parent gave.
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
          // The measurement would be invalid, revert to defaults
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        // Only preserve width based on current height
      } else if (widthFromHeight) {
        double drawableHeight = drawable.getIntrinsicHeight();
        if (drawableHeight > 0.0) {
          // Scale the drawable to maintain the aspect ratio
          double drawableWidth = drawable.getIntrinsicWidth();
          // Width follows the height. For example, 200 px of height and a 100x50 drawable give a
          // width of 400, plus padding.
          double aspect = availableHeight * drawableWidth / drawableHeight;
          widthMeasureSpec = MeasureSpec.makeMeasureSpec(
              ((int) (aspect + 0.5)) + paddingLeftRight, MeasureSpec.EXACTLY);
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
          // The measurement would be invalid, revert to defaults
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        // The aspect ratio is not preserved
      } else {
        // Use default measurements
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }

      // No drawable, so just use default sizes
    } else {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }
}
