/*
 * A LinearLayout that reads an animation duration from its XML attributes and loads a fade
 * animation when it is built. It carries a listener that sets the panel to GONE when an animation
 * it is attached to ends, so the panel stops taking layout space instead of only turning
 * invisible. A nested parcelable state stores one visibility int after the base view state.
 */
package com.ixtavio.Dugem.Offline.Dj.Nonstop;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

/**
 * A panel whose animation duration is read from its XML attributes and which hides itself
 * once its animation has ended.
 */
public class SlidingPanel extends LinearLayout {

	private int duration = 300; // Duration of the animation
	private boolean animating = false; // Is an animation running?
	@SuppressWarnings("unused")
	private Animation fadeAnimation = null;
	Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		public final void onAnimationRepeat(Animation animation) {
		}

		public final void onAnimationStart(Animation animation) {
		}

		public final void onAnimationEnd(Animation animation) {
			setVisibility(View.GONE);
		}
	};

	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 300 applies when the duration attribute is absent.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
		this.duration = a.getInt(R.styleable.SlidingPanel_panelDuration, 300);
		// The duration is read before recycling, because a TypedArray must not be read after
		// recycle.
		a.recycle();

		this.fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}

	/**
	 * The parcel holds the base view state followed by one int, so the Parcel constructor must
	 * read in the same order that writeToParcel writes.
	 */
	static class SavedState extends BaseSavedState {
		int visibility;

		@SuppressWarnings("unused")
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {

			public final SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			public final SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};

		private SavedState(Parcel in) {
			super(in);
			visibility = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(visibility);
		}
	}
}
