/*
 * Measures an ImageView so it keeps its drawable's width-to-height proportion inside the space
 * offered by the parent, minus padding. When a reference ancestor id is set and either ratio
 * differs from 1, it walks up the parent chain to that ancestor and may shrink the available space
 * to the ancestor's size times the ratios. Then two bits of the fitDrawable attribute choose the
 * mode: fit both dimensions, derive height from width, or derive width from height. Otherwise it
 * leaves measuring to ImageView.
 */
package com.mivorio.dev842139.app993026;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An ImageView that sizes itself to the aspect ratio of its drawable.
 * <p>
 * The available space can be limited by an ancestor view (found by id),
 * whose size is scaled by a width and a height ratio.
 */
public class AspectRatioImageView extends ImageView {
    /** True to adjust W and H to the drawable **/
    private final boolean adjustWidth, adjustHeight;
    /** If this is set the ImageView will try to fit in the ancestor view with this id **/
    private final int referenceViewId;
    /** Ratio to multiply width of id to be used in measurement **/
    private final double widthRatio;
    /** Ratio to multiply height of id to be used in measurement **/
    private final double heightRatio;

    /**
     * see {@link ImageView} for constructor info
     */
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The TypedArray must be recycled once read, which is why every attribute is copied into a
        // final field before that call.
        TypedArray a  = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        int fitDrawable = a.getInt(R.styleable.AspectRatioImageView_fitDrawable, 0);
        // Bit 0 selects width and bit 1 selects height, so a fitDrawable of 3 selects both and the
        // default 0 selects neither.
        adjustWidth = (fitDrawable & 0x01) == 0x01;
        adjustHeight = (fitDrawable & 0x02) == 0x02;
        // The -1 default means no reference view, and onMeasure tests against it.
        referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, -1);
        // Both ratios default to 1, and when both stay 1 the ancestor search is skipped.
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);

        a.recycle();
    }

    /**
     * see {@link ImageView} for constructor info
     */
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressWarnings("SuspiciousNameCombination")
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec modes are ignored, so these sizes are treated as the available space whatever
        // the mode.
        int specWidth = MeasureSpec.getSize(widthMeasureSpec);
        int specHeight = MeasureSpec.getSize(heightMeasureSpec);
        int paddingW = getPaddingLeft() + getPaddingRight();
        int paddingH = getPaddingTop() + getPaddingBottom();
        double availableWidth = specWidth - paddingW;
        double availableHeight = specHeight - paddingH;

        if (referenceViewId != -1 && (widthRatio != 1 || heightRatio != 1)) {
            ViewParent parent = getParent();
            // The loop climbs while the parent is still a View and stops at the first ancestor
            // whose id matches.
            while (parent instanceof View) {
                View view = (View)parent;
                if (view.getId() == referenceViewId) {
                    ViewGroup.LayoutParams param = view.getLayoutParams();
                    if (param!=null) {
                        // Only a positive layout size is a fixed pixel value; match_parent,
                        // wrap_content or 0 fall back to the measured size.
                        double wValue = (param.width > 0) ? param.width : view.getMeasuredWidth();
                        double hValue = (param.height > 0) ? param.height : view.getMeasuredHeight();
                        wValue *= widthRatio;
                        hValue *= heightRatio;
                        // Example: an ancestor 1000 wide with widthRatio 0.5 and 20 px of
                        // horizontal padding gives 480.
                        wValue -= paddingW;
                        hValue -= paddingH;

                        // The ancestor limit can only shrink the available space, never enlarge
                        // it, and a non-positive result is ignored.
                        if (wValue > 0 && availableWidth > wValue) {
                            availableWidth = wValue;
                        }
                        if (hValue > 0 && availableHeight > hValue) {
                            availableHeight = hValue;
                        }
                    }
                    // The search ends at the first match even when it has no layout params.
                    break;
                }
                parent = view.getParent();
            }
        }

        Drawable drawable = getDrawable();
        if (drawable != null) {
        	if(adjustWidth && adjustHeight) {
        		double W = drawable.getIntrinsicWidth();
        		double H = drawable.getIntrinsicHeight();
        		
        		
        		if (W > 0 && H > 0) {
        			// The smaller scale makes the drawable fit both ways; for example 480x300
        			// available and a 200x100 drawable give scales 2.4 and 3, so 2.4 yields
        			// 480x240 before padding.
        			double scale = Math.min(Math.abs(availableWidth / W), Math.abs(availableHeight / H));
        			// Adding 0.5 before the int cast rounds to the nearest pixel, and padding is
        			// added back so the content area keeps the ratio.
        			super.onMeasure(
        					MeasureSpec.makeMeasureSpec((int)((W * scale) + 0.5) + paddingW, MeasureSpec.EXACTLY), 
            				MeasureSpec.makeMeasureSpec((int)((H * scale) + 0.5) + paddingH, MeasureSpec.EXACTLY));
        		}
        		else
        			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        	} else if(adjustWidth) {
        		double H, W;
        		
        		W = drawable.getIntrinsicWidth();
        		if(W > 0.)
        		{
        			H = drawable.getIntrinsicHeight();
        			// Height follows the available width; a width of 480 with a 200x100 drawable
        			// gives 240.
        			double newHeight = availableWidth * H / W;
        			super.onMeasure(widthMeasureSpec, 
        					MeasureSpec.makeMeasureSpec((int)(newHeight + 0.5) + paddingH, MeasureSpec.EXACTLY));
        		}
        		else
        			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        	} else if(adjustHeight) {
        		double W, H;
        		
        		H = drawable.getIntrinsicHeight();
        		if(H > 0.)
        		{
	        		W = drawable.getIntrinsicWidth();
	        		// Width follows the available height; a height of 240 with a 200x100 drawable
	        		// gives 480.
	        		double newWidth = availableHeight * W / H;
	        		super.onMeasure(
	        				MeasureSpec.makeMeasureSpec((int)(newWidth + 0.5) + paddingW, MeasureSpec.EXACTLY), 
	        				heightMeasureSpec);
        		}
        		else
        			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        	} else {
    			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    		}
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
