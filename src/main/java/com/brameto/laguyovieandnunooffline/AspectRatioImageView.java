/*
 * Sizes an ImageView so its drawable keeps its intrinsic proportions within the space the parent
 * offers, optionally further capped by a fraction of an ancestor view's size. The constructor
 * reads the fit flags, the ancestor id and two ratios from styled attributes once. onMeasure then
 * works out the available width and height, scales the drawable to fill one or both of them, and
 * hands EXACTLY specs on to ImageView.onMeasure. With no drawable, no fit flag or a non-positive
 * intrinsic size, the incoming specs pass through unchanged.
 */
package com.brameto.laguyovieandnunooffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	/**
	 * True when bit 1 of fit is set: the available width is used and the height is derived from
	 * it.
	 */
	private final boolean fitWidth;

	/**
	 * True when bit 2 of fit is set: the available height is used and the width is derived. With
	 * both bits set, the drawable fits inside both.
	 */
	private final boolean fitHeight;

	/**
	 * Id of an ancestor whose size, scaled by the ratios, can lower the available space; NO_ID
	 * when the attribute is absent.
	 */
	private final int relativeToId;

	/**
	 * Fraction of the ancestor's width used as a cap; 1.0 by default.
	 */
	private final double widthRatio;

	private final double heightRatio;

	public AspectRatioImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		final TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);
		// the fit attribute holds flags: bit 1 fits the width, bit 2 fits the height
		this.fitWidth = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 1) == 1;
		this.fitHeight = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 2) == 2;
		this.relativeToId = a.getResourceId(R.styleable.AspectRatioImageView_relativeTo,
				NO_ID);
		this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		// The TypedArray must be recycled once all values have been read; it may not be used after
		// this call.
		a.recycle();
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		// The size is read whatever the spec mode is, so an UNSPECIFIED spec's size also feeds
		// into the sums below.
		final int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
		final int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
		final int horizontalPaddings = getPaddingLeft() + getPaddingRight();
		final int verticalPaddings = getPaddingTop() + getPaddingBottom();
		// Space for the image alone, which is the spec size minus the padding; it can go negative
		// when the padding is larger.
		double maxAvailableWidth = measuredWidth - horizontalPaddings;
		double maxAvailableHeight = measuredHeight
				- verticalPaddings;
		// The ancestor search runs only when a ratio differs from 1.0, so relativeTo with both
		// ratios left at 1.0 has no effect.
		if (this.relativeToId != NO_ID && ((this.widthRatio != 1.0) || (this.heightRatio != 1.0))) {
			View view = (View) getParent();
			while (view != null) {
				if (view.getId() == this.relativeToId) {
					final ViewGroup.LayoutParams parentLayoutParams = view.getLayoutParams();
					if (parentLayoutParams != null) {
						// A fixed positive layout width is preferred; MATCH_PARENT, WRAP_CONTENT
						// or 0 fall back to the ancestor's last measured width. E.g. width 400,
						// ratio 0.5, padding 20 gives 180.
						final double widthReplacement = ((parentLayoutParams.width > 0 ? parentLayoutParams.width
								: view.getMeasuredWidth()) * this.widthRatio)
								- horizontalPaddings;
						final double heightReplacement = ((parentLayoutParams.height > 0 ? parentLayoutParams.height
								: view.getMeasuredHeight()) * this.heightRatio)
								- verticalPaddings;
						// The replacement can only lower the cap: it is used when positive and
						// smaller than the current value, otherwise the value is kept.
						maxAvailableWidth = widthReplacement > 0 ? maxAvailableWidth > widthReplacement ? widthReplacement
								: maxAvailableWidth
								: maxAvailableWidth;
						maxAvailableHeight = heightReplacement > 0 ? maxAvailableHeight > heightReplacement ? heightReplacement
								: maxAvailableHeight
								: maxAvailableHeight;
					}
					break;
				}
				view = (View) view.getParent();
			}
		}
		final Drawable d = getDrawable();
		if (d != null) {
			if (this.fitWidth && this.fitHeight) {
				final double drawableWidth = d.getIntrinsicWidth();
				final double drawableHeight = d.getIntrinsicHeight();
				if (drawableWidth > 0 && drawableHeight > 0) {
					// The smaller scale makes the drawable fit both ways. E.g. 300x300 available
					// and a 100x200 drawable: min(3, 1.5) = 1.5, giving 150x300 plus padding. abs
					// turns a negative available size into a positive scale.
					final double ratio = Math
							.min(Math.abs(maxAvailableWidth / drawableWidth),
									Math.abs(maxAvailableHeight / drawableHeight));
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(
									(int) ((drawableWidth * ratio) + 0.5) + horizontalPaddings,
									MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(
									(int) ((drawableHeight * ratio) + 0.5) + verticalPaddings,
									MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (this.fitWidth) {
				final double drawableWidth = d.getIntrinsicWidth();
				if (drawableWidth > 0) {
					// Height follows the available width: 300 wide with a 100x50 drawable gives
					// 150, plus vertical padding. The width spec passes through as it is.
					final double heightScale = (maxAvailableWidth
							* d.getIntrinsicHeight())
							/ drawableWidth;
					super.onMeasure(widthMeasureSpec,
							MeasureSpec.makeMeasureSpec(
									(int) (0.5 + heightScale) + verticalPaddings,
									MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (this.fitHeight) {
				final double drawableHeight = d.getIntrinsicHeight();
				if (drawableHeight > 0) {
					// Mirror of the width case: the width is scaled from the available height and
					// the height spec is kept.
					final double widthScale = (maxAvailableHeight
							* d.getIntrinsicWidth())
							/ drawableHeight;
					super.onMeasure(
							MeasureSpec
									.makeMeasureSpec(
											(int) (0.5 + widthScale)
													+ horizontalPaddings,
											MeasureSpec.EXACTLY),
							heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
