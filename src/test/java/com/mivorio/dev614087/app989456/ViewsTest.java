/*
 * Checks the app's custom views and its Glide setup under Robolectric. The AspectRatioImageView
 * tests build views from attribute sets, give each a 200×100 bitmap with a 2:1 ratio, and measure
 * with upper bounds. Each expected size is that ratio applied to the bound of the side that is not
 * adjusted. One test shows that DetachingRecyclerView clears its adapter when removed from the
 * window, and the last reads Glide's decode format by reflection.
 */
package com.mivorio.dev614087.app989456;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.View;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    /**
     * adjust is the adjustDimension flag text, such as height or height|width; FIT_XY stretches
     * the drawable to fill the view.
     */
    private static AspectRatioImageView imageView(Activity activity, String adjust) {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjustDimension, adjust).build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        view.setImageDrawable(new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        view.setScaleType(android.widget.ImageView.ScaleType.FIT_XY);
        return view;
    }

    /**
     * AT_MOST makes both values limits rather than exact sizes, so the view may choose smaller
     * ones.
     */
    private static void measure(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
    }

    @Test
    public void aspectRatioImageViewFollowsTheDrawable() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AspectRatioImageView height = imageView(activity, "height");
        // Width takes its 600 limit and height follows it: 600 × 100 / 200 = 300, which is under
        // the 1000 limit.
        measure(height, 600, 1000);
        assertEquals(300, height.getMeasuredHeight());

        AspectRatioImageView width = imageView(activity, "width");
        // Height takes 150 and width follows it: 150 × 200 / 100 = 300.
        measure(width, 1000, 150);
        assertEquals(300, width.getMeasuredWidth());

        AspectRatioImageView both = imageView(activity, "height|width");
        // Within 400×300, a width of 400 needs a height of 200, which fits, whereas a height of
        // 300 would need a width of 600, which does not; so 400×200 is expected.
        measure(both, 400, 300);
        assertEquals(400, both.getMeasuredWidth());
        assertEquals(200, both.getMeasuredHeight());
    }

    @Test
    public void aReferenceViewMissingFromTheHierarchyLeavesTheSizeUncapped() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // referenceView names @id/recycler, which is not in the hierarchy built below, and
        // widthRatio is 0.5.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjustDimension, "height")
                .addAttribute(R.attr.referenceView, "@id/recycler").addAttribute(R.attr.widthRatio, "0.5").build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        FrameLayout root = new FrameLayout(activity);
        // The view is placed under the activity's content, so any search for the reference view
        // runs through a real hierarchy.
        activity.setContentView(root);
        root.addView(view);
        measure(view, 600, 1000);
        // 300 is the same height as with no reference at all, 600 × 100 / 200, so the 0.5 ratio
        // has no effect.
        assertEquals(300, view.getMeasuredHeight());
    }

    @Test
    public void detachingRecyclerViewLetsGoOfItsAdapter() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(android.view.ViewGroup parent, int type) {
                // ViewHolder is abstract, hence the empty anonymous subclass.
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        });
        // Adding the list to the attached root attaches it to the window, and removing it detaches
        // it; the detach is what clears the adapter.
        root.addView(list);
        root.removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void glideDecodesWithTheConfiguredFormat() throws Exception {
        // Glide.get builds the singleton on first use with the app's configuration, so the field
        // holds what that configuration chose.
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // decodeFormat is private in Glide, so it is read by reflection; getDeclaredField throws
        // if the Glide version in use has no field of that name.
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertSame(DecodeFormat.PREFER_ARGB_8888, format.get(glide));
    }
}
