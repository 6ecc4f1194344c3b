/*
 * Stores work-list entry types in SQL tables and rebuilds them from those tables, keeping each
 * assembled type in a static FIFO cache keyed by its identifier. A read builds the object from the
 * type row, then adds its escalation IDs and its parameter declarations, each from its own query,
 * and caches the result. Every write first drops the cached entry. Update deletes the dependent
 * parameter, escalation and activation rows and inserts them again from the object. Delete removes
 * the dependent rows and the type's items before removing the type row. Activation rows go through
 * ActivationTypeHelper, and all SQL text is looked up by key when the class loads.
 */
package ixvarex.worklist.repositories.impl;

import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.impl.util.ResourceHelper;
import emds.util.ContextManagedFifoCache;
import emds.util.FifoCache;
import emds.util.SQLStatementRepository;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ixvarex.worklist.failure.WorkListException;
import ixvarex.worklist.model.ActivationType;
import ixvarex.worklist.model.ExternalHTTPType;
import ixvarex.worklist.model.ParameterDeclaration;
import ixvarex.worklist.model.ParameterType;
import ixvarex.worklist.model.PredefinedSimpleFormular;
import ixvarex.worklist.model.ResourceFormular;
import ixvarex.worklist.model.WorkListEntryType;
import ixvarex.worklist.repositories.ConnectionManager;
import ixvarex.worklist.repositories.RepositoryManager;
import ixvarex.worklist.repositories.WorkListTypeRepository;

public class WorkListTypeRepositoryImpl implements WorkListTypeRepository {

    /**
     * Resolved once, when the class loads. The positions each method binds and reads depend on the
     * statement text stored under these keys, so changing a stored statement means changing the
     * matching setX/getX indexes below.
     */
    private static final String GET = SQLStatementRepository.get("ixvarex.worklist.repositories.impl.WorkListTypeRepository.GET");
    private static final String UPDATE = SQLStatementRepository.get("ixvarex.worklist.repositories.impl.WorkListTypeRepository" +
            ".UPDATE");
    private static final String DELETE = SQLStatementRepository.get("ixvarex.worklist.repositories.impl.WorkListTypeRepository.DELETE");
    private static final String GET_ALL = SQLStatementRepository.get("ixvarex.worklist.repositories.impl.WorkListTypeRepository.GET_ALL");

    private static final String DELETE_ESCALATION = SQLStatementRepository.get("ixvarex.worklist.repositories.impl" +
            ".WorkListTypeRepository.DELETE_ESCALATION");
    private static final String GET_ESCALATIONS = SQLStatementRepository.get("ixvarex.worklist.repositories.impl" +
            ".WorkListTypeRepository.GET_ESCALATIONS");
    private static final String GET_PARAMETERS = SQLStatementRepository.get("ixvarex.worklist.repositories.impl.WorkListTypeRepository" +
            ".GET_PARAMETERS");
    private static final String GET_PARAMETER = SQLStatementRepository.get("ixvarex.worklist.repositories.impl" +
            ".WorkListTypeRepository.GET_PARAMETER");
    private static final String INSERT_TYPE = SQLStatementRepository.get("ixvarex.worklist.repositories.impl.WorkListTypeRepository" +
            ".INSERT_TYPE");
    private static final String INSERT_ESCALATION = SQLStatementRepository.get("ixvarex.worklist.repositories.impl.WorkListTypeRepository.INSERT_ESCALATION");
    private static final String INSERT_PARAMETER = SQLStatementRepository.get("ixvarex.worklist.repositories.impl" +
            ".WorkListTypeRepository.INSERT_PARAMETER");
    private static final String GET_TYPE_ITEMS = SQLStatementRepository.get("ixvarex.worklist.repositories.impl.WorkListTypeRepository" +
            ".GET_TYPE_ITEMS");
    private static final String DELETE_PARAM_INSTANCE = SQLStatementRepository.get("ixvarex.worklist.repositories.impl" +
            ".WorkListTypeRepository.DELETE_PARAM_INSTANCE");
    private static final String DELETE_PARAM_DECL = SQLStatementRepository.get("ixvarex.worklist.repositories.impl.WorkListTypeRepository.DELETE_PARAM_DECL");
    private static final String DELETE_ESCALATION_REF = SQLStatementRepository.get("ixvarex.worklist.repositories.impl.WorkListTypeRepository.DELETE_ESCALATION_REF");
    private static final String DELETE_PERMISSION = SQLStatementRepository.get("ixvarex.worklist.repositories.impl.WorkListTypeRepository.DELETE_PERMISSION");
    private static final String GET_GROUP_ID = SQLStatementRepository.get("ixvarex.worklist.repositories.impl.WorkListTypeRepository.GET_GROUP_ID");
    protected static final int NOT_EXISTING = -1;

