/*
 * Builds AspectRatioImageView from attribute sets under Robolectric, measures it with chosen specs
 * and checks the measured width and height. The cases cover fitting the width, the height or both
 * against the drawable's ratio, bounds taken from an ancestor view scaled by ratios, and a
 * drawable without an intrinsic size.
 */
package com.brameto.laguyovieandnunooffline;

import static android.view.View.MeasureSpec.AT_MOST;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

/**
 * Measures the control built from its layout attributes. Paddings are left 4, top 2, right 6,
 * bottom 4 (10 across, 6 down) and the drawable is 100x50 unless a case says otherwise.
 */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * relativeTo and both ratios are added together, and only when relativeTo is given, while fit
     * is always set.
     */
    private static AspectRatioImageView view(String fit, String relativeTo, String widthRatio,
            String heightRatio, Drawable drawable) {
        AttributeSetBuilder b = Robolectric.buildAttributeSet().addAttribute(R.attr.fit, fit);
        if (relativeTo != null) {
            b.addAttribute(R.attr.relativeTo, relativeTo)
                    .addAttribute(R.attr.widthRatio, widthRatio)
                    .addAttribute(R.attr.heightRatio, heightRatio);
        }
        AttributeSet attrs = b.build();
        AspectRatioImageView v = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        // The paddings are set after construction, so they are fixed whatever the attributes hold.
        v.setPadding(4, 2, 6, 4);
        v.setImageDrawable(drawable);
        return v;
    }

    private static AspectRatioImageView view(String fit) {
        return view(fit, null, null, null, sized(100, 50));
    }

    /**
     * ShapeDrawable lets the intrinsic width and height be set on their own, without drawing
     * anything.
     */
    private static Drawable sized(int width, int height) {
        ShapeDrawable d = new ShapeDrawable();
        d.setIntrinsicWidth(width);
        d.setIntrinsicHeight(height);
        return d;
    }

    private static void assertMeasured(AspectRatioImageView v, int widthSpec, int heightSpec,
            int width, int height) {
        v.measure(widthSpec, heightSpec);
        assertEquals("width", width, v.getMeasuredWidth());
        assertEquals("height", height, v.getMeasuredHeight());
    }

    private static int exactly(int size) {
        return makeMeasureSpec(size, EXACTLY);
    }

    /**
     * The side that is not fitted gets an EXACTLY spec of 999, and the measured size replaces it
     * with the ratio result, so that exact spec is not kept.
     */
    @Test
    public void fitsOneSideAndTheOtherFollowsTheDrawablesRatio() {
        // width 210 leaves 200: height 200 * 50 / 100 = 100, plus 6
        assertMeasured(view("width"), exactly(210), exactly(999), 210, 106);
        // height 86 leaves 80: width 80 * 100 / 50 = 160, plus 10
        assertMeasured(view("height"), exactly(999), exactly(86), 170, 86);
        // a 3x2 drawable on 100 wide: 66.67 rounds to 67
        assertMeasured(view("width", null, null, null, sized(3, 2)), exactly(110), exactly(999),
                110, 73);
    }

    /**
     * Taking the smaller scale keeps both sides within the space that is left.
     */
    @Test
    public void fitsBothWithTheSmallerScale() {
        // 300x200 left: scales 3 and 4, 3 wins: 300x150
        assertMeasured(view("width|height"), exactly(310), exactly(206), 310, 156);
        // 400x100 left: scales 4 and 2, 2 wins: 200x100
        assertMeasured(view("width|height"), exactly(410), exactly(106), 210, 106);
    }

    @Test
    public void isBoundedByTheAncestorTimesTheRatiosLessThePaddings() {
        // The ancestor carries the id that relativeTo names, and the middle frame sits between
        // them, so the lookup has to go past the direct parent.
        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.setId(android.R.id.content);
        // The ancestor is never measured, so its 400x300 size can come only from these layout
        // params.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 300));
        FrameLayout middle = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.addView(middle);
        AspectRatioImageView both = view("width|height", "@android:id/content", "0.5", "0.25",
                sized(100, 50));
        AspectRatioImageView width = view("width", "@android:id/content", "0.5", "0.25",
                sized(100, 50));
        middle.addView(both);
        middle.addView(width);
        // 400 * 0.5 - 10 = 190 and 300 * 0.25 - 6 = 69: scales 1.9 and 1.38: 138x69
        assertMeasured(both, exactly(1000), exactly(1000), 148, 75);
        // height follows the bound width 190: 95; the width spec stays
        assertMeasured(width, exactly(1000), exactly(1000), 1000, 101);
        // the bound only narrows: a spec of 110 leaves 100, under 190: height 50
        assertMeasured(width, exactly(110), exactly(1000), 110, 56);
    }

    @Test
    public void measuresADrawableWithoutIntrinsicSizeAsAPlainImageView() {
        // ImageView counts a size of -1 as 1: 1 plus the paddings, under the AT_MOST bounds
        for (String fit : new String[] {"width", "height", "width|height"}) {
            // A ColorDrawable has no intrinsic size, and the same 11x7 in every fit mode shows
            // that the ratio logic is skipped.
            assertMeasured(view(fit, null, null, null, new ColorDrawable(0xff00ff00)),
                    makeMeasureSpec(300, AT_MOST), makeMeasureSpec(200, AT_MOST), 11, 7);
        }
    }
}
