/*
 * Finds a server on the local network by trying TCP connections on one port. getAutoIP first tries
 * the saved server address, then builds candidates from the device's own IPv4 address: the first
 * three octets are kept and the last octet is scanned in three widening passes. Each candidate is
 * announced through OnSetServer before it is tried. Setting isStop from elsewhere ends the scan
 * after the current probe.
 */
package com.dalvevex.arbdatabase;

import com.dalvevex.arbstandard.ArbConvert;

import java.net.InetSocketAddress;
import java.net.Socket;

public class ArbAutoIP {
    private int port = 2525;
    public OnSetServer mOnSetServer;
    public boolean isStop = false;

    public ArbAutoIP(int newPort) {
        port = newPort;
        isStop = false;
    }

    private String getIPSearach() {
        String s = "192.168.2.";

        try {
            String ipaddress = ArbDbInternet.getLocalIpAddress(ArbDbGlobal.activity);

            if (ipaddress.indexOf(".") > 0) {
                String ss = ipaddress;
                while (ss.indexOf(".") >= 0) {
                    ss = ss.substring(ss.indexOf(".") + 1, ss.length());
                }
                int ll = ipaddress.length() - ss.length();
                s = ipaddress.substring(0, ll);
            }

        } catch (Exception ex) {
            ArbDbGlobal.addError("DB077", ex);
            s = "192.168.2.";
        }

        return s;
    }

    /**
     * Returns the local last octet minus plus, clamped at 0, so octet 37 with plus 25 gives 12; it
     * returns 0 when there is no dot and 1 after an exception.
     */
    private int getIPStart(int plus) {
        int ret;
        try {
            ret = 0;
            String ipaddress = ArbDbInternet.getLocalIpAddress(ArbDbGlobal.activity);

            if (ipaddress.indexOf(".") > 0) {
                String ss = ipaddress;
                while (ss.indexOf(".") >= 0) {
                    ss = ss.substring(ss.indexOf(".") + 1, ss.length());
                }
                ret = ArbConvert.StrToInt(ss) - plus;
                if (ret <= 0) {
                    ret = 0;
                }
            }
        } catch (Exception ex) {
            ArbDbGlobal.addError("DB047", ex);
            ret = 1;
        }
        return ret;
    }

    /**
     * Any connection failure, including a timeout, yields false.
     */
    private boolean checkSocket(String iPAddress, int timeout) {
        try {
            setServer(iPAddress);
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress(iPAddress, port), timeout);
            socket.close();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    // اگر موفق شود : نام سرور را بر می گرداند
    // اگر موفق نشود : رشته خالی بر می گرداند
    public String getAutoIP() {
        try {
            // An empty serverDB skips straight to the scan; a saved server that answers within one
            // second ends the search at once.
            if (!ArbDbSetting.serverDB.equals("")) {
                if (checkSocket(ArbDbSetting.serverDB, 1000)) {
                    ArbDbGlobal.addMes("SettingIP: " + ArbDbSetting.serverDB);
                    return ArbDbSetting.serverDB;
                }
            }

            Thread.sleep(1);
            String mainAddress = getIPSearach();
            int start;

            // Pass one starts 25 below the local octet and tries 50 hosts at 100 ms each; for
            // octet 37 that is 13 to 62.
            int last = 25;
            start = getIPStart(last);
            Thread.sleep(1000);
            for (int j = 1; j <= 50; j++) {
                String ipaddress = mainAddress + Integer.toString(start + j);
                if (checkSocket(ipaddress, 100)) {
                    return ipaddress;
                }
                if (isStop) return "";
                Thread.sleep(100);
            }

            // Pass two widens to 50 below and 100 hosts at 150 ms, so octet 37 gives 1 to 100.
            last = 50;
            start = getIPStart(last);
            Thread.sleep(1000);
            for (int j = 1; j <= 100; j++) {
                String ipaddress = mainAddress + Integer.toString(start + j);
                if (checkSocket(ipaddress, 150)) {
                    return ipaddress;
                }
                if (isStop) return "";
                Thread.sleep(50);
            }

            // For any local octet up to 255, start is 0 here, so this pass tries 1 to 255 with a
            // 200 ms timeout.
            last = 255;
            start = getIPStart(last);
            Thread.sleep(1000);
            for (int j = 1; j <= 255; j++) {
                String ipaddress = mainAddress + Integer.toString(start + j);
                if (checkSocket(ipaddress, 200)) {
                    return ipaddress;
                }
                if (isStop) return "";
                Thread.sleep(10);
            }

            return "";
        } catch (Exception ex) {
            ArbDbGlobal.addError("DB012", ex);
            return "";
        }
    }

    public interface OnSetServer {
        void onSetServer(String s);
    }

    public void setOnSetServer(OnSetServer onSetServer) {
        mOnSetServer = onSetServer;
    }

    public void setServer(String s) {
        try {
            if (mOnSetServer != null) {
                mOnSetServer.onSetServer(s);
            }
        } catch (Exception ex) {
            ArbDbGlobal.addError("DB195", ex);
        }
    }


}
