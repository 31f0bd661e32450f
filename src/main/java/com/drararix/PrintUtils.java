package com.drararix;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Prints result tables: page breaks, column headings and rows padded to each column's width.
 */
@SuppressWarnings({"rawtypes"})
public class PrintUtils {

    // A heading's lines: a COLUMN HEADING loses its quotes and is split at its HEADSEP.
    private static String[] headingLines(Column c) {
        String label = c.colLabel;
        if (c.isHeading && label.length() >= 2 && (label.startsWith("'") || label.startsWith("\""))
                && label.endsWith(label.substring(0, 1))) {
            label = label.substring(1, label.length() - 1);
        }
        if (c.headSep.length() > 0) {
            return label.split(Pattern.quote(c.headSep), -1);
        }
        return new String[] {label};
    }

    // Counts the heading lines with their underline. A column whose width was worked out from
    // its values is widened to its heading.
    public static int countHeaderRows(Vector cv, Settings s) {
        int rows = 1;
        for (Object o : cv) {
            Column c = (Column) o;
            String[] lines = headingLines(c);
            c.headRows = lines.length;
            rows = Math.max(rows, lines.length);
            for (String line : lines) {
                if (c.calculatedColumn && line.length() > c.colSize) {
                    c.colSize = Math.min(line.length(), s.lineSize);
                }
            }
        }
        return rows + 1;
    }

    // The NEWPAGE lines before a page; with PAGESIZE 0 there are no pages.
    public static void printPreHeader(Settings s) {
        for (int i = 0; s.pageSize > 0 && i < s.newPage; i++) {
            Util.println("", s);
        }
    }

    // Prints the headings and their underline, after countHeaderRows has sized the columns.
    // Returns the number of lines printed.
    public static int printColumnHeaders(Vector cv, Settings s) {
        String[][] lines = new String[cv.size()][];
        Column[] heads = new Column[cv.size()];
        Column[] underline = new Column[cv.size()];
        int rows = 1;
        for (int i = 0; i < cv.size(); i++) {
            Column c = (Column) cv.get(i);
            lines[i] = headingLines(c);
            rows = Math.max(rows, lines[i].length);
            underline[i] = new Column(Util.padRight("", '-', c.colSize), c.colSize, "TRUNCATED");
        }
        int printed = 0;
        for (int r = 0; r < rows; r++) {
            for (int i = 0; i < cv.size(); i++) {
                Column c = (Column) cv.get(i);
                heads[i] = new Column(r < lines[i].length ? lines[i][r] : "", c.colSize, "TRUNCATED");
                heads[i].colSigned = c.colSigned;
            }
            printed = printRow(heads, s, "", s.colSep, s.lineSize, printed);
            Util.println("", s);
        }
        printed = printRow(underline, s, "", s.colSep, s.lineSize, printed);
        Util.println("", s);
        return printed;
    }

    // DESCRIBE's rows: their widths are worked out from LINESIZE already.
    public static int printRow(Column[] columns, Settings s, String prefix) {
        return printRow(columns, s, prefix, " ", 0, 0);
    }

    // Prints one row, each value padded to its column's width (numbers to the right). A longer
    // value goes on over further lines, unless only blanks are left, or is cut when the column is
    // TRUNCATED; a line longer
    // than lineSize is broken. The caller ends the last line. Returns outRowCount plus the lines
    // printed.
    public static int printRow(Column[] columns, Settings s, String prefix, String colSep, int lineSize, int outRowCount) {
        List<List<String>> pieces = new ArrayList<>();
        int rows = 1;
        for (Column c : columns) {
            int size = Math.max(c.colSize, 1);
            List<String> parts = new ArrayList<>();
            for (String part : c.text.split("\n", -1)) {
                do {
                    parts.add(part.substring(0, Math.min(size, part.length())));
                    part = part.substring(Math.min(size, part.length()));
                } while (!part.isBlank() && !c.wrapper.equals("TRUNCATED"));
                if (c.wrapper.equals("TRUNCATED")) {
                    break;
                }
            }
            pieces.add(parts);
            rows = Math.max(rows, parts.size());
        }
        for (int r = 0; r < rows; r++) {
            StringBuilder sb = new StringBuilder(prefix);
            for (int i = 0; i < columns.length; i++) {
                if (i > 0) {
                    sb.append(colSep);
                }
                String part = r < pieces.get(i).size() ? pieces.get(i).get(r) : "";
                sb.append(columns[i].colSigned ? Util.padLeft(part, ' ', columns[i].colSize)
                                               : Util.padRight(part, ' ', columns[i].colSize));
            }
            String line = sb.toString();
            while (lineSize > 0 && line.length() > lineSize) {
                Util.println(line.substring(0, lineSize), s);
                outRowCount++;
                line = line.substring(lineSize);
            }
            if (r < rows - 1) {
                Util.println(line, s);
            } else {
                Util.print(line, s);
            }
            outRowCount++;
        }
        return outRowCount;
    }
}
