/*
 * Runs the app by hand rather than testing it: it builds MainActivity, logs in as the login page
 * would against a stub server that is already running, and prints which fragment shows and what
 * the header texts are. The login form post returns the session cookie, which is copied into
 * CookieManager before the bridge's loginSuccess is called, so the app's later requests carry that
 * cookie.
 */
package hu.obratix.android.vodafone;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import hu.obratix.android.vodafone.ui.MainActivity;
import hu.obratix.android.vodafone.util.JavaScriptInterface;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Not a test: starts the app (MainActivity through the real Application) in Robolectric against a
 * stub server that is already running, logs in as the login page would and prints what the screen
 * shows. Run as the README says: mvn test -Dtest=AppRun -Dlogin=USER -Dpassword=PASSWORD
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

	@Test
	public void run() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle(3000);
		System.out.println("AppRun: started, showing " + activity.getActualFragment().getClass().getSimpleName());

		// Login and password come from system properties, with defaults for when none are given.
		String login = System.getProperty("login", "701234567"), password = System.getProperty("password", "Jelszo123");
		HttpURLConnection post = (HttpURLConnection) new URL("https://www.operator.example/oam/server/authentication").openConnection();
		// Redirects are off so that the redirect's own status, Location and Set-Cookie can be
		// read.
		post.setInstanceFollowRedirects(false);
		post.setDoOutput(true);
		try (OutputStream out = post.getOutputStream()) {
			out.write(("username=" + login + "&password=" + password).getBytes("UTF-8"));
		}
		System.out.println("AppRun: login form posted, " + post.getResponseCode() + " to " + post.getHeaderField("Location"));
		CookieManager.getInstance().setCookie("https://www.operator.example", post.getHeaderField("Set-Cookie"));
		// The bridge registered on the login page under the name "Android" is fetched through the
		// WebView shadow and told that the login succeeded.
		WebView page = activity.findViewById(R.id.webViewLogin);
		((JavaScriptInterface) shadowOf(page).getJavascriptInterface("Android")).loginSuccess(login, password);
		idle(5000);
		System.out.println("AppRun: showing " + activity.getActualFragment().getClass().getSimpleName()
				+ ", header: " + ((TextView) activity.findViewById(R.id.userNameText)).getText()
				+ " / " + ((TextView) activity.findViewById(R.id.tariffText)).getText());
	}

	private static void idle(long millis) throws InterruptedException {
		// Runs on wall time: each pass idles the main looper and then sleeps 50 ms, until the time
		// is up.
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
