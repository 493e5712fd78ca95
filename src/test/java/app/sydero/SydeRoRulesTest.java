/*
 * Covers the two static checks behind the screen move. findInvalidStations returns the stations of
 * a mask whose position, moved by the given shifts, leaves the allowed bounds.
 * getReferencedStations keeps the masked stations whose parameter 90 has bit 2 set.
 */
package app.sydero;

import static org.junit.Assert.assertEquals;

import com.dalvevex.visu.DriveController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the screen move rests on: range, reference and the stations that arrived. */
@RunWith(RobolectricTestRunner.class)
public class SydeRoRulesTest {

    /**
     * Builds four stations with the position and state parameters opened to the full unsigned
     * 32-bit range, so any test value is taken.
     */
    private static DriveController machine() {
        DriveController m = new DriveController();
        m.stationLimit = 4;
        for (int s = 0; s < 4; s++)
            for (int p : new int[] { 85, 86, 87, 90, 91 }) {
                m.stations[s].parameters[p].minValue = 0;
                m.stations[s].parameters[p].maxValue = 0xFFFFFFFFL;
            }
        return m;
    }

    @Test
    public void aStationIsTooFarOutsideTheInclusiveBounds() {
        DriveController m = machine();
        m.stations[1].parameters[85].setValue(24000);          // X 24000 + 1000 = 25000: the bound itself
        m.stations[2].parameters[85].setValue(24001);          // 25001: too far
        // The value packs 100 into the high 16 bits and 9350 into the low 16.
        m.stations[3].parameters[86].setValue(100 << 16 | 9350); // Y1 100 + 9350 + 100 = 9550: too far
        assertEquals(0b1100, SydeRoDialog.findInvalidStations(m, 0b1110, (short) 1000, (short) 100, (short) 0));
        // With this set, only station 3 is left, because station 2's 25001 now lies inside.
        m.stations[0].parameters[91].setValue(2);               // the long machine: X up to 32700
        assertEquals(0b1000, SydeRoDialog.findInvalidStations(m, 0b1110, (short) 1000, (short) 100, (short) 0));
        // Station 1 at 24000, shifted by −24001, lands at −1 and is reported.
        assertEquals(0b0010, SydeRoDialog.findInvalidStations(m, 0b0010, (short) -24001, (short) 0, (short) 0));
    }

    @Test
    public void referencedStationsHaveBit2OfParameter90() {
        DriveController m = machine();
        m.stations[1].parameters[90].setValue(4);
        m.stations[2].parameters[90].setValue(8);
        m.stations[3].parameters[90].setValue(4);
        // Station 2 has bit 3 rather than bit 2, and station 3 lies outside the mask, so only
        // station 1 remains.
        assertEquals(0b0010, SydeRoDialog.getReferencedStations(m, 0b0110));
    }
}
