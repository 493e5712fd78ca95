package com.dalvevex.visu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DriveControllerTest {

    private DriveController withLimits(short paraNr, long min, long max) {
        DriveController dc = new DriveController();
        for (int s = 0; s < 32; s++) {
            dc.stations[s].parameters[paraNr].minValue = min;
            dc.stations[s].parameters[paraNr].maxValue = max;
        }
        return dc;
    }

    @Test
    public void writeParameterQueuesInsideStationZeroLimitsAndDropsOutside() {
        DriveController dc = withLimits((short) 5, 0, 100);
        dc.writeParameter((short) 5, 0b11, 42, true, false, false, true);
        int i = dc.nextWriteCommandIndex();
        assertEquals(5, dc.writeCommands[i].paraNr);
        assertEquals(42, dc.writeCommands[i].value);
        assertTrue(dc.writeCommands[i].writeWithCheck);
        assertEquals(42, dc.stations[1].parameters[5].getValue());

        dc.writeParameter((short) 5, 0b11, 101, true, false, false, false);
        assertEquals(-1, dc.nextWriteCommandIndex());
        assertEquals(42, dc.stations[1].parameters[5].getValue());
    }
}
