package com.drararix;

import java.sql.Types;

/**
 * A column: either a COLUMN definition made by the user, or a column of the result being printed
 * (its metadata, its width and the text of the current row).
 */
public class Column {

    String colName                  = "";
    String colLabel                 = "";
    String onOff                    = "";
    boolean isHeading               = false;
    String headSep                  = "";
    int headRows                    = 1;
    String wrapper                  = "";
    String formatString             = "";
    int colSize                     = 0;
    boolean calculatedColumn        = false;
    String newValueVariable         = "";
    String newValueVariableValue    = "";
    int colType                     = Types.VARCHAR;
    String colTypeName              = "";
    int colNullable                 = 0;
    boolean colSigned               = false;
    int colPrecision                = 0;
    int colScale                    = 0;
    String text                     = "";

    public Column() {
    }

    public Column(String text, int colSize, String wrapper) {
        this.text = text;
        this.colSize = colSize;
        this.wrapper = wrapper;
    }

    // The width of a result column: its label or first value, whichever is longer, at least the
    // declared width where that fits in a line, and no more than a line.
    public void adjustColSize(Settings s, int columnKount, int valueLength) {
        int size = Math.max(colLabel.length(), valueLength);
        if (colSize > size && colSize <= s.lineSize) {
            size = colSize;
        }
        colSize = Math.min(size, s.lineSize);
        calculatedColumn = true;
    }

    // One COLUMN definition as COLUMN lists it.
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("COLUMN " + colName + " " + onOff);
        if (isHeading) {
            sb.append("\nHEADING " + colLabel);
            if (headSep.length() > 0) {
                sb.append(" headsep '" + headSep + "'");
            }
        }
        if (formatString.length() > 0) {
            sb.append("\nFORMAT " + formatString);
        }
        if (newValueVariable.length() > 0) {
            sb.append("\nNEW_VALUE " + newValueVariable);
        }
        sb.append("\n" + wrapper);
        return sb.toString();
    }
}
