/*
 * Robolectric tests that measure AspectRatioImageView under given measure specs and check the size
 * it picks. inFrame builds a view from layout attributes, gives it a 600x400 image and places it
 * in a 400x300 frame; assertMeasured runs measure and compares both measured sides. One test
 * covers each follow flag. The other covers a named ancestor whose width, scaled by widthRatio,
 * limits the image, and an id that matches no ancestor.
 */
package com.gallelor.acv;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * One activity per test instance; each inFrame call replaces its content view.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** A view as a layout declares it, holding a 600x400 image, inside the screen's 400x300 frame. */
    private AspectRatioImageView inFrame(String follows, String parentViewId, String widthRatio) {
        // The follow flags are always set; the ancestor id and width ratio only when a parent id
        // is given.
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.follows, follows);
        if (parentViewId != null) {
            attrs.addAttribute(R.attr.parentViewId, parentViewId).addAttribute(R.attr.widthRatio, widthRatio);
        }
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(600);
        image.setIntrinsicHeight(400);
        view.setImageDrawable(image);
        FrameLayout frame = new FrameLayout(activity);
        // This id is what the second test's "@android:id/widget_frame" names.
        frame.setId(android.R.id.widget_frame);
        frame.addView(view);
        activity.setContentView(frame, new FrameLayout.LayoutParams(400, 300));
        return view;
    }

    private static void assertMeasured(AspectRatioImageView view, int widthSpec, int heightSpec, int width, int height) {
        view.measure(widthSpec, heightSpec);
        assertEquals(width, view.getMeasuredWidth());
        assertEquals(height, view.getMeasuredHeight());
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    private static int atMost(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST);
    }

    @Test
    public void keepsTheImageAspectRatioForEachFollowFlag() {
        // With an exact 300x300 spec and both flags, the 3:2 image fits 300 wide and 300*400/600 =
        // 200 high; each single-flag case reaches 300x200 from its one exact side.
        assertMeasured(inFrame("heightFollowsWidth|widthFollowsHeight", null, null), exactly(300), exactly(300), 300, 200);
        assertMeasured(inFrame("heightFollowsWidth", null, null), exactly(300), atMost(1000), 300, 200);
        assertMeasured(inFrame("widthFollowsHeight", null, null), atMost(1000), exactly(200), 300, 200);
    }

    @Test
    public void theNamedAncestorBoundsTheImageAndAMissingOneLeavesTheBounds() {
        // half of the 400 wide frame: 200 wide, so 200x133
        assertMeasured(inFrame("heightFollowsWidth|widthFollowsHeight", "@android:id/widget_frame", "0.5"),
                exactly(300), exactly(300), 200, 133);
        // no ancestor has this id: the walk ends at the root and the spec's bounds stay
        assertMeasured(inFrame("heightFollowsWidth|widthFollowsHeight", "@android:id/title", "0.5"),
                exactly(300), exactly(300), 300, 200);
    }
}
