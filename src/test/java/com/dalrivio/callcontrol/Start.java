package com.dalrivio.callcontrol;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start: runs the program here, with Robolectric as the host. Not part of the normal test run
 * (surefire's default includes skip this name); run it with
 *   mvn -B test -Dtest=Start
 * It starts the OCI stand-in of stubs/, puts a contact into the phone's contacts, launches the app's launcher activity, follows it to the
 * sign-in screen, signs in there with the stand-in's account, returns to the tab bar, lets it run a
 * few seconds, saves the screen to target/start.png and prints the texts on it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class Start {

	@Test
	public void start() throws IOException {
		Host host = new Host().withStandIn();
		System.out.println("OCI stand-in on localhost:" + host.port);
		host.contacts.add("Bart de Vries", true, "Acme", "Engineer", "5555550411");

		ActivityController<callcontrolTabBar> tabBar = host.launch(new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER));
		// As in SignInTest, the tab bar is moved to the background by hand while the sign-in
		// screen covers it.
		tabBar.pause().stop();
		AccountActivity account = host.follow(AccountActivity.class).get();
		host.run(500);
		((TextView) account.findViewById(R.id.account_username)).setText("alice@demo.example");
		((TextView) account.findViewById(R.id.account_password)).setText("Alice2208pw");
		((TextView) account.findViewById(R.id.account_hostname)).setText("localhost");
		((TextView) account.findViewById(R.id.account_port)).setText(Integer.toString(host.port));
		account.findViewById(R.id.account_sign_in).performClick();
		// A sign-in that does not finish within 60 seconds stops the run with the status text, so
		// the reason is shown.
		if (!host.waitFor(account::isFinishing, 60000)) {
			throw new IllegalStateException("sign-in failed: "
					+ ((TextView) account.findViewById(R.id.status)).getText());
		}
		tabBar.restart().resume();
		host.run(5000);

		View screen = tabBar.get().getWindow().getDecorView();
		// NATIVE graphics mode makes draw() render real pixels; the bitmap takes the size of the
		// decor view at the configured 360x640dp, hdpi.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen saved to target/start.png, OCI " + OCISession.connectionState + "; texts on it:");
		printTexts(screen);

		host.stop();
	}

	private static void printTexts(View view) {
		// Skips views that are hidden or fully off-screen, so only texts the screen shows are
		// printed, depth-first in child order.
		if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
