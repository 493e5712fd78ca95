/*
 * Builds a one-time snapshot of the machine's current error for display, reading everything from
 * DeviceSettings.machineState in the constructor. When the output-value-26 flag is set, the high
 * part of output value 26 is treated as an error number. Numbers below 32 select one bit of a
 * first table, which is checked against paramValues[14]. Higher numbers select one bit of a second
 * table, which is checked against paramValues[26]. The matching case fills localized code and text
 * from resources and may set faulted, readjust or the station list, which the getters then return.
 * Machine state is not read again after construction, so a fresh instance is needed to see a new
 * error.
 */
package app.screen;

import android.content.Context;

import com.dalvevex.visu.DeviceSettings;
import com.dalvevex.visu.R;

/**
 * Fields are public and, apart from active, writable, so callers can read them directly or through
 * the getters.
 */
public class ErrorStatus {

    /**
     * Copy of the output-value-26 flag taken at construction; when false only code is assigned,
     * and every other field keeps its default.
     */
    public final boolean active;
    /**
     * Stays empty when the error number selects a bit that no case handles, since both default
     * branches reset it to an empty string.
     */
    public String code = "";
    public String text = "";
    /**
     * Null unless the quick-stop case finds at least one station bit set in the local-safety
     * value.
     */
    public String stations = null;
    /**
     * Set only by the readjust case (bit 0x10 of the first table), so it is false for every other
     * error.
     */
    public boolean readjust = false;
    /**
     * First set from the mask test, then overwritten by most cases with a fixed value. Cases that
     * never assign it keep the mask result: quick stop, low pressure, readjust and IDS motor
     * update.
     */
    public boolean faulted = false;

