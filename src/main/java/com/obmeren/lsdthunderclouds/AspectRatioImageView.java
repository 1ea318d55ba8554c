package com.obmeren.lsdthunderclouds;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Custom ImageView that maintains an aspect ratio (based on the
 * image drawable's intrinsic width and height), optionally picking the
 * width or height from available view space, and optional allowing the
 * width and height to be further restricted by a specified ancestor
 * view's measureable dimensions. The view's dimensions are calculated
 * during onMeasure, so unlike scaleType, this ImageView can have its
 * dimensions dictated by its image.
 * 
 * @see ImageView
 * @see R.styleable#AspectRatioImageView
 */
public class AspectRatioImageView extends ImageView {
	/**
	 * Both flags come from bits of the one integer attribute at index 0; with both set, the image
	 * is fitted inside the available box on both axes.
	 */
	private final boolean heightFromWidth;
	private final boolean widthFromHeight;
	private final int parentViewId;
	private final double widthRatio;
	private final double heightRatio;

	/**
	 * Minimum constructor need for view inflation in Android.
	 * 
	 * @param context
	 * @param attrs
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	/**
	 * Standard constructor consistent with Android widgets.
	 * 
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		final TypedArray a = context.obtainStyledAttributes(attrs, 
			R.styleable.AspectRatioImageView, defStyle, 0);
		// flags: bit 1 = height from width, bit 2 = width from height
		heightFromWidth = (a.getInt(R.styleable.AspectRatioImageView_dimensionFromImage, 0) & 1) == 1;
		widthFromHeight = (a.getInt(R.styleable.AspectRatioImageView_dimensionFromImage, 0) & 2) == 2;
		// View.NO_ID means no ancestor is named, and onMeasure then skips the ancestor search.
		parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentViewId, View.NO_ID);
		// Both ratios default to 1.0. The ancestor is consulted only when at least one ratio
		// differs from 1.0.
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		a.recycle();
	}
	
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int deltaX = getPaddingLeft() + getPaddingRight();
		int deltaY = getPaddingTop() + getPaddingBottom();
		// This is the space inside the padding. It can be zero or negative when the spec size is
		// smaller than the padding.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - deltaX;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - deltaY;
		
		// Determine the max width and height based on the named parent, if configured:
		if (parentViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			ViewParent p = getParent();
			// The walk ends at the root, whose parent (the window's ViewRootImpl) is no View.
			while (p instanceof View) {
				View v = (View) p;
				if (v.getId() == parentViewId) {
					ViewGroup.LayoutParams lp = v.getLayoutParams();
					if (lp != null) {
						double supportWidth = 0;
						double childMaxWidth = 0;
						double childMaxHeight = 0;
						// A fixed layout width takes priority. MATCH_PARENT and WRAP_CONTENT are
						// negative, so they fall back to the ancestor's last measured size, which
						// is 0 before its first measure.
						supportWidth = (lp.width > 0) ? lp.width : v.getMeasuredWidth();
						childMaxWidth = supportWidth * widthRatio - deltaX;
						if (lp.height > 0)
							childMaxHeight = lp.height * heightRatio - deltaY;
						else
							childMaxHeight = v.getMeasuredHeight() * heightRatio - deltaY;
						// Only a positive limit that is tighter than the spec narrows the space.
						// Zero or negative results are ignored.
						if (childMaxWidth > 0 && maxWidth > childMaxWidth)
							maxWidth = childMaxWidth;
						if (childMaxHeight > 0 && maxHeight > childMaxHeight)
							maxHeight = childMaxHeight;
					}
					// The search stops at the first ancestor with the id, even when that ancestor
					// has no layout params.
					break;
				}
				else
					p = v.getParent();
			}
		}
		
		Drawable d = getDrawable();
		if (d != null) {
			if (heightFromWidth && widthFromHeight) {
				double di_w = d.getIntrinsicWidth();
				double di_h = d.getIntrinsicHeight();
				// Drawables without a positive intrinsic size fall through to plain ImageView
				// measuring.
				if (di_w > 0 && di_h > 0) {
					// For example, a 200x100 drawable in a 300x300 space gives factor min(1.5, 3)
					// = 1.5, so the view is 300x150 plus padding. Math.abs keeps the factor
					// non-negative when the padding exceeds the spec.
					double factor = Math.min(Math.abs(maxWidth / di_w), Math.abs(maxHeight / di_h));
					int w = (int) (di_w * factor + 0.5) + deltaX;
					int h = (int) (di_h * factor + 0.5) + deltaY;
					// EXACTLY makes ImageView take the computed size whatever the parent's modes
					// were.
					super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), 
						MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
					return;
				}
			}
			else if (heightFromWidth) {
				double d_intrinsicWidth = d.getIntrinsicWidth();
				if (d_intrinsicWidth > 0) {
					double d_intrinsicHeight = d.getIntrinsicHeight();
					// The width spec is passed on unchanged. For example, maxWidth 300 with a
					// 400x200 drawable gives a height of 150 plus padding, rounded by +0.5.
					int h = (int)(0.5 + (maxWidth * d_intrinsicHeight) / d_intrinsicWidth) + deltaY;
					super.onMeasure(widthMeasureSpec, 
						MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
					return;
				}
			}
			else if (widthFromHeight) {
				double d_intrinsicHeight = d.getIntrinsicHeight();
				if (d_intrinsicHeight > 0) {
					double d_intrinsicWidth = d.getIntrinsicWidth();
					// This mirrors the height case, for example maxHeight 150 with a 400x200
					// drawable gives a width of 300 plus padding.
					int w = (int)(0.5 + (maxHeight * d_intrinsicWidth) / d_intrinsicHeight) + deltaX;
					super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), 
						heightMeasureSpec);
					return;
				}
			}
		}
		// otherwise let ImageView measure itself with the given specs:
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
