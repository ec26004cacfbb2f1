package com.taldavik.accapp;

import static org.junit.Assert.assertTrue;

import com.dalvevex.arbdatabase.ArbDbFormat;
import com.dalvevex.arbdatabase.ArbDbGlobal;
import com.dalvevex.arbsqlserver.ArbDbStatement;
import com.dalvevex.arbsqlserver.ArbSQLClass;
import com.dalvevex.standin.NetworkReceiptPrinter;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/**
 * A POS bill printed as text by ArbDbPrinterGlobal to its printer card (ESC/POS over the network,
 * Server 127.0.0.1) reaches the network receipt printer stand-in with its items, quantities and net,
 * after the drawer kick ESC p that "Open drawer" on the card asks for.
 */
@RunWith(RobolectricTestRunner.class)
public class PosReceiptPrintTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        Global.con().close();
    }

    @Test
    public void posReceiptReachesNetworkPrinter() throws Exception {
        MainApp act = Robolectric.buildActivity(MainApp.class).get();
        Global.act = act;
        ArbDbGlobal.activity = act;
        ArbDbGlobal.typeConnectionMain = new ArbSQLClass.TConnection(0);
        assertTrue(ArbDbGlobal.openConnection(act));
        act.startAccountDef(true);

        // printer card: Golden (ESC/POS), Network, text rather than image, Open drawer ticked
        String printer = Global.newGuid();
        ArbDbStatement card = Global.con().compileStatement(
                "insert into Printers (GUID, Code, Name, Company, Model, Contact, Server, IsPrintImage, Size, IsOpenDrawer)"
                        + " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
        card.bindGuid(1, printer);
        card.bindStr(2, "9");
        card.bindStr(3, "Receipt printer");
        card.bindInt(4, 1);
        card.bindInt(5, 0);
        card.bindInt(6, 1);
        card.bindStr(7, "127.0.0.1");
        card.bindBool(8, false);
        card.bindInt(9, 1);
        card.bindBool(10, true);
        card.executeInsert();

        // the bill: 2 x Item 1 at 10 and 3 x Item 2 at 20
        String bill = Global.newGuid();
        ArbDbStatement pos = Global.con().compileStatement(
                "insert into Pos (GUID, Number, NumberDay, Date, Total, TotalNet) values (?, ?, ?, ?, ?, ?)");
        pos.bindGuid(1, bill);
        pos.bindInt(2, 7);
        pos.bindInt(3, 7);
        pos.bindDateTime(4, Global.getDateTimeNow());
        pos.bindDouble(5, 80);
        pos.bindDouble(6, 80);
        pos.executeInsert();
        addItem(bill, "1", 2, 10);
        addItem(bill, "2", 3, 20);

        File received = tmp.newFile("receipt.bin");
        byte[] bytes;
        try (NetworkReceiptPrinter standIn = new NetworkReceiptPrinter(received, NetworkReceiptPrinter.PORT)) {
            new ArbDbPrinterGlobal().printBillNew2(act, bill, ArbDbPrinterGlobal.TypeBillPrint.POS, false, printer,
                    false, false, 0, false);
            // the receipt ends with the cut, ESC i
            for (int i = 0; i < 300; i++) {
                bytes = Files.readAllBytes(received.toPath());
                if (bytes.length > 2 && bytes[bytes.length - 2] == 0x1B && bytes[bytes.length - 1] == 0x69)
                    break;
                Thread.sleep(50);
            }
        }
        String receipt = new String(Files.readAllBytes(received.toPath()), "windows-1256");
        assertTrue(receipt, receipt.startsWith("\u001Bp\u0000"));

        // each item's quantity line starts a line of its own
        for (String expected : new String[]{"Item 1", "\n" + ArbDbFormat.qty(2) + " X " + ArbDbFormat.price(10),
                "Item 2", "\n" + ArbDbFormat.qty(3) + " X " + ArbDbFormat.price(20), ArbDbFormat.price(80)})
            assertTrue(expected + " in:\n" + receipt, receipt.contains(expected));
    }

    private void addItem(String bill, String materialCode, double qty, double price) throws Exception {
        ArbDbStatement item = Global.con().compileStatement(
                "insert into PosItems (GUID, ParentGUID, MaterialGUID, Qty, Price) values (?, ?, ?, ?, ?)");
        item.bindGuid(1, Global.newGuid());
        item.bindGuid(2, bill);
        item.bindGuid(3, Global.con().getValueGuid("Materials", "GUID", "Code = '" + materialCode + "'"));
        item.bindDouble(4, qty);
        item.bindDouble(5, price);
        item.executeInsert();
    }
}
