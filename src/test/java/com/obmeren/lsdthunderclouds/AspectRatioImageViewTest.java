/*
 * Checks how AspectRatioImageView derives one side from the other, using a 400 x 200 image. The
 * first measure helper makes a 400 x 400 FrameLayout with id recycler, the ancestor that the
 * view's parentViewId attribute names. The second takes any parent. Each builds the view from an
 * attribute set, measures it under the given specs and returns "w x h". One test covers derived
 * sides and ratio caps; the other places the view where no ancestor has that id.
 */
package com.obmeren.lsdthunderclouds;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** AspectRatioImageView takes one side from the other through its image's proportions (400 x 200 here). */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /** Measures a view with the given attributes inside a 400 x 400 parent and returns "w x h". */
    private static String measure(String dimension, String widthRatio, String heightRatio, int widthSpec, int heightSpec) {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        parent.setId(R.id.recycler);
        // The parent is never measured here; its 400 x 400 exists only as layout params.
        parent.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        return measure(parent, dimension, widthRatio, heightRatio, widthSpec, heightSpec);
    }

    /** Measures a view with the given attributes, naming the ancestor recycler, inside parent. */
    private static String measure(FrameLayout parent, String dimension, String widthRatio, String heightRatio,
                                  int widthSpec, int heightSpec) {
        // Both helpers name @id/recycler, so a parent passed to the second helper may lack that
        // id.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.dimensionFromImage, dimension)
                .addAttribute(R.attr.parentViewId, "@id/recycler")
                .addAttribute(R.attr.widthRatio, widthRatio)
                .addAttribute(R.attr.heightRatio, heightRatio).build();
        AspectRatioImageView view = new AspectRatioImageView(parent.getContext(), attrs);
        GradientDrawable image = new GradientDrawable();
        // The 2:1 image proportions drive each derived side.
        image.setSize(400, 200);
        view.setImageDrawable(image);
        parent.addView(view);
        // Only the view is measured, with the specs given, and not its parent.
        view.measure(widthSpec, heightSpec);
        return view.getMeasuredWidth() + " x " + view.getMeasuredHeight();
    }

    @Test
    public void sizesOneSideFromTheOtherAndItsRatios() {
        int exact300 = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);
        int upTo1000 = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST);
        int exact150 = MeasureSpec.makeMeasureSpec(150, MeasureSpec.EXACTLY);
        // The exact width of 300 gives a height of 300 × 200 / 400 = 150.
        assertEquals("300 x 150", measure("heightFromWidth", "1.0", "1.0", exact300, upTo1000));
        // The exact height of 150 gives a width of 150 × 400 / 200 = 300.
        assertEquals("300 x 150", measure("widthFromHeight", "1.0", "1.0", upTo1000, exact150));
        // Both: the largest image size that fits the 1000 x 300 box.
        assertEquals("600 x 300", measure("heightFromWidth|widthFromHeight", "1.0", "1.0", upTo1000,
                MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST)));
        // The ratios cap the space at a share of the named ancestor's 400 x 400.
        assertEquals("300 x 100", measure("heightFromWidth", "0.5", "1.0", exact300, upTo1000));
        // The height used to derive the width is capped at 0.25 × 400 = 100, so the width is 200,
        // while the exact height stays 150.
        assertEquals("200 x 150", measure("widthFromHeight", "1.0", "0.25", upTo1000, exact150));
    }

    @Test
    public void anAncestorIdThatNoAncestorHasLeavesTheSpec() {
        // The activity's content parent has no view with id recycler.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout parent = new FrameLayout(activity);
        activity.setContentView(parent);
        // With no ancestor found, the 0.5 ratio caps nothing: the width of 300 gives 150, the same
        // as the uncapped case.
        assertEquals("300 x 150", measure(parent, "heightFromWidth", "0.5", "1.0",
                MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST)));
    }
}
