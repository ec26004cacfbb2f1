/*
 * Builds a PDF from bitmaps, one page per bitmap, writes it under the system directory, then
 * shares or opens it. The constructor opens the output stream and creates the PdfDocument.
 * addDocument appends a page for each call, and close writes and closes everything before handing
 * the file off. Calls must run in that order: constructor, addDocument repeatedly, then close
 * once. Errors are logged with a code rather than thrown.
 */
package com.dalvevex.arbdatabase;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class ArbDbPDF  {
    private PdfDocument document;
    private File filePDF;
    private int indexPage=0;
    private OutputStream outPdf;
    private String filePdfName;
    private ArbDbStyleActivity act;
    //----------------------------------------------------------------	
    public ArbDbPDF( ArbDbStyleActivity _act,String _folderMain ,String _title ) {
    	try {
    		
    		
    		// An empty title falls back to "preview" before the file name is corrected.
    		if(_title.equals(""))_title="preview";
    		
    		_title = ArbDbGlobal.correctFileTitle(_title);
    		
    		act=_act;
    		
    		File directoryMain = ArbDbSdcard.getDirectorySystem();
    		// This relative path is kept because close reuses it to open the finished file.
    		filePdfName = _folderMain+"documents" + File.separator + _title + ".pdf";
    		filePDF = new File(directoryMain, filePdfName);
    		// Opening the stream here creates or truncates the file before any page exists.
    		outPdf =new FileOutputStream(directoryMain.getAbsolutePath()+filePdfName);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                ArbDbGlobal.showMes(R.string.mes_not_support_versions_android);
            }
    		// Below API 19 the document is never created, and addDocument and close return early
    		// at the same check.
    		if(Build.VERSION.SDK_INT<19)return;
    		 document = new PdfDocument();
    	} catch (Exception e) {
    		ArbDbGlobal.addError("DB220", e);
  		}
	}
    //----------------------------------------------------------------	
    public void addDocument( Bitmap _bitmap ){
    	try {
    		if(_bitmap == null)return;
    		if(Build.VERSION.SDK_INT<19)return;
       		// Page numbers start at 1 because the counter begins at 0 and is raised before use, so
       		// the third bitmap becomes page 3.
       		indexPage++;
    		PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(1190, 1684, indexPage).create();
    		PdfDocument.Page page = document.startPage(pageInfo);
    		Rect rect = new Rect(0,0,1190,1684);
    		// A null source rect draws the whole bitmap, stretched to fill the page whatever its
    		// aspect ratio.
    		page.getCanvas().drawBitmap(_bitmap, null, rect, null);
    		document.finishPage(page);
    		
       	} catch (Exception e) {
    		ArbDbGlobal.addError("DB221", e);
  		}
    }
	//----------------------------------------------------------------	
    public void close(boolean _share) {
    	try {
    		if(Build.VERSION.SDK_INT<19)return;
    		// The document must be written before it is closed, and the stream is flushed and
    		// closed only after that.
    		document.writeTo(outPdf);
    		document.close();
    		outPdf.flush();
    		outPdf.close();
    	} catch (Exception e) {
    		ArbDbGlobal.addError("DB222", e);
  		}
    	// This is a separate try, so sharing or opening is still attempted when writing failed.
    	try {
    		if(Build.VERSION.SDK_INT<19)return;
    		if(_share)	{
    			ArbDbSdcard.shareReport(act, filePDF, "pdf");
    		
    		}    
    		else{
    			// Opening is posted to the UI thread so close can be called from a worker thread.
    			act.runOnUiThread(new Runnable() {
					public void run() {
						ArbDbSdcard.openFile(act, "pdf", filePdfName);
					}
				});
    		}
    
    		
    	} catch (Exception e) {
    		ArbDbGlobal.addError("DB222", e);
  		}

	}
	
}
