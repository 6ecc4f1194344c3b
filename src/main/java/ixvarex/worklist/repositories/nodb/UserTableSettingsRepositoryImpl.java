/*
 * Keeps each user's column settings for each table in a concurrent map keyed by user credential
 * and table name, with no configuration step needed.
 */
package ixvarex.worklist.repositories.nodb;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import ixvarex.worklist.model.ColumnMetaData;
import ixvarex.worklist.repositories.UserTableSettingsRepository;

public class UserTableSettingsRepositoryImpl implements UserTableSettingsRepository {

	private ConcurrentHashMap<String, List<ColumnMetaData>> tableSettings = new ConcurrentHashMap<>();

	private String getTableKey(String tableName, String userCredential) {
		// Credential comes first: credential u1 and table inbox give the key u1/inbox.
		return userCredential + "/" + tableName;
	}

	@Override
	public List<ColumnMetaData> getTableSettings(String tableName, String userCredential) {
		List<ColumnMetaData> columnDefintions = tableSettings.get(getTableKey(tableName, userCredential));
		// Unknown keys yield a new empty list, never null; a stored list is returned as held.
		return columnDefintions != null ? columnDefintions : new ArrayList<>();
	}

	@Override
	public void storeTableSettings(List<ColumnMetaData> columnDefinition, String tableName, String userCredential) {
		// Stores a copy, so later changes to the caller's list do not alter the saved settings.
		tableSettings.put(getTableKey(tableName, userCredential), new ArrayList<>(columnDefinition));
	}
}
