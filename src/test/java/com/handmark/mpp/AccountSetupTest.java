package com.handmark.mpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.AnimationDrawable;
import android.widget.ImageView;

import com.handmark.mpp.Fierce.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountSetupTest {
	@Test
	public void launcherShowsMainLayoutAndAsksForSignInFirst() {
		AccountSetup activity = Robolectric.buildActivity(AccountSetup.class).setup().get();
		ImageView hand = (ImageView) activity.findViewById(R.id.hand_layout);
		assertTrue(hand.getDrawable() instanceof AnimationDrawable);
		assertTrue(activity.findViewById(R.id.toast) != null);
		// registration is on and no user is stored: the subscription check comes first
		assertEquals(AuthActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
