/*
 * Writes a preview's table to a UTF-8 CSV file in the reports folder and then shares it. The
 * constructor opens the file straight away. Callers set details, date, currency and the totals,
 * then call Excute. Excute writes the header lines, one title cell per visible column that has a
 * text view, the data rows and the totals line, then flushes, closes and shares the file. Every
 * field is followed by a comma, so each line ends with a trailing comma.
 */
package com.taldavik.accapp;

import android.widget.TextView;

import com.dalvevex.arbdatabase.ArbDbSdcard;
import com.dalvevex.arbstandard.ArbFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

public class ReportCSV {


    public PreviewAdapter details;
    public String title = "Report";
    public String date = "Date";
    public String currency = "";
    /**
     * Only the first totalCount entries are written, and the array holds 10.
     */
    public String[] total = new String[10];
    public int totalCount = 0;


    private String fileName;
    private String defPath;
    private File fileCSV;
    private OutputStreamWriter writer;

    public ReportCSV(String p_title){
        try{
            title = p_title;
            defPath = Const.defPath() + "reports" + File.separator;
            fileName = defPath + Global.correctFileTitle(title) + ".csv";
            File root = ArbDbSdcard.getDirectorySystem();
            fileCSV = new File(root, fileName );
            // If opening fails, writer stays null, and each later write throws into its caller's
            // catch.
            FileOutputStream output = new FileOutputStream(fileCSV);
            writer = new OutputStreamWriter(output, "UTF-8");
        } catch (Exception e) {
            Global.addError("Acc618", e);
        }
    }

    private void rectTitle(String text) throws Exception {
        writer.append(csvField(text));
        writer.append(",");
    }

    private String csvField(String text) {
        // Quotes a field only when needed: a,b becomes "a,b", and a"b becomes "a""b" inside
        // quotes. A null passes through, and Writer.append writes it as the text null.
        if (text == null || (text.indexOf(',') < 0 && text.indexOf('"') < 0
                && text.indexOf('\n') < 0 && text.indexOf('\r') < 0)) return text;
        return "\"" + text.replace("\"", "\"\"") + "\"";
    }

    private void rectItem(int col,int row) throws Exception {
        int back = -1;
        int color = -16777216;
        if (Setting.isPrintReportColor) {
            if (details.background[row] !=  -1) back = details.background[row];
            if (details.color[row] != -1) color = details.color[row];
        }
        writer.append(csvField(details.Row[col][row]));
        writer.append(",");
    }


    public void Excute(){
        try{
            drawHeader();

            // A column's title is read from the view named text00 to text09, or text10 and up; a
            // column with no such view gets no title cell.
            for(int col = 0; col < details.Row.length; col++)
            {if(details.colReport[col].size1 > 0 && details.colReport[col].isView)
            {
                String text = "text";
                if (col <= 9)text = "text0";
                text = text + Integer.toString(col);

                int ID =ArbFile.getLayoutID(details.act,text);
                if (ID != 0) {
                    TextView text2 = (TextView)details.act.findViewById(ID);
                    rectTitle(text2.getText().toString());
                }
            }}

            writer.append("\n");

            for(int row = 0; row < details.rowCount; row++)
            {
                for(int col = 0; col < details.Row.length; col++)
                {
                    if(details.colReport[col].size1 > 0 && details.colReport[col].isView)
                    {if (details.Row[col][row] != null){
                        rectItem(col,row);
                    } else {
                        // A null cell still writes a comma, so later values stay in their own
                        // columns.
                        writer.append(",");
                    }}

                }
                writer.append("\n");
            }
            drawTotal();
            writer.append("\n");
            writer.flush();
            writer.close();
            // The file is shared only after it is closed, so the shared copy is complete.
            ArbDbSdcard.shareReport(Global.act,fileCSV,"csv");
       } catch (Exception e) {Global.addError("Acc619", e);}
    }


    private void drawHeader(){
        try{
            rectTitle(title);writer.append("\n");
            rectTitle(" " + date);writer.append("\n");

            writer.append("\n");
            if(!currency.equals("")){
                rectTitle(" " + currency);writer.append("\n");
                writer.append("\n");
            }
        } catch (Exception e) {Global.addError("Acc456", e);}
    }


    private void drawTotal(){
        try{
            if (totalCount == 0)return;
            writer.append("\n");
            for (int i=0;i<totalCount;i++){
                rectTitle(total[i]);
            }
            writer.append("\n");
        } catch (Exception e) {Global.addError("Acc457", e);}
    }

}
