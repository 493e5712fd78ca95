/*
 * Mirrors a machine controller for the panel: per-station parameter tables, raw words exchanged
 * with the machine link (paramValues, paramFlags and statusValues in, outputValues out), and a
 * ring of queued parameter writes. writeParameter checks a value against station 0's limits,
 * stores it in every selected station table and can queue it; nextWriteCommandIndex then hands the
 * queued entries out oldest first. updateCompositeSelection and updateCompositeMasks fold the
 * parameters of active slots into bitmasks by function code and selection. The text getters read
 * those masks, so they reflect parameter changes only after the masks are rebuilt, and cache each
 * string until its source value changes. Many small accessors decode single bits or bytes of the
 * incoming words, and reset clears learned values but leaves the derived masks until the next
 * update.
 */
package com.dalvevex.visu;

import java.math.BigInteger;
import java.util.Arrays;

public class DriveController {
    public int batteryLevel = 0;
    public boolean powerConnected = false;
    public boolean tabledConnected = false;
    public short statusWord = 0;
    public boolean flagE = false;
    public boolean connected = false;
    public boolean ready = false;
    public boolean clientScreenshotsEnabled = false;
    public boolean serverScreenshotsEnabled = false;

    /**
     * Parameter tables indexed by station number, 32 entries, all built by the constructor. Table
     * 0 is also read as machine-wide: getStationCount uses its parameter 29, getDriveType
     * parameter 2, and writeParameter checks every value against table 0's limits.
     */
    public StationTable[] stations = new StationTable[32];

    /**
     * Derived by setMacAddress from a MAC string and kept to at most 31 bits.
     */
    public long macNumber = 0;
    /**
     * Set by setKeyFromString; 0 for an empty or unparsable key.
     */
    public long keyNumber = 0;
    /**
     * Stamped into Parameter.writeTime of every station a writeParameter call touches; reset sets
     * it back to 0.
     */
    public long writeTimestamp = 0;
    /**
     * Slot selection: bit i stands for stationSlots[i], not for a station number. The composite
     * mask builders and the text getters AND this with their slot masks.
     */
    public long selectedStations = 0;
    public long auxLimitValue = 9999999999L;
    public boolean chargingPending;

    /**
     * Ring of queued parameter writes. commandWriteIndex names the next entry to fill; after 128
     * queued writes it wraps to 0 and overwrites whatever sits there, pending or not.
     */
    public WriteCommand[] writeCommands = new WriteCommand[128];
    /**
     * Slots map a machine position to a station table through stationNr and mark it hidden or
     * active. The slot loops in this class start at 1, so slot 0 adds to no mask.
     */
    public StationSlot[] stationSlots = new StationSlot[64];

    /**
     * Composite masks rebuilt together by updateCompositeSelection, bit i for slot i. Each is 0
     * until the first update, and reset leaves them as they are.
     */
    public long cmpPeelOffEnabled = 0;
    public long cmpPeelOffDisabled = 0;
    public long stationFlags = 0;

    public long cmpDryerSignalIntern = 0;
    public long cmpDryerSignalExtern = 0;
    public long cmpDryerStartIndexStart = 0;
    public long cmpDryerStartIndexEnd = 0;
    public long cmpDryerStartScreenDown = 0;
    public long cmpLiftWhileDryEnabled = 0;
    public long cmpLiftWhileDryDisabled = 0;

    public long cmpPrinter = 0;
    public long cmpDryer = 0;
    public long cmpFoil = 0;
    public long cmpFlock = 0;
    public long cmpDigital = 0;
    public long cmpDigitalMemjet = 0;
    public long cmpPlastisolBased = 0;
    public long cmpWaterBased = 0;
    public long cmpMainStations = 0;
    public long cmpAddStations = 0;
    public long cmpHasFunction = 0;
    public long cmpFunctionOff = 0;
    public long cmpStationLifted = 0;
    public long cmpAsmkOnPos = 0;
    public long cmpDigitalAppRequested = 0;
    public long cmpLocalSafetyActivated = 0;

    public long cmpMultiprintRound1 = 0;
    public long cmpMultiprintRound2 = 0;
    public long cmpMultiprintRound3 = 0;
    public long cmpMultiprintRound4 = 0;
    public long cmpMultiprintRound5 = 0;
    public long cmpMultiprintRound6 = 0;
    public long cmpMultiprintRound7 = 0;
    public long cmpMultiprintRound8 = 0;

    /**
     * Set by updateCompositeMasks, which places bits at station numbers rather than slot indexes.
     */
    public int multiprintMainAddSetBits = 0;

    public int selectedMainIsDetectedDryer = 0;
    public int selectedAddIsDetectedDryer = 0;

    public boolean connectedFlag = false;

    public short counterH = 0;

    /**
     * stationLimit bounds the per-station getters (index must be 1 to stationLimit - 1) and picks
     * the table read by getDelayValue, getStationValue12 and hasStationValue65Alt. paramLimit is
     * how many leading parameters isStationAllFlagsSet and isStationAllZero inspect.
     */
    public short stationLimit = 0;
    public short paramLimit = 0;
    public short auxShortValue;
    public int counterA;
    public int counterB;
    public int counterC;
    public int counterD;
    public int counterE;
    public int counterF;
    public int counterG;

    public int counterJ = 0;
    public int counterK = 0;
    public int counterL = 0;
    public int counterM = 0;

    public long auxLongValue = 0;
    public int auxIntValue = 0;

    /**
     * Write position in writeCommands and also where nextWriteCommandIndex starts searching, which
     * makes that search begin at the oldest entry of the ring.
     */
    public int commandWriteIndex = 0;

    public short swMainVersion = 0;
    public short swSubVersion = 0;
    public short parameterVersion = 0;

    public int masterFlashUpdateCapacity = 0;

    public boolean unitControlRev4 = false;

    /**
     * Int masks from updateCompositeMasks: a bit sits at the station number of a selected slot,
     * e.g. a slot holding station 4 sets 0x10.
     */
    public int selectionMainLifted = 0;
    public int selectionPrinterFunction = 0;
    public int selectionDryerFunction = 0;
    public int selectionFoilFunction = 0;
    public int selectionFlockFunction = 0;
    public int selectionDigitalFunction = 0;
    public int selectionDigitalMemjetFunction = 0;
    public int selectedMainFunction = 0;
    public int selectedAddFunction = 0;
    public int selectedMainFunctionActive = 0;
    public int selectedAddFunctionActive = 0;
    public int selectedMainFunctionWithFunction = 0;
    public int selectedAddFunctionWithFunction = 0;

    public int multiprintMainFlagToWrite = 0;
    public int multiprintAddFlagToWrite = 0;

    public short counterI = 0;

    public boolean pendingFlag = false;
    public boolean compositeAllowed = false;
    public int firstStationIndex = 1;
    public boolean pendingFlagAlt = false;

    public long stationStatusBits = 0;

    public boolean firstRun = true;
    /**
     * Second slot selection, bit i for slot i; updateCompositeMasks derives multiprint flags only
     * for slots selected here.
     */
    public long selectedStationsBits = 0;
    public boolean referenceEnabled = false;

