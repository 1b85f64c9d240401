/*
 * Drives the sign-in screen through Robolectric against the local server, starting each test from
 * a signed-out device whose setup is done. login() runs the launcher, which leaves an anonymous
 * user, then builds LoginActivity directly. The helpers share one pattern: type or click, let the
 * main looper run with AppHost.settle, then look for the expected text in the window's views.
 * signOn plays the browser's part of single sign-on: it reads the provider's redirect header
 * itself and hands it to a new LoginActivity as a VIEW intent.
 */
package llc.planeenglish.planeenglish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import localserver.LocalServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** E-mail sign-in, forgot password, single sign-on and sign-up, from the sign-in screen after the launcher has run. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesOnDevice.class, instrumentedPackages = "com.google.android.gms.common")
public class SignInTest {
    /**
     * Set before every test and used to resolve string resources in the assertions.
     */
    private Context context;

    @Before
    public void startedApp() throws Exception {
        // signedOutDevice comes first because completeSetup works on the context it returns.
        context = AppHost.signedOutDevice();
        AppHost.completeSetup(context);
    }

    @After
    public void stopServer() {
        // Runs after each test, pass or fail, so the next test's setup starts with no server
        // running.
        LocalServer.stop();
    }

    @Test
    public void emailSignInGoesThroughTheLauncherToTheDashboard() throws Exception {
        // Signing out after creating the user makes the later sign-in go through the credential
        // check instead of reusing a live session.
        String email = AppHost.emailUser(new HashMap<>());
        FirebaseAuth.getInstance().signOut();
        LoginActivity login = login();
        // Empty fields, then a wrong password, then the right one, each checked by its own
        // snackbar; message waits for each snackbar to leave before the next attempt.
        signIn(login, "", "");
        message(login, R.string.login_missing_info);
        signIn(login, email, "wrong");
        message(login, R.string.auth_failed);
        signIn(login, email, "secret12");
        // A successful sign-in hands off to SplashActivity, and AppHost.launch runs that intent to
        // see where the launcher chain ends.
        Intent next = Shadows.shadowOf(login).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(email, PlaneEnglish.currentUser.getEmail());
        assertEquals(MainActivityDashboard.class.getName(), AppHost.launch(next).getComponent().getClassName());
    }

