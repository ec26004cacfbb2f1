/*
 * Builds and shows, from its constructor alone, an information dialog for the device's servers.
 * The dialog lists the local IP address, the running ports, the clients of the SQL and hosts
 * servers, and a QR code. Either server may be null, in which case its client array reaches
 * ServerAdapter as null. Any exception while building the dialog is logged under an error code and
 * no dialog is shown.
 */
package com.taldavik.accapp;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvevex.arbdatabase.ArbDbInternet;
import com.dalvevex.arbsqlserver.ArbSQLClass;
import com.dalvevex.arbsqlserver.ArbSQLServer;

public class InfoServer {
    public InfoServer(ArbSQLServer server, ArbSQLServer serverHosts) {
        try {
            final Dialog dialog = new Dialog(Global.act);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.server_info);
            Global.setLayoutLang(dialog, R.id.layout_main);

            Global.setColorLayout(null, dialog, R.id.layout_main, true);

            TextView textTitle = (TextView) dialog.findViewById(R.id.textTitle);
            textTitle.setText(Global.getLang(R.string.information));


            String ipAddress = ArbDbInternet.getLocalIpAddress(Global.act);
            ((TextView) dialog.findViewById(R.id.textServer)).setText(ipAddress);

            ImageView imageQR = (ImageView) dialog.findViewById(R.id.imageQR);

            TextView textPort = (TextView) dialog.findViewById(R.id.textPort);
            // Ports are joined with "/" only when both servers run. With portSQL 5000 and
            // portHosts 6000 the text is "5000/6000"; with only hosts running it is "6000"; with
            // neither it stays empty.
            String portStr = "";
            if (Setting.isRunServerSQL) {
                portStr = Integer.toString(Setting.portSQL);
            }
            if (Setting.isRunServerHosts) {
                if (!portStr.equals("")) {
                    portStr += "/";
                }
                portStr += Integer.toString(Setting.portHosts);
            }
            textPort.setText(portStr);

            ArbSQLClass.ClientSQL[] clientSQL = null;
            if (server != null) clientSQL = server.client;
            ArbSQLClass.ClientSQL[] clientHosts = null;
            if (serverHosts != null) clientHosts = serverHosts.client;
            ListView listClient = (ListView) dialog.findViewById(R.id.listClient);
            ServerAdapter adapter = new ServerAdapter(clientSQL, clientHosts);
            listClient.setAdapter(adapter);

            Button buttonOK = (Button) dialog.findViewById(R.id.buttonOK);
            buttonOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();

                }
            });
            Button buttonRefresh = (Button) dialog.findViewById(R.id.buttonRefresh);
            // Refresh asks the activity to refresh the server and then closes this dialog rather
            // than updating it in place.
            buttonRefresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Global.act.refreshServer();
                    dialog.dismiss();
                }
            });

            // The QR text is the database value of the main connection and the IP address, one per
            // line, followed by four padding lines and a last line holding 4. encodeQR receives
            // 400 together with this text.
            String myGUID = Global.con().connection.database;
            String myText = myGUID + "\n" + ipAddress;
            myText += "\n ";
            myText += "\n ";
            myText += "\n ";
            myText += "\n ";
            myText += "\n4";
            Bitmap bitmap = Global.encodeQR(400, myText);
            imageQR.setImageBitmap(bitmap);

            // Touching outside the dialog closes it the same way the OK button does.
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        } catch (Exception ex) {
            Global.addError("Acc321", ex);
        }
    }
}
