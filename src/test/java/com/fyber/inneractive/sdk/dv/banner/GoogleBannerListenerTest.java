/*
 * Calls each Google banner callback on the listener directly, then checks fields of its owner b
 * and the messages logged under the tag calls() reads. setUp empties the log before every test. In
 * each test the first calls run before any of the owner's fields are set; the test then sets them
 * and calls again to show the difference.
 */
package com.fyber.inneractive.sdk.dv.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fyber.inneractive.sdk.config.L;
import com.fyber.inneractive.sdk.config.S;
import com.fyber.inneractive.sdk.config.enums.UnitDisplayType;
import com.fyber.inneractive.sdk.dv.i;
import com.fyber.inneractive.sdk.external.InneractiveAdRequest;
import com.fyber.inneractive.sdk.flow.k;
import com.google.android.gms.ads.LoadAdError;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** a_2 forwards each Google banner callback to its owner b. */
@RunWith(RobolectricTestRunner.class)
public class GoogleBannerListenerTest {
    private final b owner = new b();
    private final a_2 listener = new a_2(owner);

    @Before
    public void setUp() {
        ShadowLog.clear();
    }

    private static List<String> calls() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Fyber")) {
            calls.add(item.msg);
        }
        return calls;
    }

    @Test
    public void impressionAndLoadGoToTheOwner() {
        // With h and g unset, the impression still sets owner.j, but the load leaves owner.k false
        // and nothing is logged. Once both are set, the same calls log c.u and k.f in that order,
        // and owner.k becomes true.
        listener.onAdImpression();
        assertTrue(owner.j);
        listener.onAdLoaded();
        assertFalse(owner.k);
        assertTrue(calls().isEmpty());

        owner.h = new c();
        owner.g = new k();
        listener.onAdImpression();
        listener.onAdLoaded();
        assertTrue(owner.k);
        assertEquals(List.of("c.u", "k.f"), calls());
    }

    @Test
    public void openReportsAClickByDisplayType() {
        // Opened logs nothing until owner.h is set. With h's b_3 set it logs one click line. Once
        // that b also has b and d set, a session line and a CLICK line follow, and the display
        // name comes from spot.c.b: MRECT gives RECTANGLE_DISPLAY, null gives BANNER_DISPLAY.
        listener.onAdOpened();
        assertTrue(calls().isEmpty());

        c content = new c();
        owner.h = content;
        b flow = new b();
        content.b_3 = flow;
        listener.onAdOpened();
        assertEquals(List.of("A.a click NaN,NaN"), calls());

        ShadowLog.clear();
        flow.b = new i();
        S spot = new S();
        spot.c = new L();
        spot.c.b = UnitDisplayType.MRECT;
        flow.d = spot;
        listener.onAdOpened();
        assertEquals(List.of("A.a click NaN,NaN", "A.a session", "A.a CLICK RECTANGLE_DISPLAY"), calls());

        ShadowLog.clear();
        spot.c.b = null;
        listener.onAdOpened();
        assertEquals("A.a CLICK BANNER_DISPLAY", calls().get(2));
    }

    @Test
    public void loadFailureReportsSpotAndMessage() {
        // Each failure line holds the spot from owner.a, printed as null before a is set, followed
        // by Load and the error's message.
        listener.onAdFailedToLoad(new LoadAdError("no fill"));
        owner.a = new InneractiveAdRequest("spot-7");
        listener.onAdFailedToLoad(new LoadAdError("timeout"));
        assertEquals(List.of("e.a null Load no fill", "e.a spot-7 Load timeout"), calls());
    }
}
