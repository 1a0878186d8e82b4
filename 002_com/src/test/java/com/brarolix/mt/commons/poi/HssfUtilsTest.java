/*
 * Writes a small workbook with HssfUtils, serialises it to bytes and reads it back with POI, so
 * the checks see what the xls format kept. A bold header row precedes a data row that mixes a
 * number with null string and null number cells.
 */
package com.brarolix.mt.commons.poi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Test;

public class HssfUtilsTest {

    @Test
    public void headerRowAndCellsReadBackFromTheWrittenWorkbook() throws Exception {
        final HSSFWorkbook wb = new HSSFWorkbook();
        final HSSFSheet sheet = wb.createSheet("report");
        final HSSFCellStyle header = HssfUtils.generateDefaultHeaderStyle(wb);
        // Each call adds a new style to the workbook instead of returning a shared one.
        assertNotSame(header, HssfUtils.generateDefaultHeaderStyle(wb));
        final HSSFRow head = sheet.createRow(0);
        // The padded text is trimmed when the cell is written, as the read-back Name shows.
        HssfUtils.createCell("  Name ", head, 0, header);
        HssfUtils.createCell("Amount", head, 1, header);
        final HSSFRow row = sheet.createRow(1);
        // Null strings and null numbers both become empty string cells; a null style leaves the
        // default, non-bold font.
        HssfUtils.createCell((String) null, row, 0, null);
        HssfUtils.createCell(12.5, row, 1, null);
        HssfUtils.createCell((Number) null, row, 2, null);

        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        wb.write(bytes);
        final HSSFSheet back = new HSSFWorkbook(new ByteArrayInputStream(bytes.toByteArray())).getSheet("report");
        final HSSFWorkbook backWb = back.getWorkbook();

        final HSSFCell name = back.getRow(0).getCell(0);
        assertEquals("Name", name.getStringCellValue());
        assertEquals(HSSFFont.BOLDWEIGHT_BOLD, name.getCellStyle().getFont(backWb).getBoldweight());
        assertEquals("Amount", back.getRow(0).getCell(1).getStringCellValue());
        final HSSFCell empty = back.getRow(1).getCell(0);
        assertEquals(HSSFCell.CELL_TYPE_STRING, empty.getCellType());
        assertEquals("", empty.getStringCellValue());
        assertEquals(HSSFFont.BOLDWEIGHT_NORMAL, empty.getCellStyle().getFont(backWb).getBoldweight());
        // Delta 0 demands exactly 12.5, which a double holds without rounding.
        assertEquals(12.5, back.getRow(1).getCell(1).getNumericCellValue(), 0);
        assertEquals("", back.getRow(1).getCell(2).getStringCellValue());
    }
}
