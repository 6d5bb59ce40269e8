/*
 * Starts the home screen as the launcher does and checks that each of the seven listed controls
 * exists and is visible.
 */
package com.prinotra.android.BestieCam;

import android.view.View;

import com.looptoop.android.makeupplusbeautycamera.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class AppMainStartTest extends AppTestBase {
    @Test
    public void homeScreenOpensWithItsControls() {
        AppMain main = home();
        for (int id : new int[]{R.id.ivLogo, R.id.tvFooter, R.id.vCamera, R.id.vBeauty, R.id.vMyPhotos, R.id.vNewFeed, R.id.btOptions}) {
            View view = main.findViewById(id);
            // A missing id fails here, before getVisibility could throw on null.
            assertNotNull(view);
            assertEquals(View.VISIBLE, view.getVisibility());
        }
    }
}
