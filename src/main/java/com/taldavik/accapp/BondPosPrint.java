/*
 * Renders a single POS bond as a printable bitmap. Excute sets the paper size and font options and
 * draws onto a full-height white canvas. It draws the heading, the bond body, the account balance,
 * the user and the bottom information, with each step taking and returning the next y position. It
 * then crops the result with getPrintFinal and frees the working bitmap. drawBondSmart loads the
 * bond together with its pattern and contra account and hands the values to one of two style
 * layouts.
 */
package com.taldavik.accapp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import com.dalvevex.arbdatabase.ArbDbClass;
import com.dalvevex.arbdatabase.ArbDbFormat;
import com.dalvevex.arbsqlserver.ArbDbCursor;

public class BondPosPrint extends PaperBillPrint
{
	/**
	 * Returns null if any step throws, after logging the error.
	 */
	public Bitmap Excute(String bondGUID, int previewSize,
			boolean isBoldFont, boolean isLatinName, int space,
			int footerPrint, int fileID, boolean isTypeBill2)
	{
		try
		{
			setBigSize(space, fileID, isTypeBill2);
			this.isBoldFont = isBoldFont;
			this.previewSize = previewSize;
			this.isLatinName = isLatinName;
			this.footerPrint = footerPrint;
			
			setPageHeight(2);
			
		    Bitmap bitmap = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.ARGB_8888);
		    Canvas canvas = new Canvas(bitmap);
		    canvas.drawColor(Color.WHITE);

		    int y = 0;
		    
		    y = drawHeading(canvas, y);
		    y = drawBondSmart(bondGUID, canvas, y);
		    // The bottom of the bond body is passed to getPrintFinal together with the final y and
		    // the padded height.
		    int bondBottom = y;
		    y = drawBalanceAccount(canvas, y);
		    y = drawUser(canvas, y);
			y = drawInformationBottom(canvas, y);

			int height = drawSpace(canvas, y, space);
			Bitmap printFinal = getPrintFinal(bitmap, height, y, bondBottom);
			Global.freeBitmap(bitmap);
			
			return printFinal;
			
		}
		catch(Exception ex)
		{
			Global.addError("Acc306", ex);
		}
		
		return null;
	}
	
	/**
	 * Returns the y below whatever was drawn. If no bond matches or the query fails, nothing is
	 * drawn and top comes back unchanged.
	 */
	public int drawBondSmart(String bondGUID, Canvas canvas, int top)
	{
		String bondCode = "";
		String bondName = "";
		String printInfo = "";
		String number = "";
		String date = "";
		String notes = "";
		String account = "";
		// mode is never assigned here, so the layouts always receive an empty string.
		String mode = "";
		
		double debit = 0;
		double credit = 0;
		double vat = 0;
		
		try
		{
			// Both joins are inner, so a bond with no matching pattern or contra account row
			// yields no row and nothing is drawn.
			String sql = " select PosBonds.Debit, PosBonds.Credit," +
					" PosBonds.VAT, PosBonds.Number, PosBondsPatterns.Code as BondCode," +
					" PosBondsPatterns." + getFieldName() + " as BondName," +
					" PosBondsPatterns.PrintInfo," +
					" Accounts." + getFieldName() + " as AccountName," +
					" PosBonds.ContraAccGUID," +
					" PosBonds.Date, PosBonds.Notes from PosBonds " +
					" inner join PosBondsPatterns on PosBondsPatterns.GUID = BondsPatternsGUID " +
					" inner join Accounts on Accounts.GUID = PosBonds.ContraAccGUID ";
					
		    sql += " where PosBonds.GUID = '" + bondGUID + "' ";
			
			ArbDbCursor cursor = null;

			try
			{
			    cursor = Global.con().rawQuery(sql);
			    cursor.moveToFirst();
			    if(!cursor.isAfterLast())
				{
					bondCode = cursor.getStr("BondCode");
					bondName = cursor.getStr("BondName");
					printInfo = cursor.getStr("PrintInfo");
					number = cursor.getStr("Number");
					date = ArbDbFormat.date(cursor.getDate("Date"));
					notes = cursor.getStr("Notes");
					debit = cursor.getDouble("Debit");
					credit = cursor.getDouble("Credit");
					vat = cursor.getDouble("VAT");
					
					account = cursor.getStr("AccountName");
					// The contra account GUID is kept in the inherited accountGUID field.
					accountGUID = cursor.getGuid("ContraAccGUID");
					
					// A pattern without print text falls back to its name for the title.
					if(printInfo.equals(""))
					{
						printInfo = bondName;
					}
					
					if(isPrintBillA4)
					{
						// On A4, a title that starts within the first two rows flows with the
						// content and pushes top down. Further down the page it is drawn at the
						// fixed second-row position and top does not move.
						if(top <= (pageRowHeight * 2))
						{
							top += drawTypeBill2(canvas,
									new Rect(0, top, canvas.getWidth(), top + getPageRowHeightBig()), printInfo);
						}
						else
						{
					        drawTypeBill2(canvas,
									new Rect(0, pageRowHeight, canvas.getWidth(), pageRowHeight + getPageRowHeightBig()), printInfo);
						}
					}
					else
					{
						top += drawTypeBill2(canvas,
								new Rect(0, top, canvas.getWidth(), top + getPageRowHeightBig()), printInfo);						
					}
					// On A4, Style1 and Style3 use the drawBondSmartStyle2 layout, and every other
					// case uses drawBondSmartStyle1.
					if(isPrintBillA4 && (styleType == ArbDbClass.StyleType.Style1 || styleType == ArbDbClass.StyleType.Style3))
					{
						top = drawBondSmartStyle2(bondGUID, canvas, top, bondCode, printInfo, number, date, account, notes, credit, debit, vat, mode);
					}
					else
					{
						top = drawBondSmartStyle1(bondGUID, canvas, top, bondCode, printInfo, number, date, account, notes, credit, debit, vat, mode);
					}
				}
			}
			finally
			{
				if(cursor != null)
				{
					cursor.close();
				}
			}
		}
		catch(Exception ex)
		{
			Global.addError("Acc049", ex);
		}
		
		return top;
	}	
}
