/*
 * Checks AspectRatioImageView sizing through measure alone. Each test builds the view from an
 * attribute set, gives it a 100 x 50 drawable, measures it under fixed specs and compares the
 * measured width and height with sizes worked out from the drawable's 2:1 shape, the padding and
 * an optional reference view.
 */
package com.velsatia.JustinBieber10000Hours;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    /**
     * Every view gets a 2:1 drawable, so each expected height below is half of the content width.
     */
    private AspectRatioImageView inflate(AttributeSet attrs) {
        final AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        final ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(50);
        view.setImageDrawable(drawable);
        return view;
    }

    /**
     * An EXACTLY spec of the given size, used so the offered size is known in each test.
     */
    private static int exactly(int size) {
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
    }

    @Test
    public void heightFollowsWidth() {
        final AspectRatioImageView view = inflate(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectSource, "heightFromWidth").build());
        view.setPadding(10, 5, 10, 5);
        // The width is fixed at 300 and the height may reach 1000, so the height has to come from
        // the width and not from the spec.
        view.measure(exactly(300), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        // 280 px of content width and a 2:1 drawable give 140 px, plus 10 px of padding.
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void bothRatiosFitInsideAScaledReferenceAncestor() {
        // The reference ancestor is 400 x 400; widthRatio 0.5 and heightRatio 0.25 of it give a
        // 200 x 100 box.
        final FrameLayout reference = new FrameLayout(activity);
        reference.setId(R.id.recycler);
        reference.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        final FrameLayout parent = new FrameLayout(activity);
        reference.addView(parent);
        final AspectRatioImageView view = inflate(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectSource, "heightFromWidth|widthFromHeight")
                .addAttribute(R.attr.referenceView, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.heightRatio, "0.25")
                .build());
        parent.addView(view);
        // The spec offers 1000 x 1000, but the asserts expect the smaller box taken from the
        // reference.
        view.measure(exactly(1000), exactly(1000));
        // The reference caps the box at 200 x 100, and the 2:1 drawable fills it.
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }

    @Test
    public void aReferenceThatIsNoAncestorIsNotFound() {
        // No ancestor here carries the recycler id, so the referenceView lookup finds nothing.
        final FrameLayout parent = new FrameLayout(activity);
        final AspectRatioImageView view = inflate(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectSource, "heightFromWidth|widthFromHeight")
                .addAttribute(R.attr.referenceView, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build());
        parent.addView(view);
        // Attaching the parent to the activity's window gives the upward search a top view to stop
        // at.
        activity.setContentView(parent);
        view.measure(exactly(300), exactly(300));
        // The walk ends at the window's top view, and the whole box is used.
        assertEquals(300, view.getMeasuredWidth());
        // 300 of width gives 150 of height for the 2:1 drawable; widthRatio 0.5 has no effect
        // without a reference.
        assertEquals(150, view.getMeasuredHeight());
    }
}
