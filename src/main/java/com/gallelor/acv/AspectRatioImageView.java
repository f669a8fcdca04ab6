package com.gallelor.acv;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Renders and scales complete images to the view and maintains the aspect ratio.
 * It is constrained by the width and height of another view, which is usually the
 * parent view but may be any ancestor.
 */
public class AspectRatioImageView extends ImageView {
	
	/** Width must be adjusted to follow the height */	
	private final boolean widthFollowsHeight;
	/** Height must be adjusted to follow the width */
	private final boolean heightFollowsWidth;
	/** ID of the view by which the maximum available size is determined */
	private final int parentViewId;
	/** Fraction of the container's width */
	private final double widthRatio;
	/** Fraction of the container's height */
	private final double heightRatio;
	
	/**
	 * @see AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	/**
	 * Constructs an AspectRatioImageView and loads its layout attributes from
	 * a given set of XML attributes: {@link R.styleable#AspectRatioImageView}
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray attributes = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);
		// follows holds the flags: bit 1 = height follows width, bit 2 = width follows height
		heightFollowsWidth = (attributes.getInt(R.styleable.AspectRatioImageView_follows, 0) & 1) == 1;
		widthFollowsHeight = (attributes.getInt(R.styleable.AspectRatioImageView_follows, 0) & 2) == 2;
		// NO_ID means no ancestor is named, and onMeasure then skips the ancestor search.
		parentViewId = attributes.getResourceId(R.styleable.AspectRatioImageView_parentViewId, View.NO_ID);
		// Both ratios default to 1, and the ancestor is only consulted when at least one ratio
		// differs from 1.
		widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
		attributes.recycle();
	}
	
	protected @Override void onMeasure(int widthMeasureSpec,
			int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int paddingWidth = getPaddingLeft() + getPaddingRight();
		int paddingHeight = getPaddingTop() + getPaddingBottom();
		// The bounds start as the content area the parent offers, which is the spec size minus
		// this view's own padding.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth, maxHeight = MeasureSpec
				.getSize(heightMeasureSpec) - paddingHeight;
		// ----- determine the maximum available width/height -----
		if (parentViewId != View.NO_ID && (widthRatio!= 1 || heightRatio != 1)) {
			// Walk up the hierarchy and stop at the first ancestor with the matching id. If none
			// matches, the bounds from the spec stay as they are.
			ViewParent ancestor = getParent();
			while (ancestor instanceof View) {
				View parent = (View) ancestor;
				if (parent.getId() == parentViewId) {
					ViewGroup.LayoutParams params = parent.getLayoutParams();
					if (params != null) {
						// A fixed layout size wins when it is positive; otherwise the ancestor's
						// last measured size is used. Example: width 400, widthRatio 0.5 and
						// padding 20 give tw = 180.
						double tw = (params.width > 0 ? params.width
								: parent.getMeasuredWidth()) * widthRatio - paddingWidth;
						double th = (params.height > 0 ? params.height
								: parent.getMeasuredHeight()) * heightRatio - paddingHeight;
						// The ancestor can only shrink the bounds, never enlarge them.
						// Non-positive results are ignored.
						if (tw > 0 && maxWidth > tw)
							maxWidth = tw;
						if (th > 0 && maxHeight > th)
							maxHeight = th;
					}
					break;
				}
				ancestor = parent.getParent();
			}
		}
		Drawable drawable = getDrawable();
		if (drawable != null) {
			if (heightFollowsWidth && widthFollowsHeight) {
				// ----- scale the image so that it keeps its aspect ratio and fits into the available space -----
				double originalWidth = drawable.getIntrinsicWidth(), originalHeight = drawable.getIntrinsicHeight();
				// Drawables without an intrinsic size report -1, so they fall back to default
				// measuring.
				if (originalWidth > 0 && originalHeight > 0) {
					// The smaller scale is taken so that both sides fit. Example: bounds 300x300
					// and image 600x400 give min(0.5, 0.75) = 0.5, so the result is 300x200.
					double ratio = Math.min(Math.abs(maxWidth
						/ originalWidth), Math.abs(maxHeight
						/ originalHeight));
					originalWidth *= ratio;
					originalHeight *= ratio;
					// Adding 0.5 before the cast rounds to the nearest pixel. Padding is added
					// back because the spec covers the whole view.
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(
									(int) (originalWidth + 0.5) + paddingWidth,
									MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(
									(int) (originalHeight + 0.5) + paddingHeight,
									MeasureSpec.EXACTLY));
				} else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else if (heightFollowsWidth) {
				// ----- set the height according to the given (by the parent) width -----

				// ------ s = (w * h1) / w1 ------
				double w1 = drawable.getIntrinsicWidth();
				if (w1 > 0) {
					double h1 = drawable.getIntrinsicHeight();
					// Example: maxWidth 300 and an intrinsic size of 600x400 give s = 300 * 400 /
					// 600 = 200.
					int s = (int) ((maxWidth * h1) / w1 + 0.5);
					super.onMeasure(widthMeasureSpec, MeasureSpec
							.makeMeasureSpec(s + paddingHeight,
									MeasureSpec.EXACTLY));
				} else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else if (widthFollowsHeight) {
				// ----- set the width according to the given (by the parent) height -----

				// ------ s = (h * w1) / h1 ------
				double h1 = drawable.getIntrinsicHeight();
				if (h1 > 0) {
					double w1 = drawable.getIntrinsicWidth();
					// Example: maxHeight 200 and an intrinsic size of 600x400 give s = 200 * 600 /
					// 400 = 300.
					int s = (int) ((maxHeight * w1) / h1 + 0.5);
					super.onMeasure(MeasureSpec.makeMeasureSpec(s
							+ paddingWidth, MeasureSpec.EXACTLY),
							heightMeasureSpec);
				} else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
