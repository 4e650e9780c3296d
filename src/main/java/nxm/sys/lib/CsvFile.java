/*
 * Reads a whole comma-separated text file when it is opened, splitting it into trimmed column
 * names and rows of string cells, and then serves them as column definitions, per-row tables and
 * XML lines. open must run first: parse fills the names and rows, and every reader works from them
 * after that. The readers share one rule: a row shorter than the names gets empty cells at its
 * end, and cells past the last name are never reported. Before open, or for an empty file, there
 * are no columns and no rows.
 */
package nxm.sys.lib;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import nxm.sys.inc.ListFile;
import nxm.sys.inc.PlotFile;

/**
 * A CSV file: lines of cells separated by commas, the first line naming the columns. A cell in
 * double quotes may hold commas and line ends, and {@code ""} in it stands for one quote. Blank
 * lines are skipped. Every cell is text; a line with fewer cells than names has empty cells at
 * its end. The whole file is read when it is opened.
 */
public class CsvFile extends BaseFile implements ListFile, PlotFile {
  /**
   * Starts as an empty array, so column counts and row tables give no columns before open or for a
   * file with no lines, instead of failing on null.
   */
  private String[] names = new String[0];
  /**
   * Each entry is one parsed line after the names line, and it keeps its own length, which may be
   * shorter or longer than names.
   */
  private final List<String[]> rows = new ArrayList<>();

  /**
   * @param M the context
   * @param fn the file name
   */
  public CsvFile(Midas M, FileName fn) {
    super(M, fn);
  }

  /**
   * Opens the file and reads its column names and rows.
   * @param flags 1 to read
   * @return true if it is open
   */
  @Override
  public boolean open(int flags) {
    // After the base open, the whole file is read from offset 0 into one array and decoded as
    // UTF-8 before any parsing.
    super.open(flags);
    byte[] b = new byte[(int)length()];
    readAt(0, b, 0, b.length);
    List<String[]> lines = parse(new String(b, StandardCharsets.UTF_8));
    if (!lines.isEmpty()) {
      // The first line that is kept becomes the names, trimmed so that " b" and "b" give the same
      // key; data cells are not trimmed here.
      names = lines.remove(0);
      for (int i = 0; i < names.length; i++) names[i] = names[i].trim();
    }
    rows.addAll(lines);
    return isOpen;
  }

  /** Splits CSV text into lines of cells, leaving out blank lines. */
  private static List<String[]> parse(String text) {
    List<String[]> lines = new ArrayList<>();
    List<String> cells = new ArrayList<>();
    StringBuilder cell = new StringBuilder();
    boolean quoted = false;
    // The loop runs one step past the end with a made-up newline, so the last line ends even
    // without a final newline; the i < length test below keeps that made-up newline out of an open
    // quote, so an unclosed quote still ends the line.
    for (int i = 0; i <= text.length(); i++) {
      char c = (i < text.length()) ? text.charAt(i) : '\n';
      if (quoted && i < text.length()) {
        // Inside quotes every character is kept, commas, newlines and \r included. A doubled quote
        // adds one quote and skips the second (i is moved on), so "a""b" gives a"b; a single quote
        // ends quoting.
        if (c != '"') cell.append(c);
        else if (i + 1 < text.length() && text.charAt(i + 1) == '"') cell.append(text.charAt(++i));
        else quoted = false;
      }
      else if (c == '"') {
        // A quote outside quoting starts it anywhere in a cell, so x"y,z"w becomes the one cell
        // xy,zw.
        quoted = true;
      }
      else if (c == ',' || c == '\n') {
        cells.add(cell.toString());
        cell.setLength(0);
        if (c == '\n') {
          // A line made of one empty cell is dropped, which covers a blank line, a line of only
          // \r, and a line of just "". A line "," has two empty cells and is kept.
          if (cells.size() > 1 || !cells.get(0).isEmpty()) lines.add(cells.toArray(new String[0]));
          cells.clear();
        }
      }
      else if (c != '\r') {
        // Outside quotes \r is dropped, so CRLF line ends give the same cells as LF.
        cell.append(c);
      }
    }
    return lines;
  }

  /** @return the number of columns */
  @Override
  public int getRecordDefCount() {
    return names.length;
  }

  /**
   * @param index the column, from 0
   * @return the column's NAME and FORMAT: SD when its cells are numbers (or empty), else XA
   */
  @Override
  public Table getRecordDef(int index) {
    // Every row is checked, with no early exit; a missing cell counts as empty. Trimmed cells such
    // as " 2 ", "1e3" or "NaN" parse as numbers. If any other cell appears the column is XA, and
    // an empty file gives SD.
    Table t = new Table();
    t.put("NAME", names[index]);
    boolean number = true;
    for (String[] cells : rows) {
      String c = (index < cells.length) ? cells[index].trim() : "";
      try {
        if (!c.isEmpty()) Double.parseDouble(c);
      } catch (NumberFormatException e) {
        number = false;
      }
    }
    t.put("FORMAT", number ? "SD" : "XA");
    return t;
  }

  /** @return the number of rows, as {@link #getNumberOfRows()} */
  @Override
  public double getSize() {
    return rows.size();
  }

  /** @return the number of rows, the line of names left out */
  @Override
  public int getNumberOfRows() {
    return rows.size();
  }

  /**
   * @param row the row, from 0
   * @return its cells keyed by column name; every column has one, empty past the last row
   */
  @Override
  public Table getDataTable(double row) {
    // The row number is cut to an int, so 2.7 reads row 2; a row at or past the count gives empty
    // cells in every column.
    String[] cells = (row < rows.size()) ? rows.get((int)row) : new String[0];
    Table t = new Table();
    for (int i = 0; i < names.length; i++) t.put(names[i], (i < cells.length) ? cells[i] : "");
    return t;
  }

  /** @return the rows, as ROW1, ROW2 and on, each a Table of its cells keyed by column name */
  public Table toTable() {
    Table t = new Table();
    // Keys count from ROW1, while getDataTable counts rows from 0.
    for (int i = 0; i < rows.size(); i++) t.put("ROW" + (i + 1), getDataTable(i));
    return t;
  }

  /**
   * @param indent the number of blanks before each element
   * @return one line a row, {@code <ROW name="cell" ... />}, the column names as in the file but with
   *   each blank, quote, angle bracket, ampersand, equals sign or slash in them made an underscore
   */
  public String toXmlBrief(int indent) {
    StringBuilder sb = new StringBuilder();
    for (String[] cells : rows) {
      // Rows are separated by newlines with none after the last one, so an empty file gives "".
      if (sb.length() > 0) sb.append('\n');
      sb.append(" ".repeat(indent)).append("<ROW");
      for (int i = 0; i < names.length; i++) {
        String v = (i < cells.length) ? cells[i] : "";
        // & is replaced first so that the entities added afterwards are not escaped a second time.
        v = v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        // Names are not escaped but have the listed characters replaced, so the column "a b" gives
        // the attribute a_b.
        sb.append(' ').append(names[i].replaceAll("[\\s\"'<>&=/]", "_")).append("=\"").append(v).append('"');
      }
      sb.append(" />");
    }
    return sb.toString();
  }
}
