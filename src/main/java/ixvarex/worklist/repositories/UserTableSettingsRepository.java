/*
 * Declares reading and storing a list of ColumnMetaData keyed by a table ID and a username, with
 * failures reported as WorkListException.
 */
package ixvarex.worklist.repositories;

import java.util.List;

import ixvarex.worklist.failure.WorkListException;
import ixvarex.worklist.model.ColumnMetaData;

public interface UserTableSettingsRepository
{
	List<ColumnMetaData> getTableSettings(String tableID, String username) throws WorkListException;

	void storeTableSettings(List<ColumnMetaData> metaDataList, String tableID, String username) throws WorkListException;
}
