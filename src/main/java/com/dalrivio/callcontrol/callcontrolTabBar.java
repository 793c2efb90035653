/*
 * Runs the app's main screen: a tab bar over a ViewPager of call-control fragments, bound to two
 * background session services whose messages all arrive on one Handler. onCreate moves settings
 * into the obscured preference store and reads manifest meta-data to choose colours, feature flags
 * and the tab layout, then binds the services. onResume re-reads meta-data and picks one path: the
 * disclaimer, connecting the sessions, or account setup. onPause disconnects the sessions and
 * saves the selected tab. Each service message is first relayed to the attached fragments, then
 * may open the password dialog, request a permission or update the in-call banner. While calls
 * exist a one-second Timer refreshes the banner, and tapping the banner opens a mid-call dialog
 * whose buttons keypadClickHandler turns into session calls.
 */
package com.dalrivio.callcontrol;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.dalrivio.callcontrol.BroadWorksCall.bwPersonalities;
import com.dalrivio.callcontrol.BroadWorksCall.bwStates;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class callcontrolTabBar extends AppCompatActivity {

  public static final String TAG = "TabBar";
  /**
   * Static title text; onCreate sets it to the app label plus version, and the tab listener and
   * back handling restore the action bar title from it.
   */
  public static String mAppName = "";
  /**
   * Static, so it refers to the action bar of the most recently created instance of this activity.
   */
  public static ActionBar mActionBar;
  /**
   * Static like mActionBar; onResume reaches into its child views to show or hide the leading tab.
   */
  private static TabLayout mTabLayout;
  /**
   * Static database handle, replaced in onResume and when a sign-in Uri arrives; the password
   * dialog and the mid-call screen read it and rely on it having been set.
   */
  private static DB db;
  /**
   * Cleared in onResume; if it is still false when onPause runs, both sessions are disconnected,
   * and if it is true they stay connected.
   */
  public static boolean stayConnected;
  /**
   * Feature switches that start false and are turned on in onCreate only by certain provider
   * branches.
   */
  public static Boolean showContactPicker = false;
  public static Boolean showSettingDescriptions = false;
  public static Boolean showAddDeletePersonalDirectoryEntries = false;
  public static Boolean showSMSButtonForMobileEntries = false;
  public static Boolean showEmailEntries = false;
  /**
   * Tab positions in both the bar and the pager, with -1 for a tab that is not added; onCreate
   * rewrites them when a provider adds an extra tab, and they must match the order of the addTab
   * calls.
   */
  public static int tab_keypad = 0;
  public static int tab_vamo = -1;
  public static int tab_contacts = 1;
  public static int tab_enterprise = 2;
  public static int tab_calllog = 3;
  public static int tab_settings = 4;
  public static int tab_personal = -1;
  /**
   * Request codes passed to the permission API; only the CALL_PHONE code is checked in
   * onRequestPermissionsResult.
   */
  public static int kRequestCode_read_contacts = 11;
  public static int kRequestCode_call_phone = 12;
  private ViewPager mViewPager;
  private Toolbar mToolbar;
  private PagerAdapter mPageaAdapter;
  private android.os.Messenger ociBoundService = null;
  /**
   * Set in onServiceConnected and cleared in onServiceDisconnected; doUnbindBWServices sends the
   * unregister message through it only when it is non-null.
   */
  private android.os.Messenger capBoundService = null;
  /**
   * Guards doUnbindBWServices so that unbindService runs only after doBindBWServices.
   */
  private Boolean mIsBound = false;
  /**
   * Taken from manifest meta-data in onResume; when true and the disclaimer has not been accepted,
   * the disclaimer dialog is shown.
   */
  private Boolean disclaimerRequired = false;
  private String providerName = "";
  private String defaultDomainName = "";
  boolean suggestGSMasUsername = false;
  boolean showAssignedServices = true;
  /**
   * Obscured preference store; it is recreated in onCreate and again in onResume, and the dialog
   * callbacks use whichever instance is current.
   */
  SharedPreferences sp = null;
  public Boolean beta = false;
  /**
   * Chosen per provider in onCreate and saved as SEPERATOR_COLOR; the other three colours keep
   * their defaults in this class.
   */
  public int seperatorColor = Color.GRAY;
  public int backgroundColor = Color.BLACK;
  public int normalTextColor = Color.LTGRAY;
  public int highligthedTextColor = Color.WHITE;
  /**
   * Banner that shows the current call; it is hidden at start and then driven by the show and hide
   * helpers.
   */
  View active_call_status_button = null;
  /**
   * Latest call set from the session service, replaced as a whole on each call-update message and
   * read by the banner, the mid-call screen, inACall and the transfer button.
   */
  public ActiveCalls mActiveCalls = null;
  /**
   * Non-null only while the banner refresh is scheduled; showInCallStatusButton creates it once,
   * and hideInCallStatusButton and onPause cancel it and clear it.
   */
  Timer mUpdateCallStatusSheetTimer = null;
  /**
   * View of the open mid-call dialog; updateMidCallScreen fills it only while isShown() is true.
   */
  View mMidCallView = null;
  AlertDialog mMidCallDialog = null;

  /**
   * Masks out the screen-size bits of the configuration; both the large and the extra-large sizes
   * compare at or above SCREENLAYOUT_SIZE_LARGE, so both count as a tablet.
   */
  private boolean isTablet() {
    return (this.getResources().getConfiguration().screenLayout
        & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
  }

  /**
   * True only when a call set has arrived and it holds at least one call; a null set or a null
   * list gives false.
   */
  public boolean inACall() {
    return (mActiveCalls != null && mActiveCalls.calls != null
        && mActiveCalls.calls.size() > 0);
  }

  /**
   * Results are only logged, with RESULT_OK named in the log; nothing else reacts to them here.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    if (resultCode == RESULT_OK) {
      Log.d(TAG,
          "onActivityResult, requestCode: " + requestCode
          + ", resultCode: RESULT_OK(" + resultCode + ")");
    } else {
      Log.d(TAG, "onActivityResult, requestCode: " + requestCode + ", resultCode: " + resultCode);
    }
  }

  /**
   * Builds a tab with a custom view inflated from tab_item that shows the given name and icon, and
   * appends it to the bar. Tabs take positions in call order, so the addTab calls in onCreate must
   * run in the order the tab index fields describe.
   */
  private void addTab(String name, Drawable icon, Class<?> render) {
    TabLayout.Tab tab = mTabLayout.newTab();
    View tabView = LayoutInflater.from(this).inflate(R.layout.tab_item, null);
    tabView.setBackgroundResource(R.drawable.tab_item_bg_selector);
    TextView title = (TextView) tabView.findViewById(R.id.title);
    title.setText(name);
    ImageView iv = (ImageView) tabView.findViewById(R.id.icon);
    iv.setImageDrawable(icon);
    iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
    tab.setCustomView(tabView);
    // The text is set on the tab as well as on the custom view, so the tab also carries its name
    // as text.
    tab.setText(name);
    mTabLayout.addTab(tab);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The layout must be set before findViewById can return the tab layout, the pager or the
    // banner.
    setContentView(R.layout.main);

    // enable Strict Mode on http request-response
    if (android.os.Build.VERSION.SDK_INT > 9) {
      // A permit-all thread policy lets network and disk work run on the main thread without
      // StrictMode penalties, which the session calls made from this activity rely on.
      StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
          .permitAll().build();
      StrictMode.setThreadPolicy(policy);
    }

    // Wraps the private preference file named after the package in ObscuredSharedPreferences;
    // every later read and write in this class goes through such a wrapper.
    SharedPreferences preferences = new ObscuredSharedPreferences(this,
        this.getSharedPreferences(this.getPackageName(), 0));

    // A missing appname marks the first run with this store. In that case each known key is copied
    // from the default preferences, with the defaults shown, and then removed there. Because
    // appname is written here and again further down on every launch, this branch runs only once
    // per install.
    mAppName = preferences.getString("appname", null);
    if (mAppName == null) {
      Log.e(TAG,
          "first run with new settings storage mechanism - initalize, using values from SharedPreferences (if any)");
      preferences.edit().putString("appname", this.getPackageName()).commit();
      SharedPreferences std_sp = PreferenceManager.getDefaultSharedPreferences(this);
      preferences.edit().putString("provider", std_sp.getString("provider", null)).commit();
      preferences.edit().putInt("SEPERATOR_COLOR", std_sp.getInt("SEPERATOR_COLOR", Color.GRAY)).commit();
      preferences.edit().putInt("activetab", std_sp.getInt("activetab", 0)).commit();
      preferences.edit().putString("domain", std_sp.getString("domain", null)).commit();
      preferences.edit().putBoolean("beta", std_sp.getBoolean("beta", beta)).commit();
      preferences.edit().putBoolean("disclaimerAccepted", std_sp.getBoolean("disclaimerAccepted", false))
          .commit();
      preferences.edit().putString("Display order", std_sp.getString("Display order", "Firstname, LastName"))
          .commit();
      preferences.edit().putString("Sort order", std_sp.getString("Sort order", "Firstname, LastName"))
          .commit();
      preferences.edit().putString("username", std_sp.getString("username", null)).commit();
      preferences.edit().putString("password", std_sp.getString("password", null)).commit();
      preferences.edit().putString("hostname", std_sp.getString("hostname", null)).commit();
      preferences.edit().putString("xsphostname", std_sp.getString("xsphostname", null)).commit();
      preferences.edit().putBoolean("useSSL", std_sp.getBoolean("useSSL", false)).commit();
      preferences.edit().putInt("port", std_sp.getInt("port", 2208)).commit();
      preferences.edit().putString("serviceprovider", std_sp.getString("serviceprovider", "")).commit();
      // newserviceprovider gets its first value from the old serviceprovider key, not from a key
      // of its own.
      preferences.edit().putString("newserviceprovider", std_sp.getString("serviceprovider", ""))
          .commit();

      // Keys are removed from the default store only after all of them have been copied, so a
      // failure part way through leaves the old values in place.
      std_sp.edit().remove("appname").commit();
      std_sp.edit().remove("provider").commit();
      std_sp.edit().remove("SEPERATOR_COLOR").commit();
      std_sp.edit().remove("activetab").commit();
      std_sp.edit().remove("domain").commit();
      std_sp.edit().remove("beta").commit();
      std_sp.edit().remove("Display order").commit();
      std_sp.edit().remove("Sort order").commit();
      std_sp.edit().remove("username").commit();
      std_sp.edit().remove("password").commit();
      std_sp.edit().remove("hostname").commit();
      std_sp.edit().remove("useSSL").commit();
      std_sp.edit().remove("port").commit();
      std_sp.edit().remove("xsphostname").commit();
      std_sp.edit().remove("serviceprovider").commit();
      std_sp.edit().remove("newserviceprovider").commit();
      std_sp.edit().remove("disclaimerAccepted").commit();

      Log.e(TAG, "done - SharedPreferences now contains:");
      // Logs whatever is left in the default store after the removals.
      for (Map.Entry<String, ?> entry : std_sp.getAll().entrySet()) {
        Log.e(TAG, entry.getKey() + ": " + entry.getValue().toString());
      }
    }

    sp = new ObscuredSharedPreferences(this, getSharedPreferences(this.getPackageName(), 0));

    // Fallback values used when the package lookup below throws.
    int versionCode = 1;
    String versionName = "";
    try {
      versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
      versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
      // The label replaces the value read from preferences; for example, label "Calls" with
      // versionName "3.2" and versionCode 32 gives the title "Calls 3.2(32)".
      mAppName = getPackageManager().getApplicationLabel(getApplicationInfo()).toString();
    } catch (PackageManager.NameNotFoundException e) {
      Log.e(TAG, "NameNotFoundException e: " + e.getMessage());
    }
    mAppName += " " + versionName + "(" + versionCode + ")";
    if (beta)
      mAppName += " - beta - DO NOT COPY!";

    this.setTitle(mAppName);
    // Saving the title here means the appname check at the top of onCreate finds a value on every
    // later launch.
    sp.edit().putString("appname", mAppName).commit();

    try {
      // The NullPointerException catch covers an app with no meta-data bundle; in that case
      // providerName and the two flags keep their previous values.
      Bundle aBundle = getPackageManager().getApplicationInfo(this.getPackageName(),
          PackageManager.GET_META_DATA).metaData;
      providerName = aBundle.getString("provider");
      suggestGSMasUsername = aBundle.getBoolean("suggestGSMasUsername");
      showAssignedServices = aBundle.getBoolean("showAssignedServices");
    } catch (PackageManager.NameNotFoundException e) {
      Log.e(TAG, "Failed to load meta-data, NameNotFound: " + e.getMessage());
    } catch (NullPointerException e) {
      Log.e(TAG, "Failed to load meta-data, NullPointer: " + e.getMessage());
    }

    // Each recognised provider value sets the separator colour, and some also turn feature flags
    // on. Any other value keeps Color.GRAY and leaves the flags as they are.
    if (providerName.equals("kpn") || providerName.equals("kpnzapperlite")) {
      // Resets a shown-once flag for these two provider values on every launch.
      sp.edit().putBoolean("KPNUpgradeNoticeShown", false).commit();
      seperatorColor = Color.rgb(100, 185, 0);
    } else if (providerName.equals("onexs")) {
      seperatorColor = Color.rgb(215, 0, 25);
    } else if (providerName.equals("tele2")) {
      seperatorColor = Color.WHITE;
    } else if (providerName.equals("qsc")) {
      seperatorColor = Color.rgb(243, 90, 0);
      showContactPicker = true;
      showSettingDescriptions = true;
      showAddDeletePersonalDirectoryEntries = true;
      showSMSButtonForMobileEntries = true;
      showEmailEntries = true;
    } else if (providerName.equals("mtnsb")) {
      seperatorColor = Color.YELLOW;
    } else if (providerName.equals("tdc")) {
      seperatorColor = Color.rgb(100, 100, 150);
      // This branch, and one other below, resets disclaimerAccepted to false on every launch, so
      // onResume shows the disclaimer again whenever the manifest also requires it.
      preferences.edit().putBoolean("disclaimerAccepted", false).commit();
    } else if (providerName.equals("winther")) {
      showContactPicker = false;
      showSettingDescriptions = true;
      showAddDeletePersonalDirectoryEntries = true;
      showSMSButtonForMobileEntries = true;
      showEmailEntries = true;
      seperatorColor = Color.GREEN;
    } else if (providerName.equals("intechnology")) {
      seperatorColor = Color.rgb(102, 160, 203);
    } else if (providerName.equals("swisscom")) {
      seperatorColor = Color.rgb(25, 50, 122);
      preferences.edit().putBoolean("disclaimerAccepted", false).commit();
    } else if (providerName.equals("routit")) {
      seperatorColor = Color.RED;
      showContactPicker = false;
      showSettingDescriptions = false;
      showAddDeletePersonalDirectoryEntries = false;
      showSMSButtonForMobileEntries = true;
      showEmailEntries = true;
    } else if (providerName.equals("vierstroom")) {
      seperatorColor = Color.rgb(210, 26, 186);
    } else if (providerName.equals("telfort")) {
      seperatorColor = Color.rgb(42, 42, 136);
    } else if (providerName.equals("vodafone")) {
      seperatorColor = Color.rgb(195, 0, 11);
    } else if (providerName.equals("tdca")) {
      showContactPicker = true;
      showSettingDescriptions = true;
      showAddDeletePersonalDirectoryEntries = true;
      showSMSButtonForMobileEntries = true;
      showEmailEntries = true;
      seperatorColor = Color.rgb(100, 172, 211);
    }
    // Saves the chosen colour and provider so that other screens can read them from the same
    // store.
    preferences.edit().putInt("SEPERATOR_COLOR", seperatorColor).commit();
    preferences.edit().putString("provider", providerName).commit();
    preferences.edit().putBoolean("showAssignedServices", showAssignedServices);
    preferences.edit().putBoolean("suggestGSMasUsername", suggestGSMasUsername);

    // Three separate checks can each lock the screen to portrait: a match on the device model, a
    // display side under 600 pixels, or a screen layout smaller than large. For example, a
    // 1080x1920 phone with a normal layout passes the pixel check but is still locked by the
    // isTablet check.
    if (Build.MODEL.contains("ChaCha")) {
      this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    DisplayMetrics displaymetrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
    Log.e(TAG, "DisplayMetrics: " + displaymetrics);
    int height = displaymetrics.heightPixels;
    int width = displaymetrics.widthPixels;
    if (width < 600 || height < 600) {
      this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    if (!isTablet()) {
      this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    Resources res = getResources();
    // Both statics are read later by the tab listener, showFragment and onResume.
    mActionBar = this.getSupportActionBar();
    mTabLayout = (TabLayout) findViewById(R.id.tab_layout);

    Drawable drawableSettings = res.getDrawable(R.drawable.ic_tab_settings);
    Drawable ic_tab_dialer = res.getDrawable(R.drawable.ic_tab_dialer);
    Drawable ic_tab_contacts = res.getDrawable(R.drawable.ic_tab_contacts);
    Drawable ic_tab_enterprise_directory = res.getDrawable(R.drawable.ic_tab_enterprise);
    Drawable ic_tab_calllog = res.getDrawable(R.drawable.ic_tab_calllog);

    // For three provider values an extra tab is added first, so every other index moves up by one:
    // keypad 1, contacts 2, directory 3, call log 4, settings 5.
    if (providerName.equals("kpn") || providerName.equals("telfort") || providerName.equals("routit")) {
      tab_vamo = 0;
      tab_keypad = 1;
      tab_contacts = 2;
      tab_enterprise = 3;
      tab_calllog = 4;
      tab_settings = 5;
      addTab(res.getString(R.string.vamo_title), res.getDrawable(R.drawable.ic_tab_vamo),
          VAMOPage.class);
    } else {
      tab_vamo = -1;
    }
    addTab(res.getString(R.string.dialer), ic_tab_dialer, Dialer.class);

    // The contacts tab is not added on some device models or for one provider value.
    if (!(Build.MODEL.contains("Z10") || Build.MODEL.contains("Q10")
        || Build.MODEL.contains("BlackBerry") || providerName.equals("mtnsb")))
      addTab(res.getString(R.string.contacts), ic_tab_contacts, Contacts.class);

    // Two provider values add a favourites tab right after contacts, which moves directory to 3,
    // call log to 4 and settings to 5, while keypad and contacts stay at 0 and 1.
    if (providerName.equals("winther") || providerName.equals("qsc")) {
      tab_keypad = 0;
      tab_contacts = 1;
      tab_personal = 2;
      tab_enterprise = 3;
      tab_calllog = 4;
      tab_settings = 5;
      addTab(res.getString(R.string.favorites), res.getDrawable(R.drawable.ic_tab_personal),
          PersonalDirectory.class);
    } else {
      tab_personal = -1;
    }

    addTab(res.getString(R.string.directory), ic_tab_enterprise_directory, EnterpriseDirectory.class);
    // One provider value gets no call log tab.
    if (!providerName.equals("mtnsb"))
      addTab(res.getString(R.string.calllog), ic_tab_calllog, CallLog.class);
    addTab(res.getString(R.string.settings), drawableSettings, Settings.class);

    sp = new ObscuredSharedPreferences(this, getSharedPreferences(this.getPackageName(), 0));

    mViewPager = (ViewPager) findViewById(R.id.pager);
    // The adapter's page count equals the number of tabs actually added, so pager pages and tabs
    // line up position by position.
    mPageaAdapter = new PagerAdapter(getSupportFragmentManager(), mTabLayout.getTabCount());
    mViewPager.setAdapter(mPageaAdapter);
    // An offscreen limit of 5 keeps up to five pages on each side of the current one alive. With
    // at most six tabs that keeps every page's fragment attached, so relay_message_to_fragments
    // reaches all of them.
    mViewPager.setOffscreenPageLimit(5);

    // The page-change listener moves the tab when the user swipes, and the tab listener moves the
    // pager when a tab is tapped; together they keep the two in step.
    mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabLayout));
    mTabLayout.addOnTabSelectedListener(mOnTabSelectedListener);
    // Restores the tab that onPause saved. With nothing saved, one provider value starts on the
    // directory tab and all others start on the keypad.
    this.setSelectedTab(sp.getInt("activetab", providerName.equals("tdca") ? tab_enterprise : tab_keypad));

    active_call_status_button = findViewById(R.id.active_call_status_button);
    // The banner starts hidden until the session service reports a call.
    hideInCallStatusButton();

    // Binding in onCreate, and unbinding only in onDestroy, keeps service messages arriving while
    // the activity is paused.
    doBindBWServices();

    // One provider value shows only the settings page: it selects that tab and removes the tab bar
    // from the layout.
    if (providerName.equals("kpnzapperlite")) {
      this.setSelectedTab(tab_settings);
      TabLayout tl = ((TabLayout) findViewById(R.id.tab_layout));
      tl.setVisibility(View.GONE);
    }

    Intent intent = this.getIntent();
    // A launch Uri with a user or password query parameter saves whichever of them is non-empty.
    // It then clears the stored settings through DB, marks the account signed out and opens
    // settings, so onResume will not take the connect branch with the old account.
    if (intent != null) {
      Uri openUri = intent.getData();
      if (openUri != null) {
        Log.e(TAG, "onCreate(), intent, openUri scheme: " + openUri.getScheme());
        String user = openUri.getQueryParameter("user");
        String password = openUri.getQueryParameter("password");

        Log.e(TAG, "onCreate(), intent, openUri getQueryParameter(user): " + user);
        Log.e(TAG, "onCreate(), intent, openUri getQueryParameter(password): "
            + (OCIClientUtil.isNullOrEmpty(password) ? password : "****"));

        if (!OCIClientUtil.isNullOrEmpty(user) || !OCIClientUtil.isNullOrEmpty(password)) {
          if (!OCIClientUtil.isNullOrEmpty(user))
            sp.edit().putString("username", user).commit();
          if (!OCIClientUtil.isNullOrEmpty(password))
            sp.edit().putString("password", password).commit();

          db = new DB(this);
          db.clearSettings();
          sp.edit().putBoolean("signedin", false).commit();
          // switch to settings page
          this.setSelectedTab(tab_settings);
        }
      } else {
        Log.e(TAG, "onCreate(), intent, but no Uri");
      }
    } else {
      Log.e(TAG, "onCreate(), no intent");
    }
  }

  /**
   * Only moves the pager, and the tab bar follows through the page-change listener; a call made
   * before mViewPager is assigned is only logged.
   */
  public void setSelectedTab(int tabid) {

    Log.d(TAG, "setSelectedTab(" + tabid + ");");

    if (mViewPager != null) {
      mViewPager.setCurrentItem(tabid);
    } else {
      Log.d(TAG, "setSelectedTab(" + tabid + ") but mViewPager is null");
    }
  }

  /**
   * Looks for the first visible fragment that has entries on its child back stack. Popping one of
   * those entries also removes the up arrow and restores the app title, and only when no such
   * fragment exists does the default back handling run.
   */
  public void onBackPressed() {
    Log.d(TAG, "onBackPressed(), getBackStackEntryCount(): "
        + this.getSupportFragmentManager().getBackStackEntryCount());
    boolean handled = false;
    for (Fragment fragment : getSupportFragmentManager().getFragments()) {
      if (fragment.isVisible()) {
        FragmentManager childFm = fragment.getChildFragmentManager();
        if (childFm.getBackStackEntryCount() > 0) {
          childFm.popBackStack();
          getSupportActionBar().setDisplayHomeAsUpEnabled(false);
          getSupportActionBar().setTitle(mAppName);
          handled = true;
          break;
        }
      }
    }
    if (!handled) {
      super.onBackPressed();
    }
  }

  /**
   * Shows the banner for the first call in the set and hides it, through hideInCallStatusButton,
   * when there are no calls.
   */
  void update_active_call_status_button() {

    if (active_call_status_button != null) {
      if (mActiveCalls != null && mActiveCalls.calls != null && mActiveCalls.calls.size() > 0) {
        active_call_status_button.setVisibility(View.VISIBLE);

        BroadWorksCall call = mActiveCalls.calls.get(0);
        if (call != null) {
          TextView name_view = (TextView) findViewById(R.id.activecall_name);
          if (name_view != null) {
            // The name falls back to the remote number when the remote name is null or empty. An
            // originator-personality call always shows a fixed string resource instead.
            name_view.setText((call.remoteName != null && call.remoteName.length() != 0) ? call.remoteName : call.remoteNumber);
            if (call.bwPersonality == bwPersonalities.broadWorksOriginator)
              name_view.setText(getString(R.string.midcall_from_broadworks));

            Log.d(TAG, "update_active_call_status_button(), name_view:" + name_view.getText());
          } else
            Log.d(TAG, "update_active_call_status_button(), cannot find activecall_name ");

          TextView duration_view = (TextView) findViewById(R.id.activecall_duration);
          if (duration_view != null) {
            // An active call shows the time elapsed since callStartTime, recomputed on every timer
            // tick. Any other state shows the callStates entry at the state's enum ordinal, so
            // that array must list the states in enum order.
            if (call.bwState == bwStates.active) {
              duration_view.setText(DateTimeUtils.getInstance(this)
                  .calculateCallDurationFrom(call.callStartTime));
            } else {
              duration_view.setText(getResources().getStringArray(R.array.callStates)[call.bwState
                  .ordinal()]);
            }

            Log.d(TAG, "update_active_call_status_button(), duration_view:"
                + duration_view.getText());
          } else
            Log.d(TAG, "update_active_call_status_button(), cannot find activecall_duration ");
        }
      } else {
        hideInCallStatusButton();
      }
    }
  }

  /**
   * Reads passwordExpiresDays from the "User Information" attributes in db and shows a dialog that
   * cannot be cancelled. Below 8 days both the one-week and the two-week shown flags are set, and
   * below 15 days only the two-week flag is set. For example, 10 sets only the two-week flag and
   * shows the expire-in-days text with 10. A negative value shows the expired text and gives no
   * Later button, so Change now, which opens ChangePassword, is the only way out; zero shows the
   * expires-today text.
   */
  public void showPasswordExpirationDialog() {
    Log.e(TAG, "showPasswordExpirationDialog");
    AlertDialog.Builder adb = new AlertDialog.Builder(this);

    int passwordExpiresDays = Integer.parseInt(db.getAttributeValue("User Information",
        "passwordExpiresDays") == ""
            ? "" + Integer.MAX_VALUE
            : db.getAttributeValue("User Information", "passwordExpiresDays"));
    Log.e(TAG, "showPasswordExpirationDialog, passwordExpiresDays: "
        + db.getAttributeValue("User Information", "passwordExpiresDays"));

    adb.setTitle(R.string.password_expiration_message_header);
    if (passwordExpiresDays < 8) {
      sp.edit().putBoolean("isPasswordTwoWeekNoticeShown", true).commit();
      sp.edit().putBoolean("isPasswordOneWeekNoticeShown", true).commit();
    }
    else if (passwordExpiresDays < 15) {
      sp.edit().putBoolean("isPasswordTwoWeekNoticeShown", true).commit();
    }

    adb.setMessage(passwordExpiresDays < 0
        ? getString(R.string.password_expiration_message_expired)
        : passwordExpiresDays == 0 ? getString(R.string.password_expiration_message_expires_today)
            : String.format(
                getString(R.string.password_expiration_message_expire_in_days),
                db.getAttributeValue("User Information", "passwordExpiresDays")));

    // Greater than -1 means zero or more days remain, so the user may still put the change off.
    if (passwordExpiresDays > -1) {
      adb.setNegativeButton(R.string.password_expiration_alertview_later,
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              Log.e(TAG, "password expire warning, later selected");
            }
          });
    }

    adb.setPositiveButton(R.string.password_expiration_alertview_now,
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            Log.e(TAG, "password expire warning, change_now selected");
            startActivity(new Intent(callcontrolTabBar.this, ChangePassword.class));
          }
        });

    // With cancelable false, pressing back or touching outside the dialog does not close it; a
    // button has to be chosen.
    adb.setCancelable(false);

    adb.show();
  }

  /**
   * Hands the message to every attached fragment that is one of the page types checked below. A
   * fragment that is not added is skipped. IncomingHandler calls this before its own handling, so
   * the fragments also see the messages the activity itself acts on.
   */
  void relay_message_to_fragments(Message msg) {

    List<Fragment> fragments = getSupportFragmentManager().getFragments();
    for (Fragment fragment : fragments) {
      if (fragment.isAdded()) {
        if (fragment instanceof Dialer) {
          Dialer dialer = (Dialer) fragment;
          dialer.messageReceived(msg);
        }
        if (fragment instanceof VAMOPage) {
          VAMOPage vamo = (VAMOPage) fragment;
          vamo.messageReceived(msg);
        }
        if (fragment instanceof CallLog) {
          CallLog call_log = (CallLog) fragment;
          call_log.messageReceived(msg);
        }
        if (fragment instanceof EnterpriseDirectory) {
          EnterpriseDirectory enterprise = (EnterpriseDirectory) fragment;
          enterprise.messageReceived(msg);
        }
        if (fragment instanceof Settings) {
          Settings settings = (Settings) fragment;
          settings.messageReceived(msg);
        }
        if (fragment instanceof Contacts) {
          Contacts contacts = (Contacts) fragment;
          contacts.messageReceived(msg);
        }
        if (fragment instanceof PersonalDirectory) {
          PersonalDirectory personal_directory = (PersonalDirectory) fragment;
          personal_directory.messageReceived(msg);
        }
        if (fragment instanceof EnterpriseDirectory) {
          EnterpriseDirectory enterpriseDirectory = (EnterpriseDirectory) fragment;
          enterpriseDirectory.messageReceived(msg);
        }
      }
    }
  }

  /**
   * Every selection resets the action bar to the app title without the up arrow and then moves the
   * pager to the tab's position. The index comparisons below only choose the log line. An
   * exception thrown in here is logged rather than passed on.
   */
  TabLayout.OnTabSelectedListener mOnTabSelectedListener = new TabLayout.OnTabSelectedListener() {
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
      try {
        mActionBar.setDisplayHomeAsUpEnabled(false);
        mActionBar.setTitle(mAppName);
        if (tab != null) {

          // The comparisons run in this order, so if two index fields hold the same position the
          // earlier field wins, and a field set to -1 never matches a real position.
          if (tab.getPosition() == tab_vamo) {
            Log.d(TAG, "onTabSelected(), tab.getPosition() is  tab_vamo (" + tab.getPosition()
                + ")");
          } else if (tab.getPosition() == tab_keypad) {
            Log.d(TAG, "onTabSelected(), tab.getPosition() is  tab_keypad (" + tab.getPosition()
                + ")");
          } else if (tab.getPosition() == tab_contacts) {
            Log.d(TAG, "onTabSelected(), tab.getPosition() is  tab_contacts (" + tab.getPosition()
                + ")");
          } else if (tab.getPosition() == tab_personal) {
            Log.d(TAG, "onTabSelected(), tab.getPosition() is  tab_personal (" + tab.getPosition()
                + ")");
          } else if (tab.getPosition() == tab_enterprise) {
            Log.d(TAG, "onTabSelected(), tab.getPosition() is  tab_enterprise (" + tab.getPosition()
                + ")");
          } else if (tab.getPosition() == tab_calllog) {
            Log.d(TAG, "onTabSelected(), tab.getPosition() is  tab_calllog (" + tab.getPosition()
                + ")");
          } else if (tab.getPosition() == tab_settings) {
            Log.d(TAG, "onTabSelected(), tab.getPosition() is  tab_settings (" + tab.getPosition()
                + ")");
          } else {
            Log.d(TAG, "onTabSelected(), tab.getPosition() is" + tab.getPosition() + " (!)");
          }

          mViewPager.setCurrentItem(tab.getPosition());
        } else {
          Log.e(TAG, "onTabSelected(), tab is null");
        }
      } catch (Exception e) {
        Log.e(TAG, "onTabSelected(), exception: " + e.getMessage());
      }
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {}

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {}

  };

  // handler for the background services
  class IncomingHandler extends Handler
  {
    /**
     * Every message goes to the fragments first. After that, codes 38 and 37, which the log labels
     * as password expiring soon and password expired, open the password dialog. The show-in-call
     * and show-keypad codes show or hide the banner, a call update replaces the call set, and a
     * missing-permission message requests CALL_PHONE.
     */
    @Override
    public void handleMessage(Message msg) {
      relay_message_to_fragments(msg);
      if (msg.what == 38 || msg.what == 37) {
        Log.d(TAG, (msg.what == 38 ? "MSG_PASSWORD_EXPIRES_SOON"
            : "MSG_PASSWORD_EXPIRED"));
        showPasswordExpirationDialog();
      } else if (msg.what == Messages.MSG_SHOWINCALL) {
        Log.d(TAG, "MSG_SHOWINCALL - showing active_call_status_button");
        showInCallStatusButton();
      } else if (msg.what == Messages.MSG_SHOWKEYPAD) {
        hideInCallStatusButton();
        Log.d(TAG, "MSG_SHOWKEYPAD - hiding active_call_status_button");
      } else if (msg.what == Messages.MSG_CAP_CALL_UPDATE) {
        // the set of active calls has changed
        mActiveCalls = (ActiveCalls) msg.obj;
        // The message object is taken as the whole new call set, and the banner is redrawn from it
        // at once instead of waiting for the next timer tick.
        update_active_call_status_button();
      } else if (msg.what == Messages.MSG_PHONE_PERMISSION_MISSING) {
        // placing a call needs the CALL_PHONE permission
        ActivityCompat.requestPermissions(callcontrolTabBar.this,
            new String[] {Manifest.permission.CALL_PHONE}, kRequestCode_call_phone);
      }
      // The base class gets every message as well, after this class has handled it.
      super.handleMessage(msg);
    }
  }


  /**
   * For the CALL_PHONE request code, walks permissions and grantResults side by side and shows a
   * snackbar for each CALL_PHONE entry that was not granted. For other request codes only the base
   * class is called.
   */
  public void onRequestPermissionsResult(
      final int requestCode, final String[] permissions, final int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    // Check for CALL_PHONE

    if (requestCode == kRequestCode_call_phone) {
      for (int idx = 0; idx < permissions.length; ++idx) {
        String param = permissions[idx];
        int res = grantResults[idx];
        if (param.equals(Manifest.permission.CALL_PHONE)) {
          if (res != PackageManager.PERMISSION_GRANTED) {
            this.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                Snackbar.make(findViewById(android.R.id.content),
                    R.string.contact_fragment_phone_contacts_access_not_permitted,
                    Snackbar.LENGTH_LONG).show();
              }
            });
          }
        }
      }
    }
  }

  // CAP & OCI share target handler
  final Messenger mMessenger = new Messenger(new IncomingHandler());

  // binding to the OCI and CAP services
  private ServiceConnection mConnection = new ServiceConnection() {
    // Wraps the delivered binder in a Messenger and registers this activity by sending
    // MSG_REGISTER_CLIENT with replyTo set to mMessenger; that registration is how service
    // messages reach IncomingHandler. Both bindService calls pass this same connection object.
    public void onServiceConnected(ComponentName className, IBinder service) {
      capBoundService = new Messenger(service);
      try {
        android.os.Message msg = android.os.Message.obtain(null, CAPSession.MSG_REGISTER_CLIENT);
        msg.replyTo = mMessenger;
        capBoundService.send(msg);
      } catch (RemoteException e) {
        Log.e(TAG, "RemoteException e: " + e.getMessage());
      }
    }

    // Clearing the reference makes doUnbindBWServices skip the unregister message and go straight
    // to unbinding.
    public void onServiceDisconnected(ComponentName className) {
      capBoundService = null;
      Log.e(TAG, "ServiceConnection.onServiceDisconnected(" + className.toString() + ")");
    }
  };

  /**
   * Binds both session services with BIND_AUTO_CREATE, which creates them if they are not running,
   * and passes each the base context through its static setter. mIsBound is then set so that
   * onDestroy will unbind.
   */
  private void doBindBWServices() {
    Log.e(TAG, "callcontrolTabBar.doBindService()");
    bindService(new Intent(this, OCISession.class), mConnection,
        Context.BIND_AUTO_CREATE);
    bindService(new Intent(this, CAPSession.class), mConnection,
        Context.BIND_AUTO_CREATE);
    CAPSession.setContext(getBaseContext());
    OCISession.setContext(getBaseContext());
    mIsBound = true;
  }

  /**
   * Sends MSG_UNREGISTER_CLIENT with the same replyTo messenger when a service messenger is held,
   * then unbinds. The mIsBound flag keeps a second call from unbinding again, since unbindService
   * throws IllegalArgumentException for a connection that is not bound.
   */
  private void doUnbindBWServices() {
    Log.e(TAG, "doUnbindBWServices()");

    if (mIsBound) {
      android.os.Message msg = android.os.Message.obtain(null, CAPSession.MSG_UNREGISTER_CLIENT);
      msg.replyTo = mMessenger;
      try {
        if (capBoundService != null) {
          capBoundService.send(msg);
        } else
          Log.e(TAG, "doUnbindBWServices - mBoundService == null");
      } catch (RemoteException e) {
        Log.e(TAG, "doUnbindService - RemoteException e: " + e.getMessage());
      }
      unbindService(mConnection);
      mIsBound = false;
    } else
      Log.e(TAG, "doUnbindBWServices - mIsBound == falsel");
  }


  @Override
  protected void onDestroy() {
    Log.e(TAG, "onDestroy()");
    super.onDestroy();
    // Unbinding after super.onDestroy still works because the activity's context remains usable
    // until this method returns.
    doUnbindBWServices();
  }

  /**
   * Builds the cutoff from the current time with fixed year, month, day and clock fields, so the
   * milliseconds come from now. Returns true from the cutoff instant onward.
   */
  private boolean isKPNEENSupportEnded() {
    Calendar now = Calendar.getInstance();
    Calendar kpneenSupportEnds = Calendar.getInstance();
    kpneenSupportEnds.set(Calendar.MONTH, Calendar.JULY);
    kpneenSupportEnds.set(Calendar.YEAR, 2018);
    kpneenSupportEnds.set(Calendar.DAY_OF_MONTH, 1);
    kpneenSupportEnds.set(Calendar.HOUR_OF_DAY, 0);
    kpneenSupportEnds.set(Calendar.MINUTE, 0);
    kpneenSupportEnds.set(Calendar.SECOND, 0);
    return !now.before(kpneenSupportEnds);
  }

  private boolean shouldShowKPNUpgradeNotice() {
    // True for good once the cutoff has passed; before that, true only while the shown-once flag
    // is false.
    return isKPNEENSupportEnded() || !sp.getBoolean("KPNUpgradeNoticeShown", false);
  }

  /**
   * getPackageInfo throws NameNotFoundException for a package that is not installed, which turns
   * into false; the result is also logged.
   */
  private boolean isPackageInstalled(String packagename) {
    boolean found = false;
    try {
      getPackageManager().getPackageInfo(packagename, 0);
      found = true;
    } catch (PackageManager.NameNotFoundException e) {
      found = false;
    }
    Log.e(TAG, "isPackageInstalled(" + packagename + ") = " + found);
    return found;
  }

  /**
   * True only when a hostname is stored, the upgrade package is not installed, the notice has not
   * been shown, and the hostname contains neither of two excluded substrings. The hostname is
   * lowercased first, so that matching ignores case. For example, a stored hostname "xsp1" with
   * nothing installed and no notice shown gives true; once showUpgradeNotice sets
   * CCBWUpgradeNoticeShown the result is false.
   */
  private boolean shouldShowCCBWUpgradeNotice() {
    boolean shouldShowCCBWUpgradeNotice = false;
    String hostname = sp.getString("hostname", "").toLowerCase();
    if (hostname.length() > 0 && !isPackageInstalled("com.dalrivio.ccbw")
        && !sp.getBoolean("CCBWUpgradeNoticeShown", false)
        && !hostname.contains("swisscom")
        && !hostname.contains("tds"))
      shouldShowCCBWUpgradeNotice = true;
    return shouldShowCCBWUpgradeNotice;
  }

  /**
   * Re-reads meta-data and writes it into preferences, then picks one of three paths. It shows the
   * disclaimer when one is required and not yet accepted, connects the sessions when the database
   * owner is signed in, and opens AccountActivity otherwise.
   */
  @Override
  protected void onResume() {
    Log.e(TAG, "onResume()");
    // Reset on each resume so that the next onPause disconnects unless something sets the flag
    // again in between.
    stayConnected = false;

    // A fresh DB is opened on every resume and stored in the static field that the dialogs and the
    // mid-call screen read.
    db = new DB(this);
    db.open();

    super.onResume();

    sp = new ObscuredSharedPreferences(this, getSharedPreferences(this.getPackageName(), 0));

    String hardCodedHostName = "";
    String hostnames = "";
    try {
      Bundle aBundle = getPackageManager().getApplicationInfo(this.getPackageName(),
          PackageManager.GET_META_DATA).metaData;
      // These values replace the ones read in onCreate; if there is no meta-data bundle, the
      // previous values are kept and written back unchanged.
      disclaimerRequired = aBundle.getBoolean("disclaimerRequired");
      providerName = aBundle.getString("provider");
      defaultDomainName = aBundle.getString("domain");
      suggestGSMasUsername = aBundle.getBoolean("suggestGSMasUsername");
      showAssignedServices = aBundle.getBoolean("showAssignedServices");
      hardCodedHostName = aBundle.getString("hostname");
      hostnames = aBundle.getString("hostnames");
    } catch (PackageManager.NameNotFoundException e) {
      Log.e(TAG, "Failed to load meta-data, NameNotFound: " + e.getMessage());
    } catch (NullPointerException e) {
      Log.e(TAG, "Failed to load meta-data, NullPointer: " + e.getMessage());
    }

    SharedPreferences.Editor editor = sp.edit();
    editor.putString("provider", providerName);
    editor.putString("domain", defaultDomainName);
    editor.putBoolean("beta", beta);
    editor.putBoolean("suggestGSMasUsername", suggestGSMasUsername);
    editor.putBoolean("showAssignedServices", showAssignedServices);
    // Manifest hostnames overwrite the stored ones only when they are non-empty, so a user-entered
    // hostname survives builds that do not set one.
    if (hardCodedHostName != null && hardCodedHostName.length() > 0)
      editor.putString("hardcodedHostname", hardCodedHostName);
    if (hostnames != null && hostnames.length() > 0)
      editor.putString("hostnames", hostnames);
    // Fills in the default name display and sort order only when no display order is stored yet.
    if (sp.getString("Display order", "") == null
        || sp.getString("Display order", "").equals("")) {
      editor.putString("Display order", "Firstname, LastName");
      editor.putString("Sort order", "Firstname, LastName");
    }
    // All the edits above are written with a single commit.
    editor.commit();

    Log.e(TAG, "Locale: " + Locale.getDefault().getLanguage());

    Log.e(TAG, "kCCBWUpgradeNoticeShown is " + sp.getBoolean("CCBWUpgradeNoticeShown", false));
    // For one provider value with a signed-in database owner and a due upgrade notice, a promo
    // code is requested through CCPromo unless a 24-character code is already stored.
    if (db.isOwner(this) && sp.getBoolean("signedin", false)
        && providerName.equals("winther") && shouldShowCCBWUpgradeNotice()) {
      String promoCode = sp.getString("promoCode", "");
      Log.e(TAG, "shouldShowCCBWUpgradeNotice() said yes, promoCode is " + promoCode);
      if (promoCode == null || promoCode.isEmpty() || promoCode.length() != 24)
        (new CCPromo()).requestCode(this, null);
    }

    if (disclaimerRequired && !sp.getBoolean("disclaimerAccepted", false)) {
      Log.e(TAG, "disclaimerRequired && !sp.getBoolean(DB.DISCLAIMER_ACCEPTED, false)");
      AlertDialog.Builder adb = new AlertDialog.Builder(this);
      adb.setMessage(R.string.disclaimer_text);
      adb.setPositiveButton(R.string.disclaimer_surrender, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          Log.e(TAG, "disclaimer - surrender");
          SharedPreferences.Editor editor = sp.edit();
          editor.putBoolean("disclaimerAccepted", true);
          editor.commit();
          // After the disclaimer is accepted, an owner's database starts the session connection
          // and reports usage; anyone else is sent to AccountActivity to enter account details
          // again.
          if (db.isOwner(getBaseContext())) { // evaluate validity of the
            // account/database
            OCISession.connect();
            new CCUsage().reportUsage(getBaseContext());
          } else {
            // re-enter these details
            Intent i = new Intent(getBaseContext(), AccountActivity.class);
            startActivity(i);
          }
        }
      });
      adb.show();
    } else if (db.isOwner(this) && sp.getBoolean("signedin", false)) { // evaluate
      // validity
      // of
      // the
      // account/database
      OCISession.connect();
      new CCUsage().reportUsage(this);
      // For the three provider values that add a leading tab, that tab's view is child 0 of the
      // tab strip, which is itself child 0 of the TabLayout. It is shown or hidden depending on
      // whether the database reports the service as assigned.
      if ((providerName.equals("routit")
          || providerName.equals("kpn") || providerName.equals("telfort"))) {
        if (db.isVamoAssigned()) {
          Log.d(TAG, "routit,  vamo - unhiding vamo tab...");
          ViewGroup tab_group = (ViewGroup) mTabLayout.getChildAt(0);
          tab_group.getChildAt(0).setVisibility(View.VISIBLE);
        } else {
          Log.d(TAG, "routit, no vamo - hiding vamo tab..., sp.getInt(DB.ACTIVE_TAB, "
              + tab_keypad + "): " + sp.getInt("activetab", tab_keypad));
          ViewGroup tab_group = (ViewGroup) mTabLayout.getChildAt(0);
          tab_group.getChildAt(0).setVisibility(View.GONE);

          // When the tab is hidden and the saved position is 0, which is the hidden tab's own
          // slot, the keypad (index 1 in this layout) is selected instead; a saved 3, for example,
          // stays 3.
          setSelectedTab(sp.getInt("activetab", tab_keypad) == 0 ? tab_keypad
              : sp.getInt("activetab", tab_keypad));
        }
      }
    } else {
      startActivity(new Intent(this, AccountActivity.class));
    }

    // The banner is hidden on every resume, and the next show-in-call message from the service
    // brings it back.
    hideInCallStatusButton();
  }

  /**
   * Replaces the pager container's content with the given fragment and records the change on the
   * activity's back stack under the tag. It also hides the tab bar and shows the up arrow.
   */
  private void showFragment(Fragment fragment, String tag) {
    Log.d(TAG, "showFragment(" + tag + ")");
    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    transaction.replace(R.id.pager, fragment, tag);
    transaction.addToBackStack(tag);
    transaction.commit();

    mTabLayout.setVisibility(View.GONE);
    mActionBar.setDisplayHomeAsUpEnabled(true);
  }

  /**
   * Offers to install the upgrade through a promo code. The shown flag is saved before the dialog
   * appears, so the notice counts as shown whichever button is chosen.
   */
  void showUpgradeNotice() {
    AlertDialog.Builder adb = new AlertDialog.Builder(this);
    adb.setTitle(R.string.upgrade_notice_title);
    adb.setMessage(R.string.upgrade_notice_text1);
    adb.setPositiveButton(R.string.upgrade_notice_btn_install_now,
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            Log.e(TAG, "upgrade_notice_btn_install_now");
            try {
              String promoCode = sp.getString("promoCode", "");
              // The stored promo code is URL-encoded as UTF-8 into the store's redeem address and
              // opened with ACTION_VIEW; if no app can handle the intent, a toast shows the error.
              String promoUrl = "https://play.google.com/redeem?code="
                  + URLEncoder.encode(promoCode, "UTF-8");
              Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(promoUrl));
              startActivity(intent);
            } catch (ActivityNotFoundException e) {
              Log.e(TAG, "upgrade_notice_btn_install_now, ActivityNotFoundException: "
                  + e.getMessage());
              Toast.makeText(getBaseContext(),
                  "ActivityNotFoundException: " + e.getLocalizedMessage(), Toast.LENGTH_LONG)
                  .show();
            } catch (UnsupportedEncodingException e) {
              Log.e(TAG, "upgrade_notice_btn_install_now, UnsupportedEncodingException: "
                  + e.getMessage());
              Toast.makeText(getBaseContext(),
                  "UnsupportedEncodingException: " + e.getLocalizedMessage(), Toast.LENGTH_LONG)
                  .show();
            }
          }
        });
    adb.setNegativeButton(R.string.upgrade_notice_btn_later, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        Log.e(TAG, "upgrade_notice_btn_later");
      }
    });
    sp.edit().putBoolean("CCBWUpgradeNoticeShown", true).commit();
    adb.show();
  }

  /**
   * Disconnects both sessions unless stayConnected is set, stops the banner timer, and saves the
   * selected tab position as activetab, which onCreate restores on the next launch.
   */
  @Override
  protected void onPause() {
    super.onPause();
    Log.e(TAG, "onPause()");
    if (!stayConnected) {
      OCISession.disconnect();
      CAPSession.disconnect();
      stayConnected = false;
    }

    if (mUpdateCallStatusSheetTimer != null) {
      mUpdateCallStatusSheetTimer.cancel();
      mUpdateCallStatusSheetTimer = null;
    }
    // Written through a new obscured wrapper on the same file, so the value lands where onCreate
    // reads it.
    new ObscuredSharedPreferences(this, this.getSharedPreferences(
        this
            .getPackageName(), 0)).edit().putInt("activetab",
        mTabLayout.getSelectedTabPosition()).commit();
  }

  @Override
  protected void onStop() {
    super.onStop();
    Log.e(TAG, "onStop()");
  }



  /**
   * View changes are posted to the UI thread because this method can be called from outside it.
   * ACTION_DOWN on the banner opens the mid-call dialog and consumes the event, and any other
   * action returns false.
   */
  private void showInCallStatusButton() {

    runOnUiThread(new Runnable() {
      public void run() {
        Log.d(TAG, "showInCallStatusButton().runOnUiThread()");

        if (active_call_status_button != null) {
          active_call_status_button.setVisibility(View.VISIBLE);
          active_call_status_button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
              if (event.getAction() == MotionEvent.ACTION_DOWN) {
                Log.e(TAG,
                    "active_call_status_button.onTouch, event.getAction(): MotionEvent.ACTION_DOWN");
                showMidCallScreen();
                return (true);
              }
              Log.e(TAG, "active_call_status_button.onTouch, event.getAction():"
                  + event.getAction());

              return (false);
            }
          });
        } else {
          Log.d(TAG, "showInCallStatusButton() could not find active_call_status_button");
        }
      }
    });

    // The timer is created only when none exists, so repeated show messages do not stack timers.
    // The first run is at delay 0 and later runs come every 1000 ms. The TimerTask runs on the
    // Timer's own thread, so its work is posted to the UI thread.
    if (mUpdateCallStatusSheetTimer == null) {
      mUpdateCallStatusSheetTimer = new Timer();
      mUpdateCallStatusSheetTimer.scheduleAtFixedRate(new TimerTask() {
        public void run() {
          runOnUiThread(new Runnable() {
            public void run() {
              update_active_call_status_button();
              // The mid-call screen is refreshed only while its dialog is actually on screen.
              if (mMidCallView != null && mMidCallView.isShown())
                updateMidCallScreen();
            }
          });
        }
      }, 0, 1000);
    }

  }

  /**
   * On the UI thread, cancels and drops the refresh timer, hides the banner and dismisses any open
   * mid-call dialog.
   */
  private void hideInCallStatusButton() {
    runOnUiThread(new Runnable() {
      public void run() {
        Log.d(TAG, "hideInCallStatusButton().runOnUiThread()");

        if (mUpdateCallStatusSheetTimer != null) {
          mUpdateCallStatusSheetTimer.cancel();
        }
        // Cleared so that the next showInCallStatusButton builds a new Timer, because a cancelled
        // Timer cannot be scheduled again.
        mUpdateCallStatusSheetTimer = null;

        if (active_call_status_button != null) {
          active_call_status_button.setVisibility(View.GONE);
          Log.d(TAG, "hideInCallStatusButton().runOnUiThread() - active_call_status_button.isShown(): "
              + active_call_status_button.isShown());
        } else
          Log.d(TAG, "hideInCallStatusButton() could not find active_call_status_button");
        if (mMidCallDialog != null) {
          mMidCallDialog.dismiss();
          mMidCallDialog = null;
        }

      }
    });
  }



  /**
   * Inflates a new midcall view every time, shows it in a dialog and fills it straight away
   * instead of waiting for the next timer tick.
   */
  private void showMidCallScreen() {

    AlertDialog.Builder adb = new AlertDialog.Builder(this);

    mMidCallView = LayoutInflater.from(this).inflate(R.layout.midcall, null);
    adb.setView(mMidCallView);
    mMidCallDialog = adb.create();
    Log.e(TAG, "showMidCallScreen() - about to show()");
    mMidCallDialog.show();
    updateMidCallScreen();
  }

  private void updateMidCallScreen() {

    Log.e(TAG, "updateMidCallScreen()");
    // Timer ticks arrive even when no dialog is open, so nothing is drawn unless the view is on
    // screen.
    if (mMidCallView == null || !mMidCallView.isShown()) {
      Log.e(TAG, "updateCallActivities(), ignored - mMidCallView==null");
      return;
    }

    String[] callStates = getResources().getStringArray(R.array.callStates);

    if (mActiveCalls == null || mActiveCalls.calls == null || mActiveCalls.calls.size() <= 0) {
      Log.e(TAG,
          "updateCallActivities(), ignored - calls==null, calls.call==null or calls.calls.size()==0");
      return;
    }

    Log.e(TAG, "updateMidCallScreen(), mActiveCalls.calls.size(): " + mActiveCalls.calls.size());
    BroadWorksCall call = mActiveCalls.calls.get(0);
    if (call != null) {
      TextView state_view = (TextView) mMidCallView.findViewById(R.id.line1_state);

      if (state_view != null) {
        state_view.setText(callStates[call.bwState.ordinal()]);
      }

      TextView label_view = (TextView) mMidCallView.findViewById(R.id.line1_label);
      if (label_view != null) {
        label_view.setText(getResources().getString(R.string.line1_label));
      }

      TextView name_view = (TextView) mMidCallView.findViewById(R.id.line1_name);
      if (name_view != null) {
        if (call.bwPersonality == bwPersonalities.broadWorksOriginator)
          name_view.setText(getResources().getString(R.string.midcall_from_broadworks));
        else if (call.bwPersonality == bwPersonalities.destination)
          name_view.setText(String.format(getResources().getString(R.string.midcall_from),
              call.remoteName));
        else {
          name_view.setText(String.format(getResources().getString(R.string.midcall_to),
              call.remoteName));
        }
      }

      TextView number_view = (TextView) mMidCallView.findViewById(R.id.line1_number);
      if (number_view != null) {
        // The number line is left blank when the name and the number are the same text, except for
        // originator calls, which keep the number under the fixed label.
        if (call.remoteName != null &&
            call.remoteNumber != null &&
            call.remoteName.equals(call.remoteNumber)
            && call.bwPersonality != bwPersonalities.broadWorksOriginator)
          number_view.setText("");
        else
          number_view.setText(call.remoteNumber);
      }

      Button btn = (Button) mMidCallView.findViewById(R.id.switch_calls);
      btn.setEnabled(true);
      // With the first call active the switch button reads hold; with it held it reads resume; in
      // any other state it is disabled.
      if (call.bwState == bwStates.active) {
        btn.setText(R.string.hold_call);
      } else if (call.bwState == bwStates.held) {
        btn.setText(R.string.resume_call);
      } else {
        btn.setEnabled(false);
      }

      btn = (Button) mMidCallView.findViewById(R.id.cancel);
      if (btn != null)
        btn.setText(R.string.hangup);

      Button private_btn = (Button) mMidCallView.findViewById(R.id.add_call);
      if (private_btn != null) {
        private_btn.setText(R.string.add_call);
        private_btn.setEnabled(true);
      }

      // Transfer starts disabled here, and only the two-call branch below can enable it.
      private_btn = (Button) mMidCallView.findViewById(R.id.transfer_call);
      private_btn.setEnabled(false);

    }

    // With a second call, the switch button reads switch calls, merge is enabled and add is
    // disabled. Transfer is enabled only when the second call is not alerting and the "Call
    // Transfer" service is assigned.
    if (mActiveCalls.calls.size() > 1) {
      call = mActiveCalls.calls.get(1);
      if (call != null) {
        TextView state_view = (TextView) mMidCallView.findViewById(R.id.line2_state);
        if (state_view != null) {
          state_view.setText(callStates[call.bwState.ordinal()]);
        }

        TextView label_view = (TextView) mMidCallView.findViewById(R.id.line2_label);
        if (label_view != null) {
          label_view.setText(getResources().getString(R.string.line2_label));
        }
        TextView name_view = (TextView) mMidCallView.findViewById(R.id.line2_name);
        if (name_view != null) {
          if (call.bwPersonality == bwPersonalities.broadWorksOriginator)
            name_view.setText(getResources().getString(R.string.midcall_from_broadworks));
          else if (call.bwPersonality == bwPersonalities.destination)
            name_view.setText(String.format(getResources().getString(R.string.midcall_from),
                call.remoteName));
          else
            name_view.setText(String.format(getResources().getString(R.string.midcall_to),
                call.remoteName));
        }

        TextView number_view = (TextView) mMidCallView.findViewById(R.id.line2_number);
        if (number_view != null) {
          if (call.remoteName != null &&
              call.remoteNumber != null &&
              call.remoteName.equals(call.remoteNumber)
              && call.bwPersonality != bwPersonalities.broadWorksOriginator)
            number_view.setText("");
          else
            number_view.setText(call.remoteNumber);
        }

        Button switch_calls_btn = (Button) mMidCallView.findViewById(R.id.switch_calls);
        switch_calls_btn.setText(R.string.switch_calls);
        switch_calls_btn.setEnabled(true);

        Button btn = (Button) mMidCallView.findViewById(R.id.merge_calls);
        btn.setText(R.string.merge_calls);
        btn.setEnabled(true);

        btn = (Button) mMidCallView.findViewById(R.id.add_call);
        btn.setEnabled(false);

        btn = (Button) mMidCallView.findViewById(R.id.transfer_call);
        if (btn != null) {
          if (call.bwState != bwStates.alerting && db.isAssigned("Call Transfer"))
            btn.setEnabled(true);
          else
            btn.setEnabled(false);
        }


      }
    } else {
      TextView state_view = (TextView) mMidCallView.findViewById(R.id.line2_state);
      if (state_view != null) {
        state_view.setText("");
      }

      TextView label_view = (TextView) mMidCallView.findViewById(R.id.line2_label);
      if (label_view != null) {
        label_view.setText(getResources().getString(R.string.line2_label));
      }
      TextView name_view = (TextView) mMidCallView.findViewById(R.id.line2_name);
      if (name_view != null) {
        name_view.setText("");
      }

      TextView number_view = (TextView) mMidCallView.findViewById(R.id.line2_number);
      if (number_view != null) {
        number_view.setText("");
      }

      Button merge_calls_btn = (Button) mMidCallView.findViewById(R.id.merge_calls);
      merge_calls_btn.setText(R.string.merge_calls);
      merge_calls_btn.setEnabled(false);

      Button add_btn = (Button) mMidCallView.findViewById(R.id.add_call);
      if (add_btn != null) {
        add_btn.setTag(Dialer.DIAL);
        if (call.bwState != bwStates.alerting && db.isAssigned("Call Transfer"))
          add_btn.setEnabled(true);
        else
          add_btn.setEnabled(false);
      }
    }
    Log.e(TAG, "updateMidCallScreen - calls.bwConferenceState: "
        + mActiveCalls.bwConferenceState);
    // A non-empty conference state other than "Released" disables merge, switch and add and shows
    // the in-conference label, overriding the enables set above. A null, empty or "Released" state
    // hides the label.
    if (mActiveCalls.bwConferenceState != null && mActiveCalls.bwConferenceState.length() > 0
        && !mActiveCalls.bwConferenceState.equals("Released")) {
      Button btn = (Button) mMidCallView.findViewById(R.id.merge_calls);
      if (btn != null) {
        btn.setEnabled(false);
      }

      btn = (Button) mMidCallView.findViewById(R.id.switch_calls);
      if (btn != null) {
        btn.setEnabled(false);
      }

      btn = (Button) mMidCallView.findViewById(R.id.add_call);
      if (btn != null)
        btn.setEnabled(false);

      TextView label_view = (TextView) mMidCallView.findViewById(R.id.in_conference_label);
      if (label_view != null) {
        label_view.setVisibility(View.VISIBLE);
      }
    } else {
      TextView label_view = (TextView) mMidCallView.findViewById(R.id.in_conference_label);
      if (label_view != null) {
        label_view.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Click target shared by the mid-call buttons, dispatched by view id to static CAPSession
   * actions.
   */
  public void keypadClickHandler(View target) {
    if (target.getId() == R.id.cancel) {
      Log.e(TAG, "mClickListener() - R.id.cancel");
      CAPSession.hangup("");
    } else if (target.getId() == R.id.add_call) {
      Log.e(TAG, "mClickListener() - R.id.add_call, target.getTag(): " + target.getTag());
      // Add acts only when its tag equals Dialer.XFER_CONSULT, in which case it starts a transfer.
      if (target.getTag() != null && target.getTag().equals(Dialer.XFER_CONSULT)) {
        CAPSession.transfer(null);
      }
    } else if (target.getId() == R.id.transfer_call) {
      Log.e(TAG, "mClickListener() - R.id.transfer_call");
      // Transfer is sent only when exactly two calls are present.
      if (mActiveCalls != null && mActiveCalls.calls != null && mActiveCalls.calls.size() == 2) {
        CAPSession.transfer(null);
      }
    } else if (target.getId() == R.id.pull_call) {
      Log.e(TAG, "mClickListener() - R.id.pull_call");
      CAPSession.pull();
    } else if (target.getId() == R.id.switch_calls) {
      Log.e(TAG, "mClickListener() - R.id.switch_calls");
      Button btn = (Button) target;

      // The action follows the button's current text: the switch-calls text switches calls, the
      // hold text holds, and the resume text calls answer.
      if (btn.getText().equals(getString(R.string.switch_calls))) {
        CAPSession.switch_calls();
      } else if (btn.getText().equals(getString(R.string.hold_call))) {
        CAPSession.hold("");
      } else if (btn.getText().equals(getString(R.string.resume_call))) {
        CAPSession.answer("");
      }
    } else if (target.getId() == R.id.merge_calls) {
      Log.e(TAG, "mClickListener() - R.id.merge_calls");
      CAPSession.merge_calls();
    } else {
      // Any other view id is only logged, together with its tag.
      Log.e(TAG, "mClickListener(), target.getId(): " + target.getId() + ", getTag(): "
          + target.getTag());
    }
  }

}
