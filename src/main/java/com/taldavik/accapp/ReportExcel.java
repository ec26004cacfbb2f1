/*
 * Exports the same preview table as an .xls workbook through jxl, on one sheet named after the
 * title. indexRow is a shared row cursor. drawHeader moves it through the title, date and optional
 * currency rows. Excute skips a row, then writes the column titles and one row per data record.
 * drawTotal skips another row before the totals. countCol, the index of the last title cell, sets
 * how far the header rows and the last total are merged. The workbook is written and closed before
 * it is shared.
 */
package com.taldavik.accapp;

import android.widget.TextView;

import com.dalvevex.arbdatabase.ArbDbSdcard;
import com.dalvevex.arbstandard.ArbFile;

import java.io.File;
import java.util.Locale;

import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.format.Alignment;
import jxl.format.Colour;
import jxl.format.VerticalAlignment;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

public class ReportExcel {


    public PreviewAdapter details;
    public String title = "Report";
    public String date = "Date";
    public String currency = "";
    public String[] total = new String[10];
    public int totalCount = 0;

    private String fileName;
    private String defPath;
    private WritableWorkbook workbook;
    private WritableSheet sheet;
    private File fileExcel;
    /**
     * Both start at -1, so the first increment gives index 0.
     */
    private int indexRow = -1,countCol = -1;

    public ReportExcel(String p_title){
        try{
            title = p_title;
            defPath = Const.defPath() + "reports" + File.separator;
            fileName = defPath + Global.correctFileTitle(title) + ".xls";

            File root = ArbDbSdcard.getDirectorySystem();
            fileExcel = new File(root, fileName );

            WorkbookSettings settings = new WorkbookSettings();
            settings.setLocale(new Locale("en", "EN"));

            workbook = Workbook.createWorkbook(fileExcel, settings);
            sheet = workbook.createSheet(title, 0);

        } catch (Exception e) {
            Global.addError("Acc865", e);
        }
    }



    private void rectItem(int col,int row,int ccol) throws Exception {
        int back = -1;
        int color = -16777216;
        if (Setting.isPrintReportColor) {
            if (details.background[row] !=  -1) back = details.background[row];
            if (details.color[row] != -1) color = details.color[row];
        }

        // Each cell gets a new font and format.
        WritableFont boldFont = new WritableFont(WritableFont.TIMES, 11);
        // Specific ARGB ints from the preview are mapped to jxl colours; any value not listed
        // falls back to black.
        if (color == -1 || color == -65537){
            boldFont.setColour(Colour.WHITE);
        } else if (color == -65536 || color == -5767168){
            boldFont.setColour(Colour.RED);
        } else if (color == -16711936 || color == -16744448){
            boldFont.setColour(Colour.GREEN);
        } else {
            boldFont.setColour(Colour.BLACK);
        }
        WritableCellFormat boldFormat = new WritableCellFormat(boldFont);
        boldFormat.setVerticalAlignment(VerticalAlignment.CENTRE);
        // Alignment follows the language-direction setting, not the cell's content.
        if (Setting.isUseRightLang){
            boldFormat.setAlignment(Alignment.RIGHT);
        } else {
            boldFormat.setAlignment(Alignment.LEFT);
        }
        // Only these two background ints get a fill; all others stay unfilled.
        if (back == -10559619){boldFormat.setBackground(Colour.GREEN);}
        if (back == -1579547){boldFormat.setBackground(Colour.LIGHT_TURQUOISE);}

        // ccol is the position among visible columns, so the sheet has no gaps for hidden ones.
        Label label = new Label(ccol, indexRow, details.Row[col][row], boldFormat);
        sheet.addCell(label);
    }



