package com.brarolix.mt.commons.poi;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * Extra functionality for handling the POI xls file format, {@link HSSFWorkbook}
 *
 */
public class HssfUtils {

    /**
     * Generate a reasonable default header style
     * - Bold the label cell
     *
     * @return A CellStyle for generic header
     */
    public static HSSFCellStyle generateDefaultHeaderStyle(HSSFWorkbook wb) {
        // Each call adds a new font and style to the workbook, so create it once and share it
        // across header cells.
        HSSFFont font = wb.createFont();
        font.setBoldweight(HSSFFont.BOLDWEIGHT_BOLD);

        HSSFCellStyle headerStyle = wb.createCellStyle();
        headerStyle.setFont(font);

        return headerStyle;
    }

    /**
     * For a given row and column number, generate a cell.
     *
     * @param value The text to put in the cell, trimmed; null gives an empty cell
     * @param row The row in a HSSFSheet
     * @param cellNum The Column number for this cell
     * @param cellStyle The CellStyle for the cell, can set to null
     */
    public static void createCell(String value, HSSFRow row, int cellNum, HSSFCellStyle cellStyle) {
        // Null or whitespace-only text becomes an empty string. Surrounding whitespace is removed.
        value = StringUtils.trimToEmpty(value);
        HSSFCell c = row.createCell(cellNum);
        c.setCellValue(new HSSFRichTextString(value));
        // With a null style the cell keeps the workbook default.
        if (null != cellStyle) c.setCellStyle(cellStyle);
    }

    /**
     * For a given row and column number, generate a cell.
     *
     * @param value The number to put in the cell; null gives an empty cell
     * @param row The row in a HSSFSheet
     * @param cellNum The Column number for this cell
     * @param cellStyle The CellStyle for the cell, can set to null
     */
    public static void createCell(Number value, HSSFRow row, int cellNum, HSSFCellStyle cellStyle) {
        HSSFCell c = row.createCell(cellNum);

        // Null is written as an empty text cell, not as a numeric zero.
        if (null == value)
            c.setCellValue(new HSSFRichTextString(""));
        else
            c.setCellValue(value.doubleValue());
        if (null != cellStyle) c.setCellStyle(cellStyle);
    }

}
