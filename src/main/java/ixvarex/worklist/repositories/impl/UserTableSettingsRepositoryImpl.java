/*
 * Saves one user's column layout for one table as a single serialized string row and reads it
 * back. storeTableSettings serializes the column list and runs an UPDATE for the user and table,
 * and it falls back to an INSERT when no row matched. getTableSettings selects the string for the
 * same user and table and parses it back into column metadata. Each column is written as
 * "collapsed/width/order/ident", and entries are joined with commas.
 */
package ixvarex.worklist.repositories.impl;

import emds.epi.impl.util.ResourceHelper;
import emds.util.SQLStatementRepository;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ixvarex.worklist.failure.WorkListException;
import ixvarex.worklist.model.ColumnMetaData;
import ixvarex.worklist.repositories.ConnectionManager;
import ixvarex.worklist.repositories.UserTableSettingsRepository;

/**
 * Implementation to store column information in data base
 */
public class UserTableSettingsRepositoryImpl implements UserTableSettingsRepository {

    private static final String INSERT_SETTINGS = SQLStatementRepository.get("ixvarex.worklist.repositories.impl.UserTableSettingsRepositoryImpl.INSERT");
    private static final String UPDATE_SETTINGS = SQLStatementRepository.get("ixvarex.worklist.repositories.impl.UserTableSettingsRepositoryImpl.UPDATE");
    private static final String SELECT_SETTINGS = SQLStatementRepository.get("ixvarex.worklist.repositories.impl.UserTableSettingsRepositoryImpl.SELECT");


    /**
     * Builds settings string out of {@link ColumnMetaData}.
     *
     * @param metaData List contains ColumnMetaData for each table column to be stored.
     * @return Serialized setting
     */
    private String createSettingsString(List<ColumnMetaData> metaData) {
        // For example, a collapsed column (width 120, order 0, ident 5) and an expanded one (width
        // 80, order 1, ident 7) give "1/120/0/5,0/80/1/7".
        StringBuilder settingsString = new StringBuilder();
        for (ColumnMetaData entry : metaData) {
            // A comma is written only between entries, so an empty list gives an empty string.
            if (settingsString.length() > 0) {
                settingsString.append(",");
            }
            settingsString.append(entry.isCollapsed() ? 1 : 0);
            settingsString.append("/");

            settingsString.append(entry.getColumnWidth());
            settingsString.append("/");

            settingsString.append(entry.getOrder());
            settingsString.append("/");

            settingsString.append(entry.getColumnIdent());
        }
        return settingsString.toString();
    }

    /**
     * Analyzes settings string.
     *
     * @param settings Settings string
     * @return List of ColumnMetaData
     */
    private List<ColumnMetaData> analyzeSettings(final String settings) {
        // An empty or null string returns null rather than an empty list, so an empty stored
        // layout reads back as null.
        if (settings == null || settings.length() == 0) {
            return null;
        }
        List<ColumnMetaData> result = new ArrayList<>();
        String[] collData = settings.split(",");
        for (String entry : collData) {
            String[] attribs = entry.split("/");
            // For "0/80/1/7": only the exact text "1" means collapsed, so this is false, and 80, 1
            // and 7 follow in the order they were written; a non-numeric field throws
            // NumberFormatException and fewer than four parts throws
            // ArrayIndexOutOfBoundsException, and neither is wrapped in WorkListException.
            result.add(new ColumnMetaData(attribs[0].equals("1"), Integer.parseInt(attribs[1]),
                    Integer.parseInt(attribs[2]), Integer.parseInt(attribs[3])));
        }
        return result;
    }

    /**
     * @see UserTableSettingsRepository#getTableSettings(String, String)
     */
    @Override
    public List<ColumnMetaData> getTableSettings(final String tableName, final String userCredential) throws WorkListException {
        Connection con = ConnectionManager.getConnection();
        PreparedStatement statement = null;
        ResultSet resSet = null;
        try {
            statement = con.prepareStatement(SELECT_SETTINGS);
            // The user credential is bound first and the table name second.
            statement.setString(1, userCredential);
            statement.setString(2, tableName);
            resSet = statement.executeQuery();
            // No stored row also yields null, the same result as an empty stored string.
            if (!resSet.next()) {
                return null;
            }
            // Only column 1 of the first row is read.
            return analyzeSettings(resSet.getString(1));
        } catch (SQLException e) {
            throw new WorkListException(e, true);
        } finally {
            ResourceHelper.close(resSet);
            ResourceHelper.close(statement);
        }
    }

    /**
     * @see UserTableSettingsRepository#storeTableSettings(List, String, String)
     */
    @Override
    public void storeTableSettings(final List<ColumnMetaData> columnDefinition, final String tableName,
                                   final String userCredential) throws WorkListException {
        Connection con = ConnectionManager.getConnection();
        PreparedStatement stmtInsert = null;
        PreparedStatement stmtUpdate = null;
        String settings = createSettingsString(columnDefinition);
        try {
            // Both statements are prepared at the start, but the insert runs only when the update
            // changed nothing.
            stmtInsert = con.prepareStatement(INSERT_SETTINGS);
            stmtUpdate = con.prepareStatement(UPDATE_SETTINGS);
            stmtUpdate.setString(1, settings);
            stmtUpdate.setString(2, userCredential);
            stmtUpdate.setString(3, tableName);
            // Zero updated rows means this user and table have no row yet; note that the insert
            // binds user, table and then settings, while the update binds settings first.
            if (stmtUpdate.executeUpdate() == 0) {
                stmtInsert.setString(1, userCredential);
                stmtInsert.setString(2, tableName);
                stmtInsert.setString(3, settings);
                stmtInsert.executeUpdate();
            }
        } catch (SQLException e) {
            throw new WorkListException(e, true);
        } finally {
            ResourceHelper.close(stmtUpdate);
            ResourceHelper.close(stmtInsert);
        }
    }
}
