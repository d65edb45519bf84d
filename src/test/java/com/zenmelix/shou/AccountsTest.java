/*
 * Runs the account screens end to end under Robolectric. Each test clicks real views, then takes
 * the next started Intent from the shadow activity and builds that activity, chaining the landing,
 * sign-in, sign-up, home, profile and recovery screens. Requests finish asynchronously, so the
 * tests wait with StandIns.idleUntil on a visible result, such as a finishing activity or a toast
 * text, instead of asserting right after a click. The @Before method clears the stored session
 * before each test.
 */
package com.zenmelix.shou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dd.processbutton.iml.ActionProcessButton;
import com.zenmelix.shou.api.UserAPI;
import com.zenmelix.shou.api.model.User;
import com.zenmelix.shou.route.user.AccountActivity;
import com.zenmelix.shou.route.user.FindFriendsActivity;
import com.zenmelix.shou.route.user.FindFriendsFragment;
import com.zenmelix.shou.route.user.ProfileActivity;

import io.vec.util.ImageCropperActivity;
import io.vec.util.kv.SessionProvider;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Issue 5: sign up, sign out, sign in, edit the account, recover and reset the password, find friends. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    @Before
    public void signedOut() {
        StandIns.start();
        // Deleting through the session content URI removes any stored account, so no test inherits
        // a token from the previous one.
        RuntimeEnvironment.getApplication().getContentResolver().delete(SessionProvider.contentUri, null, null);
        LandingActivity.onSignOut();
    }

    /** Builds the activity that `from` started last, checking its class. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity consumes the recorded intent, so each call sees the next one; a
        // null result fails the assertion.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup() runs create, start and resume; visible() attaches the window so that clicks and
        // layout work.
        return Robolectric.buildActivity(type, intent).setup().visible().get();
    }

    static LandingActivity landing() {
        // Uses the launcher intent, so the landing activity is built the way the launcher would
        // start it.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return Robolectric.buildActivity(LandingActivity.class, intent).setup().get();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** From the landing screen's sign-in button to the home screen. */
    static ScreenActivity signIn(String identify, String password) {
        LandingActivity landing = landing();
        landing.findViewById(R.id.landing_sign_in).performClick();
        final AccountActivity in = next(landing, AccountActivity.class);
        type(in, R.id.auth_identify_input, identify);
        type(in, R.id.auth_password_input, password);
        in.findViewById(R.id.sign_in_button).performClick();
        // The sign-in screen finishes after a successful sign-in, so once it is finishing, the
        // home screen's intent has been recorded.
        StandIns.idleUntil(in::isFinishing);
        return next(in, ScreenActivity.class);
    }

    @Test
    public void signUpSignOutAndSignInAgain() {
        LandingActivity landing = landing();
        landing.findViewById(R.id.landing_sign_up).performClick();
        final AccountActivity up = next(landing, AccountActivity.class);
        // A base-36 suffix from the clock makes the name differ between runs: 123456 gives the
        // suffix "2n9c".
        String name = "acc" + Long.toString(System.nanoTime() % 1000000, 36);
        type(up, R.id.account_email, name + "@example.com");
        type(up, R.id.account_username, name);
        type(up, R.id.account_password, "pw-1");
        type(up, R.id.account_display_name, "Acc");
        up.findViewById(R.id.sign_up_button).performClick();
        StandIns.idleUntil(up::isFinishing);
        ScreenActivity home = next(up, ScreenActivity.class);
        assertEquals(name, new UserAPI(home).getAccount().username);

        AccountActivity.signOut(home);
        // Sign-out must clear the token, finish the home screen and send the user back to a
        // landing screen that does not finish itself at once.
        assertFalse(new UserAPI(home).hasToken());
        assertTrue(home.isFinishing());
        Intent back = shadowOf(home).getNextStartedActivity();
        assertEquals(LandingActivity.class.getName(), back.getComponent().getClassName());
        assertFalse(Robolectric.buildActivity(LandingActivity.class, back).setup().get().isFinishing());

        home = signIn(name + "@example.com", "pw-1");
        assertEquals(name, new UserAPI(home).getAccount().username);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes the picked photo as a device does
    public void editedDisplayNameReachesTheOpenProfile() throws Exception {
        User me = StandIns.newUser("edit");
        ScreenActivity home = Robolectric.buildActivity(ScreenActivity.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.action_my_profile);
        final ProfileActivity profile = next(home, ProfileActivity.class);
        StandIns.idleUntil(() -> profile.findViewById(R.id.header).getVisibility() == View.VISIBLE);

        profile.findViewById(R.id.edit_profile).performClick();
        final AccountActivity edit = next(profile, AccountActivity.class);
        assertEquals(me.username, ((EditText) edit.findViewById(R.id.account_username)).getText().toString());
        type(edit, R.id.account_display_name, "Edited Name");
        type(edit, R.id.account_biography, "A <b>new</b> bio");
        // The gallery answers the picker with a photo; the cropper's answer goes back to the screen.
        edit.findViewById(R.id.account_avatar).performClick();
        // A solid 800x600 fill lets the check below compare the avatar's centre pixel with a known
        // colour after cropping and scaling.
        BufferedImage photo = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
        Graphics paint = photo.getGraphics();
        paint.setColor(new Color(0x2196f3));
        paint.fillRect(0, 0, 800, 600);
        File file = new File(edit.getCacheDir(), "photo.png");
        ImageIO.write(photo, "png", file);
        // Answers the image picker's request with the file; the edit screen then starts the
        // cropper with its own request, which is read next.
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
        Intent crop = shadowOf(edit).getNextStartedActivityForResult().intent;
        // Only create() is run; the test reads the cropper's result right after it and hands that
        // result back to the edit screen.
        ImageCropperActivity cropper = Robolectric.buildActivity(ImageCropperActivity.class, crop).create().get();
        shadowOf(edit).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        edit.findViewById(R.id.save_button).performClick();
        StandIns.idleUntil(edit::isFinishing);

        User saved = new UserAPI(edit).getAccount();
        assertEquals("Edited Name", saved.display_name);
        assertEquals("Edited Name", ((TextView) profile.findViewById(R.id.display_name)).getText().toString());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.profile_biography).getVisibility());
        // The tags do not appear in the shown biography text.
        assertEquals("A new bio", ((TextView) profile.findViewById(R.id.profile_biography)).getText().toString());
        // The saved avatar must be 512 wide, and its centre pixel must be within a summed channel
        // distance of 12 of the fill colour, so small changes from re-encoding still pass.
        BufferedImage avatar = ImageIO.read(new URL(saved.avatar.small_url));
        assertEquals(512, avatar.getWidth());
        Color centre = new Color(avatar.getRGB(256, 256));
        assertTrue(centre.toString(), Math.abs(centre.getRed() - 0x21) + Math.abs(centre.getGreen() - 0x96)
                + Math.abs(centre.getBlue() - 0xf3) < 12);
    }

    @Test
    public void recoverAndResetPasswordThenSignInWithTheNewOne() {
        User me = StandIns.newUser("reset");
        // Clears the session again after creating the user, so the flow starts signed out from the
        // landing screen.
        RuntimeEnvironment.getApplication().getContentResolver().delete(SessionProvider.contentUri, null, null);
        LandingActivity landing = landing();
        landing.findViewById(R.id.landing_sign_in).performClick();
        AccountActivity in = next(landing, AccountActivity.class);
        in.findViewById(R.id.forgot_password_label).performClick();
        final AccountActivity recover = next(in, AccountActivity.class);
        type(recover, R.id.recover_identify_input, me.username);
        // System.out is swapped only around the recover request and restored in finally, so later
        // output is not captured.
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            recover.findViewById(R.id.recover_button).performClick();
            StandIns.idleUntil(() -> recover.findViewById(R.id.status_label).getVisibility() == View.VISIBLE);
        } finally {
            System.setOut(console);
        }

        // The mail app opens the link of the mail the server printed.
        Matcher mail = Pattern.compile("Mail to " + me.email + ": .*?(http\\S+)").matcher(printed.toString());
        assertTrue(printed.toString(), mail.find());
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(mail.group(1)));
        // Resolving the link through the package manager checks that the app's intent filter
        // routes it to AccountActivity.
        ActivityInfo handler = recover.getPackageManager().resolveActivity(link, 0).activityInfo;
        assertEquals(AccountActivity.class.getName(), handler.name);
        final AccountActivity reset = Robolectric.buildActivity(AccountActivity.class,
                link.setClassName(handler.packageName, handler.name)).setup().visible().get();
        type(reset, R.id.auth_password_input, "new-pass");
        reset.findViewById(R.id.recover_button).performClick();
        // Progress 100 on the recover button marks the reset as finished; only then is signing in
        // with the new password tried.
        StandIns.idleUntil(() -> ((ActionProcessButton) reset.findViewById(R.id.recover_button)).getProgress() == 100);

        // signIn itself asserts that the home screen opens, so reaching it shows the new password
        // works.
        signIn(me.username, "new-pass");
    }

    /** Sign-in's checks: empty fields and a wrong password each show their error and stay. */
    @Test
    public void signInErrors() {
        User me = StandIns.newUser("wrong");
        RuntimeEnvironment.getApplication().getContentResolver().delete(SessionProvider.contentUri, null, null);
        LandingActivity landing = landing();
        landing.findViewById(R.id.landing_sign_in).performClick();
        final AccountActivity in = next(landing, AccountActivity.class);

        in.findViewById(R.id.sign_in_button).performClick();
        // No wait here: the empty-field check answers at once, before any request is sent.
        assertEquals(in.getString(R.string.auth_input_fill_error), ShadowToast.getTextOfLatestToast());

        type(in, R.id.auth_identify_input, me.username);
        type(in, R.id.auth_password_input, "not-the-password");
        in.findViewById(R.id.sign_in_button).performClick();
        // After the server rejects the password, the screen must stay open, hold no token and
        // re-enable the button for another try.
        StandIns.idleUntil(() -> in.getString(R.string.auth_sign_in_error).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(in.isFinishing());
        assertFalse(new UserAPI(in).hasToken());
        assertTrue(in.findViewById(R.id.sign_in_button).isEnabled());
    }

    /** Sign-up's checks: a missing field and a taken username each show their error and stay. */
    @Test
    public void signUpErrors() {
        LandingActivity landing = landing();
        landing.findViewById(R.id.landing_sign_up).performClick();
        final AccountActivity up = next(landing, AccountActivity.class);
        // The email is left empty so the all-fields check fires first.
        type(up, R.id.account_username, "alice");
        type(up, R.id.account_password, "pw");
        up.findViewById(R.id.sign_up_button).performClick();
        assertEquals(up.getString(R.string.message_error_all_fields_are_fill), ShadowToast.getTextOfLatestToast());

        // With every field filled, the request is sent, and the username alice then brings the
        // sign-up error toast.
        type(up, R.id.account_email, "alice2@example.com");
        up.findViewById(R.id.sign_up_button).performClick();
        StandIns.idleUntil(() -> up.getString(R.string.message_error_due_sign_up).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(up.isFinishing());
        assertTrue(up.findViewById(R.id.sign_up_button).isEnabled());
    }

    @Test
    public void findFriendsFollowAllAndSkip() {
        for (int i = 0; i < 10; i++) {
            StandIns.newUser("friend");
        }
        ScreenActivity home = Robolectric.buildActivity(ScreenActivity.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.action_find_friends);
        final FindFriendsActivity friends = next(home, FindFriendsActivity.class);
        StandIns.idleUntil(() -> friends.findViewById(R.id.find_friends_top_info).getVisibility() == View.VISIBLE);
        final FindFriendsFragment list = (FindFriendsFragment) friends.getSupportFragmentManager().getFragments().get(0);
        // The list must hold more than the ten users just created.
        assertTrue(list.getCount() > 10);

        friends.findViewById(R.id.find_friends_follow_all).performClick();
        // Waits on the first item only, then checks every item, so follow-all must have marked the
        // whole list by the time the first one shows as followed.
        StandIns.idleUntil(() -> list.getCount() > 0 && list.getItem(0).is_following);
        for (int i = 0; i < list.getCount(); i++) {
            assertTrue(list.getItem(i).username, list.getItem(i).is_following);
        }

        // Skip must go on to the home screen.
        shadowOf(friends).clickMenuItem(R.id.find_friends_skip);
        assertEquals(ScreenActivity.class.getName(),
                shadowOf(friends).getNextStartedActivity().getComponent().getClassName());
    }
}
