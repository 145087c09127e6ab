/*
 * Checks how DofunBroadcast.sendAdasState maps a numeric state to a warning broadcast, reading the
 * result from Robolectric's recorded broadcasts.
 */
package com.telrilia.camera.thirdparty.dofun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DofunBroadcastTest {

    @Test
    public void laneAndCarWarningsGoOutUnderTheirActions() {
        Application app = RuntimeEnvironment.getApplication();
        DofunBroadcast.sendAdasState(app, 1);
        DofunBroadcast.sendAdasState(app, 3);
        // The list keeps send order, so index 0 is state 1's lane warning carrying the right-side
        // value and index 1 is state 3's car warning with no status value.
        List<Intent> sent = Shadows.shadowOf(app).getBroadcastIntents();
        assertEquals(DofunBroadConst.ADAS_WARNING_LANE, sent.get(0).getAction());
        assertEquals(DofunBroadConst.STATUS_VALUE_RIGHT, sent.get(0).getIntExtra(DofunBroadConst.EXTRA_STATUS_VALUE, 0));
        assertEquals(DofunBroadConst.ADAS_WARNING_CAR, sent.get(1).getAction());
        assertFalse(sent.get(1).hasExtra(DofunBroadConst.EXTRA_STATUS_VALUE));
    }
}
