/*
 * Checks how AspectRatioImageView sizes itself from its adjust and heightRatio attributes. It
 * measures the view around a 200x100 image, a 2:1 ratio, with an exact width of 400 and a height
 * of at most 400. Each test chooses which side drives the other, or adds an ancestor whose size
 * caps the bounds.
 */
package com.draderen.queendailyoffical;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /**
     * JUnit makes a new test instance for each test, so each test gets its own activity.
     */
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    /** Measures a view holding a 200x100 image in a 400x400 space and returns its size. */
    private int[] measure(final String adjust, final String heightRatio, final ViewGroup parent) {
        Robolectric.AttributeSetBuilder attributes = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust);
        if (heightRatio != null) {
            // parentView always names @id/screen, so the tests place a view with that id above the
            // measured view or leave it out.
            attributes = attributes.addAttribute(R.attr.parentView, "@id/screen").addAttribute(R.attr.heightRatio, heightRatio);
        }
        final AspectRatioImageView view = new AspectRatioImageView(activity, attributes.build());
        final ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(200);
        image.setIntrinsicHeight(100);
        view.setImageDrawable(image);
        // The view is attached before measuring, so its ancestors are already in place when it
        // measures.
        if (parent != null) {
            parent.addView(view);
        }
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST));
        return new int[] { view.getMeasuredWidth(), view.getMeasuredHeight() };
    }

    @Test
    public void widthSetsTheHeight() {
        // The exact width drives the height: 400 x 100 / 200 = 200.
        final int[] size = measure("width", null, null);
        assertEquals(400, size[0]);
        assertEquals(200, size[1]);
    }

    @Test
    public void heightSetsTheWidth() {
        // The 400 height bound drives the width: 400 x 200 / 100 = 800, past the 400 width spec.
        assertEquals(800, measure("height", null, null)[0]);
    }

    @Test
    public void bothFitTheImageIntoBothBounds() {
        // Fitting both bounds: a width of 400 gives a height of 200, inside the 400 limit, so the
        // width is the limiting side.
        final int[] size = measure("width|height", null, null);
        assertEquals(400, size[0]);
        assertEquals(200, size[1]);
    }

    @Test
    public void anAncestorCapsTheBounds() {
        final FrameLayout screen = new FrameLayout(activity);
        screen.setId(R.id.screen);
        final FrameLayout middle = new FrameLayout(activity);
        screen.addView(middle);
        // The screen gets its 1000x300 size only through layout params, since it is never measured
        // or laid out in this test.
        screen.setLayoutParams(new ViewGroup.LayoutParams(1000, 300));
        // Half of the ancestor's 300 caps the height at 150: the 200x100 image scales by 1.5.
        final int[] size = measure("width|height", "0.5", middle);
        assertEquals(300, size[0]);
        assertEquals(150, size[1]);
    }

    @Test
    public void anAncestorIdMissingFromTheWindowLeavesTheBounds() {
        // Nothing with id screen lies above this content view, so the result matches the plain
        // width|height case of 400x200.
        final FrameLayout content = new FrameLayout(activity);
        activity.setContentView(content);
        final int[] size = measure("width|height", "0.5", content);
        assertEquals(400, size[0]);
        assertEquals(200, size[1]);
    }
}
