package com.dalvevex.visu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInMachine;

@RunWith(RobolectricTestRunner.class)
public class MachineLinkTest {

    @Test
    public void connectedMachineReportsItsValues() {
        StandInMachine m = new StandInMachine(6, 8);
        m.setParameter(0, 62, 1, 500, 120, "Index speed");
        MainActivity a = StandInMachine.startConnected(m);
        assertEquals(8, a.driveController.getStationCount());
        assertEquals(6, a.driveController.getOutputValue2());
        assertEquals(120, a.driveController.stations[0].parameters[62].getValue());
        assertTrue(a.driveController.isConnected());
    }
}
