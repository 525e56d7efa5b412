package com.solmero.snapdragon.app.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.solmero.snapdragon.app.R;
import com.solmero.snapdragon.app.screens.ScreenTest;
import com.solmero.snapdragon.app.utils.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// the screens are opened one by one: a plain Application stands in while SnapdragonApplication is not built
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EulaActivityTest extends ScreenTest {

    @Test
    public void acceptRunsTheBootstrapAndGoesOnToTheOptIn() throws Exception {
        Activity eula = Robolectric.buildActivity(EulaActivity.class).create().get();
        eula.findViewById(R.id.button_eula_accept).performClick();

        assertEquals(DataUploadOptInActivity.class.getName(), nextStarted(eula).getComponent().getClassName());
        assertTrue(Util.eulaAccepted(db));
        assertNotEquals("-1", property("EULA_ACCEPTED_TIME"));
        assertTrue(eula.isFinishing());
    }

    @Test
    public void declineClosesTheAppWithoutAccepting() {
        Activity eula = Robolectric.buildActivity(EulaActivity.class).create().get();
        eula.findViewById(R.id.button_eula_decline).performClick();

        assertTrue(eula.isFinishing());
        assertNull(nextStarted(eula));
        assertFalse(Util.eulaAccepted(db));
    }

    @Test
    public void thePrivacyStatementOnlyHasOkWhichAcceptsNothing() {
        Intent privacy = new Intent().putExtra("showprivacy", true);
        Activity eula = Robolectric.buildActivity(EulaActivity.class, privacy).create().get();

        assertEquals(View.GONE, eula.findViewById(R.id.button_eula_accept_decline).getVisibility());
        eula.findViewById(R.id.button_eula_ok).performClick();
        assertTrue(eula.isFinishing());
        assertFalse(Util.eulaAccepted(db));
    }
}
