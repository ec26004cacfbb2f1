/*
 * Holds the plain data types shared across the SQL server package: a per-client socket record, a
 * buffer for received data, connection settings, and enums for the database kind, field kind and
 * file conversion direction. The classes carry no behaviour beyond small helpers, so all their
 * state is in public fields.
 */
package com.dalvevex.arbsqlserver;

import java.net.Socket;

public class ArbSQLClass {

    public static class ClientSQL {
        public ArbDbSQL con = null;
        public Socket socket = null;
        public int port = 0;
        public String ip;
        /**
         * Starts false for each new client.
         */
        public boolean isTransaction = false;

        public ClientSQL(Socket socket, String ip) {
            this.socket = socket;
            this.ip = ip;
        }
    }
    public static class ReceiveData {
        public boolean isReceive = false;
        public String data = "";
        public String operation = "";
        public boolean isNull = true;

        /**
         * Puts the object back into the state of a newly built one, so it can be reused for the
         * next message.
         */
        public void clear() {
            isReceive = false;
            data = "";
            operation = "";
            isNull = true;
        }
    }

    public enum ConvertFile {None,MssqlToSqlite,MssqlToMySQL}

    public static class TConnection {
        public String text = "";
        public String server = "";
        public String database = "";
        public String username = "";
        public String password = "";
        public int port = 0;
        /**
         * The connection classes in this package read port 0 as their default port and a timeout
         * of 0 as 30 seconds.
         */
        public int timeout = 0;

        public ArbSQLClass.TypeSQL type = ArbSQLClass.TypeSQL.SQLite2;
        public boolean isStartSSL = false;

        public TConnection(int new_num) {

            String new_name =  "data";
            // Builds a two-digit, one-based name: 0 gives "data", 1 gives "data02", 8 gives
            // "data09", and 9 gives "data10" because no zero is added.
            if (new_num != 0) {
                if (new_num < 9 ) new_name = new_name + "0";
                new_name = new_name + Integer.toString(new_num + 1);
            }

            // Both the database name and the display text start out as the generated name.
            database = new_name;
            text = new_name;
        }

        public boolean isClientSQL(){
            return this.type == ArbSQLClass.TypeSQL.ClientSQL;
        }
    }
    public static class FieldTable {
        public String Name = "";
        public TypeField Type = TypeField.String;
        public String TypeText = "";
    }
    public enum TypeSQL {
        SQLite2,MySQL,MSSQL,ClientSQL,Web,
    }
    public enum TypeField {
        Integer,Double,Boolean,DateTime,GUID,String
    }

}
