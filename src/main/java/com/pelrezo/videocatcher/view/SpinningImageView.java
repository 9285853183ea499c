/*
 * An ImageView that spins with an endlessly repeating rotation animation and uses its current
 * animation as the spinning flag.
 */
package com.pelrezo.videocatcher.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.pelrezo.videocatcher.R;

public class SpinningImageView extends ImageView {

	private Animation rotation;
	
	public SpinningImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.rotation = AnimationUtils.loadAnimation(context, R.anim.rotate);
		this.rotation.setRepeatCount(Animation.INFINITE);
	}
	
	public boolean isSpinning() {
		// Spinning means the current animation is this rotation, so clearing it in stopSpinning
		// ends the state.
		return (getAnimation() == rotation);
	}
	
	public void startSpinning() {
		// The guard keeps a second start from restarting the rotation from its beginning.
		if (!isSpinning()) {
			startAnimation(rotation);
		}
	}
	
	public void stopSpinning() {
		clearAnimation();
		setAnimation(null);
	}
}