    /**
     * The context is used only to resolve string resources.
     */
    public ErrorStatus(Context context){

        active = DeviceSettings.machineState.isOutputValue26Set();

        if (active) {

            // Both masks start at bit 0, and only the one for the chosen table is shifted.
            int bitmaskHigh = 0x00000001;
            int bitmaskLow = 0x00000001;
            int errorNumber = DeviceSettings.machineState.getOutputValue26High();

            // Example: error number 1 gives bitmaskHigh 0x2 (quick stop), while 33 becomes 1 in
            // the second table and gives bitmaskLow 0x2 (lift bottom sensor).
            if (errorNumber < 32) {
                // Java uses only the low five bits of an int shift count, so error number 31 gives
                // 0x80000000 and any negative number wraps into 0–31. A resulting bit that has no
                // case falls to the default branch.
                bitmaskHigh = bitmaskHigh << (errorNumber);
                // paramValues[14] acts as a per-bit mask here, and the index-timeout case also
                // reads its top byte as a reason.
                long code_mask = DeviceSettings.machineState.paramValues[14] & 0xFFFFFFFF;
                // A clear bit in the mask marks the error as faulted; a set bit leaves faulted
                // false unless the case below sets it.
                if((bitmaskHigh & code_mask)==0) {
                    faulted = true;
                }

                // Each case label is a single power of two, so exactly one branch matches the
                // shifted bit.
                switch (bitmaskHigh) {
                    case 0x00000002: {
                        code = context.getString(R.string.ERROR_CODE_QUICK_STOP);
                        text = context.getString(R.string.Text_EmergencySwitch);

                        int numStations = DeviceSettings.machineState.getStationCount();
                        // Keeps the low numStations bits; for example, 4 stations give 0b1111, so
                        // safety bits of absent stations are ignored.
                        long mask = (1L << numStations) - 1;
                        // The station list is built only when at least one present station reports
                        // local safety.
                        if ((DeviceSettings.machineState.getCmpLocalSafety() & mask) != 0) {
                            int c = 0;
                            StringBuilder str = new StringBuilder(100);
                            final String delimiter = " ";
                            str.append(context.getString(R.string.Text_Check_Station));
                            // list at most five stations
                            for (int i = 0; i < DeviceSettings.machineState.getStationCount() && c < 5; i++) {
                                // Stations are numbered from zero, matching bit i of the
                                // local-safety value, and the limit of five stations is counted in
                                // c, not i.
                                if ((DeviceSettings.machineState.getCmpLocalSafety() & (0x0000001 << i)) != 0) {
                                    // The first station is appended after a space. Later ones go
                                    // through the const_comma format resource with the index as
                                    // its argument. For bits 0, 2 and 3 the text is the
                                    // check-station prefix, then " 0", then const_comma formatted
                                    // with 2 and with 3.
                                    if (c == 0) {
                                        str.append(delimiter + i);
                                    } else {
                                        str.append(context.getString(R.string.const_comma, i));
                                    }
                                    c++;
                                }
                            }
                            // If no bit below the station count is set within the loop, this line
                            // is not reached and stations stays null.
                            stations = str.toString();
                        }
                    }
                    break;

                    case 0x00000004: {
                        code = context.getString(R.string.ERROR_CODE_LOW_PRESSURE);
                        text = context.getString(R.string.Text_LowPressure);
                    }
                    break;

                    case 0x00000008: {
                        code = context.getString(R.string.ERROR_CODE_FU_ALERT);
                        text = context.getString(R.string.Text_FuAlert);
                        faulted = true;
                    }
                    break;

                    case 0x00000010: {
                        readjust = true;
                        String readjustString;
                        // Shows the raw paramValues[19] zero-padded to ten decimal digits; for
                        // example, 291 becomes "0000000291".
                        readjustString = String.format("READJUST: %010d", DeviceSettings.machineState.paramValues[19]);

                        // Only the low four bits count, giving a reason from 0 to 15. For example,
                        // 0x123 gives reason 3, code ERROR_CODE_READJUST followed by "03", and
                        // Text_TimeGameOver_3.
                        short reason = (short) (DeviceSettings.machineState.paramValues[19] & 0x0F);
                        code = context.getString(R.string.ERROR_CODE_READJUST) + String.format("%02d", reason);
                        switch (reason) {
                            case 0x00:
                                // Every reason text has the same three lines: the reason-specific
                                // message, the raw readjust value, and the service request.
                                text = context.getString(R.string.Text_TimeGameOver_0) + "\n" + readjustString + "\n" + context.getString(R.string.Text_PleaseCallMHMService);
                                break;
                            case 0x01:
                                text = context.getString(R.string.Text_TimeGameOver_1) + "\n" + readjustString + "\n" + context.getString(R.string.Text_PleaseCallMHMService);
                                break;
                            case 0x02:
                                text = context.getString(R.string.Text_TimeGameOver_2) + "\n" + readjustString + "\n" + context.getString(R.string.Text_PleaseCallMHMService);
                                break;
                            case 0x03:
                                text = context.getString(R.string.Text_TimeGameOver_3) + "\n" + readjustString + "\n" + context.getString(R.string.Text_PleaseCallMHMService);
                                break;
                            case 0x04:
                                text = context.getString(R.string.Text_TimeGameOver_4) + "\n" + readjustString + "\n" + context.getString(R.string.Text_PleaseCallMHMService);
                                break;
                            case 0x05:
                                text = context.getString(R.string.Text_TimeGameOver_5) + "\n" + readjustString + "\n" + context.getString(R.string.Text_PleaseCallMHMService);
                                break;
                            case 0x06:
                                text = context.getString(R.string.Text_TimeGameOver_6) + "\n" + readjustString + "\n" + context.getString(R.string.Text_PleaseCallMHMService);
                                break;
                            case 0x07:
                                text = context.getString(R.string.Text_TimeGameOver_7) + "\n" + readjustString + "\n" + context.getString(R.string.Text_PleaseCallMHMService);
                                break;
                            case 0x08:
                                text = context.getString(R.string.Text_TimeGameOver_8) + "\n" + readjustString + "\n" + context.getString(R.string.Text_PleaseCallMHMService);
                                break;
                            case 0x09:
                                text = context.getString(R.string.Text_TimeGameOver_9) + "\n" + readjustString + "\n" + context.getString(R.string.Text_PleaseCallMHMService);
                                break;
                            case 0x0A:
                                text = context.getString(R.string.Text_TimeGameOver_10) + "\n" + readjustString + "\n" + context.getString(R.string.Text_PleaseCallMHMService);
                                break;
                            case 0x0B:
                                text = context.getString(R.string.Text_TimeGameOver_11) + "\n" + readjustString + "\n" + context.getString(R.string.Text_PleaseCallMHMService);
                                break;
                            case 0x0C:
                                text = context.getString(R.string.Text_TimeGameOver_12) + "\n" + readjustString + "\n" + context.getString(R.string.Text_PleaseCallMHMService);
                                break;
                            case 0x0D:
                                text = context.getString(R.string.Text_TimeGameOver_13) + "\n" + readjustString + "\n" + context.getString(R.string.Text_PleaseCallMHMService);
                                break;
                            case 0x0E:
                                text = context.getString(R.string.Text_TimeGameOver_14) + "\n" + readjustString + "\n" + context.getString(R.string.Text_PleaseCallMHMService);
                                break;
                            case 0x0F:
                                text = context.getString(R.string.Text_TimeGameOver_15) + "\n" + readjustString + "\n" + context.getString(R.string.Text_PleaseCallMHMService);
                                break;
                            default:
                                break;
                        }
                    }
                    break;

                    case 0x00000020: {
                        long value = DeviceSettings.machineState.paramValues[14];
                        // The reason is bits 24–31 of paramValues[14]; for example, 0x05000000
                        // gives reason 5, code suffix "05" and the drive-pin detail.
                        int reason = (int) ((value >> 24) & 0xFF);
                        // %02d pads reasons below 10 to two digits, and values from 100 to 255
                        // print three.
                        code = context.getString(R.string.ERROR_CODE_INDEX_TIMEOUT) + String.format("%02d", reason);
                        // Reasons 1 and 7 both add the fix-pin detail. Reason 13 replaces the
                        // index-timeout headline with the critical-error text. Reason 0 or
                        // anything above 13 shows only the headline.
                        switch (reason) {
                            case 0x01:
                                text = context.getString(R.string.Text_IndexTimeout) + "\n" + context.getString(R.string.Text_FixPin);
                                break;
                            case 0x00000002:
                                text = context.getString(R.string.Text_IndexTimeout) + "\n" + context.getString(R.string.Text_PositionFail);
                                break;
                            case 0x00000003:
                                text = context.getString(R.string.Text_IndexTimeout) + "\n" + context.getString(R.string.Text_InverterReadySignal);
                                break;
                            case 0x00000004:
                                text = context.getString(R.string.Text_IndexTimeout) + "\n" + context.getString(R.string.Text_PalletUnlocked);
                                break;
                            case 0x00000005:
                                text = context.getString(R.string.Text_IndexTimeout) + "\n" + context.getString(R.string.Text_DrivePin);
                                break;
                            case 0x00000006:
                                text = context.getString(R.string.Text_IndexTimeout) + "\n" + context.getString(R.string.Text_PositionSensor);
                                break;
                            case 0x00000007:
                                text = context.getString(R.string.Text_IndexTimeout) + "\n" + context.getString(R.string.Text_FixPin);
                                break;
                            case 0x00000008:
                                text = context.getString(R.string.Text_IndexTimeout) + "\n" + context.getString(R.string.ERROR_TEXT_LIFT_BOTTOM_SENSOR);
                                break;
                            case 0x00000009:
                                text = context.getString(R.string.Text_IndexTimeout) + "\n" + context.getString(R.string.ERROR_TEXT_LIFT_TOP_SENSOR);
                                break;
                            case 0x0000000A:
                                text = context.getString(R.string.Text_IndexTimeout) + "\n" + context.getString(R.string.ERROR_TEXT_VAKUUM_SENSOR);
                                break;
                            case 0x0000000B:
                                text = context.getString(R.string.Text_IndexTimeout) + "\n" + context.getString(R.string.ERROR_TEXT_DRIVE_SLIP);
                                break;
                            case 0x0000000C:
                                text = context.getString(R.string.Text_IndexTimeout) + "\n" + context.getString(R.string.ERROR_TEXT_INVALID_DRIVE_CONTROLLER_COMMAND);
                                break;
                            case 0x0000000D:
                                // A blank line separates the sensor failure from the service
                                // contact text.
                                text = context.getString(R.string.ERROR_TEXT_CRITICAL_ERROR) + "\n" + context.getString(R.string.ERROR_TEXT_Position_Sensor_failed) + "\n\n" + context.getString(R.string.ERROR_TEXT_contact_MHM_service);
                                break;
                            default:
                                text = context.getString(R.string.Text_IndexTimeout);
                                break;
                        }
                        // Appended after whichever reason text was chosen, in uppercase hex padded
                        // to four digits; for example, a warning of 26 appends "001A".
                        if(DeviceSettings.machineState.getDriveControllerWarning() != 0){
                            text += "\n" + context.getString(R.string.DRIVE_CONTROLLER_WARNING) + ": " + String.format("%04X",DeviceSettings.machineState.getDriveControllerWarning());
                        }
                        // An index timeout is always faulted, whatever the mask bit said.
                        faulted = true;
                    }
                    break;

                    case 0x00000040: {
                        code = context.getString(R.string.ERROR_CODE_CAN_MISSING_STATION);
                        text = context.getString(R.string.Text_CAN_Bus_Missing_Station);
                        faulted = true;
                    }
                    break;

                    case 0x00000080: {
                        code = context.getString(R.string.ERROR_CODE_CAN_MISSING_TERMINAL);
                        text = context.getString(R.string.Text_CAN_Bus_Missing_Terminal);
                        faulted = true;
                    }
                    break;

                    case 0x00000100: {
                        code = context.getString(R.string.ERROR_CODE_CAN_STATION_BEHIND_TERMINAL);
                        text = context.getString(R.string.Text_CAN_Bus_Station_behind_Terminal);
                        faulted = true;
                    }
                    break;

                    case 0x00000200: {
                        code = context.getString(R.string.ERROR_CODE_INVERTER_COMMUNICATION_ERROR);
                        text = context.getString(R.string.Text_Inverter_Communication_error);
                        faulted = true;
                    }
                    break;

                    case 0x00000400: {
                        code = context.getString(R.string.ERROR_CODE_IDS_MOTOR_ERROR);
                        text = context.getString(R.string.ids_motor_error);
                        faulted = true;
                    }
                    break;

                    case 0x00000800: {
                        code = context.getString(R.string.ERROR_CODE_AUTOMATIC_SKIP_FRONT_SIDE);
                        text = context.getString(R.string.Automatic_Skip_Sensor_malfunction_master_job);
                        faulted = true;
                    }
                    break;

                    case 0x00001000: {
                        code = context.getString(R.string.ERROR_CODE_AUTOMATIC_SKIP_REAR_SIDE);
                        text = context.getString(R.string.Automatic_Skip_Sensor_malfunction_slave_job);
                        faulted = true;
                    }
                    break;

                    case 0x00002000: {
                        code = context.getString(R.string.ERROR_CODE_CAN_SLAVE_TERMINAL_MISSING);
                        text = context.getString(R.string.CAN_Bus_Missing_Slave_Terminal);
                        faulted = true;
                    }
                    break;

                    case 0x00004000: {
                        code = context.getString(R.string.ERROR_CODE_RAIL_VOLTAGE_LOW);
                        text = context.getString(R.string.rail_voltage_low);
                        faulted = true;
                    }
                    break;

                    case 0x00008000: {
                        code = context.getString(R.string.ERROR_CODE_RAIL_VOLTAGE_HIGH);
                        text = context.getString(R.string.rail_voltage_high);
                        faulted = true;
                    }
                    break;

                    case 0x00010000: {
                        code = context.getString(R.string.ERROR_CODE_OVAL_REFERENCE_ERROR);
                        text = context.getString(R.string.ERROR_TEXT_OVAL_REFERENCE_ERROR);
                        faulted = true;
                    }
                    break;

                    case 0x00020000: {
                        code = context.getString(R.string.ERROR_CODE_LARGE_SOFTWARE_PACKAGE_NEEDED);
                        text = context.getString(R.string.ERROR_TEXT_LARGE_SOFTWARE_PACKAGE_NEEDED);
                        // This case and the next two force faulted to false even when the mask bit
                        // is clear.
                        faulted = false;
                    }
                    break;

                    case 0x00040000: {
                        code = context.getString(R.string.ERROR_CODE_LARGE_CAPACITY_PCB_NEEDED);
                        text = context.getString(R.string.ERROR_TEXT_LARGE_CAPACITY_PCB_NEEDED);
                        faulted = false;
                    }
                    break;

                    case 0x00080000: {
                        code = context.getString(R.string.ERROR_CODE_INCOMPATIBLE_HARDWARE);
                        text = context.getString(R.string.ERROR_TEXT_INCOMPATIBLE_HARDWARE);
                        faulted = false;
                    }
                    break;

                    case 0x00100000: {
                        code = context.getString(R.string.ERROR_CODE_IDS_MOTOR_UPDATE_RUNNING);
                        // faulted is not assigned here, so it keeps the result of the mask test.
                        text = context.getString(R.string.ERROR_TEXT_IDS_MOTOR_UPDATE_RUNNING);
                    }
                    break;

                    case 0x00200000: {
                        code = context.getString(R.string.ERROR_CODE_NOT_EQUAL_SOFTWRAE_DETECTED);
                        text = context.getString(R.string.ERROR_TEXT_NOT_EQUAL_SOFTWRAE_DETECTED);
                        faulted = true;
                    }
                    break;

                    case 0x00400000: {
                        code = context.getString(R.string.ERROR_CODE_RAIL_STANDBY_CURRENT_HIGH);
                        text = context.getString(R.string.idle_rail_current_high);
                        faulted = false;
                    }
                    break;

                    case 0x00800000: {
                        code = context.getString(R.string.ERROR_CODE_RAIL_CURRENT_SENSOR_ERROR);
                        text = context.getString(R.string.rail_current_sensor);
                        faulted = false;
                    }
                    break;

                    // Reached for bits of the first table with no case, that is 0x01 and bits
                    // 24–31, including the 0x80000000 that shifts of 31 produce.
                    default: {
                        code = "";
                        // An empty code paired with a generic reason text marks an error number
                        // this table does not know.
                        text = context.getString(R.string.Text_ReasonUnknown);
                        // Clearing faulted means an unknown error is never reported as faulted,
                        // even when its mask bit is clear.
                        faulted = false;
                    }
                    break;
                }
            }else{
                // Moves error numbers 32 and up onto bit 0 of the second table; for example, 32
                // gives 0x1 and 43 gives 0x800. The shift count again wraps at 32, so 64 selects
                // bit 0 as well.
                errorNumber -= 0x20;
                bitmaskLow = bitmaskLow << (errorNumber);
                // The second table uses paramValues[26] as its mask, following the same rule: a
                // clear bit marks the error as faulted.
                if((bitmaskLow & DeviceSettings.machineState.paramValues[26])==0) {
                    faulted = true;
                }

                // Only bits 0x1 to 0x800 have cases; higher bits reach the default branch.
                switch (bitmaskLow){
                    case 0x00000001:{
                        code = context.getString(R.string.ERROR_CODE_POSITION_SENSORS);
                        text = context.getString(R.string.Text_PositionSensor);
                        faulted = true;
                    }
                    break;

                    case 0x00000002:{
                        code = context.getString(R.string.ERROR_CODE_LIFT_BOTTOM_SENSOR);
                        text = context.getString(R.string.ERROR_TEXT_LIFT_BOTTOM_SENSOR);
                        faulted = true;
                    }
                    break;

                    case 0x00000004:{
                        code = context.getString(R.string.ERROR_CODE_LIFT_TOP_SENSOR);
                        text = context.getString(R.string.ERROR_TEXT_LIFT_TOP_SENSOR);
                        faulted = true;
                    }
                    break;

                    case 0x00000008:{
                        code = context.getString(R.string.ERROR_CODE_STARTING_LOCKOUT);
                        text = context.getString(R.string.ERROR_TEXT_STARTING_LOCKOUT);
                        faulted = true;
                    }
                    break;

                    case 0x00000010:{
                        code = context.getString(R.string.ERROR_CODE_DRIVE_CONTR_NEED_RESET);
                        text = context.getString(R.string.ERROR_TEXT_DRIVE_CONTR_NEED_RESET);
                        // This case and the later drive, power-cycle and rail-sensor cases
                        // override the mask and report not faulted.
                        faulted = false;
                    }
                    break;

                    case 0x00000020:{
                        code = context.getString(R.string.ERROR_CODE_OFFCONT_VOLTAGE_OUT_OF_RANGE);
                        text = context.getString(R.string.ERROR_TEXT_OFFCONT_VOLTAGE_OUT_OF_RANGE);
                        faulted = true;
                    }
                    break;

                    case 0x00000040:{
                        code = context.getString(R.string.ERROR_CODE_OFFCONT_DRV_TIMEOUT);
                        text = context.getString(R.string.ERROR_TEXT_OFFCONT_DRV_TIMEOUT);
                        faulted = true;
                    }
                    break;

                    case 0x00000080:{
                        code = context.getString(R.string.ERROR_CODE_NO_ERROR);
                        text = "";
                        faulted = true;
                    }
                    break;

                    case 0x00000100:{
                        code = context.getString(R.string.ERROR_CODE_MACHINE_POWERCYCLE_NEEDED);
                        text = context.getString(R.string.ERROR_TEXT_MACHINE_POWERCYCLE_NEEDED);
                        faulted = false;
                    }
                    break;

                    case 0x00000200:{
                        code = context.getString(R.string.ERROR_CODE_DRIVE_MALFUNCTION);
                        text = context.getString(R.string.ERROR_TEXT_DRIVE_MALFUNCTION);
                        faulted = false;
                    }
                    break;

                    case 0x00000400: {
                        code = context.getString(R.string.ERROR_CODE_RAIL_CURRENT_SENSOR_OPEN);
                        text = context.getString(R.string.ERROR_TEXT_RAIL_CURRENT_SENSOR_OPEN);
                        faulted = false;
                    }
                    break;

                    case 0x00000800: {
                        code = context.getString(R.string.ERROR_CODE_RAIL_CURRENT_SENSOR_MEASSUREMENT);
                        text = context.getString(R.string.ERROR_TEXT_RAIL_CURRENT_SENSOR_MEASSUREMENT);
                        faulted = false;
                    }
                    break;

                    // An unhandled bit in the second table gets the same empty-code,
                    // unknown-reason and not-faulted result as in the first table.
                    default: {
                        code = "";
                        text = context.getString(R.string.Text_ReasonUnknown);
                        faulted = false;
                    }
                    break;
                }
            }

        } else {
            // With no active error, text stays empty, stations null, and faulted and readjust
            // false, so callers can rely on those defaults.
            code = context.getString(R.string.ERROR_CODE_NO_ERROR);
        }
    }

    public boolean isActive() {
        return active;
    }

    public boolean isFaulted() {
        return faulted;
    }

    public String getCode(){
        return code;
    }

    public String getText(){
        return text;
    }

    /**
     * May return null; callers should check before displaying it.
     */
    public String getStations() {
        return stations;
    }

    /**
     * True only for the readjust error, whose text carries the readjust value and reason.
     */
    public boolean isReadjust() {
        return readjust;
    }
}
