package ixvarex.worklist.repositories.impl;

import emds.epi.impl.util.ResourceHelper;
import emds.util.SQLStatementRepository;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ixvarex.worklist.failure.WorkListException;
import ixvarex.worklist.model.ActivationType;
import ixvarex.worklist.model.ExternalHTTPType;
import ixvarex.worklist.model.PredefinedSimpleFormular;
import ixvarex.worklist.model.ResourceFormular;
import ixvarex.worklist.repositories.ConnectionManager;

/**
 * This class represents the helper class for the activation types. This means all the methods which are necessary for creating deleting and
 * getting are in here.
 * 
 * 
 */
public class ActivationTypeHelper
{

	/**
	 * The SQL text is looked up once, when the class is initialized, using a fully qualified key.
	 * Each activation kind (simple, resource, external HTTP) has its own table, with its own
	 * delete, select, insert and get statement.
	 */
	private static final String DELETE_SIMPLE = SQLStatementRepository
			.get("ixvarex.worklist.repositories.impl.ActivationTypeHelper.DELETE_SIMPLE");
	private static final String DELETE_RESOURCE = SQLStatementRepository
			.get("ixvarex.worklist.repositories.impl.ActivationTypeHelper.DELETE_RESOURCE");
	private static final String DELETE_EXT = SQLStatementRepository
			.get("ixvarex.worklist.repositories.impl.ActivationTypeHelper.DELETE_EXT");
	private static final String SELECT_SIMPLE = SQLStatementRepository
			.get("ixvarex.worklist.repositories.impl.ActivationTypeHelper.SELECT_SIMPLE");
	private static final String SELECT_RESOURCE = SQLStatementRepository
			.get("ixvarex.worklist.repositories.impl.ActivationTypeHelper.SELECT_RESOURCE");
	private static final String SELECT_EXT = SQLStatementRepository
			.get("ixvarex.worklist.repositories.impl.ActivationTypeHelper.SELECT_EXT");
	private static final String INSERT_SIMPLE = SQLStatementRepository
			.get("ixvarex.worklist.repositories.impl.ActivationTypeHelper.INSERT_SIMPLE");
	private static final String INSERT_RESOURCE = SQLStatementRepository
			.get("ixvarex.worklist.repositories.impl.ActivationTypeHelper.INSERT_RESOURCE");
	private static final String INSERT_EXT = SQLStatementRepository
			.get("ixvarex.worklist.repositories.impl.ActivationTypeHelper.INSERT_EXT");
	private static final String GET_SIMPLE = SQLStatementRepository
			.get("ixvarex.worklist.repositories.impl.ActivationTypeHelper.GET_SIMPLE");
	private static final String GET_RESOURCE = SQLStatementRepository
			.get("ixvarex.worklist.repositories.impl.ActivationTypeHelper.GET_RESOURCE");
	private static final String GET_EXT = SQLStatementRepository
			.get("ixvarex.worklist.repositories.impl.ActivationTypeHelper.GET_EXT");
	
	/**
	 * checks if an activation of the same kind as <code>activationType</code> with the specified id exists
	 *
	 * @param workListItemID
	 *            the workListItemTypeID to check
	 * @param activationType
	 *            the activation type whose kind is checked
	 * @return true, if the activationType exists and false if not
	 * @throws WorkListException
	 */
	public boolean activationExists(String workListItemID, ActivationType activationType) throws WorkListException
	{
		// Only the runtime class of activationType matters; its field values are ignored. Any
		// other ActivationType subclass gives false instead of an error.
		if (activationType instanceof ExternalHTTPType)
		{
			return httpActivationCheck(workListItemID);
		}
		if (activationType instanceof PredefinedSimpleFormular)
		{
			return simpleTypeActivationCheck(workListItemID);
		}
		if (activationType instanceof ResourceFormular)
		{
			return resourceActivationCheck(workListItemID);
		}
		return false;
	}

	/**
	 * Checks if the externalHTTP activation type with the specified id exists
	 * 
	 * @param workListItemID
	 *            the workListItemID to check
	 * @return true, if the activationType exists and false if not
	 * @throws WorkListException
	 */
	private boolean httpActivationCheck(String workListItemID) throws WorkListException
	{
		// The shared context connection stays open. Only the statement and result set created here
		// are released in finally.
		Connection con = ConnectionManager.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{

			stmt = con.prepareStatement(SELECT_EXT);
			stmt.setString(1, workListItemID);
			rs = stmt.executeQuery();

			// The presence of any matching row means true, so duplicate rows still give true.
			if (rs.next())
			{
				return true;
			}
			return false;

		}
		catch (SQLException e)
		{
			throw new WorkListException(e, true);
		}
		finally
		{
			ResourceHelper.close(stmt);
			ResourceHelper.close(rs);
		}
	}

