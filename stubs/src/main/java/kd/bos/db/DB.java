/*
 * Stand-in: raw SQL. The statement runs as written on one in-memory H2 database; just before it
 * runs, each table it names is made anew from the in-memory store (StoreTables).
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.impl.ListDataSet;
import kd.bos.exception.KDException;

public class DB {

    private static Connection connection;

    /** Runs the query and gives its rows as a data set (columns by their labels). */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return query(route, sql, null, rs -> {
            ResultSetMetaData meta = rs.getMetaData();
            List<String> columns = new ArrayList<>();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                columns.add(meta.getColumnLabel(i));
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] values = new Object[columns.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = rs.getObject(i + 1);
                }
                rows.add(values);
            }
            return new ListDataSet(columns, rows);
        });
    }

    /** Runs the query with the "?" parameters bound in order and gives what the handler makes of the result. */
    public static synchronized <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try {
            Connection db = connection();
            StoreTables.fill(db, sql);
            try (PreparedStatement statement = db.prepareStatement(sql)) {
                for (int i = 0; params != null && i < params.length; i++) {
                    statement.setObject(i + 1, params[i]);
                }
                try (ResultSet rs = statement.executeQuery()) {
                    return handler.handle(rs);
                }
            }
        } catch (KDException e) {
            throw e;
        } catch (Exception e) {
            throw new KDException("SQL on route " + route + " failed: " + e.getMessage() + " [" + sql + "]", e);
        }
    }

    private static Connection connection() throws SQLException {
        if (connection == null) {
            connection = DriverManager.getConnection("jdbc:h2:mem:standin;DB_CLOSE_DELAY=-1");
        }
        return connection;
    }
}
