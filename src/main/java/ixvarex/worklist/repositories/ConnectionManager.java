/*
 * Fetches the JDBC Connection stored under the DATABASECONTEXT key of the current runtime context,
 * rethrowing lookup failures as WorkListException.
 */
package ixvarex.worklist.repositories;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.impl.context.RuntimeContext;

import java.sql.Connection;

import ixvarex.worklist.failure.WorkListException;

public class ConnectionManager {

	public static Connection getConnection() throws WorkListException {
		try {
			return (Connection) RuntimeContext.obtainContext().getContextObject("DATABASECONTEXT", Connection.class);
		} catch (EpiBaseException e) {
			throw new WorkListException(e, true);
		}
	}
}
