package miratec.pipi.NetDB;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

/**
 * The one JDBC connection to the MySQL log backup, shared by every NetLogDBHlp. ConnectSQL keeps a
 * working connection and opens a new one only when there is none or it has dropped.
 */
public class NetDBConn {
    private static Connection SQLConn;
    private static Statement STM;
    // Seconds to wait for the server before the backup gives up until its next run
    private static final int TimeOut = 5;

    // Host may carry a port ("host:3306"). True when a usable connection and statement are ready.
    public static synchronized boolean ConnectSQL(String Host, String DBName, String User, String Password) {
        try {
            if (SQLConn != null && STM != null && !STM.isClosed() && SQLConn.isValid(TimeOut)) {
                return true;
            }
            DisconnectSQL();

            Class.forName("com.mysql.jdbc.Driver");
            DriverManager.setLoginTimeout(TimeOut);
            String URL = "jdbc:mysql://" + Host + "/" + DBName
                    + "?useUnicode=true&characterEncoding=UTF-8"
                    + "&connectTimeout=" + (TimeOut * 1000);
            SQLConn = DriverManager.getConnection(URL, User, Password);
            STM = SQLConn.createStatement();
            return true;
        } catch (Exception e) {
            DisconnectSQL();
            return false;
        }
    }

    public static Connection getSQLConn() {
        return SQLConn;
    }

    public static Statement getSTM() {
        return STM;
    }

    public static synchronized void DisconnectSQL() {
        try {
            if (STM != null) {
                STM.close();
            }
        } catch (Exception e) {/*Ignore*/}
        try {
            if (SQLConn != null) {
                SQLConn.close();
            }
        } catch (Exception e) {/*Ignore*/}
        STM = null;
        SQLConn = null;
    }
}