    public void setBatteryLevel(int level) {
        batteryLevel = level;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    /**
     * The tablet state is mirrored inversely into bit 3 (value 8) of outputValues[3]: connected
     * clears it, disconnected sets it. The boolean is what isReadyToRun and the other ready checks
     * read.
     */
    public void setTabledConnected(boolean tabledConnectedAtCorrectMachine) {
        if (tabledConnectedAtCorrectMachine) {
            clearFlags(8);
        } else {
            setFlags(8);
        }

        tabledConnected = tabledConnectedAtCorrectMachine;
    }

    public boolean isTabledConnected() {
        return tabledConnected;
    }

    public void setPowerConnected(boolean power_connected) {
        powerConnected = power_connected;
    }

    public boolean isPowerConnected() {
        return powerConnected;
    }

    /**
     * Full parameter set of one station: 128 Parameter objects indexed by parameter number. The
     * constructor marks a few numbers as displayed, saved or read-only; every number the switch
     * does not list keeps all three flags false.
     */
    public class StationTable {

        public Parameter[] parameters = new Parameter[128];

        public StationTable() {
            for (int i = 0; i < parameters.length; i++) {
                parameters[i] = new Parameter();
                // paramNr always equals the array index.
                parameters[i].paramNr = i;
                // Examples from the table: 18 is displayed and saved, 12 read-only, 25, 32 and 83
                // only displayed, and numbers such as 5, 6, 38 or 55 only saved.
                switch (i) {
                    case 18:
                        parameters[i].isDisplayed = true;
                        parameters[i].isSaved = true;
                        break;
                    case 12:
                        parameters[i].isReadOnly = true;
                        break;
                    case 39:
                    case 38:
                        parameters[i].isSaved = true;

                        break;

                    case 10:
                    case 14:
                    case 15:
                    case 23:
                    case 27:
                    case 16:
                    case 67:
                    case 40:
                    case 7:
                    case 17:
                    case 11:
                    case 13:
                    case 8:
                    case 9:

                    case 36:
                    case 6:
                    case 35:
                        parameters[i].isSaved = true;
                        break;
                    case 83:
                    case 25:
                    case 32:
                        parameters[i].isDisplayed = true;
                        break;

                    case 5:
                        parameters[i].isSaved = true;
                        break;
                    case 55:
                        parameters[i].isSaved = true;
                        break;
                    case 56:
                        parameters[i].isSaved = true;
                        break;


                }
            }
        }
    }

    /**
     * One parameter value with its accepted range, a 20-character text buffer and flags for change
     * detection and write confirmation. Values enter through setValue or resetValue; the limits
     * are plain public fields that setValue reads.
     */
    public class Parameter {
        public long value;
        public long minValue;
        public long maxValue;
        public int paramNr;

        public char text[] = new char[20];

        /**
         * valueSet turns true on an accepted setValue and back to false only in resetValue;
         * isStationAllFlagsSet checks it. valueSetAlt is cleared by resetValue and by every
         * writeParameter call that reaches this station.
         */
        public boolean valueSet = false;
        public boolean valueSetAlt = false;
        /**
         * writePending and writeTime are set by writeParameter; writePending is true only when
         * that write asked for a check.
         */
        public boolean writePending = false;
        public long writeTime = 0;
        /**
         * changedFlag and isChanged are raised together by setValue on a real change and by
         * resetValue; consumeChanged clears only isChanged, so changedFlag stays raised.
         */
        public boolean changedFlag = true;

        public boolean isDisplayed = false;
        public boolean isSaved = false;
        public boolean isReadOnly = false;

        /**
         * Returns the parameter to its empty state. Both limits become 0, so setValue then accepts
         * only 0 until the limits are set again. The display, save and read-only flags,
         * writePending and paramNr keep their values.
         */
        public void resetValue() {
            value = 0;
            minValue = 0;
            maxValue = 0;
            for (int i = 0; i < text.length; i++) {
                text[i] = 0;
            }

            valueSet = false;
            valueSetAlt = false;
            changedFlag = true;
            isChanged = true;
            writeTime = 0;
        }

        public boolean isChanged = true;

        /**
         * Reads the isChanged marker and clears it on request. Passing false only peeks; passing
         * true makes the next call return false unless setValue or resetValue raised it in
         * between.
         */
        public boolean consumeChanged(boolean resetChangedFlag) {
            boolean change = isChanged;

            if (resetChangedFlag) isChanged = false;

            return change;
        }

        // accepts the value only inside [minValue, maxValue]
        public boolean setValue(long val) {
            // After resetValue min and max are both 0, so any non-zero value is refused here, the
            // stored value stays as it was and the caller only sees false.
            if (val > maxValue || val < minValue) {
                return false;
            }
            // The change markers move only on a real difference, but valueSet is set even when the
            // same value is written again: writing 5 over 5 returns true without marking a change.
            if (value != val) {
                changedFlag = true;
                isChanged = true;
            }
            value = val;
            valueSet = true;
            return true;
        }

        public long getValue() {
            return value;
        }
    }

    /**
     * One queued write as built by writeParameter: target selection bitmask, parameter number,
     * value and how to apply it. pending marks an entry not yet taken by nextWriteCommandIndex.
     */
    public class WriteCommand {
        public int stationIndex = 0;
        public short paraNr = 0;
        public long value = 0;
        public boolean pending = false;
        public boolean setBits = false;
        public boolean clearBits = false;
        public boolean writeWithCheck = false;

        public void reset() {
            stationIndex = 0;
            paraNr = 0;
            value = 0;
            pending = false;
            setBits = false;
            clearBits = false;
            writeWithCheck = false;
        }
    }

    /**
     * State of one SDO exchange: the request fields to send, a pending marker and a rolling
     * counter that hasSdoResponse compares with the counter in the reply words.
     */
    public class SdoRequest {

        public short cmdCounter;
        public long sdoData;
        public int sdoIndex;
        public short sdoSubIndex;
        public short sdoCmdByte0;
        public short sdoDataLen;

        public boolean pending;

        public boolean isPending() {
            return pending;
        }

        public void clearPending() {
            pending = false;
        }

        /**
         * Stores all request fields, advances the counter and marks the request pending. The
         * counter runs 1 to 125: a counter of 125 becomes 1, not 126, and setRequest never leaves
         * it at 0.
         */
        public void setRequest(short sdo_CMD_BYTE0, int sdo_index, short sdo_subindex, long sdo_data, short sdo_data_len) {
            sdoCmdByte0 = sdo_CMD_BYTE0;
            sdoIndex = sdo_index;
            sdoSubIndex = sdo_subindex;
            sdoData = sdo_data;
            sdoDataLen = sdo_data_len;
            cmdCounter = (short) (cmdCounter + 1);
            if (cmdCounter > 125) {
                cmdCounter = 1;
            }

            this.pending = true;
        }

        /**
         * Clears the request and the counter, so the next setRequest sends counter 1.
         */
        public void reset() {
            sdoDataLen = 0;
            cmdCounter = 0;
            sdoData = 0;
            sdoIndex = 0;
            sdoSubIndex = 0;
            sdoCmdByte0 = 0;

            pending = false;
        }
    }

    /**
     * Maps one machine position to a station table. The composite mask builders treat hidden slots
     * as additional stations and the others as main stations, and skip inactive slots entirely.
     */
    public class StationSlot {
        public int stationNr = 0;
        public boolean isHidden = false;
        public boolean isActive = false;

        public void reset() {
            stationNr = 0;
            isHidden = false;
            isActive = false;
        }
    }

    /**
     * Charging state with a change marker: setCharging always raises changed, even when the value
     * is the same, and clearChanged drops it.
     */
    public class ChargingFlag {
        public boolean charging;
        public boolean changed;

        public boolean isChanged() {
            return changed;
        }

        public void clearChanged() {
            changed = false;
        }

        public void setCharging(boolean val) {
            charging = val;

            changed = true;
        }

        /**
         * Used by reset: goes back to charging true without announcing a change.
         */
        public void resetCharging() {
            charging = true;
            changed = false;
        }
    }


    /**
     * Raw input words from the machine link, indexed by word number. The accessors below read
     * single bits or bytes of paramFlags[0] and of paramValues words 10 to 44.
     */
    public short[] paramFlags = new short[33];
    public long[] paramValues = new long[128];
    public long[] paramValuesAlt = new long[128];
    /**
     * statusValues[1] packs status bits in its low bits and a count in its top byte
     * (getStatusCount); entries 2, 3, 4, 6 and 7 are read whole.
     */
    public int[] statusValues = new int[128];
    public int[] statusValuesAlt = new int[128];
    /**
     * Output words written by the setters below: [1] time value, [2] four packed bytes, [3] flag
     * bits, [4] key to delete, [5] and [6] peel-off flags, [7] and [8] station flags. Index 0 is
     * not written in this class.
     */
    public long[] outputValues = new long[9];
    public long[] outputValuesAlt = new long[9];

    /**
     * Static, so this version cache is shared by every DriveController instance; -1 means nothing
     * cached yet.
     */
    public static short cachedMainVersion = -1;
    public static short cachedSubVersion = -1;
    public static short cachedParamVersion = -1;
    public static String cachedVersionText;


    /**
     * lastUpdateMillis is stamped by setTimeValue; reset sets it and lastTickMillis back to 0.
     */
    public long lastUpdateMillis;
    public long lastTickMillis;
    /**
     * elapsedSeconds feeds getAverageText and elapsedCounter, a count of seconds, feeds
     * getElapsedText; reset sets both to 0.
     */
    public float elapsedSeconds = 0;
    public int elapsedCounter = 0;
    public String cachedTimeText;
    public String cachedValueQ2Text;
    public String cachedDigitalText;
    public String cachedEntryCountText;
    public String cachedElapsedTimeText;
    public String cachedAverageText;
    public String cachedPercentText;
    public String cachedPrintCountText;
    public String cachedDryRoundText;
    public String cachedSpeedText;
    public int loopIndex = 0;
    /**
     * The last... fields remember the value each cached text was built from; starting at -1 makes
     * the first call build its text for any other value.
     */
    public int lastRoundCount = -1;
    public long selectedMask = 0;
    /**
     * roundValue, roundValueDry, roundValuePeel and roundValuePrint are set to 100 at the start of
     * each scan, which the scans read as no slot seen yet.
     */
    public int roundValue = 100;
    public String cachedPrintRoundsText;
    public int lastSpeed = -1;
    public int lastInc = -1;
    public int lastInc95 = -1;
    public int lastInc61 = -1;
    public int lastInc69 = -1;
    public String cachedIncText;
    public String cachedInc95Text;
    public String cachedInc61Text;
    public String cachedInc69Text;
    public int loopIndexDry = 0;
    public int lastRoundDry = -1;
    public int roundValueDry = 100;
    public long selectedMaskDry = 0;
    public long selectedMaskPeel = 0;
    public int loopIndexPeel = 0;
    public int roundValuePeel = 100;
    public int lastRoundPeel = -1;
    public String cachedDoubleCountText;
    public int loopIndexPrint = 0;
    public long selectedMaskPrint = 0;
    public int roundValuePrint = 100;
    public int lastRoundPrint = -1;
    public String cachedDoubleCountTextAlt;
    public long lastValue18 = -1;
    public long lastValue25 = -1;
    public long lastValue83 = -1;
    public String cachedSwitchText;
    public String cachedPeelOffText;
    public int lastTimeValue = -1;
    public int lastValueQ2 = -1;
    public int lastValueD1 = -1;
    public int lastElapsed = -1;
    public float lastAverage = -1;
    public int lastPercent = -1;
    public int lastV = -1;
    public String cachedDryTimeText;
    public String cachedPeelTimeText;

    /**
     * Working state of getDryTimeText and getPeelTimeText; 10000 plays the same no-value-yet part
     * there.
     */
    public long dryerStationMask = 0;
    public long dryTimeValue = 10000;
    public long lastDryTime = -1;
    public int dryLoopIndex = 0;

    public long peelOffStationMask = 0;
    public long peelOffTimeValue = 10000;
    public long lastPeelOffTime = -1;
    public int peelLoopIndex = 0;

    public NATIVELib nativeLib = new NATIVELib();


    /**
     * Fills every station table, write command and slot up front, so indexing these arrays does
     * not meet null and reset can reuse the objects.
     */
    public DriveController() {
        for (int i = 0; i < stations.length; i++) {
            stations[i] = new StationTable();
        }
        for (int i = 0; i < writeCommands.length; i++) {
            writeCommands[i] = new WriteCommand();
        }

        for (int i = 0; i < stationSlots.length; i++) {
            stationSlots[i] = new StationSlot();
        }
    }

    /**
     * Clears everything learned from the machine: all parameter values and limits, the write ring,
     * the slots, the raw word arrays, counters, versions and the SDO and charging state. It leaves
     * the connected, ready, power and battery fields, the composite and selection masks, the MAC
     * and key numbers and the cached texts as they are.
     */
    public void reset() {
        for (int i = 0; i < stations.length; i++) {
            for (int n = 0; n < stations[i].parameters.length; n++) {
                stations[i].parameters[n].resetValue();
            }
        }
        for (int i = 0; i < writeCommands.length; i++) {
            writeCommands[i].reset();
        }
        for (int i = 0; i < stationSlots.length; i++) {
            stationSlots[i].reset();
        }

        // Zeroing outputValues also drops the flags, delay bytes, time value and key to delete
        // built by the setters below.
        Arrays.fill(paramFlags, (short) 0);
        Arrays.fill(paramValues, 0L);
        Arrays.fill(paramValuesAlt, 0L);
        Arrays.fill(statusValues, 0);
        Arrays.fill(statusValuesAlt, 0);
        Arrays.fill(outputValues, 0L);
        Arrays.fill(outputValuesAlt, 0L);

        // Restarting at 0 matches the freshly cleared ring, so nextWriteCommandIndex finds nothing
        // until new writes are queued.
        commandWriteIndex = 0;
        // Set directly rather than through setTabledConnected; since outputValues was just zeroed,
        // bit 3 of word 3 ends up clear.
        tabledConnected = false;
        writeTimestamp = 0;
        chargingPending = false;
        selectedStations = 0;
        selectedStationsBits = 0;
        stationStatusBits = 0;
        counterA = 0;
        counterB = 0;
        counterC = 0;
        counterD = 0;
        counterE = 0;
        pendingFlagAlt = false;
        counterF = 0;
        counterG = 0;
        stationLimit = 0;
        paramLimit = 0;
        counterH = 0;
        elapsedSeconds = 0;
        elapsedCounter = 0;
        counterI = 0;
        counterJ = 0;
        counterK = 0;
        counterL = 0;
        counterM = 0;
        swMainVersion = 0;
        swSubVersion = 0;
        parameterVersion = 0;
        masterFlashUpdateCapacity = 0;
        pendingFlag = false;
        firstStationIndex = 1;
        firstRun = true;
        referenceEnabled = false;
        flagE = false;
        connectedFlag = false;
        lastUpdateMillis = 0;
        lastTickMillis = 0;

        // With the counter back at 0, hasSdoResponse can only match a reply counter of 0 until the
        // next setRequest.
        sdoRequest.reset();
        chargingFlag.resetCharging();

    }

    /**
     * Field initializers run before the constructor body whatever their position in the class, so
     * chargingFlag and sdoRequest exist by the time reset can be called.
     */
    public ChargingFlag chargingFlag = new ChargingFlag();

    public SdoRequest sdoRequest = new SdoRequest();

    /**
     * Words of paramValues that the machine link fills and that only the members below read.
     */
    public static final int WORD_EXTRA_WAIT_TIME = 40;
    public static final int WORD_ACTIVE_STATION = 41;
    public static final int WORD_DRIVE_WARNING = 42;
    /** Bit 0 fix pin available, bit 1 index blocked, bit 2 reset on finish, bit 3 head flag, bit 4 direction. */
    public static final int WORD_PANEL_FLAGS = 43;
    public static final int WORD_DIRECTION_INDEX = 44;

    /** The machine's extra waiting time in 1/100 s. */
    public int extraWaitTime = 0;
    /** The station whose parameters are listed. */
    public int activeStation = 0;
    /**
     * Derived from bit 2 of WORD_PANEL_FLAGS by applyLinkWords; unlike the accessors below, which
     * read the word each time, it keeps the value of the last call.
     */
    public boolean resetOnFinish = false;
    /** Set once the link has applied a whole answer of the machine. */
    public boolean initialized = false;

    /** Called by the machine link after each answer: copies the words above into their fields. */
    public void applyLinkWords() {
        // The cast keeps the low 32 bits of the word, and masking the station with 31 keeps it
        // within the 32 station tables, e.g. 37 becomes 5.
        extraWaitTime = (int) paramValues[WORD_EXTRA_WAIT_TIME];
        activeStation = (int) (paramValues[WORD_ACTIVE_STATION] & 31);
        resetOnFinish = (paramValues[WORD_PANEL_FLAGS] & 4) != 0;
        initialized = true;
    }

    /**
     * Returns the low 16 bits of the warning word; any bits above 15 are dropped, as in
     * getDirectionIndex.
     */
    public int getDriveControllerWarning() {
        return (int) (paramValues[WORD_DRIVE_WARNING] & 0xFFFF);
    }

    public boolean isFixPinAvailable() {
        return (paramValues[WORD_PANEL_FLAGS] & 1) != 0;
    }

    public boolean isIndexBlocked() {
        return (paramValues[WORD_PANEL_FLAGS] & 2) != 0;
    }

    public boolean isHeadFlag() {
        return (paramValues[WORD_PANEL_FLAGS] & 8) != 0;
    }

    public boolean isDirectionFlag() {
        return (paramValues[WORD_PANEL_FLAGS] & 16) != 0;
    }

    public int getDirectionIndex() {
        return (int) (paramValues[WORD_DIRECTION_INDEX] & 0xFFFF);
    }

    /**
     * Checks a value, optionally queues it for the machine and applies it to the local tables of
     * every selected station. stationSelection is a bitmask over station numbers 0 to 31, e.g.
     * 0b1010 targets stations 1 and 3. setBits ORs value into the current value, clearBits removes
     * value's bits, and otherwise value replaces it; setBits wins when both are given. Parameter
     * 122 skips the range check and is only queued, not stored locally.
     */
    public void writeParameter(short paraNr, int stationSelection, long value, boolean writeToStations, boolean setBits, boolean clearBits, boolean writeValueWithCheck) {
        // The range check uses station 0's limits for every target. A value that passes here can
        // still be refused by a target's own setValue, which keeps its old value while writeTime
        // and writePending are updated all the same.
        if ((value < stations[0].parameters[paraNr].minValue || value > stations[0].parameters[paraNr].maxValue) && paraNr != 122)
            return;
        if (writeToStations) {
            // queue the write in the ring buffer of pending commands
            writeCommands[commandWriteIndex].paraNr = paraNr;
            writeCommands[commandWriteIndex].stationIndex = stationSelection;
            writeCommands[commandWriteIndex].value = value;
            writeCommands[commandWriteIndex].pending = true;
            writeCommands[commandWriteIndex].setBits = setBits;
            writeCommands[commandWriteIndex].clearBits = clearBits;
            writeCommands[commandWriteIndex].writeWithCheck = writeValueWithCheck;
            // Advances the write position, wrapping from 127 to 0, so the next write lands on the
            // oldest entry.
            if (commandWriteIndex < writeCommands.length - 1) {
                commandWriteIndex++;
            } else {
                commandWriteIndex = 0;
            }
        }
        // With writeToStations false and parameter 122, the call changes nothing.
        if (paraNr != 122) {
            for (int i = 0; i < 32; i++) {
                // 1 << i is an int shift, so bit i of the int selection picks station i for i from
                // 0 to 31.
                if ((1 << i & stationSelection) != 0) {
                    if (setBits) {
                        stations[i].parameters[paraNr].setValue(stations[i].parameters[paraNr].getValue() | value);
                    } else if (clearBits) {
                        // XOR with all ones is the bitwise complement, so a current 0b1110 with
                        // value 0b0100 becomes 0b1010.
                        stations[i].parameters[paraNr].setValue(stations[i].parameters[paraNr].getValue() & (value ^ 0xFFFFFFFFFFFFFFFFl));
                    } else {
                        stations[i].parameters[paraNr].setValue(value);
                    }
                    stations[i].parameters[paraNr].writeTime = writeTimestamp;
                    // Both branches drop valueSetAlt; they differ only in writePending, which
                    // records whether the caller asked for the written value to be checked.
                    if (writeValueWithCheck) {
                        stations[i].parameters[paraNr].writePending = true;
                        stations[i].parameters[paraNr].valueSetAlt = false;
                    } else {
                        stations[i].parameters[paraNr].writePending = false;
                        stations[i].parameters[paraNr].valueSetAlt = false;
                    }
                }
            }
        }
    }

    /**
     * Hands out the next queued write and clears its pending mark, returning its index or -1 when
     * nothing is pending. The search starts at commandWriteIndex, runs to the end and wraps to the
     * start, so entries come out in queue order. Example: writes queued in 126, 127 and 0 with
     * commandWriteIndex at 1 come out as 126, 127, 0 and then -1.
     */
    public int nextWriteCommandIndex() {
        int i = commandWriteIndex;
        while (i < writeCommands.length) {
            if (writeCommands[i].pending) {
                writeCommands[i].pending = false;
                return i;
            }
            i++;
        }
        for (i = 0; i < commandWriteIndex; i++) {
            if (writeCommands[i].pending) {
                writeCommands[i].pending = false;
                return i;
            }
        }
        return -1;
    }

    /**
     * The getCmp accessors return the masks of the last updateCompositeSelection call; bit i
     * stands for slot i.
     */
    public long getCmpAddStations() {
        return cmpAddStations;
    }

    public long getCmpDigitalAppRequested() {

        return cmpDigitalAppRequested;
    }


    public long getCmpAsmkOnPos() {

        return cmpAsmkOnPos;
    }


    public long getCmpLocalSafety() {

        return cmpLocalSafetyActivated;
    }

    public long getStationFlags() {
        return stationFlags;
    }

    public long getSelectedStations() {
        return selectedStations;
    }

    public long getCmpDryerSignalIntern() {
        return cmpDryerSignalIntern;
    }


    public long getCmpDryerSignalExtern() {
        return cmpDryerSignalExtern;
    }

    public long getCmpDryerStartIndexStart() {
        return cmpDryerStartIndexStart;
    }

    public long getCmpDryerStartIndexEnd() {
        return cmpDryerStartIndexEnd;
    }

    public long getCmpDryerStartScreenDown() {
        return cmpDryerStartScreenDown;
    }

    public long getCmpLiftWhileDryEnabled() {
        return cmpLiftWhileDryEnabled;
    }

    public long getCmpLiftWhileDryDisabled() {
        return cmpLiftWhileDryDisabled;
    }

    public long getCmpPrinter() {
        return cmpPrinter;
    }


    public long getCmpDryer() {
        return cmpDryer;
    }

    public long getCmpFoil() {
        return cmpFoil;
    }

    public long getCmpFlock() {
        return cmpFlock;
    }

    public long getCmpDigital() {
        return cmpDigital;
    }


    public long getCmpPlastisolBased() {
        return cmpPlastisolBased;
    }

    public long getCmpWaterBased() {
        return cmpWaterBased;
    }

    public long getCmpMainStations() {
        return cmpMainStations;
    }

    public long getCmpHasFunction() {
        return cmpHasFunction;
    }

    public long getCmpFunctionOff() {
        return cmpFunctionOff;
    }

    public long getCmpPeelOffEnabled() {
        return cmpPeelOffEnabled;
    }

    public long getCmpPeelOffDisabled() {
        return cmpPeelOffDisabled;
    }

    public long getCmpStationLifted() {
        return cmpStationLifted;
    }

    public long getCmpMultiprintRound1() {
        return cmpMultiprintRound1;
    }

    public long getCmpMultiprintRound2() {
        return cmpMultiprintRound2;
    }


    public long getCmpMultiprintRound3() {
        return cmpMultiprintRound3;
    }

    public long getCmpMultiprintRound4() {
        return cmpMultiprintRound4;
    }

    public long getCmpMultiprintRound5() {
        return cmpMultiprintRound5;
    }

    public long getCmpMultiprintRound6() {
        return cmpMultiprintRound6;
    }

    public long getCmpMultiprintRound7() {
        return cmpMultiprintRound7;
    }

    public long getCmpMultiprintRound8() {
        return cmpMultiprintRound8;
    }

    /**
     * Rebuilds the long composite masks from the station tables. Each active slot whose station
     * has parameter 1 equal to 1 is classed as a main station (not hidden) or an additional
     * station (hidden), and its bit is set in every mask whose condition its parameters meet:
     * function code, dryer signal and start mode, lift while drying, ink base, peel-off, safety
     * and multiprint rounds. The masks are gathered in locals and stored at the end.
     */
    public void updateCompositeSelection() {
        long cmp_palette_bitmask_dryer_signal_intern = 0;
        long cmp_palette_bitmask_dryer_signal_extern = 0;
        long cmp_palette_bitmask_dryer_start_at_index_start = 0;
        long cmp_palette_bitmask_dryer_start_at_index_end = 0;
        long cmp_palette_bitmask_dryer_start_at_screen_down = 0;
        long cmp_palette_bitmask_dryer_lift_while_dry_enabled = 0;
        long cmp_palette_bitmask_dryer_lift_while_dry_disabled = 0;
        long cmp_palette_bitmask_printer = 0;
        long cmp_palette_bitmask_dryer = 0;
        long cmp_palette_bitmask_foil = 0;
        long cmp_palette_bitmask_flock = 0;
        long cmp_palette_bitmask_digital = 0;
        long cmp_palette_bitmask_digital_memjet = 0;
        long cmp_palette_bitmask_printers_peel_off_enabled = 0;
        long cmp_palette_bitmask_printers_peel_off_disabled = 0;
        long cmp_palette_bitmask_printers_plastisol_based = 0;
        long cmp_palette_bitmask_printers_water_based = 0;
        long cmp_palette_bitmask_main_stations = 0;
        long cmp_palette_bitmask_add_stations = 0;
        long cmp_palette_bitmask_has_function = 0;
        long cmp_palette_bitmask_function_off = 0;
        long cmp_palette_bitmask_station_lifted = 0;
        long cmp_palette_bitmask_asmk_on_pos = 0;
        long cmp_palette_bitmask_local_safety_activated = 0;
        long cmp_palette_bitmask_dryer_is_a_detected_one = 0;
        long cmp_palette_bitmask_multiprint_round_1_active = 0;
        long cmp_palette_bitmask_multiprint_round_2_active = 0;
        long cmp_palette_bitmask_multiprint_round_3_active = 0;
        long cmp_palette_bitmask_multiprint_round_4_active = 0;
        long cmp_palette_bitmask_multiprint_round_5_active = 0;
        long cmp_palette_bitmask_multiprint_round_6_active = 0;
        long cmp_palette_bitmask_multiprint_round_7_active = 0;
        long cmp_palette_bitmask_multiprint_round_8_active = 0;
        long cmp_palette_bitmask_digital_app_requested = 0;

        int i = 1;
        // Scans slots 1 to getStationCount() - 1, the count coming from parameter 29 of station 0;
        // a count of 0 or 1 leaves every mask 0.
        while (i < getStationCount()) {
            // The slot index, not the station number, selects the bit, so these masks line up with
            // selectedStations.
            long shifted_i = 1l << i;
            // Inactive slots and slots whose station has parameter 1 other than 1 set no bit in
            // any mask.
            if (stationSlots[i].isActive && stations[stationSlots[i].stationNr].parameters[1].getValue() == 1l) {
                if (!stationSlots[i].isHidden) {
                    // main station
                    if ((stations[stationSlots[i].stationNr].parameters[90].getValue() & 32) != 0) {
                        cmp_palette_bitmask_local_safety_activated |= shifted_i;
                    }

                    if ((stations[stationSlots[i].stationNr].parameters[90].getValue() & 8) != 0) {
                        cmp_palette_bitmask_asmk_on_pos |= shifted_i;
                    }
                    if ((stations[stationSlots[i].stationNr].parameters[90].getValue() & 16) != 0) {
                        cmp_palette_bitmask_digital_app_requested |= shifted_i;
                    }
                    if (stations[stationSlots[i].stationNr].parameters[46].getValue() == 1) {
                        cmp_palette_bitmask_station_lifted |= shifted_i;
                    }
                    cmp_palette_bitmask_main_stations |= shifted_i;
                    // Parameter 16 is the main station's function code. Codes 0 and 4 count as no
                    // function; every other code sets has_function.
                    if (!(stations[stationSlots[i].stationNr].parameters[16].getValue() == 0 || stations[stationSlots[i].stationNr].parameters[16].getValue() == 4)) {
                        cmp_palette_bitmask_has_function |= shifted_i;
                        // The function counts as on for codes 1 to 3 and 8, 10, 12 and 14; any
                        // other code with a function lands in function_off. E.g. code 5 is a
                        // printer but off, while code 1 is a printer that is on and gets its
                        // multiprint rounds.
                        if (stations[stationSlots[i].stationNr].parameters[16].getValue() != 10 && stations[stationSlots[i].stationNr].parameters[16].getValue() != 8 && stations[stationSlots[i].stationNr].parameters[16].getValue() != 12 && stations[stationSlots[i].stationNr].parameters[16].getValue() != 14
                                && (stations[stationSlots[i].stationNr].parameters[16].getValue() <= 0 || stations[stationSlots[i].stationNr].parameters[16].getValue() >= 4)) {
                            cmp_palette_bitmask_function_off |= shifted_i;
                        } else {
                            // Only functions that are on contribute multiprint rounds: bits 0 to 7
                            // of parameter 5 map to rounds 1 to 8, so 0b101 puts the slot in
                            // rounds 1 and 3.
                            if ((stations[stationSlots[i].stationNr].parameters[5].getValue() & 1) != 0) {
                                cmp_palette_bitmask_multiprint_round_1_active |= shifted_i;
                            }
                            if ((stations[stationSlots[i].stationNr].parameters[5].getValue() & 2) != 0) {
                                cmp_palette_bitmask_multiprint_round_2_active |= shifted_i;
                            }
                            if ((stations[stationSlots[i].stationNr].parameters[5].getValue() & 4) != 0) {
                                cmp_palette_bitmask_multiprint_round_3_active |= shifted_i;
                            }
                            if ((stations[stationSlots[i].stationNr].parameters[5].getValue() & 8) != 0) {
                                cmp_palette_bitmask_multiprint_round_4_active |= shifted_i;
                            }
                            if ((stations[stationSlots[i].stationNr].parameters[5].getValue() & 16) != 0) {
                                cmp_palette_bitmask_multiprint_round_5_active |= shifted_i;
                            }
                            if ((stations[stationSlots[i].stationNr].parameters[5].getValue() & 32) != 0) {
                                cmp_palette_bitmask_multiprint_round_6_active |= shifted_i;
                            }
                            if ((stations[stationSlots[i].stationNr].parameters[5].getValue() & 64) != 0) {
                                cmp_palette_bitmask_multiprint_round_7_active |= shifted_i;
                            }
                            if ((stations[stationSlots[i].stationNr].parameters[5].getValue() & 128) != 0) {
                                cmp_palette_bitmask_multiprint_round_8_active |= shifted_i;
                            }
                        }
                    } else if (stations[stationSlots[i].stationNr].parameters[16].getValue() == 4) {
                        cmp_palette_bitmask_function_off |= shifted_i;
                    }
                    // Parameter 6 chooses the dryer signal: 0 is external and any other value
                    // internal, so each main slot sits in exactly one of the two masks.
                    if (stations[stationSlots[i].stationNr].parameters[6].getValue() == 0) {
                        cmp_palette_bitmask_dryer_signal_extern |= shifted_i;
                    } else {
                        cmp_palette_bitmask_dryer_signal_intern |= shifted_i;
                    }
                    // Parameter 35 picks the dryer start: 0 at index start, 1 at screen down, 2 at
                    // index end; other values join none of the three masks.
                    if (stations[stationSlots[i].stationNr].parameters[35].getValue() == 0) {
                        cmp_palette_bitmask_dryer_start_at_index_start |= shifted_i;
                    }
                    if (stations[stationSlots[i].stationNr].parameters[35].getValue() == 1) {
                        cmp_palette_bitmask_dryer_start_at_screen_down |= shifted_i;
                    }
                    if (stations[stationSlots[i].stationNr].parameters[35].getValue() == 2) {
                        cmp_palette_bitmask_dryer_start_at_index_end |= shifted_i;
                    }
                    // Only 1 in parameter 39 counts as lift while drying; any other value lands in
                    // the disabled mask.
                    if (stations[stationSlots[i].stationNr].parameters[39].getValue() == 1) {
                        cmp_palette_bitmask_dryer_lift_while_dry_enabled |= shifted_i;
                    } else {
                        cmp_palette_bitmask_dryer_lift_while_dry_disabled |= shifted_i;
                    }
                    // Printer codes 1 and 5 also split by ink base, parameter 15 (0 plastisol,
                    // anything else water based), and by peel-off, parameter 66 above 0; foil (8,
                    // 9) and flock (10, 11) share the same peel-off test.
                    if (stations[stationSlots[i].stationNr].parameters[16].getValue() == 1 || stations[stationSlots[i].stationNr].parameters[16].getValue() == 5) {
                        cmp_palette_bitmask_printer |= shifted_i;
                        if (stations[stationSlots[i].stationNr].parameters[15].getValue() == 0) {
                            cmp_palette_bitmask_printers_plastisol_based |= shifted_i;
                        } else {
                            cmp_palette_bitmask_printers_water_based |= shifted_i;
                        }
                        if (stations[stationSlots[i].stationNr].parameters[66].getValue() > 0) {
                            cmp_palette_bitmask_printers_peel_off_enabled |= shifted_i;
                        } else {
                            cmp_palette_bitmask_printers_peel_off_disabled |= shifted_i;
                        }
                    }
                    if (stations[stationSlots[i].stationNr].parameters[16].getValue() == 8 || stations[stationSlots[i].stationNr].parameters[16].getValue() == 9) {
                        cmp_palette_bitmask_foil |= shifted_i;
                        if (stations[stationSlots[i].stationNr].parameters[66].getValue() > 0) {
                            cmp_palette_bitmask_printers_peel_off_enabled |= shifted_i;
                        } else {
                            cmp_palette_bitmask_printers_peel_off_disabled |= shifted_i;
                        }
                    }
                    if (stations[stationSlots[i].stationNr].parameters[16].getValue() == 10 || stations[stationSlots[i].stationNr].parameters[16].getValue() == 11) {
                        cmp_palette_bitmask_flock |= shifted_i;
                        if (stations[stationSlots[i].stationNr].parameters[66].getValue() > 0) {
                            cmp_palette_bitmask_printers_peel_off_enabled |= shifted_i;
                        } else {
                            cmp_palette_bitmask_printers_peel_off_disabled |= shifted_i;
                        }
                    }
                    if (stations[stationSlots[i].stationNr].parameters[16].getValue() == 12 || stations[stationSlots[i].stationNr].parameters[16].getValue() == 13) {
                        cmp_palette_bitmask_digital |= shifted_i;
                    }
                    if (stations[stationSlots[i].stationNr].parameters[16].getValue() == 14 || stations[stationSlots[i].stationNr].parameters[16].getValue() == 15) {
                        cmp_palette_bitmask_digital_memjet |= shifted_i;
                    }
                    // Dryer codes are 2, 3, 6 and 7; of these only 3 and 7 mark a detected dryer.
                    if (stations[stationSlots[i].stationNr].parameters[16].getValue() == 2 || stations[stationSlots[i].stationNr].parameters[16].getValue() == 3 || stations[stationSlots[i].stationNr].parameters[16].getValue() == 6 || stations[stationSlots[i].stationNr].parameters[16].getValue() == 7) {
                        cmp_palette_bitmask_dryer |= shifted_i;
                    }
                    if (stations[stationSlots[i].stationNr].parameters[16].getValue() == 3 || stations[stationSlots[i].stationNr].parameters[16].getValue() == 7) {
                        cmp_palette_bitmask_dryer_is_a_detected_one |= shifted_i;
                    }
                } else {
                    // additional station
                    cmp_palette_bitmask_add_stations |= shifted_i;
                    // Additional stations read their own parameter numbers: 17 for the function
                    // code, 13 for multiprint rounds, 14 for the dryer signal, 36 for the start
                    // mode and 40 for lift while drying.
                    if ((stations[stationSlots[i].stationNr].parameters[90].getValue() & 64) != 0) {
                        cmp_palette_bitmask_local_safety_activated |= shifted_i;
                    }
                    if (stations[stationSlots[i].stationNr].parameters[17].getValue() != 0 && stations[stationSlots[i].stationNr].parameters[17].getValue() != 3) {
                        cmp_palette_bitmask_has_function |= shifted_i;
                        // For additional stations only codes 1 and 2 count as on; code 3 and codes
                        // of 4 and above go to function_off, and 0 adds nothing.
                        if (stations[stationSlots[i].stationNr].parameters[17].getValue() <= 0 || stations[stationSlots[i].stationNr].parameters[17].getValue() >= 3) {
                            cmp_palette_bitmask_function_off |= shifted_i;
                        } else {
                            if ((stations[stationSlots[i].stationNr].parameters[13].getValue() & 1) != 0) {
                                cmp_palette_bitmask_multiprint_round_1_active |= shifted_i;
                            }
                            if ((stations[stationSlots[i].stationNr].parameters[13].getValue() & 2) != 0) {
                                cmp_palette_bitmask_multiprint_round_2_active |= shifted_i;
                            }
                            if ((stations[stationSlots[i].stationNr].parameters[13].getValue() & 4) != 0) {
                                cmp_palette_bitmask_multiprint_round_3_active |= shifted_i;
                            }
                            if ((stations[stationSlots[i].stationNr].parameters[13].getValue() & 8) != 0) {
                                cmp_palette_bitmask_multiprint_round_4_active |= shifted_i;
                            }
                            if ((stations[stationSlots[i].stationNr].parameters[13].getValue() & 16) != 0) {
                                cmp_palette_bitmask_multiprint_round_5_active |= shifted_i;
                            }
                            if ((stations[stationSlots[i].stationNr].parameters[13].getValue() & 32) != 0) {
                                cmp_palette_bitmask_multiprint_round_6_active |= shifted_i;
                            }
                            if ((stations[stationSlots[i].stationNr].parameters[13].getValue() & 64) != 0) {
                                cmp_palette_bitmask_multiprint_round_7_active |= shifted_i;
                            }
                            if ((stations[stationSlots[i].stationNr].parameters[13].getValue() & 128) != 0) {
                                cmp_palette_bitmask_multiprint_round_8_active |= shifted_i;
                            }
                        }
                    } else if (stations[stationSlots[i].stationNr].parameters[17].getValue() == 3) {
                        cmp_palette_bitmask_function_off |= shifted_i;
                    }
                    if (stations[stationSlots[i].stationNr].parameters[14].getValue() == 0) {
                        cmp_palette_bitmask_dryer_signal_extern |= shifted_i;
                    } else {
                        cmp_palette_bitmask_dryer_signal_intern |= shifted_i;
                    }
                    if (stations[stationSlots[i].stationNr].parameters[36].getValue() == 0) {
                        cmp_palette_bitmask_dryer_start_at_index_start |= shifted_i;
                    }
                    if (stations[stationSlots[i].stationNr].parameters[36].getValue() == 1) {
                        cmp_palette_bitmask_dryer_start_at_screen_down |= shifted_i;
                    }
                    if (stations[stationSlots[i].stationNr].parameters[36].getValue() == 2) {
                        cmp_palette_bitmask_dryer_start_at_index_end |= shifted_i;
                    }
                    if (stations[stationSlots[i].stationNr].parameters[40].getValue() == 1) {
                        cmp_palette_bitmask_dryer_lift_while_dry_enabled |= shifted_i;
                    } else {
                        cmp_palette_bitmask_dryer_lift_while_dry_disabled |= shifted_i;
                    }
                    // Additional dryer codes are 1, 2, 4 and 5, with 2 and 5 detected. Additional
                    // stations are not put into the printer, foil, flock, digital, lifted or asmk
                    // masks.
                    if (stations[stationSlots[i].stationNr].parameters[17].getValue() == 1 || stations[stationSlots[i].stationNr].parameters[17].getValue() == 2 || stations[stationSlots[i].stationNr].parameters[17].getValue() == 4 || stations[stationSlots[i].stationNr].parameters[17].getValue() == 5) {
                        cmp_palette_bitmask_dryer |= shifted_i;
                    }
                    if (stations[stationSlots[i].stationNr].parameters[17].getValue() == 2 || stations[stationSlots[i].stationNr].parameters[17].getValue() == 5) {
                        cmp_palette_bitmask_dryer_is_a_detected_one |= shifted_i;
                    }
                }
            }
            i++;
        }
        // Because the fields are written only after the scan, none of them is cleared to 0 midway;
        // each is replaced by its new value.
        cmpPeelOffDisabled = cmp_palette_bitmask_printers_peel_off_disabled;
        cmpPeelOffEnabled = cmp_palette_bitmask_printers_peel_off_enabled;
        cmpDryerSignalIntern = cmp_palette_bitmask_dryer_signal_intern;
        cmpDryerSignalExtern = cmp_palette_bitmask_dryer_signal_extern;
        cmpDryerStartIndexStart = cmp_palette_bitmask_dryer_start_at_index_start;
        cmpDryerStartIndexEnd = cmp_palette_bitmask_dryer_start_at_index_end;
        cmpDryerStartScreenDown = cmp_palette_bitmask_dryer_start_at_screen_down;
        cmpLiftWhileDryEnabled = cmp_palette_bitmask_dryer_lift_while_dry_enabled;
        cmpLiftWhileDryDisabled = cmp_palette_bitmask_dryer_lift_while_dry_disabled;
        cmpPrinter = cmp_palette_bitmask_printer;
        cmpDryer = cmp_palette_bitmask_dryer;
        cmpFoil = cmp_palette_bitmask_foil;
        cmpFlock = cmp_palette_bitmask_flock;
        cmpDigital = cmp_palette_bitmask_digital;
        cmpDigitalMemjet = cmp_palette_bitmask_digital_memjet;
        cmpPlastisolBased = cmp_palette_bitmask_printers_plastisol_based;
        cmpWaterBased = cmp_palette_bitmask_printers_water_based;
        cmpMainStations = cmp_palette_bitmask_main_stations;
        cmpAddStations = cmp_palette_bitmask_add_stations;
        cmpHasFunction = cmp_palette_bitmask_has_function;
        cmpFunctionOff = cmp_palette_bitmask_function_off;
        cmpStationLifted = cmp_palette_bitmask_station_lifted;
        cmpAsmkOnPos = cmp_palette_bitmask_asmk_on_pos;
        cmpDigitalAppRequested = cmp_palette_bitmask_digital_app_requested;
        cmpLocalSafetyActivated = cmp_palette_bitmask_local_safety_activated;
        cmpMultiprintRound1 = cmp_palette_bitmask_multiprint_round_1_active;
        cmpMultiprintRound2 = cmp_palette_bitmask_multiprint_round_2_active;
        cmpMultiprintRound3 = cmp_palette_bitmask_multiprint_round_3_active;
        cmpMultiprintRound4 = cmp_palette_bitmask_multiprint_round_4_active;
        cmpMultiprintRound5 = cmp_palette_bitmask_multiprint_round_5_active;
        cmpMultiprintRound6 = cmp_palette_bitmask_multiprint_round_6_active;
        cmpMultiprintRound7 = cmp_palette_bitmask_multiprint_round_7_active;
        cmpMultiprintRound8 = cmp_palette_bitmask_multiprint_round_8_active;
    }

    /**
     * Getters for the int masks of the last updateCompositeMasks call; their bits sit at station
     * numbers.
     */
    public int getSelectionMainLifted() {
        return selectionMainLifted;
    }

    public int getSelectionPrinterFunction() {
        return selectionPrinterFunction;
    }

    public int getSelectionDryerFunction() {
        return selectionDryerFunction;
    }

    public int getSelectionFoilFunction() {
        return selectionFoilFunction;
    }

    public int getSelectionFlockFunction() {
        return selectionFlockFunction;
    }

    public int getSelectionDigitalFunction() {
        return selectionDigitalFunction;
    }

    public int getSelectionDigitalMemjetFunction() {
        return selectionDigitalMemjetFunction;
    }

    public int getSelectedMainFunction() {
        return selectedMainFunction;
    }

    public int getSelectedAddFunction() {
        return selectedAddFunction;
    }

    public int getSelectedMainFunctionActive() {
        return selectedMainFunctionActive;
    }

    public int getSelectedMainFunctionWithFunction() {
        return selectedMainFunctionWithFunction;
    }

    public int getSelectedAddFunctionWithFunction() {
        return selectedAddFunctionWithFunction;
    }

    public int getMultiprintMainFlagToWrite() {
        return multiprintMainFlagToWrite;
    }

    public int getMultiprintAddFlagToWrite() {
        return multiprintAddFlagToWrite;
    }

    public int getMultiprintMainAddSetBits() {
        return multiprintMainAddSetBits;
    }

    public int getSelectedMainIsDetectedDryer() {
        return selectedMainIsDetectedDryer;
    }

    public int getSelectedAddIsDetectedDryer() {
        return selectedAddIsDetectedDryer;
    }

    /**
     * Builds the int selection masks from the slots chosen in selectedStations and
     * selectedStationsBits. Here each bit sits at the slot's station number (1 << stationNr),
     * while the selection bits are still tested by slot index. Main and additional slots are told
     * apart by isHidden and read function codes from parameters 16 and 17 as in
     * updateCompositeSelection.
     */
    public void updateCompositeMasks() {
        int cmp_station_bitmask_selection_main_lifted = 0;
        int cmp_station_bitmask_selection_printer_function = 0;
        int cmp_station_bitmask_selection_dryer_function = 0;
        int cmp_station_bitmask_selection_foil_function = 0;
        int cmp_station_bitmask_selection_flock_function = 0;
        int cmp_station_bitmask_selection_digital_function = 0;
        int cmp_station_bitmask_selection_digital_memjet_function = 0;
        int cmp_station_bitmask_selected_main_function = 0;
        int cmp_station_bitmask_selected_add_function = 0;
        int cmp_station_bitmask_selected_main_function_with_function = 0;
        int cmp_station_bitmask_selected_add_function_with_function = 0;
        int cmp_station_bitmask_selected_main_function_active = 0;
        int cmp_station_bitmask_selected_add_function_active = 0;
        int cmp_station_bitmask_multiprint_main_function_flag_to_write = 0;
        int cmp_station_bitmask_multiprint_add_function_flag_to_write = 0;
        int cmp_station_bitmask_multiprint_main_add_set_bits = 0;
        int cmp_station_bitmask_selected_main_is_detected_dryer = 0;
        int cmp_station_bitmask_selected_add_is_detected_dryer = 0;
        for (int i = 1; i < getStationCount(); i++) {
            // An int shift, so station numbers 0 to 31 fit; a slot holding station 4 sets 0x10 in
            // each mask it joins.
            int shifted_i = 1 << stationSlots[i].stationNr;
            // Same admission rule as updateCompositeSelection: the slot must be active and its
            // station's parameter 1 must be 1.
            if (stationSlots[i].isActive && (stations[stationSlots[i].stationNr].parameters[1].getValue() == 1)) {
                // Multiprint flags need the slot selected in selectedStationsBits; a slot also in
                // selectedStations is recorded in multiprintMainAddSetBits.
                if ((1L << i & this.selectedStationsBits) != 0) {
                    if ((1L << i & this.selectedStations) != 0) {
                        cmp_station_bitmask_multiprint_main_add_set_bits |= shifted_i;
                    }
                    // A main slot gets a flag to write for codes 1, 2 and 3, an additional slot
                    // for codes 1 and 2.
                    if (!stationSlots[i].isHidden) {
                        if (stations[stationSlots[i].stationNr].parameters[16].getValue() == 1 || stations[stationSlots[i].stationNr].parameters[16].getValue() == 2 || stations[stationSlots[i].stationNr].parameters[16].getValue() == 3) {
                            cmp_station_bitmask_multiprint_main_function_flag_to_write |= shifted_i;
                        }
                    } else if (stations[stationSlots[i].stationNr].parameters[17].getValue() == 1 || stations[stationSlots[i].stationNr].parameters[17].getValue() == 2) {
                        cmp_station_bitmask_multiprint_add_function_flag_to_write |= shifted_i;
                    }
                }
                // The remaining masks follow selectedStations alone.
                if ((1L << i & this.selectedStations) != 0) {
                    if (stationSlots[i].isHidden) {
                        cmp_station_bitmask_selected_add_function |= shifted_i;
                        // For additional slots: with a function means code not 0 and not 3, active
                        // means code 1 or 2, and dryer codes are 1, 2, 4 and 5 with 2 and 5
                        // detected.
                        if (!(stations[stationSlots[i].stationNr].parameters[17].getValue() == 0 || stations[stationSlots[i].stationNr].parameters[17].getValue() == 3)) {
                            cmp_station_bitmask_selected_add_function_with_function |= shifted_i;
                        }
                        if (stations[stationSlots[i].stationNr].parameters[17].getValue() == 1 || stations[stationSlots[i].stationNr].parameters[17].getValue() == 2 || stations[stationSlots[i].stationNr].parameters[17].getValue() == 4 || stations[stationSlots[i].stationNr].parameters[17].getValue() == 5) {
                            cmp_station_bitmask_selection_dryer_function |= shifted_i;
                        }
                        if (stations[stationSlots[i].stationNr].parameters[17].getValue() == 2 || stations[stationSlots[i].stationNr].parameters[17].getValue() == 5) {
                            cmp_station_bitmask_selected_add_is_detected_dryer |= shifted_i;
                        }
                        if (stations[stationSlots[i].stationNr].parameters[17].getValue() == 1 || stations[stationSlots[i].stationNr].parameters[17].getValue() == 2) {
                            cmp_station_bitmask_selected_add_function_active |= shifted_i;
                        }
                    } else {
                        if (stations[stationSlots[i].stationNr].parameters[46].getValue() == 1) {
                            cmp_station_bitmask_selection_main_lifted |= shifted_i;
                        }
                        cmp_station_bitmask_selected_main_function |= shifted_i;
                        if (!(stations[stationSlots[i].stationNr].parameters[16].getValue() == 0 || stations[stationSlots[i].stationNr].parameters[16].getValue() == 4)) {
                            cmp_station_bitmask_selected_main_function_with_function |= shifted_i;
                        }
                        if (stations[stationSlots[i].stationNr].parameters[16].getValue() == 1 || stations[stationSlots[i].stationNr].parameters[16].getValue() == 5) {
                            cmp_station_bitmask_selection_printer_function |= shifted_i;
                        }
                        if (stations[stationSlots[i].stationNr].parameters[16].getValue() == 8 || stations[stationSlots[i].stationNr].parameters[16].getValue() == 9) {
                            cmp_station_bitmask_selection_foil_function |= shifted_i;
                        }
                        if (stations[stationSlots[i].stationNr].parameters[16].getValue() == 10 || stations[stationSlots[i].stationNr].parameters[16].getValue() == 11) {
                            cmp_station_bitmask_selection_flock_function |= shifted_i;
                        }
                        if (stations[stationSlots[i].stationNr].parameters[16].getValue() == 12 || stations[stationSlots[i].stationNr].parameters[16].getValue() == 13) {
                            cmp_station_bitmask_selection_digital_function |= shifted_i;
                        }
                        if (stations[stationSlots[i].stationNr].parameters[16].getValue() == 14 || stations[stationSlots[i].stationNr].parameters[16].getValue() == 15) {
                            cmp_station_bitmask_selection_digital_memjet_function |= shifted_i;
                        }
                        if (stations[stationSlots[i].stationNr].parameters[16].getValue() == 2 || stations[stationSlots[i].stationNr].parameters[16].getValue() == 3 || stations[stationSlots[i].stationNr].parameters[16].getValue() == 6 || stations[stationSlots[i].stationNr].parameters[16].getValue() == 7) {
                            cmp_station_bitmask_selection_dryer_function |= shifted_i;
                        }
                        if (stations[stationSlots[i].stationNr].parameters[16].getValue() == 3 || stations[stationSlots[i].stationNr].parameters[16].getValue() == 7) {
                            cmp_station_bitmask_selected_main_is_detected_dryer |= shifted_i;
                        }
                        // Main active codes are 1, 2, 3, 8, 10, 12 and 14, the same set
                        // updateCompositeSelection treats as on; code 9 is a foil function but not
                        // active.
                        if (stations[stationSlots[i].stationNr].parameters[16].getValue() == 1 || stations[stationSlots[i].stationNr].parameters[16].getValue() == 2 || stations[stationSlots[i].stationNr].parameters[16].getValue() == 3 || stations[stationSlots[i].stationNr].parameters[16].getValue() == 8
                                || stations[stationSlots[i].stationNr].parameters[16].getValue() == 10 || stations[stationSlots[i].stationNr].parameters[16].getValue() == 12 || stations[stationSlots[i].stationNr].parameters[16].getValue() == 14) {
                            cmp_station_bitmask_selected_main_function_active |= shifted_i;
                        }
                    }
                }
            }
        }
        selectionMainLifted = cmp_station_bitmask_selection_main_lifted;
        selectionPrinterFunction = cmp_station_bitmask_selection_printer_function;
        selectionDryerFunction = cmp_station_bitmask_selection_dryer_function;
        selectionFoilFunction = cmp_station_bitmask_selection_foil_function;
        selectionFlockFunction = cmp_station_bitmask_selection_flock_function;
        selectionDigitalFunction = cmp_station_bitmask_selection_digital_function;
        selectionDigitalMemjetFunction = cmp_station_bitmask_selection_digital_memjet_function;
        selectedMainFunction = cmp_station_bitmask_selected_main_function;
        selectedAddFunction = cmp_station_bitmask_selected_add_function;
        selectedMainFunctionActive = cmp_station_bitmask_selected_main_function_active;
        selectedAddFunctionActive = cmp_station_bitmask_selected_add_function_active;
        selectedMainFunctionWithFunction = cmp_station_bitmask_selected_main_function_with_function;
        selectedAddFunctionWithFunction = cmp_station_bitmask_selected_add_function_with_function;
        multiprintMainFlagToWrite = cmp_station_bitmask_multiprint_main_function_flag_to_write;
        multiprintAddFlagToWrite = cmp_station_bitmask_multiprint_add_function_flag_to_write;
        multiprintMainAddSetBits = cmp_station_bitmask_multiprint_main_add_set_bits;
        selectedMainIsDetectedDryer = cmp_station_bitmask_selected_main_is_detected_dryer;
        selectedAddIsDetectedDryer = cmp_station_bitmask_selected_add_is_detected_dryer;
    }


    public short getSwMainVersion() {
        return swMainVersion;
    }

    public short getSwSubVersion() {
        return swSubVersion;
    }

    public short getParameterVersion() {
        return parameterVersion;
    }

    public int getMasterFlashUpdateCapacity() {
        return masterFlashUpdateCapacity;
    }

    public boolean isUnitControlRev4() {
        return unitControlRev4;
    }

    public void setSwMainVersion(short swMainVersion) {
        this.swMainVersion = swMainVersion;
    }

    public void setSwSubVersion(short swSubVersion) {
        this.swSubVersion = swSubVersion;
    }

    public void setParameterVersion(short parameterVersion) {
        this.parameterVersion = parameterVersion;
    }

    public void setMasterFlashUpdateCapacity(int masterFlashUpdateCapacity) {
        this.masterFlashUpdateCapacity = masterFlashUpdateCapacity;
    }

    public void setUnitControlRev4(boolean unitControlRev4) {
        this.unitControlRev4 = unitControlRev4;
    }

    /**
     * Reads input word 35 of paramValues; non-zero counts as set, and several ready checks need it
     * to be 0.
     */
    public boolean hasOutputValue35() {
        return this.paramValues[35] != 0;
    }

    public int getOutputValue35() {

        return (int) this.paramValues[35];
    }


    /**
     * The SDO reply words are consistent when paramValues 22, 23 and 24 share the same bits from bit 24
     * upward. Example: 0x05030012, 0x05070000 and 0x05000000 all agree on 5.
     */
    public boolean isSdoReplyConsistent() {

        if (paramValues[22] >> 24 == paramValues[23] >> 24 && paramValues[22] >> 24 == paramValues[24] >> 24) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Returns bits 16 to 23 of word 22, or -1 when the three words disagree; for 0x05030012 this
     * is 3.
     */
    public short getSdoReplyCommand() {
        if (isSdoReplyConsistent()) {
            return (short) (paramValues[22] >> 16 & 0xFF);
        } else {
            return -1;
        }

    }


    /**
     * Low 16 bits of word 22, e.g. 0x0012 for 0x05030012; -1 when the words disagree.
     */
    public int getSdoReplyIndex() {
        if (isSdoReplyConsistent()) {
            return (int) (paramValues[22] & 0xFFFF);
        } else {
            return -1;
        }

    }

    /**
     * Bits 16 to 23 of word 23, e.g. 7 for 0x05070000; -1 when the words disagree.
     */
    public short getSdoReplySubIndex() {
        if (isSdoReplyConsistent()) {
            return (short) (paramValues[23] >> 16 & 0xFF);
        } else {
            return -1;
        }

    }

    /**
     * Joins the low halves of words 24 and 23 into one 32-bit value, word 24 on top: 0x1234 and
     * 0x5678 give 0x12345678. It returns this without checking that the words agree.
     */
    public long getSdoReplyData() {
        long ra = paramValues[24] & 0xffff;
        long rb = paramValues[23] & 0xffff;

        ra = ra << 16;
        ra = ra | rb;
        return ra;
    }

    /**
     * Bits from 24 up of word 22, cast to short; for 0x05030012 this is 5.
     */
    public short getSdoReplyCounter() {
        return (short) (paramValues[22] >> 24);
    }

    /**
     * A complete SDO reply to the pending request: the three reply words agree, and their counter
     * is the one sdoRequest sent last.
     */
    public boolean hasSdoResponse() {
        // cmdCounter is 0 after reset, so before the first setRequest a consistent set of words
        // carrying counter 0 already counts as an answer.
        return isSdoReplyConsistent() && getSdoReplyCounter() == sdoRequest.cmdCounter;
    }

    public int getOutputValue25() {
        return (int) this.paramValues[25];
    }

    /**
     * Tests bit shift of input word 25; shifts of 32 or more return false before the int shift
     * could wrap.
     */
    public boolean isStationInFlags(int shift) {
        if (shift >= 32) return false;
        return (paramValues[25] & (1 << shift)) != 0;
    }

    /**
     * The hasFlag and noFlag accessors test one bit of a paramValues word; the name gives word and
     * bit, e.g. hasFlag17Bit23 masks 0x00800000, which is 1 << 23.
     */
    public boolean hasFlag17Bit23() {
        return (this.paramValues[17] & 0x00800000) != 0;
    }


    public boolean hasFlag17Bit0() {
        return (this.paramValues[17] & 0x00000001) != 0;
    }


    public boolean hasFlag17Bit1() {
        return (this.paramValues[17] & 0x00000002) != 0;
    }


    public boolean hasFlag17Bit3() {
        return (this.paramValues[17] & 0x00000008) != 0;
    }

    public boolean hasFlag17Bit10() {
        return (this.paramValues[17] & 0x00000400) != 0;
    }

    public boolean hasFlag17Bit6() {
        return (this.paramValues[17] & 0x00000040) != 0;
    }

    public boolean noFlag17Bit2() {
        return (this.paramValues[17] & 0x00000004) == 0;
    }

    public boolean noFlag17Bit5() {
        return (this.paramValues[17] & 0x00000020) == 0;
    }

    public boolean noFlag17Bit4() {
        return (this.paramValues[17] & 0x00000010) == 0;
    }

    public boolean hasFlag17Bit7() {
        return (this.paramValues[17] & 0x00000080) != 0;
    }

    public boolean hasFlag17Bit8() {
        return (this.paramValues[17] & 0x00000100) != 0;
    }


    public boolean hasFlag17Bit9() {
        return (this.paramValues[17] & 0x00000200) != 0;
    }

    public boolean hasFlag16Bit28() {
        return (this.paramValues[16] & 0x10000000) != 0;
    }


    public boolean isCompositeAllowed() {
        return compositeAllowed;
    }

    public void setCompositeAllowed(boolean allowed) {
        compositeAllowed = allowed;
    }

    /**
     * The E1 accessors test bits of paramFlags[0]; hasE1Bit5 and isE1Bit5Clear are exact
     * opposites.
     */
    public boolean hasE1Bit5() {
        return (this.paramFlags[0] & 0x20) != 0;
    }

    public boolean isE1Bit5Clear() {
        return (this.paramFlags[0] & 0x0020) == 0;
    }


    public boolean hasE1Bit6() {
        return (this.paramFlags[0] & 0x0040) != 0;
    }

    /**
     * True unless the bits of word 26 from 24 up equal 255, so 0xFF000000 counts as not set.
     */
    public boolean isOutputValue26Set() {
        return paramValues[26] >> 24 != 255;
    }


    public int getOutputValue26High() {
        return (int) (paramValues[26] >> 24);
    }

    public boolean hasFlag14Bit0() {
        return (this.paramValues[14] & 0x00000001) != 0;
    }


    public boolean hasFlag16Bit24() {
        return (this.paramValues[16] & 0x01000000) != 0;
    }

    public boolean hasFlag16Bit2() {
        return (this.paramValues[16] & 0x00000004) != 0;
    }


    public boolean hasFlag16Bit4() {
        return (this.paramValues[16] & 0x00000010) != 0;
    }

    public boolean hasFlag12Bit3() {
        return (this.paramValues[12] & 0x00000008) != 0;
    }


    /**
     * getField18High returns bits 16 to 31 of word 18, while getField15High and getField21Byte
     * take one byte each: a word of 0x00AB1234 gives 0xAB for the word 15 getter and 0x12 for the
     * word 21 getter.
     */
    public int getField18High() {
        return (int) (paramValues[18] >> 16 & 0xffff);
    }

    public int getField15High() {
        return (int) (paramValues[15] >> 16 & 0xff);
    }


    public int getField21Byte() {
        return (int) (paramValues[21] >> 8 & 0xff);
    }

    public int getField39() {
        return (int) (paramValues[39] & 0xffff);
    }

    /**
     * Joins words 11 and 10 into a 64-bit pallet mask, word 11 on top, and tests the pallet's bit:
     * pallet 3 is bit 3 of word 10, pallet 35 bit 3 of word 11.
     */
    public boolean isPalletSet(int pallet) {
        return (((paramValues[11] << 32) | paramValues[10]) & (1l << pallet)) != 0;
    }

    /** The pallet the 3D view draws green: its bit in the pallet mask above. */
    public boolean isStationMarked(int pallet) {
        return isPalletSet(pallet);
    }


    public boolean hasFlag16Bit16() {
        return (this.paramValues[16] & 0x00010000) != 0;
    }


    public boolean hasFlag16Bit13() {
        return (this.paramValues[16] & 0x00002000) != 0;
    }


    public boolean hasFlag16Bit12() {
        return (this.paramValues[16] & 0x00001000) != 0;
    }


    public boolean hasFlag16Bit20() {
        return (this.paramValues[16] & 0x00100000) != 0;
    }

    public boolean hasFlag16Bit21() {
        return (this.paramValues[16] & 0x00200000) != 0;
    }


    public boolean hasFlag16Bit23() {
        return (this.paramValues[16] & 0x00800000) != 0;
    }

    public boolean hasFlag16Bit7() {
        return (this.paramValues[16] & 0x00000080) != 0;
    }

    public boolean hasFlag16Bit8() {
        return (this.paramValues[16] & 0x00000100) != 0;
    }

    public boolean hasFlag16Bit9() {
        return (this.paramValues[16] & 0x00000200) != 0;
    }

    public boolean hasFlag12Bit10() {
        return (this.paramValues[12] & 0x00000400) != 0;
    }

    public boolean noFlag12Bit5() {
        return (this.paramValues[12] & 0x00000020) == 0;
    }


    public int getOutputValue20() {
        return (int) this.paramValues[20];
    }


    public boolean noE1Bit2() {
        return (this.paramFlags[0] & 0x0004) == 0;
    }

    /**
     * Bit 10 (0x0400) of paramFlags[0] selects mode 2, otherwise mode 1; setTimeValue rounds odd
     * values down in mode 2.
     */
    public int getSpeedMode() {
        if ((this.paramFlags[0] & 0x0400) == 0) return 1;
        return 2;
    }


    public boolean hasE1Bit13() {
        return (this.paramFlags[0] & 0x2000) != 0;
    }

    public boolean hasE1Bit1() {
        return (this.paramFlags[0] & 0x0002) != 0;
    }

    public boolean hasFlag13Bit2() {
        return (this.paramValues[13] & 0x00000004) != 0;
    }

    /**
     * True when bits 0, 1 and 12 of paramFlags[0] are all clear.
     */
    public boolean isE1Clear() {
        return (!hasE1Bit1()) && ((this.paramFlags[0] & 0x1001) == 0);
    }


    public boolean hasFlag16Bit27() {
        return (this.paramValues[16] & 0x08000000) != 0;
    }

    /**
     * Every condition must hold: word 12 bit 3 clear, tablet connected, paramFlags[0] bits 0, 1
     * and 12 clear, word 16 bits 0 and 24 clear, word 35 zero, status count 0 and status bit 4
     * clear.
     */
    public boolean isReadyToRun() {
        return !hasFlag12Bit3() && isTabledConnected() && (this.paramFlags[0] & 0x0002) == 0 && (this.paramValues[16] & 0x01000001) == 0 && (this.paramFlags[0] & 0x0001) == 0 && (this.paramFlags[0] & 0x1000) == 0 && !hasOutputValue35() && getStatusCount() == 0 && !hasStatus1Bit4();
    }


    /**
     * Refused while composite is active or word 16 bit 3 is set; otherwise allowed once the delay
     * byte at bits 16 to 23 of outputValues[2] is above 0.
     */
    public boolean canStartPeelOff() {
        if (isCompositeActive()) return false;
        if ((this.paramValues[16] & 0x00000008) != 0) return false;
        return getDelayHigh() > 0;
    }

    /**
     * isReadyToRun plus status bit 5 clear and word 16 bit 3 set.
     */
    public boolean isCompositeActive() {
        return isReadyToRun() && !hasStatus1Bit5() && (this.paramValues[16] & 0x00000008) != 0;
    }


    /**
     * Needs no tablet connection and ignores word 16; instead it adds word 12 bit 5 and
     * paramFlags[0] bit 13 to the bits that must be clear.
     */
    public boolean isIdleReady() {
        return (this.paramValues[12] & 0x00000008) == 0 && (this.paramValues[12] & 0x00000020) == 0 && (this.paramFlags[0] & 0x0002) == 0 && (this.paramFlags[0] & 0x0001) == 0 && (this.paramFlags[0] & 0x1000) == 0 && (this.paramFlags[0] & 0x2000) == 0 && !hasOutputValue35() && getStatusCount() == 0 && !hasStatus1Bit4();
    }


    /**
     * Same as isReadyToRun except that status bit 5 rather than bit 4 must be clear.
     */
    public boolean isReadyAlt() {
        return !hasFlag12Bit3() && isTabledConnected() && (this.paramFlags[0] & 0x0002) == 0 && (this.paramValues[16] & 0x01000001) == 0 && (this.paramFlags[0] & 0x0001) == 0 && (this.paramFlags[0] & 0x1000) == 0 && !hasOutputValue35() && getStatusCount() == 0 && !hasStatus1Bit5();
    }


    /**
     * The shortest check: tablet connected, word 35 zero, word 16 bit 0 clear and status count 0.
     */
    public boolean isReadyStrict() {
        return isTabledConnected() && !hasOutputValue35() && (this.paramValues[16] & 0x00000001) == 0 && getStatusCount() == 0;
    }

    /**
     * Like isReadyAlt but it ignores word 35 and paramFlags[0] bits 0 and 12, and also needs bit
     * 13 clear.
     */
    public boolean isReadyDryer() {
        return (this.paramValues[12] & 0x00000008) == 0 && isTabledConnected() && (this.paramFlags[0] & 0x0002) == 0 && (this.paramValues[16] & 0x01000001) == 0 && (this.paramFlags[0] & 0x2000) == 0 && getStatusCount() == 0 && !hasStatus1Bit5();
    }


    /**
     * Keeps the slot mask and sends it shifted right by one, dropping slot 0: slots 1 to 32 become
     * bits 0 to 31 of outputValues[7], slots 33 to 63 go to outputValues[8]. E.g. 0b110 gives [7]
     * = 3 and [8] = 0.
     */
    public void setStationFlags(long val) {
        this.stationFlags = val;
        long hi = (val >> 1);
        this.outputValues[7] = ((hi >> 0) & 0xFFFFFFFFL);
        this.outputValues[8] = ((hi >> 32) & 0xFFFFFFFFL);
    }



    /**
     * Same split as setStationFlags, into outputValues[5] and [6], without keeping the mask.
     */
    public void setPeelOffFlags(long val) {
        long hi = (val >> 1);
        this.outputValues[5] = ((hi >> 0) & 0xFFFFFFFFL);
        this.outputValues[6] = ((hi >> 32) & 0xFFFFFFFFL);
    }


    /**
     * Stamps the update time, caps the value at 999998 and stores it in outputValues[1].
     */
    public void setTimeValue(int val) {
        this.lastUpdateMillis = System.currentTimeMillis();
        if (val > 999998) {
            val = 999998;
        }
        // In speed mode 2 bit 0 is cleared, so 1235 is sent as 1234.
        if (getSpeedMode() == 0x02) val = val & 0xFFFFFFE;
        this.outputValues[1] = val;
    }

    /**
     * outputValues[2] packs four bytes: bits 0 to 7 delay low, 8 to 15 the parameter number, 16 to
     * 23 delay high and 24 to 31 the byte set by setDefaultDelay. Each setter clears its byte
     * before ORing in the new one and keeps only the low 8 bits of the argument, e.g. 0x1FF stores
     * 0xFF.
     */
    public void setDelayLow(short delay) {
        this.outputValues[2] &= ~0xFFL;
        this.outputValues[2] |= (delay & 0x000000FF);
    }

    public short getField34Byte() {
        return (short) (paramValues[34] >> 8 & 0xFF);
    }


    /**
     * Sets the top byte to 0xC7 and keeps the lower three; the long mask also clears any bits
     * above 31.
     */
    public void setDefaultDelay() {
        this.outputValues[2] &= 0x00FFFFFFl;
        this.outputValues[2] |= 0xC7000000l;
    }

    public void setDelayHigh(short delay) {
        // The int mask sign-extends to 0xFFFFFFFFFF00FFFF, so only bits 16 to 23 are cleared; a
        // delay of 10 puts 0x000A0000 there.
        this.outputValues[2] &= 0xFF00FFFF;
        this.outputValues[2] |= (((long)delay) << 16) & 0x00FF0000;
    }

    public short getDelayHigh() {
        return (short) (outputValues[2] >> 16 & 0xFF);
    }

    /**
     * The int mask sign-extends the same way, clearing only bits 8 to 15; paraNr 3 puts 0x0300
     * there.
     */
    public void setParaNrField(short paraNr) {
        this.outputValues[2] &= 0xFFFF00FF;
        this.outputValues[2] |= ((paraNr << 8) & 0x0000FF00);
    }

    public short getDelayLow() {
        return (short) (outputValues[2] & 0xff);
    }


    /**
     * outputValues[3] holds flag bits, among them bit 1 for the key to delete and bit 3 for a
     * missing tablet; setFlags and clearFlags change only the bits given.
     */
    public void setFlags(int flags) {
        this.outputValues[3] |= flags;
    }


    public void clearFlags(int flags) {
        this.outputValues[3] &= ~flags;
    }


    /**
     * The key goes to outputValues[4] and bit 1 of word 3 announces it; clearKeyToDelete undoes
     * both.
     */
    public void setKeyToDelete(long keyToDelete) {
        this.outputValues[4] = keyToDelete;
        this.outputValues[3] |= 0x00000002;
    }

    public void clearKeyToDelete() {
        this.outputValues[4] = 0;
        this.outputValues[3] &= ~0x00000002;
    }


    /**
     * The status accessors read statusValues[1]: bits 0 to 9 as single flags and the top byte as a
     * count.
     */
    public boolean hasStatus1Bit9() {
        return (statusValues[1] & 0x200) != 0;
    }

    /**
     * Top byte of statusValues[1], 0 to 255, e.g. 0x03000010 gives 3; the ready checks need it to
     * be 0.
     */
    public int getStatusCount() {
        return (statusValues[1] >> 24) & 0xFF;
    }


    public boolean hasStatus1Bit4() {
        return (statusValues[1] & 0x10) != 0;
    }

    public boolean hasStatus1Bit5() {
        return (statusValues[1] & 0x20) != 0;
    }


    public boolean hasStatus1Bit0() {
        return (statusValues[1] & 0x01) != 0;
    }


    public boolean hasStatus1Bit6() {
        return (statusValues[1] & 0x40) != 0;
    }


    public boolean hasStatus1Bit1() {
        return (statusValues[1] & 0x02) != 0;
    }


    public boolean hasStatus1Bit3() {
        return (statusValues[1] & 0x08) != 0;
    }

    public boolean hasStatus1Bit2() {
        return (statusValues[1] & 0x04) != 0;
    }

    public int getStatus2() {
        return statusValues[2];
    }

    public int getStatus3() {
        return statusValues[3];
    }

    public int getStatus4() {
        return statusValues[4];
    }

    public boolean hasStatus1Bit7() {
        return (statusValues[1] & 0x80) != 0;
    }


    public int getStatus6() {
        return statusValues[6];
    }

    public int getStatus7() {
        return statusValues[7];
    }


    /**
     * The machine's drive type: parameter 2 of station 0 (3 and 6 are the oval layouts, 5 the SP5000 drive).
     */
    public int getDriveType() {
        return (int) this.stations[0].parameters[2].getValue();
    }

    public boolean hasStationValue65() {
        return this.stations[0].parameters[65].getValue() != 0;
    }

    public long getStationValue65() {
        return this.stations[0].parameters[65].getValue();
    }

    /**
     * Reads the table picked by stationLimit, which is station 0 right after reset.
     */
    public boolean hasStationValue65Alt() {
        return this.stations[stationLimit].parameters[65].getValue() != 0;
    }


    public boolean hasStationValue66() {
        return this.stations[0].parameters[66].getValue() != 0;
    }


    /**
     * Number of slots the mask and text loops scan, from parameter 29 of station 0; those loops
     * stop at count - 1.
     */
    public int getStationCount() {
        return (int) this.stations[0].parameters[29].getValue();
    }

    /**
     * Without connectedFlag the delay comes from parameter 41 of the stationLimit table; with it,
     * from bits 16 to 23 of input word 34.
     */
    public int getDelayValue() {
        if (!connectedFlag) return (int) this.stations[stationLimit].parameters[41].getValue();
        return (int) (paramValues[34] >> 16 & 0xFF);
    }

    public int getStationValue12() {
        return (int) this.stations[stationLimit].parameters[12].getValue();
    }


    /**
     * These per-station getters return 0 unless 1 <= index < stationLimit, so with stationLimit 0
     * or 1 they all return 0. The short cast keeps only the low 16 bits, which read negative when
     * bit 15 is set.
     */
    public short getStationValue88(int index) {
        short ret = 0;
        if (index > 0 && index < stationLimit) {
            ret = (short) (this.stations[index].parameters[88].getValue() & 0x00000000FFFFFFFFl);
        }
        return ret;
    }

    /**
     * The High getters take bits 16 to 31: for 0x00030002 high is 3 and low is 2.
     */
    public short getStationValue89High(int index) {
        short ret = 0;
        if (index > 0 && index < stationLimit) {
            ret = (short) (this.stations[index].parameters[89].getValue() >> 16 & 0x00000000FFFFFFFFl);
        }
        return ret;
    }

    public short getStationValue89Low(int index) {
        short ret = 0;

        if (index > 0 && index < stationLimit) {
            ret = (short) (this.stations[index].parameters[89].getValue() & 0x00000000FFFFFFFFl);
        }
        return ret;
    }

    public short getStationValue85Low(int index) {
        short ret = 0;
        if (index > 0 && index < stationLimit) {

            ret = (short) (this.stations[index].parameters[85].getValue() & 0x00000000FFFFFFFFl);
        }
        return ret;
    }

    public short getStationValue86Low(int index) {
        short ret = 0;
        if (index > 0 && index < stationLimit) {
            ret = (short) (this.stations[index].parameters[86].getValue() & 0x00000000FFFFFFFFl);
        }
        return ret;
    }

    public short getStationValue87Low(int index) {
        short ret = 0;
        if (index > 0 && index < stationLimit) {

            ret = (short) (this.stations[index].parameters[87].getValue() & 0x00000000FFFFFFFFl);
        }
        return ret;
    }

    public short getStationValue85High(int index) {
        short ret = 0;
        if (index > 0 && index < stationLimit) {
            ret = (short) (this.stations[index].parameters[85].getValue() >> 16 & 0x00000000FFFFFFFFl);
        }
        return ret;
    }

    public short getStationValue86High(int index) {
        short ret = 0;
        if (index > 0 && index < stationLimit) {
            ret = (short) (this.stations[index].parameters[86].getValue() >> 16 & 0x00000000FFFFFFFFl);
        }
        return ret;
    }

    public short getStationValue87High(int index) {
        short ret = 0;
        if (index > 0 && index < stationLimit) {
            ret = (short) (this.stations[index].parameters[87].getValue() >> 16 & 0x00000000FFFFFFFFl);
        }
        return ret;
    }


    /**
     * Sum of the high and low halves of parameter 85 plus refIdx: with 0x00030002 and refIdx 10
     * this is 3 + 2 + 10 = 15. B and C do the same with parameters 86 and 87.
     */
    public int getStationMoveA(int mvIdx, short refIdx) {
        return getStationValue85High(mvIdx) + (getStationValue85Low(mvIdx) + refIdx);
    }

    public int getStationMoveB(int mvIdx, short refIdx) {
        return getStationValue86High(mvIdx) + (getStationValue86Low(mvIdx) + refIdx);
    }

    public int getStationMoveC(int mvIdx, short refIdx) {
        return getStationValue87High(mvIdx) + (getStationValue87Low(mvIdx) + refIdx);
    }


    public boolean hasStationValue91() {
        return this.stations[0].parameters[91].getValue() != 0;
    }


    /**
     * Bit i is set when station i, for i below stationLimit, has bit 0 of parameter 90 set; tables
     * from stationLimit on are not consulted.
     */
    public int getStationFlagsMask90() {
        int ret = 0;

        for (int i = 0; i < stationLimit; i++) {
            if ((this.stations[i].parameters[90].getValue() & 0x0000000000000001l) != 0) {
                ret |= (1 << i);
            }
        }
        return ret;
    }


    /**
     * No range check on index: numbers outside 0 to 31 throw ArrayIndexOutOfBoundsException.
     */
    public boolean hasStationBit90Bit2(int index) {

        return (this.stations[index].parameters[90].getValue() & 0x0000000000000004l) != 0;
    }


    /**
     * 32700 when parameter 91 of station 0 equals 2, otherwise 25000.
     */
    public int getMaxValue() {
        if (this.stations[0].parameters[91].getValue() == 2) {
            return 32700;
        }
        return 25000;
    }

    public int getConstantValue() {
        return 9500;
    }

    /**
     * Shows parameter 11 shared by all selected printer, foil and flock slots whose function is
     * on. Any disagreement returns an empty string, as does an empty mask; the text is rebuilt
     * only when the common value changed. Example: two selected slots holding 3 give "3", slots
     * holding 3 and 4 give "".
     */
    public synchronized String getRoundText() {
        roundValue = 100;
        selectedMask = getCmpPrinter() | getCmpFoil() | getCmpFlock();
        selectedMask = selectedMask & selectedStations;
        selectedMask = selectedMask & ~getCmpFunctionOff();
        // These scans keep their working state in fields, so synchronized keeps concurrent calls
        // from interleaving on them.
        for (loopIndex = 1; loopIndex < getStationCount(); loopIndex++) {
            if ((1L << loopIndex & selectedMask) != 0) {
                if (roundValue == 100) {
                    roundValue = (int) (stations[stationSlots[loopIndex].stationNr].parameters[11].getValue());
                } else if (roundValue != stations[stationSlots[loopIndex].stationNr].parameters[11].getValue()) {
                    return "";
                }
            }
        }
        if (lastRoundCount != roundValue) {
            cachedPrintRoundsText = "" + (roundValue);
        }
        lastRoundCount = roundValue;
        if (selectedMask != 0) {
            return cachedPrintRoundsText;
        } else {
            return "";
        }
    }

    /**
     * Station 0's parameter 62 as text; the string is rebuilt only when the value differs from the
     * last call, and the getters that follow use the same scheme.
     */
    public synchronized String getSpeedText() {

        int ret = (int) this.stations[0].parameters[62].getValue();

        if (ret != lastSpeed) {
            cachedSpeedText = "" + ret;
        }
        lastSpeed = ret;
        return cachedSpeedText;
    }


    public synchronized String getIncText() {
        int ret = (int) this.stations[0].parameters[63].getValue();

        if (ret != lastInc) {
            cachedIncText = "" + ret;
        }
        lastInc = ret;
        return cachedIncText;
    }


    public synchronized String getInc95Text() {
        int ret = (int) this.stations[0].parameters[95].getValue();

        if (ret != lastInc95) {
            cachedInc95Text = "" + ret;
        }
        lastInc95 = ret;
        return cachedInc95Text;
    }

    public synchronized String getInc61Text() {
        int ret = (int) this.stations[0].parameters[61].getValue();

        if (ret != lastInc61) {
            cachedInc61Text = "" + ret;
        }
        lastInc61 = ret;
        return cachedInc61Text;
    }

    public synchronized String getInc69Text() {
        int ret = (int) this.stations[0].parameters[69].getValue();
        if (ret != lastInc69) {
            cachedInc69Text = "" + ret;
        }
        lastInc69 = ret;
        return cachedInc69Text;
    }


    /**
     * As getRoundText with parameter 38, over printer and foil slots only.
     */
    public synchronized String getDryRoundText() {
        roundValueDry = 100;
        selectedMaskDry = getCmpPrinter() | getCmpFoil();
        selectedMaskDry = selectedMaskDry & selectedStations;
        selectedMaskDry = selectedMaskDry & ~getCmpFunctionOff();
        for (loopIndexDry = 1; loopIndexDry < getStationCount(); loopIndexDry++) {
            if ((1L << loopIndexDry & selectedMaskDry) != 0) {
                if (roundValueDry == 100) {
                    roundValueDry = (int) (stations[stationSlots[loopIndexDry].stationNr].parameters[38].getValue());
                } else if (roundValueDry != stations[stationSlots[loopIndexDry].stationNr].parameters[38].getValue()) {
                    return "";
                }
            }
        }
        if (lastRoundDry != roundValueDry) {
            cachedDryRoundText = "" + (roundValueDry);
        }
        lastRoundDry = roundValueDry;
        if (selectedMaskDry != 0) {
            return cachedDryRoundText;
        } else {
            return "";
        }
    }

    /**
     * Same scheme, reading parameter 7 and showing it doubled: 15 is shown as "30". Unlike the
     * other texts, it returns the cached text even when no slot matches. In that case roundValuePeel
     * stays 100, so "200" is returned.
     */
    public synchronized String getPeelRoundText() {
        roundValuePeel = 100;
        selectedMaskPeel = getCmpPrinter() | getCmpFoil() | getCmpFlock();
        selectedMaskPeel = selectedMaskPeel & selectedStations;
        selectedMaskPeel = selectedMaskPeel & ~getCmpFunctionOff();
        for (loopIndexPeel = 1; loopIndexPeel < getStationCount(); loopIndexPeel++) {
            if ((1L << loopIndexPeel & selectedMaskPeel) != 0) {
                if (roundValuePeel == 100) {
                    roundValuePeel = (int) (stations[stationSlots[loopIndexPeel].stationNr].parameters[7].getValue());
                } else if (roundValuePeel != stations[stationSlots[loopIndexPeel].stationNr].parameters[7].getValue()) {
                    return "";
                }
            }
        }
        if (lastRoundPeel != roundValuePeel) {
            cachedDoubleCountText = "" + (roundValuePeel * 2);
        }
        lastRoundPeel = roundValuePeel;

        if (selectedMaskPeel != 0) {
            return cachedDoubleCountText;
        } else {
            return cachedDoubleCountText;
        }
    }

    /**
     * Parameter 8 doubled, over printer, foil and flock slots; unlike the other round texts the
     * string is rebuilt on every call, e.g. 6 gives "12", and an empty mask gives "".
     */
    public synchronized String getPrintRoundText() {
        roundValuePrint = 100;
        selectedMaskPrint = getCmpPrinter() | getCmpFoil() | getCmpFlock();
        selectedMaskPrint = selectedMaskPrint & selectedStations;
        selectedMaskPrint = selectedMaskPrint & ~getCmpFunctionOff();

        for (loopIndexPrint = 1; loopIndexPrint < getStationCount(); loopIndexPrint++) {
            if ((1L << loopIndexPrint & selectedMaskPrint) != 0) {
                if (roundValuePrint == 100) {
                    roundValuePrint = (int) (stations[stationSlots[loopIndexPrint].stationNr].parameters[8].getValue());
                } else if (roundValuePrint != stations[stationSlots[loopIndexPrint].stationNr].parameters[8].getValue()) {
                    return "";
                }
            }
        }
        if (lastRoundPrint != roundValuePrint) {
            lastRoundPrint = roundValuePrint;
        }
        cachedDoubleCountTextAlt = "" + (roundValuePrint * 2);
        if (selectedMaskPrint != 0) {
            return cachedDoubleCountTextAlt;
        } else {
            return "";
        }
    }

    /**
     * Station 0's parameter 18 as text; parameters 25 and 83 follow in the next two getters.
     */
    public synchronized String getValue18Text() {

        if (lastValue18 != this.stations[0].parameters[18].getValue()) {
            cachedSwitchText = "" + this.stations[0].parameters[18].getValue();
        }
        lastValue18 = this.stations[0].parameters[18].getValue();
        return cachedSwitchText;
    }

    public synchronized String getValue25Text() {

        if (lastValue25 != this.stations[0].parameters[25].getValue()) {
            cachedPeelOffText = "" + this.stations[0].parameters[25].getValue();
        }
        lastValue25 = this.stations[0].parameters[25].getValue();
        return cachedPeelOffText;
    }

    public synchronized String getValue83Text() {

        if (lastValue83 != this.stations[0].parameters[83].getValue()) {
            cachedDigitalText = "" + this.stations[0].parameters[83].getValue();
        }
        lastValue83 = this.stations[0].parameters[83].getValue();
        return cachedDigitalText;
    }


    /**
     * statusValues[3] as text; the next two getters do the same for entries 4 and 6.
     */
    public synchronized String getTimeText() {

        if (lastTimeValue != getStatus3()) {
            cachedTimeText = "" + getStatus3();
        }
        lastTimeValue = getStatus3();
        return cachedTimeText;
    }


    public synchronized String getValueQ2Text() {
        if (lastValueQ2 != getStatus4()) {
            cachedValueQ2Text = "" + getStatus4();
        }
        lastValueQ2 = getStatus4();
        return cachedValueQ2Text;
    }

    public synchronized String getValueD1Text() {
        if (lastValueD1 != getStatus6()) {
            cachedEntryCountText = "" + getStatus6();
        }
        lastValueD1 = getStatus6();
        return cachedEntryCountText;
    }


    /**
     * Formats elapsedCounter seconds as hh:mm:ss while statusValues[3] is positive, e.g. 3725
     * gives 01:02:05; otherwise it returns zeros and forgets the last value, so the next positive
     * reading rebuilds the text.
     */
    public synchronized String getElapsedText() {
        if (getStatus3() > 0) {
            if ((lastElapsed != elapsedCounter)) {
                cachedElapsedTimeText = "" + String.format("%02d:%02d:%02d", elapsedCounter / 3600, elapsedCounter % 3600 / 60, (elapsedCounter % 3600) % 60);
            }
            lastElapsed = elapsedCounter;
            return cachedElapsedTimeText;
        } else {
            lastElapsed = -1;
            return "00:00:00";
        }

    }

    /**
     * Integer part of elapsedSeconds while both it and statusValues[3] are positive, e.g. 12.7
     * shows "12"; otherwise "0".
     */
    public synchronized String getAverageText() {

        if (getStatus3() > 0) {
            if (elapsedSeconds > 0) {
                if ((lastAverage != elapsedSeconds)) {
                    cachedAverageText = "" + (int) elapsedSeconds;
                }
                lastAverage = elapsedSeconds;
                return cachedAverageText;
            }
        }
        lastAverage = -1;
        return "0";
    }

    /**
     * Share of status 3 in status 3 plus status 6, in whole percent by integer division: 30 and 10
     * give "75%". A sum of 0 returns "0%" before any division.
     */
    public synchronized String getPercentText() {

        if (getStatus6() + getStatus3() > 0) {
            if (lastPercent != (getStatus3() * 100 / (getStatus3() + getStatus6()))) {
                cachedPercentText = ((getStatus3() * 100 / (getStatus3() + getStatus6())) + "%");
            }
            lastPercent = getStatus3() * 100 / (getStatus3() + getStatus6());
            return cachedPercentText;
        }
        lastPercent = -1;
        return "0%";
    }


    /**
     * Parameter 12 of the stationLimit table as text.
     */
    public synchronized String getVText() {
        if (lastV != getStationValue12()) {
            cachedPrintCountText = "" + getStationValue12();
        }
        lastV = getStationValue12();
        return cachedPrintCountText;
    }

    /**
     * Text major.sub:param, e.g. 2, 14 and 7 give "2.14:7"; it is rebuilt whenever any version
     * differs from the static cached fields shared by all instances.
     */
    public synchronized String getVersionString() {
        if ((cachedMainVersion != getSwMainVersion()) || (cachedSubVersion != getSwSubVersion()) || (cachedParamVersion != getParameterVersion())) {
            cachedVersionText = "" + getSwMainVersion() + "." + getSwSubVersion() + ":" + getParameterVersion();
        }

        return cachedVersionText;

    }

    /**
     * Dryer time of the selected dryer slots whose function is on: main slots read parameter 6,
     * additional slots parameter 14, and all must agree or "" is returned. The value is shown
     * divided by 10, so 125 becomes "12.5".
     */
    public synchronized String getDryTimeText() {
        dryTimeValue = 10000;
        dryerStationMask = (getCmpDryer() & selectedStations) & ~getCmpFunctionOff();
        for (dryLoopIndex = 1; dryLoopIndex < getStationCount(); dryLoopIndex++) {
            if ((1L << dryLoopIndex & dryerStationMask) != 0) {
                if (!stationSlots[dryLoopIndex].isHidden) {
                    if (dryTimeValue == 10000) {
                        dryTimeValue = (int) (stations[stationSlots[dryLoopIndex].stationNr].parameters[6].getValue());
                    } else if (dryTimeValue != stations[stationSlots[dryLoopIndex].stationNr].parameters[6].getValue()) {
                        return "";
                    }
                } else {
                    if (dryTimeValue == 10000) {
                        dryTimeValue = (int) (stations[stationSlots[dryLoopIndex].stationNr].parameters[14].getValue());
                    } else if (dryTimeValue != stations[stationSlots[dryLoopIndex].stationNr].parameters[14].getValue()) {
                        return "";
                    }
                }
            }
        }
        if (lastDryTime != dryTimeValue) {
            cachedDryTimeText = "" + (dryTimeValue / 10f);
        }
        lastDryTime = dryTimeValue;
        if (dryerStationMask != 0) {
            return cachedDryTimeText;
        } else {
            return "";
        }
    }


    /**
     * Peel-off time of selected printer and foil slots with peel-off enabled and function on, from
     * parameter 67 shown divided by 100, so 250 becomes "2.5". Hidden slots in the mask are
     * skipped, so a mask holding only hidden slots keeps 10000 and shows "100.0".
     */
    public synchronized String getPeelTimeText() {

        peelOffTimeValue = 10000;
        peelOffStationMask = getCmpPrinter() | getCmpFoil();
        peelOffStationMask = peelOffStationMask & selectedStations;
        peelOffStationMask = peelOffStationMask & ~getCmpFunctionOff();
        peelOffStationMask = peelOffStationMask & getCmpPeelOffEnabled();
        for (peelLoopIndex = 1; peelLoopIndex < getStationCount(); peelLoopIndex++) {
            if ((1L << peelLoopIndex & peelOffStationMask) != 0) {
                if (!stationSlots[peelLoopIndex].isHidden) {
                    if (peelOffTimeValue == 10000) {
                        peelOffTimeValue = (int) (stations[stationSlots[peelLoopIndex].stationNr].parameters[67].getValue());
                    } else if (peelOffTimeValue != stations[stationSlots[peelLoopIndex].stationNr].parameters[67].getValue()) {
                        return "";
                    }
                }
            }
        }
        if (lastPeelOffTime != peelOffTimeValue) {
            cachedPeelTimeText = "" + (peelOffTimeValue / 100f);
        }
        lastPeelOffTime = peelOffTimeValue;
        if (peelOffStationMask != 0) {
            return cachedPeelTimeText;
        } else {
            return "";
        }
    }

    /**
     * Numeric form of getDryTimeText: the common raw value, or -1 when the slots disagree or none
     * are selected. Its state lives in locals, so it is not synchronized.
     */
    public int getDryTimeValue() {
        long dry_time_value = 10000;
        long selected_dryer_stations = getCmpDryer() & selectedStations;
        selected_dryer_stations = selected_dryer_stations & ~getCmpFunctionOff();
        for (int i = 1; i < getStationCount(); i++) {
            if ((1l << i & selected_dryer_stations) != 0) {
                if (!stationSlots[i].isHidden) {
                    if (dry_time_value == 10000) {
                        dry_time_value = (int) stations[stationSlots[i].stationNr].parameters[6].getValue();
                    } else if (dry_time_value != stations[stationSlots[i].stationNr].parameters[6].getValue()) {
                        return -1;
                    }
                } else {
                    if (dry_time_value == 10000) {
                        dry_time_value = (int) stations[stationSlots[i].stationNr].parameters[14].getValue();
                    } else if (dry_time_value != stations[stationSlots[i].stationNr].parameters[14].getValue()) {
                        return -1;
                    }
                }
            }
        }
        if (selected_dryer_stations != 0) {
            return (int) dry_time_value;
        } else {
            return -1;
        }
    }

    /**
     * Numeric form of getPeelTimeText: the common parameter 67 of non-hidden slots, or -1 on
     * disagreement or an empty mask.
     */
    public int getPeelTimeValue() {
        long peel_off_time_value = 10000;
        long selected_peel_off_stations = getCmpPrinter() | getCmpFoil();
        selected_peel_off_stations = selected_peel_off_stations & selectedStations;
        selected_peel_off_stations = selected_peel_off_stations & ~getCmpFunctionOff();
        selected_peel_off_stations = selected_peel_off_stations & getCmpPeelOffEnabled();
        for (int i = 1; i < getStationCount(); i++) {
            if ((1L << i & selected_peel_off_stations) != 0) {
                if (!stationSlots[i].isHidden) {
                    if (peel_off_time_value == 10000) {
                        peel_off_time_value = (int) (stations[stationSlots[i].stationNr].parameters[67].getValue());
                    } else if (peel_off_time_value != stations[stationSlots[i].stationNr].parameters[67].getValue()) {
                        return -1;
                    }
                }
            }
        }
        if (selected_peel_off_stations != 0) {
            return (int) peel_off_time_value;
        } else {
            return -1;
        }

    }

    /**
     * True when the first paramLimit parameters of the station all have valueSet; station numbers
     * 31 and up return false, and paramLimit 0 returns true.
     */
    public boolean isStationAllFlagsSet(int stationNr) {
        if (stationNr >= 31) return false;
        for (int i = 0; i < paramLimit; i++) {
            if (!stations[stationNr].parameters[i].valueSet) {
                return false;
            }
        }
        return true;
    }


    /**
     * Same bounds as above; true when those parameters all hold 0.
     */
    public boolean isStationAllZero(int stationNr) {
        if (stationNr >= 31) return false;
        for (int i = 0; i < paramLimit; i++) {
            if (stations[stationNr].parameters[i].getValue() != 0) {
                return false;
            }
        }
        return true;
    }


    // builds a number from the last MAC bytes plus the code of the fill character
    public void setMacAddress(String mac, String key) {
        // 12 is the fill code when no key is given; a non-empty key replaces it by the code of its
        // first character.
        byte fill = 12;
        if (mac == null) return;
        if (mac.isEmpty()) return;
        if (key != null && !key.isEmpty()) fill = (byte) key.codePointAt(0);
        StringBuilder macHex;
        // Fields are split at colons and those from the fourth on are kept, so "aa:bb:cc:dd:ee:ff"
        // keeps "ddeeff"; a string with fewer than four fields keeps none and only the fill digits
        // remain.
        String[] macBytes = mac.split(":");
        macHex = new StringBuilder("");
        for (int i = 3; i < macBytes.length; i++) {
            macHex.append(macBytes[i]);
        }
        // The fill code is cut to 7 bits and appended as its decimal digits, and the whole string
        // is then read as hex: fill 12 gives "ddeeff12", a key starting with "A" gives "ddeeff65".
        fill &= 0x7F;
        macHex.append("" + (int) fill);

        // A field that is not hex makes BigInteger throw NumberFormatException, which this method
        // does not catch.
        BigInteger bi = new BigInteger(macHex.toString(), 16);

        long ret = bi.longValue();
        // Keeping the low 31 bits turns 0xDDEEFF12 into 0x5DEEFF12, so macNumber stays
        // non-negative.
        ret &= 0x000000007FFFFFFF;
        this.macNumber = ret;
    }

    /**
     * null leaves keyNumber as it is; an empty or non-numeric string sets it to 0, so "42" gives
     * 42 and "4x" gives 0.
     */
    public void setKeyFromString(String keyStr) {
        if (keyStr == null) return;
        long ret = 0;
        if (keyStr.isEmpty()) {
            this.keyNumber = ret;
            return;
        }
        try {
            ret = Long.parseLong(keyStr);
        } catch (NumberFormatException e) {
            // unparsable input keeps 0
        }
        this.keyNumber = ret;

    }

    public void setClientScreenshotsEnabled(boolean b) {
        clientScreenshotsEnabled = b;
    }

    public void setServerScreenshotsEnabled(boolean b) {
        serverScreenshotsEnabled = b;
    }

    /**
     * True when the web client or the web server wants screenshots.
     */
    public boolean isScreenshotsActive() {
        return serverScreenshotsEnabled || clientScreenshotsEnabled;
    }

}
