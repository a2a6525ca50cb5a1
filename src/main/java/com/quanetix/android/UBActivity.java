/*
 * Base activity shared by the app's screens. On creation it picks a tablet or phone layout, checks
 * whether notes can be used, and binds an in-app billing service when the app uses preview login.
 * Its lifecycle hooks count home-screen opens and show sync or rating prompts, and its menu
 * handlers open dialogs or hand navigation requests back to the parent activity. Results from
 * child activities are passed upward by setting a result and finishing, so requests such as go
 * home, start sync, reset or exit travel back through the stack of started activities. Static
 * helpers read persisted settings through PropsLoader, build device and user-agent strings, test
 * connectivity, show shared dialogs and delete directory trees. A sync check fetches a keysum on a
 * background thread and hands it back through a Handler, where it is compared with the stored one.
 */
package com.quanetix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.quanetix.android.billing.InAppAction;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.FavoritesCategory;
import com.quanetix.android.category.HistoryCategory;
import com.quanetix.android.category.NotesCategory;
import com.quanetix.android.model.CategoryListModel;
import com.quanetix.android.record.Record;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;
import com.quanetix.android.sync.HttpConnectivity;
import com.quanetix.android.sync.Profile;
import com.quanetix.android.sync.Statistics;
import com.quanetix.android.utility.DanFish;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.SplashScreen;
import com.quanetix.android.utility.TargetSpecific;
import com.quanetix.android.view.AboutView;
import com.quanetix.android.view.CatsView;
import com.quanetix.android.view.FavsAndHistoryView;
import com.quanetix.android.view.InAppWebView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;

import org.apache.http.client.CookieStore;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;

public class UBActivity extends Activity
{
	private final String TAG = "UBActivity";

	/**
	 * Each menu item's id and order value is the ordinal of one of these constants, and
	 * onOptionsItemSelected maps an id back through values(), so reordering or inserting constants
	 * changes both item ids and menu order.
	 */
	public enum MenuType
	{
		ubandroid_options,
		about,
		home,
		browse,
		survey,
		find_on_page,
		back_button,
		forward_button,
		home_button,
		update_content,
	}

	/**
	 * Dialog ids passed to showDialog and onCreateDialog are these ordinals. onCreateDialog here
	 * builds about, no_connection, update_available and mem_card_unavailable, and hands every
	 * other id to the superclass.
	 */
	public enum DialogType
	{
		progress,
		mcheck_failed,
		mcheck_error_1,
		mcheck_error_2,
		mcheck_error_3,
		no_connection,
		should_use_wifi,
		memory_ran_out,
		mem_card_unavailable,
		search,
		about,
		sections,
		glimpse,

		update_available,
	}

	protected static final int DIALOG_TOP_Y = 100;
	protected static final float DIALOG_HEIGHT_DIV = 1.4f;
	public final int NOTES_LIST_REQUEST_CODE = 7;
	protected static final boolean HIDE_TITLE_BAR = false;
	public static final int VOICE_RECOGNITION_REQUEST_CODE = 15589;

	/**
	 * MAIN_SERVLET_NAME and KEYSUM_API_NAME form the path of the keysum request in
	 * isSyncKeysumDifferent. PLATFORM is sent there as the pl parameter whatever the tablet mode,
	 * unlike getPlatform, which returns a tablet-specific value.
	 */
	public static final String SIGNIN_API_NAME = "appinit";
	public static final String MAIN_SERVLET_NAME = "apis";
	private static final String PLATFORM = "an";
	private static final String KEYSUM_API_NAME = "keysum";

	/**
	 * Static, so every instance shares it; each onCreate recomputes it, and the activity created
	 * most recently decides the value.
	 */
	private static boolean hasNotesResource = false;

	private AboutView aboutView = null;

	/**
	 * Null until onServiceConnected runs and again after a disconnect, so callers of
	 * getBillingService must expect null.
	 */
	private IInAppBillingService billingService = null;
	private ServiceConnection billingServiceConn = null;

	public IInAppBillingService getBillingService()
	{
		return billingService;
	}

	/**
	 * Shared by the sync prompt and the rating dialog. Each one dismisses a dialog that is still
	 * showing before replacing it, so at most one startup prompt is on screen.
	 */
	private Dialog startupDialog = null;

	/**
	 * Extra keys are these constant names. Many extras also use the key's own name as the value,
	 * so only the presence of the extra matters.
	 */
	public enum IntentExtraField
	{
		notes_record,
		notes_edit,
		notes_list,
		sync_check,
		go_home,
		goto_search,
		goto_favs_history,
		category,
		record,
		deck_id,
		update_decks_from_web,
		update_journals_from_web,
		enable_top_back,
		favorites_or_history_or_notes,
		widget_search,
		sync_notification,
		image_link_info,
		url,
		wide_zoom,
		single_channel,
		reset_app,
		sync_start,
		exit_app,
		search_data,
		medline_citation,
		preview_syncing,
		iap_login_syncing,
		iap_buy,
		bypass_splash_screen,
	}

	private boolean tabletMode = false;

	protected boolean isKindleFire = false;

	/**
	 * Set by onActivityResult so that the next onStart skips the startup prompts once; onStart
	 * then clears it.
	 */
	protected boolean comingBack = false;
	/**
	 * Stays false until the first onStart, so the splash content is only re-added on later starts.
	 */
	protected boolean alreadyLaunched = false;

	protected SplashScreen splashScreen;

	/**
	 * Compared with getLoginMethodFlag by the isXxxApp and appIsPreviewable helpers.
	 */
	public static final String FLAG_LOGIN_METHOD_USERNAME_PASSWORD = "up";
	public static final String FLAG_LOGIN_METHOD_REGISTRATION = "reg";
	public static final String FLAG_LOGIN_METHOD_REGISTRATION_OPTIONAL = "rego";
	public static final String FLAG_LOGIN_METHOD_PREVIEW = "pre";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		splashScreen = new SplashScreen(this);

		DisplayMetrics dm = getDisplayMetrics(this);

		// A match on either substring of the device string from getUserName forces tablet mode
		// below.
		String handheldUser = getUserName();
		isKindleFire = handheldUser.contains("Amazon-D01E-KFTT")
				|| handheldUser.contains("Kindle");

		// Pixels divided by dpi gives the longer screen side in inches. The float cast stops
		// integer division. Example: 1920 px at 320 dpi gives 6.0, which is at least 5.5, so
		// tablet; 1280 px at 320 dpi gives 4.0, so phone.
		tabletMode = ((float) Math.max(dm.widthPixels, dm.heightPixels)
				/ dm.densityDpi >= 5.5 || isKindleFire);

		// notes need a notes resource and API level 11 or later
		hasNotesResource = (ResourceDB.getResourceDB(this).getResourceByType(
				this, "NTS") != null)
				&& (android.os.Build.VERSION.SDK_INT >= 11);

		// Runs after detection, so the stored force-phone setting overrides both the size test and
		// the device match.
		if(getForcePhoneMode(this) == true)
			tabletMode = false;

