/*
 * An ImageView that tints its image with a colour state list taken from XML or set in code,
 * applied as a colour filter. Both constructors load the tint from attributes. Each drawable-state
 * change reapplies the tint when the list varies by state, so states such as pressed or selected
 * pick their own colour.
 */
package com.ixtavio.Dugem.Offline.Dj.Nonstop;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
	private ColorStateList tintList;
	/**
	 * SRC_IN keeps the image's alpha shape and replaces its colours with the tint colour.
	 */
	private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

	public TintableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadAttributes(context, attrs, 0);
	}

	public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		loadAttributes(context, attrs, defStyle);
	}

	public final void setTint(ColorStateList tintList, PorterDuff.Mode tintMode) {
		this.tintList = tintList;
		this.tintMode = tintMode;
		if (tintList != null) {
			// The colour is chosen for the current drawable state, falling back to 0 (transparent)
			// when no entry matches.
			super.setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
			invalidate();
		} else {
			// A null list removes the filter, but the mode is still stored.
			super.clearColorFilter();
		}
	}

	/**
	 * Load the tint from the XML attributes.
	 *
	 * @param context
	 * @param attrs
	 */
	private void loadAttributes(Context context, AttributeSet attrs, int defStyle) {
		// If a referenced resource is missing, the exception is swallowed and the view is built
		// without a tint from attributes.
		try {
			if (context != null) {
				TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);
				int tintResource = a.getResourceId(R.styleable.TintableImageView_tintColor, 0);
				// A resource reference is resolved through AppCompatResources; otherwise the
				// attribute is read directly and may give null, which leaves the image untinted.
				if (tintResource != 0) {
					this.tintList = android.support.v7.content.res.AppCompatResources.getColorStateList(context, tintResource);
				} else {

					this.tintList = a.getColorStateList(R.styleable.TintableImageView_tintColor);
				}
				a.recycle();
				applyTint();
			}
		} catch (Resources.NotFoundException e) {
			// NOOP
		}
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// Only stateful lists are reapplied, since a plain list gives the same colour in every
		// state.
		if (tintList != null && tintList.isStateful()) {
			applyTint();
		}
	}

	private void applyTint() {
		if (tintList != null) {
			int color = tintList.getColorForState(getDrawableState(), 0);
			setColorFilter(color, tintMode);
		}
	}
}
