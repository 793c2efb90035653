package com.dalrivio.callcontrol;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

/**
 * Robolectric is the host, and it does not start services by itself. This does what Android would
 * do, and nothing of the app's own: it creates OCISession and CAPSession and hands their binders to
 * bindService, delivers every intent passed to startService to its service, sends the sticky
 * CONNECTIVITY_CHANGE broadcast of a connected network (what opens OCISession's socket), grants the
 * runtime permissions as a user who allows them, registers the phone's contacts (the stand-in
 * provider of stubs/) and idles the main looper while the socket threads work. It also runs the
 * BroadWorks OCI stand-in of stubs/ on free ports of this machine.
 */
public class Host {
	public final Application app = RuntimeEnvironment.getApplication();
	public final ServiceController<OCISession> oci;
	public final ServiceController<CAPSession> cap;
	public final ContactsStandIn contacts;
	private Object standIn;
	public int port;
	public int tlsPort;

	public Host() {
		// The permissions are granted up front. A test that needs a denial changes this after
		// construction.
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE);
		// Registered under the ContactsContract authority, so the app's contact queries reach this
		// provider.
		contacts = Robolectric.buildContentProvider(ContactsStandIn.class).create(ContactsContract.AUTHORITY).get();
		oci = Robolectric.buildService(OCISession.class).create();
		cap = Robolectric.buildService(CAPSession.class).create();
		// Binding returns the binders of these same instances, the ones waitFor hands start
		// intents to.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, OCISession.class),
				new ComponentName(app, OCISession.class), oci.get().onBind(null));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, CAPSession.class),
				new ComponentName(app, CAPSession.class), cap.get().onBind(null));
		NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// The broadcast is sticky, so receivers registered later still get the connected Wi-Fi
		// network.
		app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, network));
	}

	/** Starts the OCI stand-in (stubs/BroadWorksStandIn.java) with its data file, plain and TLS. */
	public Host withStandIn() {
		try {
			Class<?> c = Class.forName("BroadWorksStandIn");
			standIn = c.getConstructor(java.nio.file.Path.class).newInstance(Paths.get("stubs/standin-data.xml"));
			// Port 0 asks for free ports. The plain port comes back first, then the TLS port.
			int[] ports = (int[]) c.getMethod("start", int.class, int.class).invoke(standIn, 0, 0);
			port = ports[0];
			tlsPort = ports[1];
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return this;
	}

	/** Asks the stand-in what it holds now (setting, personalPhoneList, password). */
	public Object standIn(String method, String... args) {
		try {
			// Every argument is a String, so the method is looked up with that many String
			// parameters.
			Class<?>[] types = new Class<?>[args.length];
			java.util.Arrays.fill(types, String.class);
			return standIn.getClass().getMethod(method, types).invoke(standIn, (Object[]) args);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Ends the app's session and stops the stand-in. */
	public void stop() {
		OCISession.disconnect();
		run(200);
		try {
			if (standIn != null) standIn.getClass().getMethod("stop").invoke(standIn);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// The connected flag is static and outlives the test, so wait up to 5 s for it to clear.
		waitFor(() -> !OCISession.connected, 5000);
		// a login that the stopped stand-in never answered leaves no timer to end the next test's session
		if (oci.get().loginTimer != null) oci.get().loginTimer.cancel();
	}

	/** The manifest's meta-data, as another build flavour would have written it (provider, disclaimerRequired ...). */
	public Bundle metaData() {
		// Changes here reach only code that reads the meta-data afterwards, so tests change it
		// before launch.
		return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
	}

	/** The app's preferences, as its screens write them. */
	public SharedPreferences prefs() {
		return new ObscuredSharedPreferences(app, app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE));
	}

	/** The account a user enters on the sign-in screen, pointed at the stand-in on this machine. */
	public void account(String username, String password, boolean ssl) {
		prefs().edit().putString("username", username).putString("password", password)
				.putString("hostname", "localhost").putInt("port", ssl ? tlsPort : port)
				.putBoolean("useSSL", ssl).commit();
	}

	/** A verified, signed-in account, as the first start and the sign-in screen leave it. */
	public void signIn(String username, String password) {
		prefs().edit().putString("appname", app.getPackageName()).commit();
		account(username, password, false);
		OCISession.setContext(app);
		OCISession.verify();
		// Verifying must mark this device as owner and then leave no connection open. Only after
		// that is the signed-in flag set.
		if (!waitFor(() -> new DB(app).isOwner(app) && !OCISession.connected, 60000)) {
			throw new IllegalStateException("sign-in at the stand-in failed");
		}
		prefs().edit().putBoolean("signedin", true).commit();
	}

	/** Starts the launcher activity as Android would, with the given intent (or the launcher's). */
	public ActivityController<callcontrolTabBar> launch(Intent intent) {
		return Robolectric.buildActivity(callcontrolTabBar.class, intent).setup();
	}

	/** Starts the activity the app asked for last with startActivity, as Android would. */
	public <T extends Activity> ActivityController<T> follow(Class<T> activity) {
		Intent intent = shadowOf(app).getNextStartedActivity();
		// Takes the next started activity; anything else is a failure.
		if (intent == null || !intent.getComponent().getClassName().equals(activity.getName())) {
			throw new IllegalStateException("the app did not start " + activity.getSimpleName() + ": " + intent);
		}
		return Robolectric.buildActivity(activity, intent).setup();
	}

	/** Runs the host until done holds or the time is up. */
	public boolean waitFor(BooleanSupplier done, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			Intent intent;
			// Every queued startService intent goes to its service before the looper idles.
			// Intents for other components are dropped.
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				String service = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
				if (service.equals(OCISession.class.getName())) oci.get().onStartCommand(intent, 0, 0);
				if (service.equals(CAPSession.class.getName())) cap.get().onStartCommand(intent, 0, 0);
			}
			// Idling runs work posted to the main thread, including work that the socket threads
			// posted.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return true;
			if (System.currentTimeMillis() > end) return false;
			try {
				// Real sleep lets the socket threads progress between checks.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** Lets the host run for a while. */
	public void run(long millis) {
		// A condition that never holds makes waitFor run for the full time.
		waitFor(() -> false, millis);
	}
}
