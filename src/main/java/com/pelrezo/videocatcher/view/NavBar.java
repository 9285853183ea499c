/*
 * A browser-style navigation bar that inflates a URL field with back, refresh and menu buttons and
 * drives a Tab it holds weakly. bindTab must run before any click, menu or download callback,
 * since those read tabRef and menu without null checks. The refresh button doubles as a stop
 * button: while spinning it stops the tab, otherwise it loads the typed text. Page progress is
 * drawn as the level of the second background layer of the URL field and cleared shortly after
 * reaching 100.
 */
package com.pelrezo.videocatcher.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.LayerDrawable;
import android.provider.Browser;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.pelrezo.videocatcher.R;
import com.pelrezo.videocatcher.util.ExternalUrlPatterns;

import java.lang.ref.WeakReference;

public class NavBar extends FrameLayout implements WebDownloadCallback {

	public UrlInputView urlInput;
	ClipDrawable progressDrawable;
    SpinningImageView refreshButton;
	NavMenu menu;
	Context context;
	private int progress;

    /**
     * Weak so the bar does not keep its tab alive; get() yields null once the tab is collected.
     */
    WeakReference<Tab> tabRef;

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Tab tab = tabRef.get();
			if (v.getId() == R.id.navbar_btnBack) {
				tab.goBack();
			} else if (v.getId() == R.id.navbar_btnRefresh) {
				// The spin state serves as the loading state, so one button either stops or
				// reloads.
				if (refreshButton.isSpinning()) {
					tab.stopLoading();
                    refreshButton.stopSpinning();
				} else {
					// Loads whatever text is in the field, which may differ from the page
					// currently shown.
					tab.loadUrl(urlInput.getText().toString());
                    refreshButton.startSpinning();
				}
			}
		}
	};

	public NavBar(Context context) {
		this(context, null);
	}

	public NavBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public NavBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		LayoutInflater inflater = (LayoutInflater) 
				context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Attached directly to this view, so the findViewById calls below search the inflated
		// layout.
		inflater.inflate(R.layout.view_navbar, this, true);
		urlInput = (UrlInputView) findViewById(R.id.url);
		urlInput.setUrlInputListener(this);
		urlInput.setOnLongClickListener(new NavLongClickListener(this));
		urlInput.setContainer(this);
		findViewById(R.id.navbar_btnBack)
			.setOnClickListener(clickListener);
		refreshButton = (SpinningImageView) findViewById(R.id.navbar_btnRefresh);
		refreshButton.setOnClickListener(clickListener);
		findViewById(R.id.navbar_btnMenu)
			.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					menu.show(v);
				}
			});
		// Requires the URL field background to be a LayerDrawable whose layer 1 is a ClipDrawable;
		// level 0 shows no progress.
		LayerDrawable layers = (LayerDrawable) urlInput.getBackground();
		progressDrawable = (ClipDrawable) layers.getDrawable(1);
		progressDrawable.setLevel(0);
	}
	
	/**
	 * Turns a context-menu request into a click on the menu button, which shows the NavMenu.
	 */
	@Override
	public boolean showContextMenu() {
		findViewById(R.id.navbar_btnMenu).performClick();
		return true;
	}
	
	public void bindTab(Context context, Tab tab) {
		menu = new NavMenu(this, context);
		tabRef = new WeakReference<>(tab);
	}
	
	public void setUrl(String url) {
		urlInput.setText(url);
	}

	@Override
	public void onDismiss() {
	}

	@Override
	public void onDownloadRequested(String url, String userAgent,
			String contentDisposition) {
		Tab tab = tabRef.get();
		// Recording the search is best-effort: any Throwable is swallowed so the load below still
		// happens.
		try {
			if (urlInput.isSearchQuery(url)) {
				Browser.addSearchUrl(context.getContentResolver(), url);
			}
		} catch (Throwable e) {}
		tab.loadUrl(ExternalUrlPatterns.fixUrl(url));
	}

	@Override
	public void onUrlChanged(String url) {
	}

	public void startRefresh() {
		if (!refreshButton.isSpinning()) {
			refreshButton.startSpinning();
		}
	}
	
	public void stopRefresh() {
        refreshButton.stopSpinning();
	}
	
	private Runnable clearProgress = new Runnable() {

		@Override
		public void run() {
			progressDrawable.setLevel(0);
		}
		
	};

	public void setIcon(Bitmap icon) {
		float density = getResources().getDisplayMetrics().density;
		BitmapDrawable bd = new BitmapDrawable(icon);
		// Scales the icon to 17 dp square, e.g. 34 by 34 pixels at density 2, and shows it at the
		// start of the URL field.
		bd.setBounds(0, 0, (int)(density * 17), (int)(density * 17));
		urlInput.setCompoundDrawables(bd, null, null, null);		
	}

	public void setStateListener(OnIndexSelectedListener indexSelectedListener) {
		urlInput.setStateListener(indexSelectedListener);
	}

	public void setProgress(int progress) {
		this.progress = progress;
		// ClipDrawable levels run 0 to 10000, so a 0 to 100 percentage is multiplied by 100; 45
		// becomes level 4500.
		progressDrawable.setLevel(progress * 100);
		// hide the progress bar shortly after loading has finished
		if (progress == 100) {
			postDelayed(clearProgress, 250);
		}
	}

	public int getProgress() {
		return progress;
	}
}