		// Only apps whose login method flag is "pre" bind the billing service, so billingService
		// stays null for all others.
		if(UBActivity.appIsPreviewable(this) == true)
		{
			billingServiceConn = new ServiceConnection()
			{
				@Override
				public void onServiceDisconnected(ComponentName name)
				{
					billingService = null;
				}

				@Override
				public void onServiceConnected(ComponentName name, IBinder service)
				{
					billingService = IInAppBillingService.Stub.asInterface(service);
				}
			};

			// The explicit package is set because newer platform versions refuse to bind a service
			// from an implicit intent.
			Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
			serviceIntent.setPackage("com.android.vending");
			bindService(serviceIntent, billingServiceConn, BIND_AUTO_CREATE);
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		if(!comingBack)
		{
			// The splash is re-added only on a later foreground start, and only when it is custom
			// and set to show in the foreground.
			if(alreadyLaunched && splashScreen.getIsCustom() && splashScreen.getWhen() == SplashScreen.When.FG)
			{
				splashScreen.addContent(); // TODO fix me!
			}
			alreadyLaunched = true;

			boolean isHomeActivity = getIsHomeActivity(this);
			if(isHomeActivity)
				incrementNAO();
			// The body is empty and the condition runs only for its side effects. Short-circuiting
			// sets the order: a home activity first tries the sync prompt, and if it shows, the
			// rating check is skipped. A non-home activity other than MedlineActivity makes the
			// second clause true, so ratingCheck never runs for it.
			if((isHomeActivity && showYouShouldSyncDialog())
					|| (!isHomeActivity && !(this instanceof MedlineActivity))
					|| !ratingCheck(new Handler(new Handler.Callback()
					{
						@Override
						public boolean handleMessage(Message msg)
						{
							return false;
						}
					})))
			{
			}
		}
		else
			comingBack = false;
	}

	@Override
	public void onRestart()
	{
		super.onRestart();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		boolean notifLaunched = false;
		PropsLoader props = PropsLoader.getProperties(this);
		// The notification-launch flag is cleared as soon as it is read, so only the first resume
		// after such a launch treats it as one.
		if(props.getNotifLaunched())
		{
			Log.i("jjj", "notif launched");
			notifLaunched = true;
			props.setNotifLaunched(false, this);
		}

		// With a sync pending, a launch from a notification opens sync at once; any other resume
		// only offers it in a dialog.
		if(props.getDoSync())
		{
			if(notifLaunched == false)
			{
				showYouShouldSyncDialog();
			}
			else
			// notifLaunched == true
			{
				UBActivity.openSyncActivity(this);
			}
		}
	}

