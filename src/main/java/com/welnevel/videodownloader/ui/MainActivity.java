/*
 * Hosts the browser screen and ties it to the local download/proxy service. onResume starts and
 * binds ProxyService whenever no service handle exists, and onServiceConnected registers
 * downloadCallback. That callback's binder-thread methods hop to the UI thread to add downloads,
 * to swap the placeholder BlankFragment for the WebViewFragment, or to quit. Added downloads flow
 * into downloadsAdapter, and downloadsObserver mirrors their count onto the toolbar badge while
 * the activity is resumed. Share and view intents feed URLs into the web view, and the quitting
 * flag set by quitApp decides whether a service disconnection triggers a restart or is final.
 */
package com.welnevel.videodownloader.ui;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.BinderThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.welnevel.videodownloader.Download;
import com.welnevel.videodownloader.DownloadListener2;
import com.welnevel.videodownloader.DownloadService;
import com.welnevel.videodownloader.DownloadsAdapter;
import com.welnevel.videodownloader.ProxyService;
import com.welnevel.videodownloader.view.PageInfo;
import com.welnevel.videodownloader.util.ActivityUtils;
import com.welnevel.videodownloader.preferences.PreferencesPage;
import com.welnevel.videodownloader.view.BadgeImageButton;
import com.welnevel.videodownloader.view.PopupBalloon;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import videodownloader.R;

/**
 * The main application activity, showing the {@link WebViewFragment}
 *
 * 主要的应用程序Activity，显示WebViewFragment
 *
 * @see WebViewFragment
 *
 */
public class MainActivity extends ServiceActivity {

	/**
	 * Static part for the join point built in createJoinPoints; it is filled once when the class
	 * loads.
	 */
	private static JoinPoint.StaticPart maybeAskPermissionPoint = null;
	private static final boolean debugLogging = false;
	/**
	 * Custom intent action whose data URI is loaded into the web view, both in onNewIntent and
	 * when the web view is first created.
	 */
	private static final Object viewAction = "com.videodownloader.intent.action.VIEW";

	//是否敬请求质量测试
	private static boolean rateMeRequested;
	/**
	 * Static, so the new-download balloon is shown at most once per process rather than once per
	 * activity instance.
	 */
	private static boolean balloonShown =  false;

	private FragmentManager fragmentManager;
	private boolean exiting;
	/**
	 * Set only by quitApp before it unbinds, telling onServiceDisconnected that the disconnect was
	 * intended and the service must not be restarted.
	 */
	private boolean quitting;
	/**
	 * Set whenever a download is added; finish then offers the rate-me screen.
	 */
	private boolean rateMePending;
	/**
	 * True after a first back press on an empty back stack; any touch or onResume disarms it, so
	 * exiting needs two back presses with no touch between them.
	 */
	private boolean backPressArmed;

	@Bind(R.id.main_toolbar) protected Toolbar mToolbar;
	@Nullable @Bind(R.id.drawer_layout) DrawerLayout mDrawerLayout;

	DrawerDownloadsFragment drawerDownloadsFragment;

	protected DownloadsAdapter downloadsAdapter;
	private DownloadService remoteService;
	private BadgeImageButton badgeButton;
	private PopupBalloon balloon;

	/**
	 * Keeps the toolbar badge in step with the adapter. It is registered in onResume and removed
	 * in onPause, so it sees no changes while paused; attachDownloadsObserver calls onChanged
	 * directly to catch up.
	 */
	private DataSetObserver downloadsObserver = new DataSetObserver() {

		@Override
		public void onInvalidated() {
			if (badgeButton != null) {
				badgeButton.setCount(0);
			}
			if (balloon.isShowing())
				balloon.dismiss();
		}

		@Override
		public void onChanged() {
			final int count = getDownloadsAdapter().getDownloadCount();
			if (badgeButton != null) {
				badgeButton.setCount(count);
			}
			// The balloon appears only when the count is exactly one and it was never shown: going
			// from 0 to 1 shows it, a later change to 2 dismisses it, and dropping back to 1 shows
			// nothing because balloonShown stays true.
			if (count == 1 && !balloonShown && badgeButton != null && balloon != null) {
				balloon.show(badgeButton);
				balloonShown = true;
			} else
				if (balloon != null && balloon.isShowing())
					balloon.dismiss();
		}

	};

	static {
		createJoinPoints();
	}


	//建立方法连接点
	@SuppressWarnings("unused")
	private static void createJoinPoints() {
		// Builds the AspectJ static part describing execution of a no-argument void method named
		// maybeAskForLocationPermission.
		Factory joinPointFactory = new Factory("MainActivity.java", MainActivity.class);
		maybeAskPermissionPoint = joinPointFactory.makeSJP("method-execution", joinPointFactory.makeMethodSig("0",
				"maybeAskForLocationPermission",
				"com.welnevel.videodownloader.ui.MainActivity",
				"", "",
				"", "void"), 130);
	}

