/*
 * An image button that owns a DownloadPopup and passes download-complete broadcasts to it while
 * the button is attached to a window. The receiver is registered in onAttachedToWindow and
 * unregistered in onDetachedFromWindow, so each attach pairs with one detach. Click handling is
 * fixed to a ButtonClickListener; setOnClickListener only stores the caller's listener weakly
 * instead of replacing it.
 */
package com.pelrezo.videocatcher.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.pelrezo.videocatcher.R;

import java.lang.ref.WeakReference;

public class SavedDownloadImageButton extends ImageButton {

	WeakReference<View.OnClickListener> clickListenerRef;
	DownloadPopup popup;
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			popup.onDownloadComplete(SavedDownloadImageButton.this, intent);
		}
	};
	
	public SavedDownloadImageButton(Context context) {
		this(context, null);
	}
	
	public SavedDownloadImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setImageResource(R.drawable.ic_action_show_downloads);
		setBackgroundResource(R.drawable.bg_selectable);
		popup = new DownloadPopup(context);
		// Goes to super directly because this class's setOnClickListener override only stores the
		// listener.
		super.setOnClickListener(new ButtonClickListener(this));
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		getContext().registerReceiver(receiver, 
				new IntentFilter("mbfg.intent.action.DOWNLOAD_COMPLETE"));
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		getContext().unregisterReceiver(receiver);
	}
	
	@Override
	public void setOnClickListener(View.OnClickListener listener) {
		clickListenerRef = new WeakReference<View.OnClickListener>(listener);
	}

	public PopupBalloon getPopup() {
		return popup;
	}
}