    public void Excute(){
        try{
            drawHeader();

            // Leaves a blank row: with no currency the header ends on row 1, so the column titles
            // land on row 3.
            indexRow = indexRow + 2;
            int columIndex = -1;
            for(int col = 0; col < details.Row.length; col++)
            {if(details.colReport[col].size1 > 0 && details.colReport[col].isView)
            {
                String text = "text";
                if (col <= 9)text = "text0";
                text = text + Integer.toString(col);

                int ID =ArbFile.getLayoutID(details.act,text);
                if (ID != 0) {
                    // columIndex advances only when a title view exists, while the data loop below
                    // advances for every visible column.
                    columIndex = columIndex + 1;
                    TextView text2 = (TextView)details.act.findViewById(ID);
                    WritableCellFormat cf = new WritableCellFormat();
                    cf.setVerticalAlignment(VerticalAlignment.CENTRE);
                    cf.setAlignment(Alignment.CENTRE);
                    cf.setBackground(Colour.SKY_BLUE); //header color
                    Label label = new Label(columIndex, indexRow, text2.getText().toString(), cf);
                    sheet.addCell(label);
                    countCol = countCol + 1;
                }
            }}

            // Each data row goes one row below the last. Null cells are left empty, so later
            // cells stay in their columns.
            for(int row = 0; row < details.rowCount; row++)
            {
                indexRow = indexRow + 1;
                int columIndex2 = -1;
                for(int col = 0; col < details.Row.length; col++)
                {
                    if(details.colReport[col].size1 > 0 && details.colReport[col].isView)
                    {columIndex2 = columIndex2 + 1;
                    if (details.Row[col][row] != null){
                        rectItem(col,row,columIndex2);
                    }}
                }
            }
            drawTotal();


            // Merges the title and date rows, plus the currency row when present, from column 0
            // through countCol.
            mergeCell(0, countCol,0);
            mergeCell(0, countCol,1);
            if(!currency.equals("")){
                mergeCell(0, countCol,2);
            }

            workbook.write();
            workbook.close();

            ArbDbSdcard.shareReport(Global.act,fileExcel,"csv");
           } catch (Exception e) {
            Global.addError("Acc622", e);}
    }


    /**
     * Takes the columns first, then the row, and reorders them into jxl's column, row, column, row
     * arguments.
     */
    private void mergeCell(int col1, int col2, int row2) throws Exception {
        sheet.mergeCells(col1, row2, col2, row2);
    }


    private void drawHeader(){
        try{
            WritableCellFormat cf = new WritableCellFormat();
            cf.setVerticalAlignment(VerticalAlignment.CENTRE);
            cf.setAlignment(Alignment.CENTRE);
            indexRow = indexRow + 1;
            Label label = new Label(0, indexRow, title, cf);
            sheet.addCell(label);

            indexRow = indexRow + 1;
            label = new Label(0, indexRow, " " + date, cf);
            sheet.addCell(label);

            if(!currency.equals("")){
                indexRow = indexRow + 1;
                label = new Label(0, indexRow, " " + currency, cf);
                sheet.addCell(label);
            }

        } catch (Exception e) {Global.addError("Acc456", e);}
    }


    private void drawTotal(){
        try{
            int cc = 0, cc2=countCol;
            // With no totals, nothing is written and indexRow stays put.
            if (totalCount == 0)return;

            indexRow = indexRow + 2;

            // Splits the columns evenly. With countCol 9 and 3 totals the width is 3, so the
            // totals cover 0-2 and 3-5, and the last stretches over 6-9 to countCol.
            int c = countCol / totalCount;
            // The width never drops below 1. For example, countCol 2 with 5 totals gives 0, which
            // is raised to 1.
            if (c <= 1)c = 1;
            for (int i=0;i<totalCount;i++){
                WritableCellFormat cf = new WritableCellFormat();
                cf.setVerticalAlignment(VerticalAlignment.CENTRE);
                cf.setAlignment(Alignment.CENTRE);
                cf.setBackground(Colour.LIGHT_GREEN); //total color
                Label label = new Label(cc, indexRow, total[i], cf);
                sheet.addCell(label);
                if (i == totalCount -1){
                    mergeCell(cc, cc2, indexRow);
                } else {
                    mergeCell(cc, (cc+c)-1, indexRow);
                }
                cc = cc + c;
             }
        } catch (Exception e) {Global.addError("Acc457", e);}
    }

}