	@Override
	public boolean onSearchRequested()
	{
		boolean handled = true;
		Button searchB = (Button) findViewById(R.id.search_b);
		// When the current layout has a search button, a search request is handled by clicking it,
		// and true is returned without calling the framework search.
		if(searchB != null)
		{
			searchB.performClick();
		}
		else
			handled = super.onSearchRequested();

		return handled;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		if(aboutView != null)
		{
			// The about dialog's height depends on the screen dimensions, so it is recomputed
			// after rotation.
			aboutView.updateHeight(this);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		PropsLoader ubProps = PropsLoader.getProperties(this);
		boolean result = false;
		// In the medl app only MedlineActivity gets Settings (for super users) and About, and it
		// hides the item with id home_button. Other activities add nothing here.
		if(isMedlApp(this) == true)
		{
			if(this instanceof MedlineActivity)
			{
				if(ubProps.getSuperUser().equalsIgnoreCase("true"))
					addMenuItem(menu, MenuType.ubandroid_options,
							getString(R.string.settings),
							R.drawable.ic_menu_about);
				addMenuItem(menu, MenuType.about, getString(R.string.about),
						R.drawable.ic_menu_about);
				menu.findItem(R.id.home_button).setVisible(false);
			}
			result = super.onCreateOptionsMenu(menu);
		}
		else
		{
			boolean singleChannel = isSingleChannel(this);
			// In other apps, home-like screens (MainActivity, SyncActivity, or an index screen
			// when only one channel is synced) get Settings and About; every other screen gets
			// Browse.
			if((singleChannel && (this instanceof IndexAndRecActivity
					|| this instanceof IndexActivity))
					|| this instanceof MainActivity
					|| this instanceof SyncActivity)
			{
				if(ubProps.getSuperUser().equalsIgnoreCase("true"))
					addMenuItem(menu, MenuType.ubandroid_options,
							getString(R.string.settings),
							R.drawable.ic_menu_about);
				addMenuItem(menu, MenuType.about, getString(R.string.about),
						R.drawable.ic_menu_about);
			}
			else
				addMenuItem(menu, MenuType.browse, getString(R.string.browse),
						R.drawable.ic_menu_browse);
			result = super.onCreateOptionsMenu(menu);
		}
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		int itemId = item.getItemId();
		// Returns a go_home result and finishes, so each parent's onActivityResult forwards it in
		// turn.
		if(itemId == R.id.home_button)
		{
			Intent i = new Intent();
			i.putExtra(UBActivity.IntentExtraField.go_home.name(),
					UBActivity.IntentExtraField.go_home.name());
			setResult(Activity.RESULT_FIRST_USER, i);
			finish();
			handled = true;
		}
		else
		{
			MenuType mt = null;
			// Only ids in 0 to count−1 are MenuType ordinals. Resource-defined ids lie far above
			// this range, so they leave mt null.
			if(itemId >= 0 && itemId < MenuType.values().length)
				mt = MenuType.values()[itemId];

			if(mt == null) // then a normal menu item was clicked
			{
				handled = true;
			}
			else
			{
				// Constants with no case here, such as survey or find_on_page, leave handled false
				// and fall through to the superclass below.
				switch(mt)
				{
					case about:
					{
						showDialog(DialogType.about.ordinal());
						handled = true;
					}
						break;
					case ubandroid_options:
					{
						TargetSpecific.showUBAndroidOptionsDialog(this,
								new Handler(new Handler.Callback()
								{
									@Override
									public boolean handleMessage(Message msg)
									{
										// init is an empty hook in this class, so a refresh
										// happens only where a subclass overrides it.
										init(); // restarts current activity
												// to
												// refresh
												// with any changes
										return false;
									}
								}));
						handled = true;
					}
						break;
					case home:
					{
						Intent i = new Intent();
						i.putExtra(UBActivity.IntentExtraField.go_home.name(),
								UBActivity.IntentExtraField.go_home.name());
						setResult(Activity.RESULT_FIRST_USER, i);
						finish();
						handled = true;
					}
						break;
					case browse:
					{
						final Dialog dialog = new Dialog(this,
								R.style.heading_dialog_style);
						// The dialog is 2.5 inches tall (2.5 × dpi), capped at the screen height
						// minus 40 px. Example: at 320 dpi that is 800 px, and on a screen 720 px
						// tall it becomes 680.
						final int dialogHeight = (int) (2.5 * getDisplayMetrics(
								this).densityDpi);
						final CatsView cv = new CatsView(
								this,
								new Handler(new Handler.Callback()
								{
									@Override
									public boolean handleMessage(Message msg)
									{
										final Category cat = (Category) msg.obj;

										// Clicks on categories that are not clickable are ignored
										// and the dialog stays open. History, favorites and notes
										// are sent back as goto_favs_history with the matching
										// ViewAllClickType ordinal; any other category is sent
										// back as the Category parcel itself.
										if(cat.getIsClickable())
										{
											dialog.dismiss();
											Intent dataImSendingBack = new Intent();
											if(cat instanceof HistoryCategory)
											{
												dataImSendingBack
														.putExtra(
																IntentExtraField.goto_favs_history
																		.name(),
																IntentExtraField.goto_favs_history
																		.name());
												dataImSendingBack
														.putExtra(
																IntentExtraField.favorites_or_history_or_notes
																		.name(),
																FavsAndHistoryView.ViewAllClickType.history
																		.ordinal());
											}
											else if(cat instanceof FavoritesCategory)
											{
												dataImSendingBack
														.putExtra(
																IntentExtraField.goto_favs_history
																		.name(),
																IntentExtraField.goto_favs_history
																		.name());
												dataImSendingBack
														.putExtra(
																IntentExtraField.favorites_or_history_or_notes
																		.name(),
																FavsAndHistoryView.ViewAllClickType.favorites
																		.ordinal());
											}
											else if(cat instanceof NotesCategory)
											{
												dataImSendingBack
														.putExtra(
																IntentExtraField.goto_favs_history
																		.name(),
																IntentExtraField.goto_favs_history
																		.name());
												dataImSendingBack
														.putExtra(
																IntentExtraField.favorites_or_history_or_notes
																		.name(),
																FavsAndHistoryView.ViewAllClickType.notes
																		.ordinal());
											}
											else
												dataImSendingBack.putExtra(
														IntentExtraField.category
																.name(), cat);
											setResult(Activity.RESULT_FIRST_USER,
													dataImSendingBack);
											finish();
										}
										return false;
									}
								}), (ViewGroup) getLayoutInflater().inflate(
										R.layout.browse_ll, null),
										R.id.browse_lv);
						dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dialog.setContentView(cv);
						dialog.setCanceledOnTouchOutside(true);
						WindowManager.LayoutParams lp = dialog.getWindow()
								.getAttributes();
						DisplayMetrics dm = getDisplayMetrics(this);
						lp.height = Math.min(dialogHeight, dm.heightPixels
								- 40); // pad
										// up
										// and
										// down
						lp.gravity = Gravity.CENTER;
						lp.dimAmount = 0.5f; // dim screen behind dialog
						lp.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
								| WindowManager.LayoutParams.FLAG_DIM_BEHIND;
						dialog.getWindow().setAttributes(lp);
						dialog.show();

						handled = true;
					}
						break;
				}
			}
		}

		if(!handled)
			handled = super.onOptionsItemSelected(item);
		return handled;
	}

	public void onDestroy()
	{
		// The connection exists only when onCreate bound the billing service, so the null check
		// avoids unbinding a service that was never bound.
		if(billingServiceConn != null)
			unbindService(billingServiceConn);
		super.onDestroy();
	}

	public boolean getTabMode()
	{
		return tabletMode;
	}

	public static boolean hasNotesResource()
	{
		return hasNotesResource;
	}

	// menu item indices are used on the menu listener, not the array indices
	// indices are the ordinal values of MenuType
	protected void addMenuItem(Menu menu, MenuType mt, String name, int iconResId)
	{
		// Uses the ordinal as both item id and order value, and skips adding when an item with
		// that id already exists, so repeated calls do not create duplicates.
		if(menu.findItem(mt.ordinal()) == null)
		{
			menu.add(Menu.NONE, mt.ordinal(), mt.ordinal(), name);
			menu.findItem(mt.ordinal()).setIcon(iconResId);
		}
	}

	protected void removeMenuItem(Menu menu, MenuType mt)
	{
		if(menu.findItem(mt.ordinal()) != null)
		{
			menu.removeItem(mt.ordinal());
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog result = null;
		// id must be a valid DialogType ordinal; any other value throws
		// ArrayIndexOutOfBoundsException before the switch.
		DialogType dt = DialogType.values()[id];
		switch(dt)
		{
			case about:
			{
				// Kept in a field so onConfigurationChanged can resize it. A record chosen in the
				// view opens in IndexAndRecActivity on tablets or RecordActivity on phones.
				aboutView = new AboutView(this,
						new Handler(new Handler.Callback()
						{
							@Override
							public boolean handleMessage(Message msg)
							{
								Intent i = new Intent();
								i.setClass(UBActivity.this, tabletMode ? IndexAndRecActivity.class
										: RecordActivity.class);
								i.putExtra(IntentExtraField.record.name(),
										(Record) msg.obj);
								startActivityForResult(i, 0);
								return false;
							}
						}));
				Dialog dialog = new Dialog(this, R.style.no_heading_dialog_style);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(aboutView);
				dialog.setCanceledOnTouchOutside(true);
				WindowManager.LayoutParams lp = dialog.getWindow()
						.getAttributes();
				lp.gravity = Gravity.CENTER;
				lp.dimAmount = 0.5f; // dim screen behind dialog
				lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND // dim
																		// screen
																		// behind
																		// dialog
						| WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
				dialog.getWindow().setAttributes(lp);
				result = dialog;
			}
				break;
			case no_connection:
			{
				result = getNoConnectionDialog(this);
			}
				break;
			case update_available:
			{
				AlertDialog.Builder adb = new AlertDialog.Builder(this)
						.setTitle(R.string.notice);
				adb.setMessage(R.string.update_available);
				adb.setPositiveButton(R.string.update,
						new AlertDialog.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								// Calls callOpenSync with showDialog false, which checks the
								// keysum again and then opens sync directly instead of showing
								// this dialog a second time.
								callOpenSync(false, null);
							}
						}).setNegativeButton(android.R.string.no,
						new AlertDialog.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
							}
						});
				result = adb.create();
			}
				break;
			case mem_card_unavailable:
			{
				AlertDialog.Builder b = new AlertDialog.Builder(this)
						.setTitle(R.string.notice);
				b.setMessage(R.string.no_storage_media);
				// Both the Exit button and cancelling the dialog finish the activity, so there is
				// no way to continue without storage.
				b.setPositiveButton(getString(R.string.exit),
						new AlertDialog.OnClickListener()
						{
							public void onClick(DialogInterface dialog,
									int whichButton)
							{
								finish();
							}
						});
				b.setOnCancelListener(new AlertDialog.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						finish();
					}
				});
				result = b.create();
			}
				break;
			default:
			{
				result = super.onCreateDialog(id);
			}
				break;
		}

		return result;
	}

	/**
	 * Empty hook, called after the settings dialog changes something; subclasses override it to
	 * rebuild their screen.
	 */
	protected void init()
	{
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Set before anything else, so even a result that is forwarded and finishes this activity
		// marks it as coming back.
		comingBack = true;
		Bundle intentBundle = null;
		if(data != null)
			intentBundle = data.getExtras();
		// Extras are checked in this fixed order: category, iap_buy, goto_favs_history, go_home,
		// sync_start, reset_app, exit_app. Only the first one found is sent back, with the same
		// result code, and the activity finishes. When none match, the result goes to the
		// superclass.
		if(intentBundle != null)
		{
			Category cat = (Category) intentBundle
					.getParcelable(IntentExtraField.category.name());
			if(cat != null)
			{
				Intent dataImSendingBack = new Intent();
				dataImSendingBack.putExtra(IntentExtraField.category.name(),
						cat);
				setResult(resultCode, dataImSendingBack);
				finish();
				return;
			}

			InAppAction iaa = (InAppAction) intentBundle.getParcelable(IntentExtraField.iap_buy.name());
			if(iaa != null)
			{
				Intent dataImSendingBack = new Intent();
				dataImSendingBack.putExtra(IntentExtraField.iap_buy.name(),
						iaa);
				setResult(resultCode, dataImSendingBack);
				finish();
				return;
			}

			String gotoFavsHistory = intentBundle
					.getString(IntentExtraField.goto_favs_history.name());
			if(gotoFavsHistory != null)
			{
				// getInt returns 0 when the extra is missing, so a missing kind is sent on as
				// ordinal 0.
				int ord = intentBundle
						.getInt(IntentExtraField.favorites_or_history_or_notes
								.name());
				Intent dataImSendingBack = new Intent();
				dataImSendingBack.putExtra(
						IntentExtraField.goto_favs_history.name(),
						IntentExtraField.goto_favs_history.name());
				dataImSendingBack.putExtra(
						IntentExtraField.favorites_or_history_or_notes.name(),
						ord);
				setResult(resultCode, dataImSendingBack);
				finish();
				return;
			}

			String goHome = intentBundle
					.getString(IntentExtraField.go_home.name());
			if(goHome != null)
			{
				Intent dataImSendingBack = new Intent();
				dataImSendingBack.putExtra(IntentExtraField.go_home.name(),
						IntentExtraField.go_home.name());
				setResult(resultCode, dataImSendingBack);
				finish();
				return;
			}

			String startsync = intentBundle
					.getString(IntentExtraField.sync_start.name());
			if(startsync != null)
			{
				Intent dataImSendingBack = new Intent();
				dataImSendingBack.putExtra(IntentExtraField.sync_start.name(),
						IntentExtraField.sync_start.name());
				setResult(resultCode, dataImSendingBack);
				finish();
				return;
			}

			String resetApp = intentBundle
					.getString(IntentExtraField.reset_app.name());
			if(resetApp != null)
			{
				Intent dataImSendingBack = new Intent();
				dataImSendingBack.putExtra(IntentExtraField.reset_app.name(),
						IntentExtraField.reset_app.name());
				setResult(resultCode, dataImSendingBack);
				finish();
				return;
			}

			String exitApp = intentBundle
					.getString(IntentExtraField.exit_app.name());
			if(exitApp != null)
			{
				Intent dataImSendingBack = new Intent();
				dataImSendingBack.putExtra(IntentExtraField.exit_app.name(),
						IntentExtraField.exit_app.name());
				setResult(resultCode, dataImSendingBack);
				finish();
				return;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	public static boolean testDRM(Context context, String deviceID, String key)
	{
		// When resource 2 does not exist there is nothing to check and the method returns true.
		final ResourceRec testResRec = ResourceDB.getResourceDB(context)
				.getResourceByID(context, 2);
		if(testResRec != null)
		{
			final byte[] src = testResRec.getBlob();
			// The output buffer is two bytes larger than the blob. On failure the encrypted
			// resources are removed and false is returned.
			final int destsize = testResRec.getBlobSize() + 2;
			final byte[] dest = new byte[destsize];
			final DanFish fish = new DanFish();
			if(!fish.isOK(src, dest, deviceID, key.toLowerCase()))
			{
				Log.e("jjj", "nay you are bad");
				ResourceDB.getResourceDB(context).removeEncryptedResources();
				return false;
			}
		}
		Log.i("jjj", "yea all is ok");
		return true;
	}

	private static boolean getIsHomeActivity(UBActivity activity)
	{
		boolean singleChannel = isSingleChannel(activity);
		// A screen counts as home when it is MainActivity, or when only one channel is synced and
		// it is an index screen.
		return (singleChannel && (activity instanceof IndexAndRecActivity
				|| activity instanceof IndexActivity))
				|| activity instanceof MainActivity;
	}

	protected static void openSyncActivity(UBActivity activity)
	{
		// A home screen starts SyncActivity itself with request code 1. Any other screen returns
		// sync_start and finishes, so the request passes back through onActivityResult until it
		// reaches a home screen.
		if(getIsHomeActivity(activity))
			openSyncActivity(activity, false, false);
		else
		{
			Intent i = new Intent();
			i.putExtra(IntentExtraField.sync_start.name(),
					IntentExtraField.sync_start.name());
			activity.setResult(Activity.RESULT_FIRST_USER, i);
			activity.finish();
		}
	}

	protected static void openSyncActivity(UBActivity activity,
			boolean previewSyncing, boolean iapLoginSyncing)
	{
		// open sync activity
		Intent i = new Intent();
		i.setClass(activity, SyncActivity.class);
		if(previewSyncing)
		{
			i.putExtra(UBActivity.IntentExtraField.preview_syncing.name(),
					UBActivity.IntentExtraField.preview_syncing.name());
		}
		if(iapLoginSyncing)
		{
			i.putExtra(UBActivity.IntentExtraField.iap_login_syncing.name(),
					UBActivity.IntentExtraField.iap_login_syncing.name());
		}
		activity.startActivityForResult(i, 1);
	}

	public static void emailLaunch(String url, Activity activity)
	{
		// Decodes only %20 into spaces and %0D into newlines. Example:
		// "x?subject=Hi%20there&body=A%0DB" gives subject "Hi there" and body "A\nB". Both
		// subject= and body= are expected after the '?'. No recipient is taken from the url.
		String text = url.replace("%20", " ");
		text = text.replace("%0D", "\n");
		String subject = "";
		String body = "";

		int paramsLoc = text.indexOf('?');
		int paramLoc = text.indexOf("subject=", paramsLoc) + 8;
		int ampLoc = text.indexOf('&', paramLoc);
		if(ampLoc == -1)
			subject = text.substring(paramLoc);
		else
			subject = text.substring(paramLoc, ampLoc);

		// The value runs from just after "body=" to the next '&' or to the end of the string, the
		// same way as for the subject.
		paramLoc = text.indexOf("body=", paramsLoc) + 5;
		ampLoc = text.indexOf('&', paramLoc);
		if(ampLoc == -1)
			body = text.substring(paramLoc);
		else
			body = text.substring(paramLoc, ampLoc);

		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("plain/text");
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(Intent.EXTRA_TEXT, body);
		activity.startActivity(Intent.createChooser(emailIntent,
				activity.getString(R.string.send_mail)));
	}

	/**
	 * Fills in a fixed support recipient and a subject built from the app name, and leaves the
	 * body empty.
	 */
	private void supportEmailOpen(String appName)
	{
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("plain/text");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]
				{ "support@vendor.example" });
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, appName + " Android support");
		startActivity(Intent.createChooser(emailIntent,
				getString(R.string.send_mail)));
	}

	public static void phoneLaunch(String url, Activity activity)
	{
		// ACTION_DIAL opens the dialer with the number filled in but does not place the call.
		Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
		activity.startActivity(dialIntent);
	}

	protected boolean showYouShouldSyncDialog()
	{
		boolean result = false;
		// A connection type of -1 means there is no active network. Returns true only when the
		// prompt is actually shown.
		if(getConnectionType(this) == -1 || !Profile.shouldWeSync(this))
		{ /* do nothing */
		}
		else
		{
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setTitle(R.string.notice);
			b.setMessage(R.string.new_update_avail_message);
			b.setPositiveButton(R.string.update, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					UBActivity.openSyncActivity(UBActivity.this);
				}
			});
			b.setNegativeButton(R.string.not_now, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});
			if(startupDialog != null && startupDialog.isShowing())
				startupDialog.dismiss();
			startupDialog = b.create();
			startupDialog.show();
			result = true;
		}
		return result;
	}

	private boolean ratingCheck(Handler dismissCallbackHandler)
	{
		boolean result = false;
		final PropsLoader ubProps = PropsLoader.getProperties(this);
		// Skipped for preview apps whose preview status is below 3, and once rating_done is
		// "true".
		if(UBActivity.appIsPreviewable(this) && ubProps.getPreviewStatus() < 3)
			;
		else if(ubProps.getProperty(PropsLoader.Property.rating_done, "false")
				.equals("true"))
			;
		else
		{
			final boolean remindLater = ubProps.getProperty(
					PropsLoader.Property.rating_remind_later, "false").equals(
					"true");
			String openCtrStr = ubProps.getProperty(
					PropsLoader.Property.rating_open_ctr, "1");
			// Falls back to 1 when the stored counter cannot be parsed.
			int openCtrTemp = 1;
			try
			{
				openCtrTemp = Integer.parseInt(openCtrStr);
			}
			catch(NumberFormatException e)
			{
				Log.e("ub", "MainActivity run(): " + e);
			}
			int openCtr = openCtrTemp;
			// Both halves test openCtr < 10, so remindLater does not change the threshold.
			// Starting from "1", the counter rises to 10 over nine checks and the tenth check
			// shows the dialog.
			if(remindLater && openCtr < 10 || !remindLater && openCtr < 10)
			{
				openCtr += 1;
				ubProps.setProperty(PropsLoader.Property.rating_open_ctr, ""
						+ openCtr);
				ubProps.save(this);
			}
			else
			{
				showRatingDialog(dismissCallbackHandler);
				result = true;
			}
		}
		return result;
	}

	private void showRatingDialog(final Handler dismissCallbackHandler)
	{
		if(startupDialog != null && startupDialog.isShowing())
			startupDialog.dismiss();
		startupDialog = new Dialog(this);

		ScrollView sv = (ScrollView) getLayoutInflater().inflate(
				R.layout.rating_dialog_ll, null);
		final String appName = getString(R.string.app_name);

		TextView ratingMsgTV = (TextView) sv.findViewById(R.id.rating_msg_tv);
		ratingMsgTV.setText(getString(R.string.review_app_msg_1) + " "
				+ getString(R.string.app_name)
				+ getString(R.string.review_app_msg_2));

		Button b = (Button) sv.findViewById(R.id.rate_now_b);
		b.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// rating_done is set before dismiss(), whose dismiss listener then calls save.
				PropsLoader ubProps = PropsLoader.getProperties(UBActivity.this);
				ubProps.setProperty(PropsLoader.Property.rating_done, "true");
				UBActivity.marketLaunch(UBActivity.this);
				startupDialog.dismiss();
			}
		});

		Button noThanksB = (Button) sv.findViewById(R.id.no_thanks_b);
		noThanksB.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				PropsLoader ubProps = PropsLoader.getProperties(UBActivity.this);
				ubProps.setProperty(PropsLoader.Property.rating_done, "true");
				startupDialog.dismiss();
			}
		});

		Button remindB = (Button) sv.findViewById(R.id.remind_me_later_b);
		remindB.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Only dismisses; the dismiss listener resets the counter to 1, so the prompt
				// comes back after another round of opens.
				startupDialog.dismiss();
			}
		});

		final TextView contactLinkTV = (TextView) sv
				.findViewById(R.id.contact_support_tv);
		SpannableString content = new SpannableString(
				getString(R.string.contact_support));
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		contactLinkTV.setText(content);
		contactLinkTV.setClickable(true);
		contactLinkTV.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				supportEmailOpen(appName);
			}
		});
		contactLinkTV.setFocusable(true);
		contactLinkTV.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			public void onFocusChange(View v, boolean hasFocus)
			{
				TextView tv = (TextView) v;
				if(hasFocus == true)
				{
					// Red while focused and black otherwise, as the highlight for keyboard or
					// trackball navigation.
					tv.setTextColor(0xFFFF0000);
				}
				else
					tv.setTextColor(0xFF000000);
			}
		});

		LinearLayout bottomLL = (LinearLayout) sv.findViewById(R.id.bottom_ll);
		bottomLL.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				boolean consumed = false;
				// Down and move highlight the link and consume the gesture. Any other action,
				// including up and cancel, opens the support email and restores black.
				if(event.getAction() == MotionEvent.ACTION_DOWN
						|| event.getAction() == MotionEvent.ACTION_MOVE)
				{
					contactLinkTV.setTextColor(0xFFFF0000);
					consumed = true;
				}
				else
				{
					supportEmailOpen(appName);
					contactLinkTV.setTextColor(0xFF000000);
					consumed = false;
				}
				return consumed;
			}
		});

		startupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		startupDialog.setCanceledOnTouchOutside(true);
		startupDialog.setContentView(sv);
		// Runs for every way of closing: rate, no thanks, remind later or touching outside. It
		// sets remind_later, resets the counter to 1, saves, and then notifies the caller's
		// handler.
		startupDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				PropsLoader ubProps = PropsLoader.getProperties(UBActivity.this);
				ubProps.setProperty(
						PropsLoader.Property.rating_remind_later, "true");
				ubProps.setProperty(PropsLoader.Property.rating_open_ctr, "1");
				ubProps.save(UBActivity.this);
				dismissCallbackHandler.sendEmptyMessage(0);
			}
		});
		WindowManager.LayoutParams lp = startupDialog.getWindow()
				.getAttributes();
		DisplayMetrics dm = getDisplayMetrics(this);
		// The dialog is 2.5 inches wide, capped at the screen width minus 40 px. Its height
		// follows the content.
		int dialogWidth = (int) (2.5 * dm.densityDpi);
		lp.width = Math.min(dialogWidth, dm.widthPixels - 40);
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.gravity = Gravity.CENTER;
		lp.dimAmount = 0.7f; // dim screen behind dialog
		lp.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
				| WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		startupDialog.getWindow().setAttributes(lp);
		startupDialog.show();
	}

	public static Dialog getNoConnectionDialog(Activity activity)
	{
		return getNoConnectionDialog(activity, null, false);
	}

	/**
	 * OK and cancel both notify callback (when one is given) and can finish the activity. The
	 * settings button opens device settings and can finish the activity, but it does not notify
	 * callback.
	 */
	public static Dialog getNoConnectionDialog(final Activity activity,
			final Handler callback, final boolean exitActivity)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.notice);
		builder.setMessage(R.string.no_connection_msg);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				if(callback != null)
					callback.sendEmptyMessage(0);
				if(exitActivity)
					activity.finish();
			}
		});
		builder.setNeutralButton("OK", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if(callback != null)
					callback.sendEmptyMessage(0);
				if(exitActivity)
					activity.finish();
			}
		});
		builder.setPositiveButton(R.string.device_settings,
				new AlertDialog.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						activity.startActivityForResult(new Intent(
								Settings.ACTION_SETTINGS), 0);
						if(exitActivity)
							activity.finish();
					}
				});
		return builder.create();
	}

	public static void marketLaunch(Activity comingFrom)
	{
		String pn = comingFrom.getPackageName();
		String url = "market://details?id=" + pn;
		try
		{
			Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			comingFrom.startActivity(marketIntent);
		}
		catch(ActivityNotFoundException anfe)
		{
			Log.e("ub", "marketLaunch(): " + anfe);
		}
	}

	public static void marketLaunchForUnboundApps(Activity comingFrom)
	{
		String companyNameForSearch = comingFrom
				.getString(R.string.company_name_for_store_search);
		// Searches the store by a publisher name taken from a string resource.
		String url = "market://search?c=apps&q=pub:" + companyNameForSearch;
		try
		{
			Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			comingFrom.startActivity(marketIntent);
		}
		catch(ActivityNotFoundException anfe)
		{
			Log.e("ub", "marketLaunch(): " + anfe);
		}
	}

	public static void showMessageDialog(Context context, String message,
			final Handler dismissHandler)
	{
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		b.setTitle(R.string.notice);
		b.setMessage(message);
		b.setNeutralButton("OK", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		Dialog d = b.create();
		// The handler is notified on any dismissal, including the OK button.
		if(dismissHandler != null)
			d.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					dismissHandler.sendEmptyMessage(0);
				}
			});

		try
		{
			d.show();
		}
		catch(android.view.WindowManager.BadTokenException e)
		{
		}
	}

	public static String getBuildString(Context c)
	{
		// Returns "NA" when the package cannot be found.
		String buildString = "NA";
		try
		{
			PackageInfo pi = c.getPackageManager().getPackageInfo(
					c.getPackageName(), 0);
			buildString = pi.versionName;
		}
		catch(PackageManager.NameNotFoundException e)
		{
			Log.e("ub", "getBuildString: " + e);
		}
		return buildString;
	}

	public static String getFavoritesString(Context context)
	{
		// A specific creator id selects its own label resource; every other id gets the default.
		String favs = context
				.getString(PropsLoader.getCreatorId(context).equals("CQfd") ? R.string.favorites_cqfd
						: R.string.favorites_default);
		return favs;
	}

	public static int getConnectionType(Activity activity)
	{
		ConnectivityManager cm = (ConnectivityManager) activity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Returns -1 when there is no active network, otherwise a ConnectivityManager type
		// constant such as TYPE_WIFI.
		int connectionType = -1;
		if(cm != null)
		{
			NetworkInfo ni = cm.getActiveNetworkInfo();
			if(ni != null)
				connectionType = ni.getType();
		}
		return connectionType;
	}

	private static CookieStore cookieStore = null;
	private static HttpContext localContext = null;

	/**
	 * The store and context are created together on the first call, so every later caller in the
	 * process shares one set of cookies.
	 */
	public static HttpContext getCookieStoreContext()
	{
		if(cookieStore == null)
		{
			cookieStore = new BasicCookieStore();
			localContext = new BasicHttpContext();
			localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
		}
		return localContext;
	}

	public static String getHttpClientUserAgent(UBActivity activity)
	{
		// Format: platform (package; creator id; version name; device string; software version),
		// where the platform is "antab" in tablet mode and "an" otherwise.
		return getPlatform(activity.getTabMode()) + " ("
				+ activity.getPackageName()
				+ "; " + PropsLoader.getCreatorId(activity) + "; "
				+ getBuildString(activity) + "; " + getUserName() + "; "
				+ getDeviceSoftwareVersion(activity) + ")";
	}

	public static String getUserName()
	{
		// Builds a device string from brand, device and model joined by hyphens, with pipes and
		// spaces also turned into hyphens. Example: "Brand", "dev", "Model 7" gives
		// "Brand-dev-Model-7".
		return (android.os.Build.BRAND + "-" + android.os.Build.DEVICE + "-" + android.os.Build.MODEL)
				.replace("|", "-").replace(" ", "-");
	}

	public static String getDeviceID(Context c)
	{
		TelephonyManager tm = (TelephonyManager) c
				.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = tm.getDeviceId();
		// Falls back to the secure ANDROID_ID setting when telephony returns no id.
		if(deviceId == null)
			deviceId = Settings.Secure.getString(c.getContentResolver(),
					Settings.Secure.ANDROID_ID);
		return deviceId;
	}

	public static String getDeviceType(Context c)
	{
		String deviceType = System.getProperty("os.name") + "|"
				+ System.getProperty("os.version") + "|"
				+ System.getProperty("os.arch") + "|OS."
				+ getDeviceSoftwareVersion(c);
		try
		{
			// Encoding turns the pipe separators and spaces into URL-safe escapes. UTF-8 is always
			// supported, so the catch leaves the raw string only in theory.
			deviceType = URLEncoder.encode(deviceType, "UTF-8");
		}
		catch(UnsupportedEncodingException e)
		{
		}
		return deviceType;
	}

	public static String getPlatform(boolean isTabletMode)
	{
		return (isTabletMode ? "antab" : "an");
	}

	private static String getDeviceSoftwareVersion(Context c)
	{
		TelephonyManager tm = (TelephonyManager) c
				.getSystemService(Context.TELEPHONY_SERVICE);
		String swVersion = tm.getDeviceSoftwareVersion();
		// Pipes are replaced by hyphens because the string ends up inside pipe-separated values.
		// The SDK level string is used when telephony gives no software version.
		return (swVersion != null ? swVersion.replace("|", "-")
				: android.os.Build.VERSION.SDK);
	}

	public static String getPartnerId(Context c)
	{
		// A value stored in the settings overrides the default from the string resource.
		// getInventoryId and getLoginMethodFlag work the same way.
		return PropsLoader.getProperties(c).getProperty(
				PropsLoader.Property.partner_id,
				c.getString(R.string.partner_id));
	}

	public static String getInventoryId(Context c)
	{
		return PropsLoader.getProperties(c).getProperty(
				PropsLoader.Property.inventory_id,
				c.getString(R.string.inventory_id));
	}

	public static String getLoginMethodFlag(Context c)
	{
		String loginMethod = c.getString(R.string.login_method);
		return PropsLoader.getProperties(c).getProperty(
				PropsLoader.Property.login_method, loginMethod);
	}

	public static boolean getBypassCentralSignIn(Context c)
	{
		return PropsLoader
				.getProperties(c)
				.getProperty(PropsLoader.Property.bypass_central_sign_in,
						"false").equals("true");
	}

	public static void setBypassCentralSignIn(Context c, boolean to)
	{
		PropsLoader props = PropsLoader.getProperties(c);
		props.setProperty(PropsLoader.Property.bypass_central_sign_in,
				to ? "true" : "false");
		props.save(c);
	}

	public static boolean getForcePhoneMode(Context c)
	{
		return PropsLoader
				.getProperties(c)
				.getProperty(PropsLoader.Property.force_phone_mode,
						"false").equals("true");
	}

	public static void setForcePhoneMode(Context c, boolean forcePhoneMode)
	{
		PropsLoader props = PropsLoader.getProperties(c);
		props.setProperty(PropsLoader.Property.force_phone_mode,
				forcePhoneMode ? "true" : "false");
		props.save(c);
	}

	public static int getCurrentYear()
	{
		int year = Calendar.getInstance().get(Calendar.YEAR);
		return year;
	}

	public static boolean isUsernamePasswordApp(Context c)
	{
		return getLoginMethodFlag(c).equals(FLAG_LOGIN_METHOD_USERNAME_PASSWORD);
	}

	public static boolean isRegistrationApp(Context c)
	{
		return getLoginMethodFlag(c).equals(FLAG_LOGIN_METHOD_REGISTRATION);
	}

	public static boolean isOptionalRegistrationApp(Context c)
	{
		return getLoginMethodFlag(c).equals(FLAG_LOGIN_METHOD_REGISTRATION_OPTIONAL);
	}

	public static boolean appIsPreviewable(Context c)
	{
		return (getLoginMethodFlag(c).equals(FLAG_LOGIN_METHOD_PREVIEW));
	}

	public static boolean isSandbox(Context c)
	{
		String sandboxModeString = c.getString(R.string.sandbox_mode);
		// Sandbox mode is on only when the resource string is exactly "sb".
		return sandboxModeString.equals("sb");
	}

	public static String getAppDir(Context c)
	{
		// The path has no leading slash, so it is relative.
		return "data/data/" + c.getPackageName() + "/";
	}

	public static void listAllFiles(String path, Context c)
	{
		// A null or empty path lists the app's data directory. The path must be an existing
		// readable directory, because listFiles returns null otherwise.
		String s = (path == null || path.equalsIgnoreCase("") ? "data/data/" + c.getPackageName() + "/"
				: path);
		File f = new File(s);
		File[] file = f.listFiles();
		Log.d("Files", "Size: " + file.length);
		for(int i = 0; i < file.length; i++)
		{
			if(file[i].isDirectory())
				Log.i("TTT", "Dir:" + file[i].getName());
			else
				Log.i("TTT", "File:" + file[i].getName());
		}
	}

	public static String getDataDir(String baseDataDir, String creatorId)
	{
		// Example: base "content" and creator "abc" give <external storage>/content/abc/ with a
		// trailing slash, which getDataTempDir relies on when it appends its own folder name.
		return Environment.getExternalStorageDirectory() + "/" + baseDataDir
				+ "/" + creatorId + "/";
	}

	public static String getDataDir(Context c)
	{
		return getDataDir(c.getString(R.string.base_data_dir),
				PropsLoader.getCreatorId(c));
	}

	public static String getDataTempDir(Context c)
	{
		return getDataDir(c) + "tempData/";
	}

	/**
	 * Increments two counters: du holds the total number of opens, and dustats holds the opens
	 * since the last stats upload, which getNAOForStats reads and clears. When a parse fails the
	 * method stops before save, so neither count is saved.
	 */
	protected void incrementNAO()
	{
		try
		{
			PropsLoader ubProps = PropsLoader.getProperties(this);
			String numAppOpens = ubProps.getProperty(PropsLoader.Property.du,
					"0");
			int nao = Integer.parseInt(numAppOpens);
			nao++;
			ubProps.setProperty(PropsLoader.Property.du, "" + nao);

			// also increment custom stats line
			nao = Integer.parseInt(ubProps.getProperty(
					PropsLoader.Property.dustats, "0")) + 1;
			ubProps.setProperty(PropsLoader.Property.dustats, nao + "");

			Log.i("ub", "incremented NAO to: " + nao);
			ubProps.save(this);
		}
		catch(NumberFormatException e)
		{
			Log.e("ub", "incrementNAO(): " + e);
		}

	}

	public static int getNAO(final Context context)
	{
		int nao = 0;
		try
		{
			PropsLoader ubProps = PropsLoader.getProperties(context);
			// A missing value reads as 1 and so does an unparsable one, so callers never get 0
			// from stored data that is missing or bad.
			String numAppOpens = ubProps.getProperty(PropsLoader.Property.du,
					"1");
			nao = Integer.parseInt(numAppOpens);
		}
		catch(NumberFormatException nfe)
		{
			Log.e("ub", "getNAO(): " + nfe);
			nao = 1;
		}
		return nao;
	}

	// returns the count for the stats line, then zeroes it out
	public static int getNAOForStats(final Context context)
	{
		int result = 0;
		try
		{
			PropsLoader ubProps = PropsLoader.getProperties(context);
			String numAppOpens = ubProps.getProperty(
					PropsLoader.Property.dustats, "0");
			// The counter is zeroed only after a successful parse. A bad value returns 0 and is
			// left in place.
			result = Integer.parseInt(numAppOpens);
			ubProps.setProperty(PropsLoader.Property.dustats, "0");
			ubProps.save(context);
		}
		catch(NumberFormatException nfe)
		{
			Log.e("ub", "getNAOForStats(): " + nfe);
		}
		return result;
	}

	public static int getNRR(final Context context)
	{
		int nrr = 0;
		try
		{
			PropsLoader ubProps = PropsLoader.getProperties(context);
			String val = ubProps.getProperty(PropsLoader.Property.nrr, "0");
			nrr = Integer.parseInt(val);
		}
		catch(NumberFormatException nfe)
		{
			Log.e("ub", "getNRR(): " + nfe);
			nrr = 0;
		}
		return nrr;
	}

	/**
	 * Cache used by isSingleChannel: -1 means not computed yet, 1 means single channel, 0 means
	 * not. It is static, so it lasts for the life of the process until a call passes resetValue.
	 */
	private static int isSingleChannel = -1;

	public static boolean isSingleChannel(Context c)
	{
		return isSingleChannel(c, false);
	}

	// return true if there is only one 'top' channel syncd
	public static boolean isSingleChannel(Context c, boolean resetValue)
	{
		// Medl apps always count as single channel. Until the first sync is done the answer is
		// false, and the cache is not touched.
		boolean result = true;

		if(!isMedlApp(c))
		{
			if(!PropsLoader.getProperties(c).getProperty(
					PropsLoader.Property.donesyncing, "false").equals("true"))
			{
				result = false;
			}
			else
			{
				// use cached value if available
				if(isSingleChannel == -1 || resetValue)
				{
					ArrayList<Category> cats = new ArrayList<Category>();

					int numActualCats = CategoryListModel.collectCats(cats, c);

					// Single only when exactly one category is collected and the actual count is
					// positive. Example: one category with numActualCats 0 gives 0.
					isSingleChannel = (cats.size() == 1 && numActualCats > 0 ? 1
							: 0);
				}

				if(isSingleChannel != 1)
					result = false;
			}
		}

		return result;
	}

	public static boolean isMedlApp(final Context context)
	{
		final String inventoryId = getInventoryId(context);
		return inventoryId.equals("medl");
	}

	public static float getScreenDensityX(Activity activity)
	{
		DisplayMetrics dm = getDisplayMetrics(activity);
		return dm.xdpi;
	}

	public static float getScreenDensityY(Activity activity)
	{
		DisplayMetrics dm = getDisplayMetrics(activity);
		return dm.ydpi;
	}

	public static DisplayMetrics getDisplayMetrics(Activity activity)
	{
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm;
	}

	public static boolean isLandscape(Activity activity)
	{
		DisplayMetrics dm = getDisplayMetrics(activity);
		// A square screen counts as portrait.
		return dm.heightPixels < dm.widthPixels;
	}

	public static void setViewEnabled(ViewGroup v, boolean enable)
	{
		setViewEnabled(v, enable, false);
	}

	public static void setViewEnabled(ViewGroup v, boolean enable,
			boolean notEditTextsOrButtons)
	{
		int numKids = v.getChildCount();
		// Goes depth first. Nested ViewGroups are always switched after their own children. With
		// notEditTextsOrButtons set, only EditText and Button leaves keep their state, and v
		// itself is switched last.
		for(int x = 0; x < numKids; ++x)
		{
			View child = v.getChildAt(x);
			if(child instanceof ViewGroup)
				setViewEnabled((ViewGroup) child, enable,
						notEditTextsOrButtons);

			if(!notEditTextsOrButtons
					|| !(child instanceof EditText || child instanceof Button))
				child.setEnabled(enable);
		}

		v.setEnabled(enable);
	}

	// recursively deletes a directory and its contents
	public static void deleteDir(File f)
	{
		try
		{
			// Contents go before their directory, because File.delete fails on a non-empty
			// directory. A null listing (f is not a directory) throws and is caught, so f itself
			// is then not deleted. Every failure is only logged, which can leave a partial tree.
			File[] files = f.listFiles();
			int numFiles = files.length;
			for(int i = 0; i < numFiles; ++i)
			{
				File subFile = files[i];
				if(subFile.isDirectory())
					deleteDir(subFile);
				subFile.delete();
			}
			f.delete();
		}
		catch(SecurityException se)
		{
			Log.e("ub", "deleteDir(): " + se);
		}
		catch(NullPointerException npe)
		{
			Log.e("ub", "deleteDir(): " + npe);
		}
		catch(Exception e)
		{
			Log.e("ub", "deleteDir(): " + e);
		}
	}

	// recursively deletes a directory, keeping the given file or directory
	public static void deleteDirExcept(File f, File except)
	{
		if(except == null)
			deleteDir(f);
		else
		{
			try
			{
				File[] files = f.listFiles();
				int numFiles = files.length;
				for(int i = 0; i < numFiles; ++i)
				{
					File subFile = files[i];
					// The except path is compared by absolute path. Every directory containing it
					// stays non-empty, so deleting it fails, and the whole chain of directories
					// down to except survives.
					if(subFile.isDirectory()
							&& !subFile.getAbsolutePath().equals(
									except.getAbsolutePath()))
						deleteDirExcept(subFile, except);
					if(!subFile.getAbsolutePath().equals(except.getAbsolutePath()))
						subFile.delete();
				}
				if(!f.getAbsolutePath().equals(except.getAbsolutePath()))
					f.delete();
			}
			catch(SecurityException e)
			{
				Log.e("ub", "deleteDir(): " + e);
			}
			catch(NullPointerException npe)
			{
			}
		}
	}

	protected void callOpenSync()
	{
		callOpenSync(false, null);
	}

	protected void callOpenSync(final boolean showDialog, final Handler postCheckHandler)
	{
		// With no network, postCheckHandler is notified only when the user closes the
		// no-connection dialog.
		if(getConnectionType(this) == -1)
		{
			Dialog dialog = UBActivity.getNoConnectionDialog(this, postCheckHandler, false);
			dialog.show();
		}
		else
		// connection is up
		{
			// The Handler is bound to the calling thread's looper, so this callback runs back on
			// that thread once the background fetch posts its result.
			isSyncKeysumDifferent(new Handler(new Handler.Callback()
			{
				@Override
				public boolean handleMessage(Message msg)
				{
					PropsLoader props = PropsLoader.getProperties(UBActivity.this);
					String curKeysum = props.getSyncKeysum();
					String newKeysum = (String) msg.obj;

					// An empty or missing keysum means the fetch failed, so the no-connection
					// dialog is shown, and postCheckHandler is notified only when that dialog is
					// closed.
					if(newKeysum == null || newKeysum.length() == 0)
					{
						UBActivity.getNoConnectionDialog(UBActivity.this, postCheckHandler, false).show();
						return true;
					}

					if(newKeysum.equalsIgnoreCase(curKeysum))
					{
						Toast.makeText(UBActivity.this,
								R.string.content_up_to_date, Toast.LENGTH_SHORT)
								.show();
						if(postCheckHandler != null)
							postCheckHandler.sendEmptyMessage(0);
						return true;
					}
					else
					{
						// With showDialog set, the user is asked first and the new keysum is not
						// stored here. Otherwise it is stored and sync opens at once.
						if(showDialog)
						{
							Dialog dialog = onCreateDialog(DialogType.update_available.ordinal());
							dialog.show();
						}
						else
						{
							props.setNewSyncKeysum(newKeysum, UBActivity.this);
							UBActivity.openSyncActivity(UBActivity.this);
						}
					}

					if(postCheckHandler != null)
						postCheckHandler.sendEmptyMessage(0);

					return true;
				}
			}));
		}
	}

	private boolean isSyncKeysumDifferent(final Handler postThreadHandler)
	{
		final PropsLoader props = PropsLoader.getProperties(this);

		// The URL is built on the calling thread before the worker starts. Example path:
		// <base>apis/keysum?ck=<customer key>&pl=an.
		final String url = props.getBaseUrl(this)
				+ UBActivity.MAIN_SERVLET_NAME + "/" + KEYSUM_API_NAME + "?"
				+ "ck=" + props.getCustomerKey() + "&pl="
				+ PLATFORM;

		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				Context c = UBActivity.this;
				String baseUrl = props.getBaseUrl(c);
				String customerKey = props.getCustomerKey();
				String creatorId = PropsLoader.getCreatorId(c);

				Statistics stats = new Statistics();
				// Stats are sent first. getNAOForStats also clears the opens-since-upload counter
				// as part of this step.
				stats.send(UBActivity.this, baseUrl, customerKey, creatorId,
						UBActivity.getNAOForStats(c), UBActivity.this.getTabMode());

				// Stays empty when readUrl throws, which the callback treats as no connection.
				String newKeysum = "";

				try
				{
					newKeysum = PalmHelper.readUrl(null, url);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				Message msg = new Message();
				msg.obj = newKeysum;
				postThreadHandler.sendMessage(msg);
			}
		}).start();

		// Returns at once; the keysum reaches the caller only through postThreadHandler.
		return true;
	}

	public void showWebDialog(String url)
	{
		if(getConnectionType(this) == -1)
		{
			Dialog dialog = UBActivity.getNoConnectionDialog(this);
			dialog.show();
		}
		else
		// connection is up
		{
			// Tablets show the page in a square dialog, the shorter screen side minus 70 px.
			// Phones open WebActivity instead.
			if(getTabMode())
			{
				Dialog d = new Dialog(this);
				d.requestWindowFeature(Window.FEATURE_NO_TITLE);
				InAppWebView iwv = new InAppWebView(this, url);
				d.setContentView(iwv.getView());
				d.setCanceledOnTouchOutside(true);
				d.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					@Override
					public void onDismiss(DialogInterface dialog)
					{
						// Closing the web dialog starts a keysum check, so changes made on the
						// page can lead straight into a sync.
						callOpenSync();
					}
				});
				WindowManager.LayoutParams lp = d.getWindow().getAttributes();
				DisplayMetrics dm = getDisplayMetrics(this);
				int dialogSize = Math.min(dm.widthPixels, dm.heightPixels) - 70;
				lp.gravity = Gravity.CENTER;
				lp.width = dialogSize;
				lp.height = dialogSize;
				lp.dimAmount = 0.5f; // dim screen behind dialog
				lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND // dim
																		// screen
																		// behind
																		// dialog
						| WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
				d.getWindow().setAttributes(lp);
				d.show();
			}
			else
			// is phone mode
			{
				Intent intent = new Intent();
				intent.putExtra(UBActivity.IntentExtraField.url.name(), url);
				intent.setClass(this, WebActivity.class);
				startActivityForResult(intent, 0);
			}
		}
	}

	public static void updateAccountInfo(final Context context)
	{
		final PropsLoader props = PropsLoader.getProperties(context);
		// The customer key is posted to a fixed account-info endpoint.
		final String baseUrl = "https://www.vendor.example:94/";
		final String BASE_REGISTRATION_URL = baseUrl + "apis/accountinfo?";
		final ArrayList<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
		pairs.add(new BasicNameValuePair("ck", props.getCustomerKey()));
		Log.i("ub", "sending inv id url");
		// Up to three attempts. A null response simply moves on to the next attempt. An unknown
		// host is ignored on the first two attempts, and on the third the stack trace is printed
		// and the method returns.
		for(int tryCtr = 0; tryCtr < 3; ++tryCtr)
		{
			final byte[] buf = new byte[200];
			String json;
			try
			{
				json = HttpConnectivity.httpPost(buf,
						BASE_REGISTRATION_URL, pairs);
				if(json != null)
				{
					// The parsed object is not kept. Parsing only checks that the response is
					// valid JSON, and success ends the loop.
					new JSONObject(json);
					return;
				}
			}
			catch(UnknownHostException e)
			{
				// only notify on 3rd try
				if(tryCtr == 2)
				{
					e.printStackTrace();
					return;
				}
			}
			catch(JSONException e)
			{
				// A response that is not valid JSON stops retrying at once.
				e.printStackTrace();
				return;
			}
		}
	}
}
