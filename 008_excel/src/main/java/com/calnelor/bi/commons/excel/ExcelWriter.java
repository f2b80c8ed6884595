/*
 * Streams rows into an .xlsx workbook and writes it to the file at targetPath through the stream
 * opened in the constructor. createSheet resets the row counter and becomes the target of
 * createRow, which moves currentRow. writeHeads and writeCell then fill currentRow's cells through
 * the shared createCell. Calls must follow this order: constructor, createSheet, createRow before
 * each row's cells, flush to write the workbook, then close. A numeric cell gets its value from a
 * string that writeCell may first format with the DecimalFormat set by setNumberFormat.
 */
package com.calnelor.bi.commons.excel;

import com.calnelor.bi.commons.jdk.io.utils.IOUtil;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.util.IOUtils;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;

/**
 * 写excel的工具
 **/

public class ExcelWriter implements Closeable {
    private SXSSFWorkbook workbook;
    private SXSSFSheet sheet;
    private SXSSFRow currentRow;
    /**
     * Index of the next row in the current sheet; createSheet resets it to 0, so every new sheet
     * starts at its first row.
     */
    AtomicInteger rowIndex = new AtomicInteger();
    private FileOutputStream outputStream;
    private String targetPath;
    private DecimalFormat dataFormat;

    /**
     * 设置格式
     */
    public void setNumberFormat(String pattern) {
        dataFormat = new DecimalFormat(pattern);
    }

    public ExcelWriter(Integer fetchSize, String targetPath) throws FileNotFoundException {
        this.targetPath = targetPath;
        // fetchSize is the number of rows SXSSF keeps in memory; older rows are flushed to
        // temporary files.
        workbook = new SXSSFWorkbook(fetchSize);
        outputStream = IOUtil.getOut(targetPath);
    }

    /**
     * 创建一个sheet
     */
    public void createSheet() {
        rowIndex.set(0);
        SXSSFSheet sxssfSheet = workbook.createSheet();
        // Columns must be tracked before rows are flushed, otherwise autosizing cannot measure
        // rows that have already been streamed out.
        sxssfSheet.trackAllColumnsForAutoSizing();
        this.sheet = sxssfSheet;
    }

    /**
     * 写表头
     *
     * @param heads 标题名
     */

    @Deprecated
    public void writeHeads(String[] heads) throws IOException {
        //创建column的标题行
        createRow();
        int colIndex = 0;
        for (; colIndex < heads.length; colIndex++) {
            createCell(currentRow, colIndex, heads[colIndex], null, false);
        }
    }

    public void writeHeads(String[] heads, CellStyle cellStyle) throws IOException {
        //创建column的标题行
        createRow();
        int colIndex = 0;
        for (; colIndex < heads.length; colIndex++) {
            createCell(currentRow, colIndex, heads[colIndex], cellStyle, false);
        }
    }

    /**
     * 创建一行
     * 将currentRow指向此行
     */
    public void createRow() {
        // Creates the row at the current index and advances the counter, so rows come out as 0, 1,
        // 2 and so on; createSheet must have been called first.
        currentRow = sheet.createRow(rowIndex.getAndIncrement());
    }

    public CellStyle createDefaultCellStyle() {
        return workbook.createCellStyle();
    }

    public CellStyle createNumberCellStyle(String numberFormat) {
        CellStyle style = workbook.createCellStyle();
        DataFormat format = workbook.createDataFormat();
        // getFormat returns the index of an existing format or registers a new pattern such as
        // "0.00".
        style.setDataFormat(format.getFormat(numberFormat));
        return style;
    }


    /**
     * 往当前行写
     *
     * @param columnIndex 列下标。 从0开始。
     * @param value       写入的值
     */
    public void writeCell(int columnIndex, Object value, boolean needTransferToNumber, CellStyle cellStyle) {
        String resultValue;
        // For a numeric cell with a pattern set, the value is formatted via BigDecimal and parsed
        // back to a double in createCell. For example, pattern "0.00" and 3.14159 give "3.14" and
        // a cell value of 3.14. Without a pattern the raw toString is parsed, so a numeric column
        // needs non-null, parseable values.
        if (needTransferToNumber && dataFormat != null) {
            resultValue = dataFormat.format(new BigDecimal(value.toString()));
        } else {
            resultValue = value == null ? "" : value.toString();
        }
        createCell(currentRow, columnIndex, resultValue, cellStyle, needTransferToNumber);
    }

    /**
     * 输出到文件
     */
    public void flush() throws IOException {
        // Writes every sheet and row created so far to the stream opened in the constructor.
        workbook.write(outputStream);
    }

    @Override
    public void close() {
        // The quiet closes swallow IOExceptions, so close always goes on to dispose.
        IOUtils.closeQuietly(outputStream);
        IOUtils.closeQuietly(workbook);
        // Deletes the temporary files that hold the rows moved out of memory.
        workbook.dispose();
    }

    /**
     * 往行写值
     *
     * @param row    Excel的一行
     * @param cellNum 第几个单元
     * @param value  写入的值
     */

    private void createCell(SXSSFRow row, int cellNum, String value, CellStyle cellStyle, boolean needTransferToNumber) {
        SXSSFCell cell = row.createCell(cellNum);
        cell.setCellStyle(cellStyle);
        if (needTransferToNumber) {
            // A numeric cell stores a double, and its style's data format controls how it is
            // shown; other values are stored as rich text.
            cell.setCellValue(Double.parseDouble(value));
        } else {
            cell.setCellValue(new XSSFRichTextString(value));
        }
    }

}
