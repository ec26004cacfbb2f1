/*
 * Holds the shared helpers that the bill print builders extend. Two of them choose a text or
 * item-line alignment from Setting.isUseRightLang. The other two split the company and printer
 * information settings on newlines into centered PrintText lines. They follow the same index rule
 * as the builders: they take the last filled slot, increment it before each write and return the
 * new last index.
 */
package com.taldavik.accapp;

import com.dalvevex.arbprintgeneral.ArbPrinterClass.PrintText;
import com.dalvevex.arbprintgeneral.ArbPrinterClass.TypePrintText;

public class PaperBillPrintText {
    public boolean isBold = false;

    /**
     * Returns right alignment for right-to-left languages and left alignment otherwise. Used for
     * label/value lines.
     */
    public TypePrintText alignment() {
        if (Setting.isUseRightLang) {
            return TypePrintText.Right;
        }
        else {
            return TypePrintText.Left;
        }
    }

    /**
     * Returns the item-line variant of the alignment, used for material rows and their column
     * header.
     */
    public TypePrintText alignmentMat() {
        if (Setting.isUseRightLang) {
            return TypePrintText.MatRight;
        }
        else {
            return TypePrintText.MatLeft;
        }
    }

    public String getLangName(int intResID) {
        return Global.getLang(intResID);
    }

    /**
     * Writes Setting.companyInformation as centered lines and returns the index unchanged when the
     * setting is empty. Returns 0 after logging an exception.
     */
    public int drawInformationTop(PrintText[] pt, int index) {
        try {
            String printInfo = Setting.companyInformation;
            if (printInfo.equals("")) {
                return index;
            }
            // A newline in position 0 gives an empty segment, which is skipped. The rest of the
            // text after the last newline is then added as one line.
            while (printInfo.indexOf("\n") >= 0) {
                int i = printInfo.indexOf("\n");
                String str = printInfo.substring(0, i);
                printInfo = printInfo.substring(i + 1, printInfo.length());
                if (!str.equals("")) {
                    index++;
                    pt[index] = new PrintText();
                    pt[index].title = str;
                    pt[index].type = TypePrintText.Center;
                }
            }
            if (!printInfo.equals("")) {
                index++;
                pt[index] = new PrintText();
                pt[index].title = printInfo;
                pt[index].type = TypePrintText.Center;
            }
            return index;
        }
        catch (Exception e) {
            Global.addError("Acc052", e);
            return 0;
        }
    }
    /**
     * Applies the same splitting to Setting.printerInformation. For example, "A\n\nB" yields two
     * lines, A and B, because the empty middle segment is dropped. Returns 0 after logging an
     * exception.
     */
    public int drawInformationBottom(PrintText[] pt, int index) {
        try {
            String printInfo = Setting.printerInformation;
            if (printInfo.equals("")) {
                return index;
            }
            while (printInfo.indexOf("\n") >= 0) {
                int i = printInfo.indexOf("\n");
                String str = printInfo.substring(0, i);
                printInfo = printInfo.substring(i + 1, printInfo.length());
                if (!str.equals("")) {
                    index++;
                    pt[index] = new PrintText();
                    pt[index].title = str;
                    pt[index].type = TypePrintText.Center;
                }
            }
            if (!printInfo.equals("")) {
                index++;
                pt[index] = new PrintText();
                pt[index].title = printInfo;
                pt[index].type = TypePrintText.Center;
            }
            return index;
        }
        catch (Exception e) {
            Global.addError("Acc073", e);
            return 0;
        }
    }
}
