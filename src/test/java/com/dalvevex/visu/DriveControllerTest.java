/*
 * Unit tests of DriveController on its own: writeParameter's range check, its set and clear modes
 * and its queue, the 128-slot write ring, and the SDO request counter and reply decoding. They
 * also cover the composite and selection station masks and a cached text. withLimits opens one
 * parameter's range on all 32 stations and withStations lays out used stations, so the values set
 * in the tests are taken.
 */
package com.dalvevex.visu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DriveControllerTest {

    private static DriveController withLimits(int paraNr, long min, long max) {
        DriveController dc = new DriveController();
        for (int s = 0; s < 32; s++) {
            dc.stations[s].parameters[paraNr].minValue = min;
            dc.stations[s].parameters[paraNr].maxValue = max;
        }
        return dc;
    }

    @Test
    public void writeParameterQueuesInsideStationZeroLimitsAndDropsOutside() {
        DriveController dc = withLimits(5, 0, 100);
        // Mask 0b11 covers stations 0 and 1; 42 lies inside 0..100, so it is queued with the check
        // flag given by the last argument and stored on station 1.
        dc.writeParameter((short) 5, 0b11, 42, true, false, false, true);
        int i = dc.nextWriteCommandIndex();
        assertEquals(5, dc.writeCommands[i].paraNr);
        assertEquals(42, dc.writeCommands[i].value);
        assertTrue(dc.writeCommands[i].writeWithCheck);
        assertEquals(42, dc.stations[1].parameters[5].getValue());

        // 101 is outside the limits, so nothing is queued (−1) and station 1 keeps 42.
        dc.writeParameter((short) 5, 0b11, 101, true, false, false, false);
        assertEquals(-1, dc.nextWriteCommandIndex());
        assertEquals(42, dc.stations[1].parameters[5].getValue());
    }

    @Test
    public void setAndClearBitsChangeOnlyTheirBitsAndParameter122IsOnlyQueued() {
        DriveController dc = withLimits(7, 0, 0xFF);
        dc.writeParameter((short) 7, 1 << 2, 0b1101, false, false, false, false);
        // The fifth argument ORs the bits in: 0b1101 | 0b0010 = 0b1111 on station 2, mask 1 << 2.
        dc.writeParameter((short) 7, 1 << 2, 0b0010, false, true, false, false);
        assertEquals(0b1111, dc.stations[2].parameters[7].getValue());
        // The sixth argument clears them: 0b1111 with 0b0100 removed is 0b1011.
        dc.writeParameter((short) 7, 1 << 2, 0b0100, false, false, true, false);
        assertEquals(0b1011, dc.stations[2].parameters[7].getValue());

        // Parameter 122 is queued with its value, while the station's stored value stays 0.
        dc.writeParameter((short) 122, 1 << 2, 0x0A0001, true, false, false, false);
        assertEquals(0x0A0001, dc.writeCommands[dc.nextWriteCommandIndex()].value);
        assertEquals(0, dc.stations[2].parameters[122].getValue());
    }

    @Test
    public void writeRingWrapsAfter128AndOverwritesTheOldest() {
        DriveController dc = withLimits(5, 0, 1000);
        // 130 writes of the values 0 to 129 on station 0 each take one slot.
        for (int v = 0; v < 130; v++) dc.writeParameter((short) 5, 1, v, true, false, false, false);
        // slots 0 and 1 were filled again by the writes 128 and 129; the oldest left is 2
        assertEquals(2, dc.writeCommands[dc.nextWriteCommandIndex()].value);
        // Slot 0 holds write 128.
        assertEquals(128, dc.writeCommands[0].value);
    }

    @Test
    public void sdoCounterRunsFrom1To125ThenWraps() {
        DriveController dc = new DriveController();
        // Each request raises the counter by one, from 1 through 125.
        for (int i = 1; i <= 125; i++) {
            dc.sdoRequest.setRequest((short) 0x40, 0x3011, (short) 0, 0, (short) 0);
            assertEquals(i, dc.sdoRequest.cmdCounter);
        }
        // The 126th request wraps back to 1 and is pending.
        dc.sdoRequest.setRequest((short) 0x40, 0x3011, (short) 0, 0, (short) 0);
        assertEquals(1, dc.sdoRequest.cmdCounter);
        assertTrue(dc.sdoRequest.isPending());
    }

    @Test
    public void sdoReplyIsDecodedAndCountsOnlyWhenComplete() {
        DriveController dc = new DriveController();
        dc.sdoRequest.setRequest((short) 0x40, 0x3012, (short) 1, 0, (short) 0);
        assertFalse(dc.hasSdoResponse());
        // Each of the three reply words carries the request counter, 1, in its top byte. Word 22
        // then holds command 0x43 and index 0x3012, word 23 holds subindex 1 and the low data half
        // 0x0005, and word 24 holds the high data half 0x0002, giving 0x00020005.
        dc.paramValues[22] = 0x01433012L;
        dc.paramValues[23] = 0x01010005L;
        dc.paramValues[24] = 0x01000002L;
        assertTrue(dc.hasSdoResponse());
        assertEquals(0x43, dc.getSdoReplyCommand());
        assertEquals(0x3012, dc.getSdoReplyIndex());
        assertEquals(1, dc.getSdoReplySubIndex());
        assertEquals(0x00020005L, dc.getSdoReplyData());
        // a torn reply (counters differ) and a reply to an older request do not count
        dc.paramValues[24] = 0x02000002L;
        assertFalse(dc.hasSdoResponse());
        assertEquals(-1, dc.getSdoReplyCommand());
        dc.paramValues[24] = 0x01000002L;
        // The new request's counter is 2, so the old reply with counter 1 no longer answers it.
        dc.sdoRequest.setRequest((short) 0x40, 0x3013, (short) 0, 0, (short) 0);
        assertFalse(dc.hasSdoResponse());
    }

    /** Slots 1..n-1 each on the station of the same number; parameter 1 = 1 marks a used station. */
    private static DriveController withStations(int count, int hiddenSlot) {
        DriveController dc = new DriveController();
        // Parameter 29 of station 0 holds the station count; slot 0 is left unset.
        dc.stations[0].parameters[29].maxValue = 64;
        dc.stations[0].parameters[29].setValue(count);
        for (int i = 1; i < count; i++) {
            dc.stationSlots[i].stationNr = i;
            dc.stationSlots[i].isActive = true;
            // Only the slot numbered hiddenSlot is marked hidden.
            dc.stationSlots[i].isHidden = i == hiddenSlot;
            for (int p : new int[] { 1, 16, 17 }) dc.stations[i].parameters[p].maxValue = 100;
            dc.stations[i].parameters[1].setValue(1);
        }
        return dc;
    }

    @Test
    public void compositeMasksSplitMainAndAdditionalStations() {
        DriveController dc = withStations(3, 2);
        // Station 1's parameter 16 of 1 puts it in the main and printer masks; station 2's
        // parameter 17 of 3 puts it in the additional and function-off masks.
        dc.stations[1].parameters[16].setValue(1);
        dc.stations[2].parameters[17].setValue(3);
        dc.updateCompositeSelection();
        assertEquals(0b010, dc.getCmpMainStations());
        assertEquals(0b100, dc.getCmpAddStations());
        assertEquals(0b010, dc.getCmpPrinter());
        assertEquals(0b100, dc.getCmpFunctionOff());
    }

    @Test
    public void selectionMasksFollowTheSelectedSlots() {
        DriveController dc = withStations(4, 3);
        dc.stations[1].parameters[16].setValue(8);
        dc.stations[2].parameters[16].setValue(1);
        dc.stations[3].parameters[17].setValue(2);
        // Slots 1 and 3 are selected, so station 2 appears in none of the selected masks, while
        // hidden slot 3 still counts for its additional function.
        dc.selectedStations = 0b1010;
        dc.updateCompositeMasks();
        // Station 1, with parameter 16 of 8, is in the main and foil masks; station 3, with
        // parameter 17 of 2, is in the additional and detected-dryer masks.
        assertEquals(0b0010, dc.getSelectedMainFunction());
        assertEquals(0b1000, dc.getSelectedAddFunction());
        assertEquals(0b0010, dc.getSelectionFoilFunction());
        assertEquals(0b1000, dc.getSelectedAddIsDetectedDryer());
    }

    @Test
    public void cachedTextFollowsItsValue() {
        DriveController dc = withLimits(62, 0, 500);
        dc.stations[0].parameters[62].setValue(120);
        assertEquals("120", dc.getSpeedText());
        // The text is read again after the value changes from 120 to 240 and is expected to follow
        // it.
        dc.stations[0].parameters[62].setValue(240);
        assertEquals("240", dc.getSpeedText());
    }
}
