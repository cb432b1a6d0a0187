/*
 * An ImageView that sizes itself so its content follows the drawable's intrinsic aspect ratio,
 * with the adjustDimension bits choosing which side follows, and that can also be capped at a
 * fraction of a chosen ancestor's size. The constructor reads all styled attributes once into
 * final fields. onMeasure works out the content box from the incoming specs minus padding, shrinks
 * that box against the reference ancestor, and then rewrites one or both measure specs as EXACTLY
 * before it delegates to ImageView.onMeasure.
 */
package com.mivorio.dev614087.app989456;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	/**
	 * Fractions of the reference ancestor's width and height that the content may take. Both
	 * default to 1, and when both are 1 the ancestor limit is skipped entirely.
	 */
	private final double widthRatio;
	private final double heightRatio;

	/**
	 * Bit 1 makes the height follow the width and bit 2 makes the width follow the height; a value
	 * of 3 sets both, and then the drawable is scaled to fit inside the box.
	 */
	private final boolean heightFollowsWidth;
	private final boolean widthFollowsHeight;

	/**
	 * Holds -1 when referenceView is not set, which turns off the ancestor limit in onMeasure.
	 */
	private final int referenceViewId;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {

		super(context, attrs, defStyle);

		// defStyle is passed as the default style attribute, so a theme attribute can supply
		// values that the XML leaves out.
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

		// both flags are bits of the same attribute
		int heightRatioDefinedBy = typedArray.getInt(R.styleable.AspectRatioImageView_adjustDimension, 0);
		heightFollowsWidth = ((heightRatioDefinedBy & 1) == 1);

		int widthRatioDefinedBy = typedArray.getInt(R.styleable.AspectRatioImageView_adjustDimension, 0);
		widthFollowsHeight = ((widthRatioDefinedBy & 2) == 2);

		referenceViewId = typedArray.getResourceId(R.styleable.AspectRatioImageView_referenceView, -1);
		
		widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);

		// The TypedArray must not be read after recycle, so every value is copied into a field
		// first.
		typedArray.recycle();

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		// Padding is taken off so that ratios apply to the content only; it is added back when the
		// new specs are built.
		int paddingWidth = getPaddingLeft() + getPaddingRight();
		int paddingHeight = getPaddingTop() + getPaddingBottom();

		//select the first dimension ; get the second from the drawable's aspect ratio
		double selectedWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		// Only the size is used and the spec mode is ignored, so AT_MOST and EXACTLY limits are
		// treated the same here.
		double selectedHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

		// limit the size to a fraction of the reference ancestor's size
		if ( referenceViewId != -1 && (widthRatio != 1 || heightRatio != 1) ) {
			// Walks up the parents and stops at the first one whose id matches, or at the top of the
			// views, where getParent returns null or the window root, which is not a View.
			View parent = getParent() instanceof View ? (View) getParent() : null;
			// Only the first ancestor with a matching id is used; if no ancestor matches, the
			// selected sizes stay unchanged.
			while (parent != null) {
				if (parent.getId() == referenceViewId) {
					ViewGroup.LayoutParams params = parent.getLayoutParams();
					if (params != null) {

						double maxWidth = -1;
						// A positive value is a fixed pixel size. MATCH_PARENT and WRAP_CONTENT
						// are negative, so they fall back to whatever getMeasuredWidth currently
						// holds for the ancestor.
						if (params.width > 0) {
							maxWidth = params.width;
						} else {
							maxWidth = parent.getMeasuredWidth();	
						}
						// Example: an ancestor width of 1000, widthRatio 0.5 and padding of 20
						// give a maxWidth of 480.
						maxWidth = maxWidth * widthRatio - paddingWidth;

						double maxHeight = -1;
						if (params.height > 0) {
							maxHeight = params.height;
						} else {
							maxHeight = parent.getMeasuredHeight();
						}
						
						maxHeight = maxHeight * heightRatio - paddingHeight;

						// The cap can only shrink a size. A zero or negative cap, such as one from
						// an ancestor that has not been measured, leaves the size as it is.
						if (maxWidth > 0 && selectedWidth > maxWidth) {
							selectedWidth = maxWidth;
						}
						if (maxHeight > 0 && selectedHeight > maxHeight) {
							selectedHeight = maxHeight;
						}

					}
					// The loop stops at the first matching id even when that ancestor has no
					// layout params.
					break;
				}
				parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
			}
		}

		Drawable drawable = getDrawable();
		if (drawable != null) {

			// Both flags set: one scale factor fits the drawable inside the box without changing
			// its shape.
			if (heightFollowsWidth && widthFollowsHeight) {

				double intrinsicWidth = drawable.getIntrinsicWidth();
				double intrinsicHeight = drawable.getIntrinsicHeight();

				// Drawables with no intrinsic size report -1, and such a drawable gets the normal
				// ImageView measure.
				if (intrinsicWidth > 0 && intrinsicHeight > 0) {

					// Example: a box of 400x300 and a drawable of 200x100 give multipliers of 2
					// and 3. The smaller one, 2, yields content of 400x200. Math.abs keeps the
					// result positive when padding is larger than the spec size.
					double widthMultiplier = Math.abs(selectedWidth / intrinsicWidth);
					double heightMultiplier = Math.abs(selectedHeight / intrinsicHeight);
					double multiplier = Math.min(widthMultiplier,  heightMultiplier);

					double contentWidth = intrinsicWidth * multiplier;
					double contentHeight = intrinsicHeight * multiplier;

					// Adding 0.5 before the int cast rounds non-negative values to the nearest
					// pixel.
					widthSize = (int)(contentWidth + 0.5) + paddingWidth;
					heightSize = (int)(contentHeight + 0.5) + paddingHeight;
					widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY);
					heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
						
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				
			} else if (heightFollowsWidth) { //widthFollowsHeight is false but height should be adjusted for width
				
				double intrinsicWidth = drawable.getIntrinsicWidth();
				if (intrinsicWidth > 0) {
					double intrinsicHeight = drawable.getIntrinsicHeight();
					// Example: a selectedWidth of 300 with a 200x100 drawable gives a height of
					// 150 plus padding. The width spec is passed through unchanged.
					heightSize = (int)(selectedWidth * intrinsicHeight / intrinsicWidth  + 0.5) + paddingHeight;
					
					heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY);					
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);	
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				
			} else if (widthFollowsHeight) { //heightFollowsWidth is false but width needs to adjust to the height
				
				double intrinsicHeight = drawable.getIntrinsicHeight();
				if (intrinsicHeight > 0) {
					double intrinsicWidth = drawable.getIntrinsicWidth();
					
					// Mirror of the branch above: a selectedHeight of 100 with a 200x100 drawable
					// gives a width of 200 plus padding, and the height spec stays as it came in.
					widthSize = (int)(selectedHeight * intrinsicWidth / intrinsicHeight  + 0.5) + paddingWidth;
					widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);	
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
				
			} else { //neither dimension follows the drawable's aspect ratio
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			
		} else {
			// With no drawable there is no ratio to follow, so this is a plain ImageView measure.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		
	}

}
