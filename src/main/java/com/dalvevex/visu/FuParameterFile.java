package com.dalvevex.visu;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import app.screen.ParameterRecord;

/**
 * Reads a parameter file, a default one (res/raw/mhm_parameter_*) or a custom one, into the SDO
 * requests that SendFuParametersDialog sends.
 *
 * Format: plain text, one request a line, the five fields of a ParameterRecord separated by ';':
 * <pre>
 * # command;index;sub-index;value;length
 * 0x22;0x231C;0x20;25;4
 * </pre>
 * command (firstShort, 0..0xFF: 0x22 write, 0x40 read), object index (intValue, 0..0xFFFF),
 * sub-index (secondShort, 0..0xFF), value (longValue, 32 bit, -0x80000000..0xFFFFFFFF, raw drive
 * units) and data length in bytes (thirdShort, 0..4). Numbers are decimal or 0x-hex; spaces around
 * a field are ignored. Blank lines and lines starting with '#' are skipped. Any other line, or a
 * file without a record, is an error: the whole file is refused, so that no part of a broken file
 * reaches the drive.
 */
public class FuParameterFile {

    /**
     * @param path a resource name as FileListDialog gives it for the defaults
     *             ("com.dalvevex.visu:raw/mhm_parameter_spe_08") or the absolute path of a custom file
     */
    public static ParameterRecord[] read(Context context, String path) throws IOException {
        InputStream in;
        if (new File(path).isAbsolute()) {
            in = new FileInputStream(path);
        } else {
            int id = context.getResources().getIdentifier(path, null, null);
            if (id == 0) throw new IOException("no resource " + path);
            in = context.getResources().openRawResource(id);
        }
        try {
            return parse(new BufferedReader(new InputStreamReader(in, "UTF-8")));
        } finally {
            in.close();
        }
    }

    public static ParameterRecord[] parse(BufferedReader reader) throws IOException {
        List<ParameterRecord> records = new ArrayList<ParameterRecord>();
        String line;
        int lineNr = 0;
        while ((line = reader.readLine()) != null) {
            lineNr++;
            line = line.trim();
            if (line.length() == 0 || line.startsWith("#")) continue;
            String[] fields = line.split(";", -1);
            if (fields.length != 5) throw new IOException("line " + lineNr + ": 5 fields expected: " + line);
            ParameterRecord record = new ParameterRecord();
            record.firstShort = (short) field(fields[0], 0, 0xFF, lineNr);
            record.intValue = (int) field(fields[1], 0, 0xFFFF, lineNr);
            record.secondShort = (short) field(fields[2], 0, 0xFF, lineNr);
            record.longValue = field(fields[3], -0x80000000L, 0xFFFFFFFFL, lineNr);
            record.thirdShort = (short) field(fields[4], 0, 4, lineNr);
            records.add(record);
        }
        if (records.isEmpty()) throw new IOException("no records");
        return records.toArray(new ParameterRecord[records.size()]);
    }

    private static long field(String text, long min, long max, int lineNr) throws IOException {
        long value;
        try {
            value = Long.decode(text.trim());
        } catch (NumberFormatException e) {
            throw new IOException("line " + lineNr + ": not a number: " + text.trim());
        }
        if (value < min || value > max) throw new IOException("line " + lineNr + ": out of range: " + text.trim());
        return value;
    }
}
