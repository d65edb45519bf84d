/*
 * Checks which screen the launcher entry opens, depending on whether the session holds a signed-in
 * user. launch resolves the package's launch intent, asserts that it targets LandingActivity and
 * builds that activity through its full setup. The signed-in test writes user_id, user_token and
 * username into Session and expects LandingActivity to finish and start ScreenActivity. It then
 * empties the session provider and calls onSignOut, after which landing stays open again.
 */
package com.zenmelix.shou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zenmelix.shou.route.user.AccountActivity;

import io.vec.util.kv.Session;
import io.vec.util.kv.SessionProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private LandingActivity launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The manifest's launcher entry must be LandingActivity, otherwise building it directly
        // would test the wrong start.
        assertEquals(LandingActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(LandingActivity.class, intent).setup().get();
    }

    @Test
    public void signedOutStartOffersSignInAndSignUp() {
        // Called before launch so that landing starts signed out.
        LandingActivity.onSignOut();
        LandingActivity landing = launch();
        assertFalse(landing.isFinishing());

        landing.findViewById(R.id.landing_sign_in).performClick();
        Intent signIn = shadowOf(landing).getNextStartedActivity();
        assertEquals(AccountActivity.class.getName(), signIn.getComponent().getClassName());
        // The type extra is 1 for sign-in and, below, 0 for sign-up.
        assertEquals(1, signIn.getIntExtra("type", -1));

        landing.findViewById(R.id.landing_sign_up).performClick();
        assertEquals(0, shadowOf(landing).getNextStartedActivity().getIntExtra("type", -1));
    }

    @Test
    public void signedInStartGoesHomeUntilSignOut() {
        Session session = new Session(RuntimeEnvironment.getApplication());
        session.putString("user_id", "u1");
        session.putString("user_token", "t1");
        session.putString("username", "ann");

        LandingActivity landing = launch();
        // Finishing means landing redirected at once instead of showing its buttons.
        assertTrue(landing.isFinishing());
        assertEquals(ScreenActivity.class.getName(),
                shadowOf(landing).getNextStartedActivity().getComponent().getClassName());

        // Deleting every row at SessionProvider.contentUri removes the three keys written above;
        // together with onSignOut, the next launch must stay on landing.
        RuntimeEnvironment.getApplication().getContentResolver().delete(SessionProvider.contentUri, null, null);
        LandingActivity.onSignOut();
        assertFalse(launch().isFinishing());
    }
}