    @Test
    public void forgotPasswordSendsTheResetForAKnownAddressOnly() throws Exception {
        String email = AppHost.emailUser(new HashMap<>());
        FirebaseAuth.getInstance().signOut();
        LoginActivity login = login();
        // The same dialog flow runs for a registered address and for one the server has no account
        // for.
        for (String address : new String[]{email, "nobody@example.com"}) {
            login.findViewById(R.id.btn_forgot_password).performClick();
            // Each pass clicks the button again, so getLatestDialog returns this pass's dialog.
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.feedback_content)).setText(address);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppHost.settle(2);
            assertEquals(context.getString(address.startsWith("pat") ? R.string.signup_forgot_password_dialog_success
                    : R.string.signup_forgot_password_dialog_failure), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void singleSignOnWritesANewUsersDocumentsAndOpensTheIntroAReturningUserGoesOn() throws Exception {
        Intent intro = signOn(login());
        assertEquals(WelcomeActivity.class.getName(), intro.getComponent().getClassName());
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        Map<String, Object> user = FirebaseFirestore.getInstance().collection("users").document(uid).get().getResult().getData();
        // The users document records where the account came from and which device signed on, and
        // the devices collection gets a document keyed by that device ID.
        assertEquals("MOTAR", user.get("Source"));
        assertEquals("device-1", user.get("Device ID"));
        assertTrue(FirebaseFirestore.getInstance().collection("devices").document("device-1").get().getResult().exists());

        // Renaming the user before the second sign-on shows whether a returning user's document is
        // kept rather than rewritten.
        FirebaseFirestore.getInstance().collection("users").document(uid).update("Name", "Pat Pilot");
        WelcomeActivity again = Robolectric.buildActivity(WelcomeActivity.class, signOn(login())).setup().get();
        // An unchanged uid means the second sign-on reused the same account.
        assertEquals(uid, FirebaseAuth.getInstance().getCurrentUser().getUid());
        assertEquals("Pat Pilot", FirebaseFirestore.getInstance().collection("users").document(uid).get().getResult().getString("Name"));
        // DONE on the intro goes on to SplashActivity, the same hand-off a normal sign-in uses.
        AppHost.shown(again.getWindow().getDecorView(), "DONE").performClick();
        assertEquals(SplashActivity.class.getName(), Shadows.shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aRedirectFromASignOnThisScreenDidNotStartSignsNobodyIn() throws Exception {
        // Nothing on this screen starts a sign-on, so the redirect fetched below has no pending
        // attempt to match.
        LoginActivity login = login();
        String anonymous = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // The format is filled with the client ID, the redirect URI and a fixed nonce taken from
        // the app's resources, so the server answers with a redirect as it would for a real
        // attempt.
        HttpURLConnection page = (HttpURLConnection) new URL(context.getString(R.string.PREF_MOTAR_PROD_URL) + "/" + String.format(
                context.getString(R.string.PREF_MOTAR_SIGN_IN_URL), context.getString(R.string.PREF_MOTAR_CLIENT_ID),
                context.getString(R.string.PREF_MOTAR_REDIRECT_URI), "NONCE")).openConnection();
        // Redirects are not followed, so the Location header keeps the redirect URI instead of the
        // server loading it.
        page.setInstanceFollowRedirects(false);
        Activity back = Robolectric.buildActivity(LoginActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location")))).setup().get();
        message(back, R.string.auth_failed);
        // The anonymous user from the launcher run is still current, so nobody was signed in or
        // swapped in.
        assertEquals(anonymous, FirebaseAuth.getInstance().getCurrentUser().getUid());
    }

    @Test
    public void signUpChecksItsFieldsThenLinksTheAnonymousUserAndWritesItsDocuments() throws Exception {
        LoginActivity login = login();
        String anonymous = FirebaseAuth.getInstance().getCurrentUser().getUid();
        ((EditText) login.findViewById(R.id.input_email)).setText("sam@example.com");
        ((EditText) login.findViewById(R.id.input_password)).setText("secret12");
        // The sign-up button opens SignupActivity, and the test builds that screen from the exact
        // intent it started.
        login.findViewById(R.id.btn_signup).performClick();
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class, Shadows.shadowOf(login).getNextStartedActivity()).setup().get();

        // Each call fills in one more requirement and expects the error for the next missing one,
        // in this order: name, well-formed e-mail, allowed domain, terms, disclaimer.
        signUp(signup, R.string.signup_missing_info); // no name
        ((EditText) signup.findViewById(R.id.signup_name)).setText("Sam Pilot");
        ((EditText) signup.findViewById(R.id.signup_email)).setText("sam@example");
        signUp(signup, R.string.signup_missing_info);
        ((EditText) signup.findViewById(R.id.signup_email)).setText("sam@example.xq");
        // voiceIds is swapped for a list holding the test's domain so the domain check fires, then
        // restored so later code sees the original list.
        String[] blocked = PlaneEnglish.voiceIds;
        PlaneEnglish.voiceIds = new String[]{"xq"}; // the app ships the blocked list empty
        signUp(signup, R.string.error_email_domain);
        PlaneEnglish.voiceIds = blocked;
        ((EditText) signup.findViewById(R.id.signup_email)).setText("sam@example.com");
        signUp(signup, R.string.error_terms_and_conditions_agree);
        ((CheckBox) signup.findViewById(R.id.signup_terms_and_conditions_agree)).setChecked(true);
        signUp(signup, R.string.error_disclaimer_agree);
        ((CheckBox) signup.findViewById(R.id.signup_disclaimer_agree)).setChecked(true);
        // Every check now passes, so this click starts linking the account and writing the
        // documents, which settle gives time to finish.
        signup.findViewById(R.id.btn_signup).performClick();
        AppHost.settle(4);

        Intent next = Shadows.shadowOf(signup).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("signup_page", false));
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // Same uid as before sign-up but no longer anonymous: the anonymous user was linked, not
        // replaced.
        assertEquals(anonymous, user.getUid());
        assertFalse(user.isAnonymous());
        Map<String, Object> document = FirebaseFirestore.getInstance().collection("users").document(anonymous).get().getResult().getData();
        assertEquals("sam@example.com", document.get("Email"));
        assertEquals("PlaneEnglish", document.get("Source"));
        assertTrue(FirebaseFirestore.getInstance().collection("devices").document("device-1").get().getResult().exists());
        user.reload(); // the stand-in counts a sent verification mail as followed at the next reload
        assertTrue(user.isEmailVerified());
    }

    /** The launcher run (an anonymous user), then the sign-in screen as the dashboard's sign-in button opens it. */
    private LoginActivity login() throws Exception {
        // The sign-in screen is built and set up directly with an explicit intent after the
        // launcher chain has run.
        AppHost.launch();
        return Robolectric.buildActivity(LoginActivity.class, new Intent(context, LoginActivity.class)).setup().get();
    }

    /**
     * Both fields are set on every call, empty strings included, so an attempt never inherits text
     * typed for the previous one.
     */
    private static void signIn(LoginActivity login, String email, String password) throws InterruptedException {
        ((EditText) login.findViewById(R.id.input_email)).setText(email);
        ((EditText) login.findViewById(R.id.input_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        AppHost.settle(4);
    }

    private static void signUp(SignupActivity signup, int expected) throws InterruptedException {
        signup.findViewById(R.id.btn_signup).performClick();
        // Only the message is checked, because each use expects validation to stop the sign-up.
        message(signup, expected);
    }

    /** The snackbar shows the message; then it times out and leaves. */
    private static void message(Activity activity, int text) throws InterruptedException {
        // A short settle lets the snackbar appear; the long one after the check lets it time out,
        // so the next check cannot match an old message.
        AppHost.settle(4);
        assertNotNull(AppHost.shown(activity.getWindow().getDecorView(), activity.getString(text)));
        AppHost.settle(80);
    }

    /** The sign-on button, the provider's page (the browser's part: it follows to the redirect) and the sign-in screen the redirect opens. */
    private static Intent signOn(LoginActivity login) throws Exception {
        Spinner loginWith = login.findViewById(R.id.login_with);
        // Selects the second login option before its sign-on button is clicked; the settle lets
        // the selection take effect first.
        loginWith.setSelection(1);
        AppHost.settle(2);
        login.findViewById(R.id.login_with_motar).performClick();
        // The activity the button started carries the provider's page URL as its data, and the
        // test opens that URL itself.
        HttpURLConnection page = (HttpURLConnection) new URL(Shadows.shadowOf(login).getNextStartedActivity().getDataString()).openConnection();
        page.setInstanceFollowRedirects(false);
        Uri redirect = Uri.parse(page.getHeaderField("Location"));
        page.disconnect();
        Activity back = Robolectric.buildActivity(LoginActivity.class, new Intent(Intent.ACTION_VIEW, redirect)).setup().get();
        // Polls up to 400 single settle steps until the redirected screen starts an activity; if
        // none starts, null is returned and the caller's assertion fails.
        for (int i = 0; i < 400 && Shadows.shadowOf(back).peekNextStartedActivity() == null; i++) AppHost.settle(1);
        return Shadows.shadowOf(back).getNextStartedActivity();
    }
}