    /**
     * These are the values checkActivationType writes into the type row's activation column, one
     * for each ActivationType subclass this class handles.
     */
    public static final String ACTIVATION_HTTP = "HTTP";
    public static final String ACTIVATION_SIMPLE = "SIMPLE";
    public static final String ACTIVATION_RESOURCE = "RESOURCE";

    /**
     * Reads, checks, inserts and deletes the activation rows of a type, keyed by the type
     * identifier.
     */
    private ActivationTypeHelper actHelper = new ActivationTypeHelper();

    /**
     * Static, so every instance of this repository shares one cache: entries put by one instance
     * are returned by all others.
     */
    private static FifoCache<String, WorkListEntryType> cache;

    /**
     * Default constructor, creates the shared type cache if not yet present
     *
     * @throws ixvarex.worklist.failure.WorkListException
     */
    public WorkListTypeRepositoryImpl() throws WorkListException {
        // Only the first instance creates the cache; later instances reuse it and keep its
        // entries.
        if (cache == null)
            cache = new ContextManagedFifoCache();
    }

    /**
     * Configuration is ignored; statements come from SQLStatementRepository and connections from
     * ConnectionManager.
     */
    public void loadConfiguration(ConfigurationElement configurationElement) throws Exception {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteAll() throws WorkListException {
        // Loads every type in full, which also fills the cache, then deletes them one at a time.
        // If one delete throws, the loop stops and the types already deleted stay deleted.
        List<WorkListEntryType> types = getWorkListEntryTypes();
        for (WorkListEntryType type : types) {
            deleteWorkListEntryType(type.getIdentifier());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public WorkListEntryType getWorkListType(String id) throws WorkListException {
        // On a cache hit the same object is returned to every caller and no query runs, so changes
        // a caller makes to it are visible to later callers.
        if (cache.containsKey(id))
            return cache.get(id);

        WorkListEntryType type = null;
        Connection con = ConnectionManager.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            stmt = con.prepareStatement(GET);
            stmt.setString(1, id);
            rs = stmt.executeQuery();

            // get activation type
            if (rs.next()) {
                // Column positions follow the GET statement's select list. Columns 1 and 4 go to
                // the helper to rebuild the activation type, columns 5 and 6 are read as booleans,
                // and columns 7 to 9 hold group name, group ID and image.
                ActivationType act = actHelper.getActivationType(rs.getString(1), rs.getString(4));
                type = new WorkListEntryType(rs.getString(2), rs.getString(3), id, rs.getBoolean(5),
                        rs.getBoolean(6), act, rs.getString(10));
                type.setGroupName(rs.getString(7));
                type.setGroupID(rs.getString(8));
                type.setImage(rs.getBytes(9));

            } else {
                // An unknown id ends the method here, so the code after the try block only runs
                // with a non-null type.
                throw new WorkListException("No work list entry type with id " + id + " existing!", true);
            }

        } catch (SQLException e) {
            throw new WorkListException(e, true);
        } finally {
            ResourceHelper.close(rs);
            ResourceHelper.close(stmt);
        }

        // add all escalations
        type.setEscalationIDs(getEscalationRuleIDs(id));
        // Escalations and parameters are loaded after the first statement is closed, and only the
        // complete object is cached. For example, a type with two parameters costs five queries:
        // the type row, the escalations, the parameter list and one query for each parameter.
        type.setParameters(getParameterDeclarations(id));
        cache.put(id, type);
        return type;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateWorkListEntryType(WorkListEntryType type) throws WorkListException {

        // remove from cache if there
        String id = type.getIdentifier();
        // The cached entry is dropped before any row changes. This method does not put the updated
        // object back, so the next getWorkListType call reloads it from the tables.
        if (cache.containsKey(id))
            cache.remove(id);

        // remove parameters, escalation types and activation types
        deleteParameters(id);
        // Parameters (their instances and declarations), escalation references and the activation
        // rows are all deleted first and rebuilt from the object after the update. The dependent
        // data is replaced as a whole, not merged.
        deleteEscalationRuleReferences(id);
        actHelper.deleteActivationType(id);

        // create new activation type
        String activationType = checkActivationType(type.getActivationType());

        // update worklist type
        Connection con = ConnectionManager.getConnection();
        PreparedStatement stmt = null;

        try {
            // Binds seven fields, with the identifier eighth. Group ID and image are not among the
            // values bound here.
            stmt = con.prepareStatement(UPDATE);

            stmt.setString(1, type.getName());
            stmt.setString(2, type.getDescription());
            stmt.setString(3, activationType);
            stmt.setBoolean(4, type.getCanComplete());
            stmt.setBoolean(5, type.isCanStartProcess());
            stmt.setString(6, type.getGroupName());
            stmt.setString(7, type.getLabel());
            stmt.setString(8, type.getIdentifier());
            stmt.execute();

        } catch (SQLException e) {
            throw new WorkListException(e, true);
        } finally {
            ResourceHelper.close(stmt);
        }

        // create activation types
        boolean existing = actHelper.activationExists(type.getIdentifier(), type.getActivationType());
        // The check runs after the old activation rows were deleted. The instanceof chain inserts
        // nothing for a null activation or for any other subclass, and for those
        // checkActivationType also wrote null into the type row.
        if (!existing) {

            ActivationType act = type.getActivationType();

            if (act instanceof ExternalHTTPType) {
                actHelper.httpActivationInsert(type.getIdentifier(), (ExternalHTTPType) act);

            } else if (act instanceof PredefinedSimpleFormular) {
                actHelper.simpleTypeActivationInsert(type.getIdentifier(), (PredefinedSimpleFormular) act);

            } else if (act instanceof ResourceFormular) {
                actHelper.resourceActivationInsert(type.getIdentifier(), (ResourceFormular) act);
            }
        }

        // insertParameterDeclaration builds each row id as typeID_name, so two declarations with
        // the same name in one type produce the same id.
        List<ParameterDeclaration> parameters = type.getParameters();
        if (parameters != null) {
            for (ParameterDeclaration param : parameters) {
                insertParameterDeclaration(param, type.getIdentifier());
            }
        }

        // Inserts one reference row for each listed ID, so a repeated ID is inserted once for each
        // time it appears.
        List<String> escalations = type.getEscalationIDs();
        if (escalations != null) {
            for (String escalationID : escalations) {
                makeEscalationReferences(type.getIdentifier(), escalationID);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void createWorkListEntryType(WorkListEntryType type, boolean overwrite) throws WorkListException {

        // Every WorkListException from the delete is swallowed, not just the one for a missing
        // type. The insert below then runs whatever state the delete left behind.
        if (overwrite) {
            try {
                deleteWorkListEntryType(type.getIdentifier());
            } catch (WorkListException e) {
                // does nothing
            }
        }

        // create new activation type
        String activationType = checkActivationType(type.getActivationType());

        // insert
        insertWorkListType(type, activationType);

        // create activation types
        boolean existing = actHelper.activationExists(type.getIdentifier(), type.getActivationType());

        // Same activation insert as in updateWorkListEntryType. Here no old activation rows were
        // deleted unless overwrite was set, so an existing row for this identifier is kept.
        if (!existing) {

            ActivationType act = type.getActivationType();

            if (act instanceof ExternalHTTPType) {
                actHelper.httpActivationInsert(type.getIdentifier(), (ExternalHTTPType) act);

            } else if (act instanceof PredefinedSimpleFormular) {
                actHelper.simpleTypeActivationInsert(type.getIdentifier(), (PredefinedSimpleFormular) act);

            } else if (act instanceof ResourceFormular) {
                actHelper.resourceActivationInsert(type.getIdentifier(), (ResourceFormular) act);
            }
        }

        List<ParameterDeclaration> parameters = type.getParameters();
        if (parameters != null) {
            for (ParameterDeclaration param : parameters) {
                insertParameterDeclaration(param, type.getIdentifier());
            }
        }

        List<String> escalations = type.getEscalationIDs();
        if (escalations != null) {
            for (String escalationID : escalations) {
                makeEscalationReferences(type.getIdentifier(), escalationID);
            }
        }

        // Caches the caller's own object, so later changes the caller makes to it appear in cache
        // hits without touching the tables.
        cache.put(type.getIdentifier(), type);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteWorkListEntryType(String id) throws WorkListException {

        // remove from cache if there
        if (cache.containsKey(id))
            cache.remove(id);

        // delete all items with that type
        deleteWorkListItems(id);
        // remove parameters
        deleteParameters(id);
        // remove escalation types
        deleteEscalationRuleReferences(id);
        // remove handling permissions
        deleteHandlingPermissions(id);
        // remove activation type
        actHelper.deleteActivationType(id);

        // delete worklist type
        Connection con = ConnectionManager.getConnection();
        // The type row is deleted last, after the items, parameters, escalation references,
        // handling permissions and activation rows keyed by the same id. Each step runs its own
        // statement and this method neither commits nor rolls back, so a failure part way leaves
        // the earlier deletions applied.
        PreparedStatement stmt = null;
        try {
            stmt = con.prepareStatement(DELETE);
            stmt.setString(1, id);
            stmt.execute();
        } catch (SQLException e) {
            throw new WorkListException(e, true);
        } finally {
            ResourceHelper.close(stmt);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<WorkListEntryType> getWorkListEntryTypes() throws WorkListException {

        Connection con = ConnectionManager.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<WorkListEntryType> result = new ArrayList<WorkListEntryType>();

        try {
            stmt = con.prepareStatement(GET_ALL);
            rs = stmt.executeQuery();

            while (rs.next()) {
                // Each id is loaded through getWorkListType, which may return a cached object or
                // run its own queries on the same connection while this result set is still open.
                result.add(getWorkListType(rs.getString(1)));
            }

            // add all to cache
            for (WorkListEntryType type : result) {
                // Puts every loaded type back in the cache, including types that were already
                // there.
                cache.put(type.getIdentifier(), type);
            }

        } catch (SQLException e) {
            throw new WorkListException(e, true);
        } finally {
            ResourceHelper.close(rs);
            ResourceHelper.close(stmt);
        }

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addEscalationToType(String escalationID, String worklistTypeID) throws WorkListException {
        // Drops the cached type so its escalation list is reloaded on the next read; the reference
        // itself is only inserted below.
        if (cache.containsKey(worklistTypeID))
            cache.remove(worklistTypeID);

        makeEscalationReferences(worklistTypeID, escalationID);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeEscalationFromType(String escalationID, String worklistTypeID) throws WorkListException {
        if (cache.containsKey(worklistTypeID))
            cache.remove(worklistTypeID);

        Connection con = ConnectionManager.getConnection();
        PreparedStatement stmt = null;
        try {

            // Binds the type id first and the escalation id second, the reverse of this method's
            // parameter order.
            stmt = con.prepareStatement(DELETE_ESCALATION);
            stmt.setString(1, worklistTypeID);
            stmt.setString(2, escalationID);
            stmt.execute();

        } catch (SQLException e) {
            throw new WorkListException(e, true);
        } finally {
            ResourceHelper.close(stmt);
        }
    }

    /**
     * Returns a list of escalation rule IDs for a certain worklist type
     *
     * @param typeID the type ID
     * @return the list of escalation rule IDs
     * @throws WorkListException if something went wrong
     */
    private List<String> getEscalationRuleIDs(String typeID) throws WorkListException {
        Connection con = ConnectionManager.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        List<String> result = new ArrayList<String>();

        try {
            // Returns an empty list when the type has no escalation references; an unknown type id
            // also yields an empty list, not an error.
            stmt = con.prepareStatement(GET_ESCALATIONS);
            stmt.setString(1, typeID);
            rs = stmt.executeQuery();

            while (rs.next()) {
                result.add(rs.getString(1));
            }

        } catch (SQLException e) {
            throw new WorkListException(e, true);
        } finally {
            ResourceHelper.close(rs);
            ResourceHelper.close(stmt);
        }

        return result;
    }

    /**
     * Returns a list of parameter declarations for a certain worklist type
     *
     * @param typeID the type ID
     * @return a list of parameter declarations
     * @throws WorkListException if something went wrong
     */
    private List<ParameterDeclaration> getParameterDeclarations(String typeID) throws WorkListException {

        Connection con = ConnectionManager.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        List<ParameterDeclaration> result = new ArrayList<ParameterDeclaration>();

        try {
            stmt = con.prepareStatement(GET_PARAMETERS);
            stmt.setString(1, typeID);
            rs = stmt.executeQuery();

            while (rs.next()) {
                // Each declaration ID from this query is resolved with its own GET_PARAMETER
                // query, so a type with n parameters costs n + 1 queries.
                result.add(getParameterDeclaration(rs.getString(1)));
            }
        } catch (SQLException e) {
            throw new WorkListException(e, true);
        } finally {
            ResourceHelper.close(rs);
            ResourceHelper.close(stmt);
        }
        return result;
    }

    /**
     * Queries a parameter declaration by passing in a ID
     *
     * @param paramID the id of the parameter declaration
     * @return the parameter declaration
     * @throws WorkListException if not existing or if something else went wrong
     */
    protected static ParameterDeclaration getParameterDeclaration(String paramID) throws WorkListException {
        // Static, so it works without an instance and uses only the statement constant and
        // ConnectionManager.
        Connection con = ConnectionManager.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ParameterDeclaration result = null;

        try {
            stmt = con.prepareStatement(GET_PARAMETER);
            stmt.setString(1, paramID);
            rs = stmt.executeQuery();

            if (rs.next()) {
                // Column 1 is not read; columns 2 to 5 feed the constructor. ParameterType.valueOf
                // throws IllegalArgumentException for text that matches no constant, and that
                // exception is not wrapped in a WorkListException.
                result = new ParameterDeclaration(rs.getString(2),
                        rs.getString(3),
                        rs.getBoolean(4),
                        ParameterType.valueOf(rs.getString(5)));

            } else {
                // This exception is thrown inside the try but is not a SQLException, so it passes
                // the catch unchanged.
                throw new WorkListException("Parameter declaration with id " + paramID + " is not exisiting!", true);
            }

        } catch (SQLException e) {
            throw new WorkListException(e, true);
        } finally {
            ResourceHelper.close(rs);
            ResourceHelper.close(stmt);
        }

        return result;
    }

    /**
     * Inserts a work list type
     *
     * @param type           the type to insert
     * @param activationType the type of the activation
     * @throws WorkListException if something went wrong
     */
    private void insertWorkListType(WorkListEntryType type, String activationType) throws WorkListException {

        Connection con = ConnectionManager.getConnection();
        PreparedStatement stmt = null;

        try {
            // Binds ten values with the identifier first. The activation column receives the
            // string from checkActivationType, which is null for an activation it does not
            // recognise.
            stmt = con.prepareStatement(INSERT_TYPE);
            stmt.setString(1, type.getIdentifier());
            stmt.setString(2, type.getName());
            stmt.setString(3, type.getDescription());
            stmt.setString(4, activationType);
            stmt.setBoolean(5, type.getCanComplete());
            stmt.setBoolean(6, type.isCanStartProcess());
            stmt.setString(7, type.getGroupName());
            stmt.setString(8, type.getGroupID());
            stmt.setBytes(9, type.getImage());
            stmt.setString(10, type.getLabel());
            stmt.execute();
        } catch (SQLException e) {
            throw new WorkListException(e, true);
        } finally {
            ResourceHelper.close(stmt);
        }
    }

    /**
     * Will create the necessary references in the corresponding database table
     *
     * @param type         the type id
     * @param escalationID the escalation id
     * @throws WorkListException if something went wrong during inserting
     */
    private void makeEscalationReferences(String type, String escalationID) throws WorkListException {

        Connection con = ConnectionManager.getConnection();
        PreparedStatement stmt = null;
        try {

            // The type id is bound before the escalation id, the same order used by
            // DELETE_ESCALATION.
            stmt = con.prepareStatement(INSERT_ESCALATION);
            stmt.setString(1, type);
            stmt.setString(2, escalationID);
            stmt.execute();

        } catch (SQLException e) {
            throw new WorkListException(e, true);
        } finally {
            ResourceHelper.close(stmt);
        }
    }

    /**
     * Inserts a parameter declaration to the database
     *
     * @param decl   the parameter declaration
     * @param typeID the type ID
     * @throws WorkListException if something went wrong
     */
    private void insertParameterDeclaration(ParameterDeclaration decl, String typeID) throws WorkListException {

        Connection con = ConnectionManager.getConnection();
        PreparedStatement stmt = null;

        try {

            stmt = con.prepareStatement(INSERT_PARAMETER);
            // The row id joins the type id and the parameter name: type "approve" with parameter
            // "amount" gives "approve_amount".
            stmt.setString(1, typeID + "_" + decl.getName());
            stmt.setString(2, decl.getName());
            stmt.setString(3, decl.getDescription());
            stmt.setBoolean(4, decl.getDirection());
            // Stored as the enum's toString. getParameterDeclaration reads it back with valueOf,
            // so the two must give the same text for the value to survive a round trip.
            stmt.setString(5, decl.getType().toString());
            stmt.setString(6, typeID);
            stmt.execute();

        } catch (SQLException e) {
            throw new WorkListException(e, true);
        } finally {
            ResourceHelper.close(stmt);
        }
    }

    /**
     * Analyzes the instance of an activation type and returns a string that represents it in the database
     *
     * @param act the activation type to analyze
     * @return the "value" of the type
     */
    private String checkActivationType(ActivationType act) {

        // Returns null for a null activation or for any subclass not listed here.
        String activationType = null;
        if (act instanceof ExternalHTTPType) {
            activationType = ACTIVATION_HTTP;

        } else if (act instanceof PredefinedSimpleFormular) {
            activationType = ACTIVATION_SIMPLE;

        } else if (act instanceof ResourceFormular) {
            activationType = ACTIVATION_RESOURCE;
        }

        return activationType;
    }

    /**
     * Deletes all worklist items for a type ID
     *
     * @param id the type ID
     * @throws WorkListException if something went wrong
     */
    private void deleteWorkListItems(String id) throws WorkListException {

        Connection con = ConnectionManager.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // Each item is removed through the item repository one id at a time, so whatever that
            // repository does for a single entry also happens here for every item of the type.
            stmt = con.prepareStatement(GET_TYPE_ITEMS);
            stmt.setString(1, id);
            rs = stmt.executeQuery();

            while (rs.next()) {
                RepositoryManager.getInstance().getWorkListItemRepository().deleteWorkListEntry(rs.getString(1));
            }

        } catch (SQLException e) {
            throw new WorkListException(e, true);
        } finally {
            ResourceHelper.close(rs);
            ResourceHelper.close(stmt);
        }
    }

    /**
     * Deletes the parameters of a worklist type from the database
     *
     * @param id the id of the worklist type
     * @throws WorkListException if something went wrong
     */
    private void deleteParameters(String id) throws WorkListException {

        Connection con = ConnectionManager.getConnection();
        PreparedStatement stmt = null;
        PreparedStatement stmt1 = null;
        try {

            // Parameter instances are deleted before the declarations they belong to; both
            // statements are bound to the type id.
            stmt = con.prepareStatement(DELETE_PARAM_INSTANCE);
            stmt.setString(1, id);
            stmt.execute();

            stmt1 = con.prepareStatement(DELETE_PARAM_DECL);
            stmt1.setString(1, id);
            stmt1.execute();
        } catch (SQLException e) {
            throw new WorkListException(e, true);
        } finally {
            ResourceHelper.close(stmt);
            ResourceHelper.close(stmt1);
        }
    }

    /**
     * Deletes all escalation rule references to a certain worklist type
     *
     * @param id the worklist type ID
     * @throws WorkListException if something went wrong
     */
    private void deleteEscalationRuleReferences(String id) throws WorkListException {

        Connection con = ConnectionManager.getConnection();
        PreparedStatement stmt = null;
        try {

            // Removes every escalation reference of the type in one statement; the escalation
            // rules themselves are not touched.
            stmt = con.prepareStatement(DELETE_ESCALATION_REF);
            stmt.setString(1, id);
            stmt.execute();

        } catch (SQLException e) {
            throw new WorkListException(e, true);
        } finally {
            ResourceHelper.close(stmt);
        }
    }

    /**
     * Deletes all handling permissions of a certain worklist type id
     *
     * @param id the worklist type ID
     * @throws ixvarex.worklist.failure.WorkListException
     *          if something went wrong
     */
    private void deleteHandlingPermissions(String id) throws WorkListException {

        Connection con = ConnectionManager.getConnection();
        PreparedStatement stmt = null;
        try {

            // Removes every handling permission bound to this type id. Only
            // deleteWorkListEntryType calls this, so an update keeps its permissions.
            stmt = con.prepareStatement(DELETE_PERMISSION);
            stmt.setString(1, id);
            stmt.execute();

        } catch (SQLException e) {
            throw new WorkListException(e, true);
        } finally {
            ResourceHelper.close(stmt);
        }
    }

    /**
     * Holds no resources, so there is nothing to release.
     */
    public void releaseService() {

    }

    @Override
    public List<String> getTypeIDsForGroup(String groupID) throws WorkListException {
        // Reads type IDs straight from the tables without using the cache; a group with no types
        // yields an empty list.
        List<String> result = new ArrayList<String>();

        Connection con = ConnectionManager.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = con.prepareStatement(GET_GROUP_ID);
            stmt.setString(1, groupID);
            rs = stmt.executeQuery();

            while (rs.next()) {
                result.add(rs.getString(1));
            }

        } catch (SQLException e) {
            throw new WorkListException(e, true);
        } finally {
            ResourceHelper.close(rs);
            ResourceHelper.close(stmt);
        }
        return result;
    }
}
