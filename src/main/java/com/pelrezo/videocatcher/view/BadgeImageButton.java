package com.pelrezo.videocatcher.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrezo.videocatcher.util.CameraFlipAnimation;
import com.pelrezo.videocatcher.util.ScaleMode;
import com.pelrezo.videocatcher.util.TransitionType;

import com.pelrezo.videocatcher.R;

/**
 * A custom image button used as an action bar item that displays a badge with
 * a number on it.
 */
public class BadgeImageButton extends FrameLayout {

	private ImageView iconView;

	private TextView badgeText;
	private int count;

	public BadgeImageButton(Context context) {
		this(context, null);
	}

	public BadgeImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray attributeArray = context.obtainStyledAttributes(attrs,
				R.styleable.BadgeImageButton);

		Drawable iconDrawable = attributeArray.getDrawable(R.styleable.BadgeImageButton_android_src);
		String typeText = attributeArray.getString(R.styleable.BadgeImageButton_android_text);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rootView = inflater.inflate(R.layout.actionitem_badge, this, true);

		this.badgeText = (TextView) rootView.findViewById(R.id.badge);
		if (typeText != null) {
			badgeText.setText(typeText);
		}
		this.iconView = (ImageView) rootView.findViewById(R.id.icon);
		if (iconDrawable != null) {
			iconView.setImageDrawable(iconDrawable);
		}
		// Overrides any text from the second styled attribute, so the badge always starts at "0"
		// and hidden; count starts at 0 to match.
		badgeText.setText("0");
		badgeText.setVisibility(View.GONE);
		badgeText.setAnimation(null);
		attributeArray.recycle();
	}

	@Override
	public void setOnClickListener(OnClickListener l) {
		super.setOnClickListener(l);

	}

	/**
	 * Updates the current count of the badge.
	 * 
	 * @param value
	 *            the new value for the count.
	 */
	public void setCount(int value) {
		// A change that arrives while an animation is still attached is stored but not animated;
		// the running animation's end handlers read count when they fire, so the latest value is
		// still shown.
		boolean needsAnimate = value != count
				&& this.badgeText.getAnimation() == null;
		this.count = value;
		if (needsAnimate) {
			animateBadgeChange(TransitionType.Direction.RIGHT_LEFT, 350, null);
		}
	}

	/**
	 * Animates the badge to show the current count: a visible badge is
	 * scaled down first, then scaled up again with the new value if the count
	 * is positive; a hidden badge is only scaled up when the count is positive.
	 */
	private void animateBadgeChange(TransitionType.Direction direction,
			long duration, Interpolator interpolator) {
		// Pivot is the badge's center in its own coordinates; before the first layout the size is
		// 0, so the scale pivots on the top-left corner.
		float centerX = badgeText.getWidth() / 2.0f;
		float centerY = badgeText.getHeight() / 2.0f;
		final CameraFlipAnimation scaleUp = new CameraFlipAnimation(
				direction.scaleUpFrom(), direction.scaleUpTo(), centerX,
				centerY, 0.75f, ScaleMode.SCALE_UP);
		// Each half runs for half the given time, so a 350 ms change spends 175 ms scaling down
		// and 175 ms scaling up.
		scaleUp.setDuration(duration / 2);
		scaleUp.setFillAfter(true);
		scaleUp.setInterpolator(interpolator == null ? new AccelerateInterpolator()
				: interpolator);
		scaleUp.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The animation reference is cleared only here or when the count drops to zero,
				// which lets setCount animate again.
				badgeText.setText(String.valueOf(count));
				badgeText.setAnimation(null);
				if (count == 0) {
					badgeText.setVisibility(View.GONE);
				}
			}
		});

		final CameraFlipAnimation scaleDown = new CameraFlipAnimation(
				direction.scaleDownFrom(), direction.scaleDownTo(), centerX,
				centerY, 0.75f, ScaleMode.SCALE_DOWN);
		scaleDown.setDuration(duration / 2);
		scaleDown.setFillAfter(true);
		scaleDown.setInterpolator(interpolator == null ? new AccelerateInterpolator()
				: interpolator);
		scaleDown.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Runs while the badge is shrunk, so the new number is swapped in out of sight
				// before the scale-up.
				badgeText.setText(String.valueOf(count));
				if (count > 0) {
					badgeText.setVisibility(View.VISIBLE);
					badgeText.startAnimation(scaleUp);
				} else {
					badgeText.setAnimation(null);
					badgeText.setVisibility(View.GONE);
				}
			}
		});

		int visibility = badgeText.getVisibility();
		// A hidden badge with no positive count stays hidden and gets no animation, so setCount
		// can animate on the next change.
		if (visibility != View.VISIBLE && count <= 0) {
			// Do nothing.
		} else {
			if (visibility == View.VISIBLE) {
				badgeText.startAnimation(scaleDown);
			} else {
				badgeText.setText(String.valueOf(count));
				badgeText.setVisibility(View.VISIBLE);
				// Applies the scale-up's start scale before it runs, so the freshly shown badge
				// does not flash at full size for a frame.
				scaleUp.setFillBefore(true);
				badgeText.startAnimation(scaleUp);
			}
		}
	}

	/**
	 * Update the icon drawable of this item.
	 * 
	 * @param drawable
	 *            the new drawable.
	 */
	public void setIcon(int drawable) {
		this.iconView.setImageResource(drawable);
	}

	/**
	 * @return the current count on the badge.
	 */
	public int getCount() {
		return count;
	}

}