	//下载服务回调
	private DownloadListener2.Stub downloadCallback = new DownloadListener2.Stub() {

		// Service callbacks arrive on binder threads; each posts its work to the UI thread because
		// the handlers touch fragments, views and the adapter.
		@Override
		@BinderThread
		public void onDownloadAdded(final Download download) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					addDownload(download);
				}
			});
		}

		@Override
		@BinderThread
		public void onQuit() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					quitApp();
				}
			});
		}

		@Override
		@BinderThread
		public void onReady() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showWebViewFragment();
				}
			});
		}
	};


	/**
	 * Click handler for the downloads badge's action view; it toggles the right-side drawer and
	 * does nothing on layouts without one.
	 */
	private View.OnClickListener drawerToggleListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mDrawerLayout != null) {
				if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
					mDrawerLayout.closeDrawer(Gravity.RIGHT);
				} else {
					mDrawerLayout.openDrawer(Gravity.RIGHT);
				}
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		ButterKnife.bind(this);

		downloadsAdapter = new DownloadsAdapter(this);
		fragmentManager = getSupportFragmentManager();

		drawerDownloadsFragment = (DrawerDownloadsFragment) fragmentManager.findFragmentById(R.id.fragment_drawer);

		// On a fresh start an untagged BlankFragment holds the web view container until the
		// service reports ready and showWebViewFragment replaces it; after recreation the tagged
		// web view fragment is restored, so nothing is added.
		if (getWebViewFragment() == null) {
			fragmentManager.beginTransaction().add(R.id.container_fragment_webview, new BlankFragment()).commit();
		}

		boolean openDrawer = getIntent().getBooleanExtra("open_drawer", false);

		balloon = new PopupBalloon(this)
		.setTextSize(1, 14.0F)
		.setText(R.string.balloon_new_download);

		// An open_drawer extra opens the downloads drawer at launch; it is ignored when the layout
		// has no drawer.
		if (openDrawer && mDrawerLayout != null) {
			mDrawerLayout.openDrawer(Gravity.RIGHT);
		}

		setSupportActionBar(mToolbar);	//设置标题栏
	}


	//selectMenuItem
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean select;
		switch (item.getItemId()) {
			case R.id.menu_remote_session:
				showRemoteSession();
				select = true;
				break;
			case R.id.menu_preferences:
				openPreferences();
				select = true;
				break;
			case R.id.menu_quit:
				//请求退出
				requestQuit();
				select = true;
				break;
			default:
				select = false;
		}
		return select;
	}

	@UiThread
	protected void quitApp() {
		// Cleanup and service shutdown come before the flag and the unbind; a RemoteException from
		// shutdown is logged and quitting continues.
		ActivityUtils.cleanUp(this);
		try {
			if (remoteService != null) {
				remoteService.shutdown();
			}
		} catch (RemoteException e) {
			Log.e("MainActivity", e.getMessage(), e);
		}
		// Must be set before disconnectService so a resulting onServiceDisconnected does not
		// restart the service.
		quitting = true;
		disconnectService();
		finish();
	}

	@Override
	public void finish() {
		// Rate-me is offered on every finishing route (double back, exit dialog, service quit)
		// once a download was added in this activity instance.
		if (rateMePending) {
			RateMeActivity.showIfDue(this);
		}
		super.finish();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// onResume passes getIntent() here as well. When the web view does not exist yet, the
		// early return keeps the intent, and showWebViewFragment later reads the URL from it.
		if (intent != null) {
			String action = intent.getAction();
			if ("show_downloads".equals(action)) {
				setDrawerOpen(true);
			} else if (Intent.ACTION_SEND.equals(action)) {
				WebViewFragment webViewFragment = getWebViewFragment();
				if (webViewFragment == null) {
					return;
				}
				String url = intent.getStringExtra(Intent.EXTRA_TEXT);
				webViewFragment.loadUrl(url);
			} else if (viewAction.equals(action)) {
				WebViewFragment webViewFragment = getWebViewFragment();
				if (webViewFragment == null) {
					return;
				}
				String url = intent.getDataString();
				webViewFragment.loadUrl(url);
			}
			// Clearing the intent stops the next onResume from loading the same URL again.
			setIntent(null);
		}
	}

	//开启本地代理服务
	protected void startProxyService() {
		// Started as well as bound, so the service can outlive the binding.
		Intent intent = new Intent(this, ProxyService.class);
		startService(intent);
		connectService(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();
		detachDownloadsObserver();
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (!OnTutorialBoardingActivity.startIfNeeded(this, false)) {
		}

		// Binds only when no service handle exists; remoteService is cleared again in
		// onServiceDisconnected.
		if (remoteService == null) {
			startProxyService();
		}

		backPressArmed = false;
		onNewIntent(getIntent());

		// A request from scheduleRateMe is consumed on the next resume of any MainActivity, since
		// the flag is static.
		if (rateMeRequested) {
			RateMeActivity.showIfDue(this);
			rateMeRequested = false;
		}

		attachDownloadsObserver();
	}

	public void attachDownloadsObserver() {
		getDownloadsAdapter().getAdapter().registerDataSetObserver(downloadsObserver);
		downloadsObserver.onChanged();
	}

	private void detachDownloadsObserver() {
		getDownloadsAdapter().getAdapter().unregisterDataSetObserver(downloadsObserver);
	}

	@Override
	protected void onDestroy() {
		if (debugLogging) {
			Log.i("@@@", getClass().getSimpleName() + ": onDestroy");
		}
		if (remoteService != null) {
			try {
				// Unregistering the callback keeps the service from calling into a destroyed
				// activity; failures are only logged.
				remoteService.unregisterListener(downloadCallback);
			} catch (RemoteException e) {
				Log.w("MainActivity", e.getMessage(), e);
			}
		}
		super.onDestroy();
	}

	public static void scheduleRateMe() {
		rateMeRequested = true;
	}

	@UiThread
	protected void addDownload(Download download) {
		try {
			// Marked before the page lookup, so rate-me is offered even if that lookup throws.
			rateMePending = true;
			//不是传进来的下载链接
			if (download.getPageUrl() == null) {
				//获得管理fragment
				Fragment remoteFragment = fragmentManager.findFragmentByTag("remote");
				// A download without a page URL is stamped with the URL and title of the page open
				// in the web view, but only while the remote-session fragment is not shown.
				if (remoteFragment == null) {
					WebViewFragment webViewFragment = getWebViewFragment();
					if (webViewFragment != null) {
						PageInfo pageInfo = webViewFragment.getCurrentController();
						download.setPage(pageInfo.getUrl(), pageInfo.getTitle());
					}
				}
			}
		} catch (RemoteException e) {
			// Calls on the download can throw RemoteException; it is logged and the download is
			// still added to the adapter.
			Log.e("MainActivity", e.getMessage(), e);
		}
		downloadsAdapter.add(download).notifyDataSetChanged();
	}

	//显示网页
	@SuppressLint("NewApi")
	@UiThread
	protected void showWebViewFragment() {
		// Only the first ready signal creates the fragment, with a URL taken from a pending share
		// or view intent, or null. commitAllowingStateLoss lets the commit go through even if it
		// runs after the activity's state was saved.
		if (getWebViewFragment() == null) {
			WebViewFragment fragment = new WebViewFragment();
			Intent intent = getIntent();
			String url = null;
			if (intent != null) {
				if (Intent.ACTION_SEND.equals(intent.getAction())) {
					url = intent.getStringExtra(Intent.EXTRA_TEXT);
				} else if(viewAction.equals(intent.getAction())) {
					url = intent.getDataString();
				}
			}
			fragmentManager.beginTransaction()
				.replace(R.id.container_fragment_webview, fragment.loadUrl(url), "webview")
				.commitAllowingStateLoss();
		}
	}

	@Override
	void onServiceConnected(IBinder binder) {
		if (debugLogging) {
			Log.i("@@@", getClass().getSimpleName() + ": onServiceConnected");
		}
		// Wraps the binder in the service interface; registering the callback makes
		// onDownloadAdded, onReady and onQuit arrive here.
		remoteService = DownloadService.DownloadServiceStub.asInterface(binder);
		try {
			remoteService.registerListener(downloadCallback);
		} catch (RemoteException e) {
			Log.e("MainActivity", e.getMessage(), e);
		}
	}

	@Override
	void onServiceDisconnected(ComponentName name) {
		if (debugLogging) {
			Log.i("@@@", getClass().getSimpleName() + ": onServiceDisconnected");
		}
		// An unexpected disconnect drops the adapter's downloads and restarts the service; the
		// callback is registered again on reconnection.
		if (!quitting) {
			if (debugLogging) {
				Log.i("MainActivity", "unexpected disconnection, rebind");
			}
			downloadsAdapter.clear();
			startProxyService();
		}
		remoteService = null;
	}

	//处理返回键点击
	@Override
	public void onBackPressed() {
		// With fragments stacked, back closes the top one. Double-press exit: the first back press
		// on an empty back stack only shows a toast; the second finishes.
		if (fragmentManager.getBackStackEntryCount() > 0) {
			fragmentManager.popBackStack();
		} else if (!backPressArmed) {
			backPressArmed = true;
			Toast.makeText(this, R.string.toast_exit_message, Toast.LENGTH_SHORT).show();
		} else {
			exiting = true;
			finish();
		}
	}

	/**
	 * Back with the drawer open closes it and consumes the key. With no drawer layout,
	 * isDrawerShown is true but setDrawerOpen returns false, so the key falls through to the
	 * normal back handling.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		//若是点击的是返回键
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			//当前设备是否显示了Drawer,并且Drawer处于shown状态
			if (isDrawerShown() && toggleDrawer()) { //切换Drawer
				//直接忽略退出事件
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	//触摸事件
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Any touch disarms the double-press exit.
		backPressArmed = false;
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Fragment fragment = fragmentManager.findFragmentByTag("remote");
		if (fragment == null) {
			//未处于远程模式时显示远程会话菜单
			menu.findItem(R.id.menu_remote_session).setVisible(true);
		} else {
			menu.findItem(R.id.menu_remote_session).setVisible(false);
		}
		return true;
	}

	//构建菜单（按钮）
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean createOptionMenu = false;
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.main, menu);
		// The downloads badge exists only on layouts with a drawer; without one this returns
		// false, so no options menu is shown and badgeButton stays null.
		if (mDrawerLayout != null) {
			MenuItem item = menu.add(0, R.id.menu_download, 0, R.string.menu_downloads);
			LayoutInflater inflater = LayoutInflater.from(this);
			View menuDownload = inflater.inflate(R.layout.view_download_icon_badge, null);
			// Kept so downloadsObserver can update the count.
			badgeButton = (BadgeImageButton) menuDownload;
			menuDownload.setOnClickListener(drawerToggleListener);
			MenuItemCompat.setActionView(item, menuDownload);
			MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
			createOptionMenu = true;
		}
		return createOptionMenu;
	}

	protected void requestQuit() {
		showExitDialog();
	}

	protected void showRemoteSession() {
		addFragment(R.id.content, new ModeRemoteFragment(), "remote", true);
	}

	protected void openPreferences() {
		Context context = this;
		Intent intent = new Intent(context, PreferencesPage.class);
		startActivity(intent);
	}

	private void addFragment (int containerId, Fragment fragment, String tag, boolean addToBackStack) {
		// A fragment whose tag is already present is not added again, so repeated menu taps open
		// one remote session; with the back stack entry, back removes it.
		if (fragmentManager.findFragmentByTag(tag) == null) {
			FragmentManager manager = fragmentManager;
			FragmentTransaction transaction = manager.beginTransaction()
					.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
							R.anim.slide_in_left, R.anim.slide_out_right);
			transaction.add(containerId, fragment, tag);
			if (addToBackStack) {
				transaction.addToBackStack(null);
			}
			transaction.commit();	//提交一个fragment
		}
	}

	private WebViewFragment getWebViewFragment() {
		return (WebViewFragment) fragmentManager.findFragmentByTag("webview");
	}

	private void showExitDialog() {
		Context context = this;
		int titleResId = R.string.dialog_exit_message;
		DialogBuilder dialogBuilder = new DialogBuilder(context);
		dialogBuilder.setMessageText(getString(titleResId));
		// Quit shuts the service down, while the neutral button only finishes the activity without
		// calling shutdown; cancel just closes the dialog.
		dialogBuilder.addButton(DialogInterface.BUTTON_POSITIVE, R.string.button_quit, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				exiting = true;
				quitApp();
			}
		});

		dialogBuilder.addButton(DialogInterface.BUTTON_NEUTRAL, R.string.button_continue_background, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				exiting = true;
				finish();
			}
		});
		dialogBuilder.addButton(DialogInterface.BUTTON_NEGATIVE, android.R.string.cancel, null);
		dialogBuilder.setCancelable(true);
		dialogBuilder.show();
	}

	//返回downloadsAdapter
	@NonNull
	public DownloadsAdapter getDownloadsAdapter() {
		return downloadsAdapter;
	}

	protected boolean isDrawerShown() {
		// A missing drawer layout counts as shown, which makes toggleDrawer try to close it and
		// return false.
		return mDrawerLayout == null || mDrawerLayout.isDrawerOpen(Gravity.RIGHT);
	}

	/**
	 * Returns whether a drawer layout existed to act on.
	 */
	public boolean setDrawerOpen(boolean open) {
		boolean syncDrawer;
		if (mDrawerLayout == null) {
			syncDrawer = false;
		} else {
			if (open) {
				mDrawerLayout.openDrawer(Gravity.RIGHT);
			} else {
				mDrawerLayout.closeDrawer(Gravity.RIGHT);
			}
			syncDrawer = true;
		}
		return syncDrawer;
	}

	//drawer显示切换
	public boolean toggleDrawer() {
		return setDrawerOpen(!isDrawerShown());
	}

}