	/**
	 * checks if a Simple activation type with the specified id exists
	 * 
	 * @param workListItemID
	 *            the workListItemID to check
	 * @return true, if the activationType exists and false if not
	 * @throws WorkListException
	 */
	private boolean simpleTypeActivationCheck(String workListItemID) throws WorkListException
	{

		Connection con = ConnectionManager.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = con.prepareStatement(SELECT_SIMPLE);
			stmt.setString(1, workListItemID);
			rs = stmt.executeQuery();

			if (rs.next())
			{
				return true;
			}
			return false;

		}
		catch (SQLException e)
		{
			throw new WorkListException(e, true);
		}
		finally
		{
			ResourceHelper.close(stmt);
			ResourceHelper.close(rs);
		}
	}

	/**
	 * checks if a Resource activation type with the specified id exists
	 * 
	 * @param workListItemID
	 *            the workListItemID to check
	 * @return true, if the activationType exists and false if not
	 * @throws WorkListException
	 */
	private boolean resourceActivationCheck(String workListItemID) throws WorkListException
	{
		Connection con = ConnectionManager.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = con.prepareStatement(SELECT_RESOURCE);
			stmt.setString(1, workListItemID);
			rs = stmt.executeQuery();

			if (rs.next())
			{
				return true;
			}
			return false;
		}
		catch (SQLException e)
		{
			throw new WorkListException(e, true);
		}
		finally
		{
			ResourceHelper.close(stmt);
			ResourceHelper.close(rs);
		}
	}

	/**
	 * insert the external HTTP activation type into the database
	 * 
	 * @param workListID
	 *            the id of the worklist entry type the activation corresponds to
	 * @param activationType
	 *            the external HTTP type
	 * @throws WorkListException
	 */
	protected void httpActivationInsert(String workListID, ExternalHTTPType activationType) throws WorkListException
	{
		Connection con = ConnectionManager.getConnection();
		PreparedStatement stmt = null;

		try
		{
			// The parameter positions must match the placeholder order in INSERT_EXT: the ID, then
			// the URL, then the request type as an int.
			stmt = con.prepareStatement(INSERT_EXT);
			stmt.setString(1, workListID);
			stmt.setString(2, activationType.getUrl());
			stmt.setInt(3, activationType.getRequestType());
			stmt.execute();
		}
		catch (SQLException e)
		{
			throw new WorkListException(e, true);
		}
		finally
		{
			ResourceHelper.close(stmt);
		}
	}

	/**
	 * insert the simple activation type into the database
	 * 
	 * @param workListID
	 *            the id of the worklist entry type the activation corresponds to
	 * @param activationType
	 *            the simple type
	 * @throws WorkListException
	 */
	protected void simpleTypeActivationInsert(String workListID, PredefinedSimpleFormular activationType) throws WorkListException
	{
		Connection con = ConnectionManager.getConnection();
		PreparedStatement stmt = null;

		try
		{
			// The parameter positions must match INSERT_SIMPLE: the ID, caption, info text, then
			// buttons 1 to 3. Null getter values are passed to the driver as they are.
			stmt = con.prepareStatement(INSERT_SIMPLE);
			stmt.setString(1, workListID);
			stmt.setString(2, activationType.getCaption());
			stmt.setString(3, activationType.getInfoText());
			stmt.setString(4, activationType.getButton1());
			stmt.setString(5, activationType.getButton2());
			stmt.setString(6, activationType.getButton3());
			stmt.execute();
		}
		catch (SQLException e)
		{
			throw new WorkListException(e, true);
		}
		finally
		{
			ResourceHelper.close(stmt);
		}
	}

	/**
	 * insert the resource activation type into the database
	 * 
	 * @param workListID
	 *            the id of the worklist entry type the activation corresponds to
	 * @param activationType
	 *            the resource type
	 * @throws WorkListException
	 */
	protected void resourceActivationInsert(String workListID, ResourceFormular activationType) throws WorkListException
	{
		Connection con = ConnectionManager.getConnection();
		PreparedStatement stmt = null;

		try
		{
			// The parameter positions must match INSERT_RESOURCE: the ID, model type, resource
			// bundle, root resource, finish resource.
			stmt = con.prepareStatement(INSERT_RESOURCE);
			stmt.setString(1, workListID);
			stmt.setString(2, activationType.getModelType());
			stmt.setString(3, activationType.getResourceBundle());
			stmt.setString(4, activationType.getRootResource());
			stmt.setString(5, activationType.getFinishResource());
			stmt.execute();
		}
		catch (SQLException e)
		{
			throw new WorkListException(e, true);
		}
		finally
		{
			ResourceHelper.close(stmt);
		}
	}

	/**
	 * get an activation type
	 * 
	 * @param activationID
	 *            the id of the activation type to get
	 * @param activationType
	 *            the type of the actiation type to get
	 * @return activationType
	 * @throws WorkListException
	 */
	protected ActivationType getActivationType(String activationID, String activationType) throws WorkListException
	{

		// The tag comparison is exact and case-sensitive. A null tag throws NullPointerException,
		// and any tag other than the three below throws WorkListException.
		if (activationType.equals("HTTP")) 
		{
			return getHttpActivation(activationID);
		}
		else if (activationType.equals("SIMPLE")) 
		{
			return getSimpleActivation(activationID);
		}
		else if (activationType.equals("RESOURCE")) 
		{
			return getResourceActivation(activationID);
		}
		throw new WorkListException("Activation type " + activationType + " not existing", true);		
	}

	public ExternalHTTPType getHttpActivation(String activationID) throws WorkListException 
	{
		Connection con = ConnectionManager.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try
		{
			stmt = con.prepareStatement(GET_EXT);
			stmt.setString(1, activationID);
			rs = stmt.executeQuery();

			if (rs.next())
			{
				// Columns are read by position starting at 2, and column 1 is not read. Reordering
				// the columns in GET_EXT changes which values reach the constructor.
				return new ExternalHTTPType(rs.getString(2), rs.getInt(3));
				
			}
			// Unlike the existence checks, a missing row is an error here, not null or false. This
			// exception is not a SQLException, so the catch below lets it pass unchanged.
			throw new WorkListException("Http activation type with id " + activationID + " not exisiting", true);
		}
		catch (SQLException e)
		{
			throw new WorkListException(e, true);
		}
		finally
		{
			ResourceHelper.close(stmt);
			ResourceHelper.close(rs);
		}		
	}
	
	public PredefinedSimpleFormular getSimpleActivation(String activationID) throws WorkListException 
	{
		Connection con = ConnectionManager.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try
		{
			stmt = con.prepareStatement(GET_SIMPLE);
			stmt.setString(1, activationID);
			rs = stmt.executeQuery();

			if (rs.next())
			{
				// Columns 2 to 6 are passed by position, so their order in GET_SIMPLE must match
				// the constructor parameters.
				return new PredefinedSimpleFormular(rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5), rs.getString(6));
			}
			throw new WorkListException("Simple activation type with id " + activationID + " not exisiting", true);
		}
		catch (SQLException e)
		{
			throw new WorkListException(e, true);
		}
		finally
		{
			ResourceHelper.close(stmt);
			ResourceHelper.close(rs);
		}
	}
	
	public ResourceFormular getResourceActivation(String activationID) throws WorkListException 
	{
		Connection con = ConnectionManager.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try
		{
			stmt = con.prepareStatement(GET_RESOURCE);
			stmt.setString(1, activationID);
			rs = stmt.executeQuery();

			if (rs.next())
			{
				// Columns 2 to 5 are passed by position, so their order in GET_RESOURCE must match
				// the constructor parameters.
				return new ResourceFormular(rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5));
			}
			throw new WorkListException("Resource activation type with id " + activationID + " not exisiting", true);
		}
		catch (SQLException e)
		{
			throw new WorkListException(e, true);
		}
		finally
		{
			ResourceHelper.close(stmt);
			ResourceHelper.close(rs);
		}
	}
	
	/**
	 * deletes an activation type
	 *
	 * @param activationID
	 *            the id of the activation type to delete
	 * @throws WorkListException
	 */
	public void deleteActivationType(String activationID) throws WorkListException
	{
		// The tables are probed in a fixed order: simple, then resource, then HTTP. Rows are
		// deleted only from the first table that holds the ID, so if the same ID exists in several
		// tables, the later ones keep their rows. If no table matches, nothing happens and no
		// error is raised.
		Connection con = ConnectionManager.getConnection();
		PreparedStatement stmt1 = null;

		try
		{
			// Each check prepares and closes its own statement on the same connection, before
			// stmt1 is created. Only one branch runs, so stmt1 is prepared at most once and the
			// single close in finally covers it.
			if (simpleTypeActivationCheck(activationID))
			{
				stmt1 = con.prepareStatement(DELETE_SIMPLE);
				stmt1.setString(1, activationID);
				stmt1.execute();
			}

			else
			{
				if (resourceActivationCheck(activationID))
				{
					stmt1 = con.prepareStatement(DELETE_RESOURCE);
					stmt1.setString(1, activationID);
					stmt1.execute();
				}
				else
				{
					if (httpActivationCheck(activationID))
					{
						stmt1 = con.prepareStatement(DELETE_EXT);
						stmt1.setString(1, activationID);
						stmt1.execute();
					}
				}
			}
		}
		catch (SQLException e)
		{

			throw new WorkListException(e, true);
		}
		finally
		{
			ResourceHelper.close(stmt1);
		}
	}
}
