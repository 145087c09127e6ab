/*
 * Robolectric tests of the "common" warning behaviour that the factory builds for a 640x480 frame.
 * Every callback writes its tag into one buffer, so each assertion checks both which warnings
 * fired and their order. The first test checks that the clips of both sound sets and of the
 * Chinese locale load. The second checks that sound warnings given through play fire once within
 * their time span. The third checks that silent warnings given through UpdateAlarmTag depend on
 * the speed threshold.
 */
package com.fenrino.adas.WarningBehavior;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.fenrino.adas.ADASCallback;
import com.fenrino.adas.ADASLane;
import com.fenrino.adas.ADASVehicle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WarningCommonTest {

    /**
     * JUnit builds a new test instance for each test, so the buffer starts empty every time; each
     * tag ends in a space, so "ldw fcw " means ldw came first.
     */
    private final StringBuilder events = new StringBuilder();
    private final ADASCallback callback = new ADASCallback() {
        @Override public void onCalibStart() { events.append("start "); }
        @Override public void onCalibSuccess() { events.append("calib "); }
        @Override public void onLDW() { events.append("ldw "); }
        @Override public void onFCW() { events.append("fcw "); }
        @Override public void onFVD() { events.append("fvd "); }
    };

    @Before
    public void anyClipPlays() {
        // the host has no decoder: every data source that opens counts as a 200 ms clip
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            // The provider answers for any data source, so it covers whatever clip paths the
            // behaviour opens, in any locale.
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(200, 0);
            }
        });
    }

    /**
     * Every call builds a fresh behaviour on the application context and wires it to the shared
     * buffer, so behaviours made in one test all write to the same events.
     */
    private WarningBehavior create() {
        Application app = RuntimeEnvironment.getApplication();
        WarningBehavior wb = WarningBehaviorFactory.createWarningBehavior("common", app, 640, 480);
        wb.setCallback(callback);
        return wb;
    }

    @Test
    public void everySoundSetFindsItsClips() {
        // a missing clip leaves its player null and setSoundType throws
        create().setSoundType(0);
        create().setSoundType(1);
        // The qualifier affects only behaviours created after it, so the third create loads its
        // clips from the "zh" resources while the first two used the default ones.
        RuntimeEnvironment.setQualifiers("zh");
        create().setSoundType(0);
    }

    @Test
    public void soundWarningsAreRaisedOncePerTimeSpan() {
        WarningBehavior wb = create();
        wb.setSoundType(0);
        // A 260-slot array, all zero except the slots each step sets.
        double[] param = new double[260];
        param[4] = 1;
        // The same input twice at speed 40 yields a single "ldw", and LaneTimeSpan then reads
        // false.
        wb.play(40, param);
        wb.play(40, param);
        assertEquals("ldw ", events.toString());
        assertFalse(wb.LaneTimeSpan());

        // Clearing slot 4 first keeps the lane input from adding to the events, so the only new
        // tag can come from the slots set next.
        param[4] = 0;
        param[10] = 100;
        param[14] = 1;
        wb.play(25, param);
        wb.play(25, param);
        assertEquals("ldw fcw ", events.toString());
        assertFalse(wb.FrontTimeSpan());
    }

    @Test
    public void silentWarningsFollowTheSpeedThreshold() {
        WarningBehavior wb = create();
        // Speed 30 splits the two calls below: 25 is under it, 35 is over it.
        wb.setSpeedThreshold(30);
        ADASLane lane = new ADASLane();
        lane.warning = true;
        List<ADASLane> lanes = new ArrayList<ADASLane>(Collections.singletonList(lane));
        double[] param = new double[260];
        param[9] = 1;
        // Below the threshold the call clears the lane's warning flag and fires nothing. The same
        // list is passed again at 35, with that flag already cleared, and "ldw" still fires.
        wb.UpdateAlarmTag(25, lanes, new ArrayList<ADASVehicle>(), param);
        assertFalse(lane.warning);
        assertEquals("", events.toString());
        wb.UpdateAlarmTag(35, lanes, new ArrayList<ADASVehicle>(), param);
        assertEquals("ldw ", events.toString());
    }
}
