/*
 * Measures AspectRatioImageView instances built from attribute sets, each holding a 200x100
 * drawable, under various measure specs. The cases check how the fitDrawable attribute chooses
 * which side follows the other, and how a referenceView ancestor with widthRatio caps the width.
 * The last test only checks that MivorioPreferencesFragment builds its view and list when added to
 * an activity.
 */
package com.mivorio.dev842139.app993026;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** AspectRatioImageView and MivorioPreferencesFragment, the pieces that other code places. */
@RunWith(RobolectricTestRunner.class)
public class ViewPiecesTest {

    /** A 200x100 drawable, so the aspect ratio is 2:1. */
    private static ColorDrawable drawable() {
        // A plain ColorDrawable reports -1 for its intrinsic size, so both sides are overridden to
        // give the view a ratio to keep.
        ColorDrawable d = new ColorDrawable(0xff336699) {
            @Override public int getIntrinsicWidth() { return 200; }
            @Override public int getIntrinsicHeight() { return 100; }
        };
        return d;
    }

    private static AspectRatioImageView view(Activity activity, String fit, String refId,
                                             String widthRatio) {
        // fitDrawable is always set; referenceView and widthRatio are added together, and only
        // when a reference id is given.
        Robolectric.AttributeSetBuilder b = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fitDrawable, fit);
        if (refId != null) {
            b.addAttribute(R.attr.referenceView, refId).addAttribute(R.attr.widthRatio, widthRatio);
        }
        AttributeSet attrs = b.build();
        AspectRatioImageView v = new AspectRatioImageView(activity, attrs);
        v.setImageDrawable(drawable());
        return v;
    }

    private static int at(int size) {
        // AT_MOST lets the view choose any size up to the limit, so the measured size shows what
        // it picked.
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST);
    }

    @Test
    public void aspectRatioImageViewFitsItsDrawable() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // Both sides: the smaller fit wins, 400x400 gives 400x200
        AspectRatioImageView both = view(activity, "3", null, null);
        // 400 wide at 2:1 needs 200 high, which fits; 400 high would need 800 wide, which does
        // not, so the width decides.
        both.measure(at(400), at(400));
        assertEquals(400, both.getMeasuredWidth());
        assertEquals(200, both.getMeasuredHeight());

        // Width only: the height follows the width, 300 wide gives 150 high
        AspectRatioImageView width = view(activity, "1", null, null);
        // 300 * 100 / 200 = 150, well inside the 1000 allowed.
        width.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), at(1000));
        assertEquals(300, width.getMeasuredWidth());
        assertEquals(150, width.getMeasuredHeight());

        // Height only: the width follows the height, 100 high gives 200 wide
        AspectRatioImageView height = view(activity, "2", null, null);
        // 100 * 200 / 100 = 200 wide.
        height.measure(at(1000), MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
        assertEquals(200, height.getMeasuredWidth());
        assertEquals(100, height.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewIsCappedByItsReferenceAncestor() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout ancestor = new FrameLayout(activity);
        // The id lets "@android:id/content" resolve to this frame; it is never measured or laid
        // out, so the 1000 used for the cap comes from these layout params.
        ancestor.setId(android.R.id.content);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(1000, 1000));
        FrameLayout parent = new FrameLayout(activity);
        ancestor.addView(parent);
        AspectRatioImageView v = view(activity, "3", "@android:id/content", "0.5");
        parent.addView(v);

        // The ancestor's 1000 width at ratio 0.5 caps the 800 spec at 500
        v.measure(at(800), at(800));
        assertEquals(500, v.getMeasuredWidth());
        // 500 wide at 2:1 gives 250 high.
        assertEquals(250, v.getMeasuredHeight());

        // No ancestor has the id: the walk ends at the window and the spec stands
        AspectRatioImageView unmatched = view(activity, "3", "@android:id/button1", "0.5");
        // setContentView puts the view under the window's views, so the walk up for button1 climbs
        // a real chain and runs out at its top.
        activity.setContentView(unmatched);
        unmatched.measure(at(800), at(800));
        assertEquals(800, unmatched.getMeasuredWidth());
    }

    @Test
    public void preferencesFragmentCanBeAddedToAnActivity() {
        ActivityController<AppCompatActivity> controller =
                Robolectric.buildActivity(AppCompatActivity.class).setup();
        AppCompatActivity activity = controller.get();
        MivorioPreferencesFragment fragment = new MivorioPreferencesFragment();
        // commitNow runs the transaction at once, so the fragment's view exists by the next line.
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).commitNow();
        assertNotNull(fragment.getView());
        assertNotNull(fragment.getListView());
    }
}
