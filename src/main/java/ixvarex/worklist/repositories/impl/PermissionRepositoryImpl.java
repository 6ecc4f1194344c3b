/*
 * Stores handling permissions in a database, each row holding an identifier, a boolean mode, a
 * credential id and a worklist entry type id. A static FIFO cache keyed by identifier, shared by
 * every instance, serves single lookups. getHandlingPermission, create and update exchange copies
 * with the cache through the HandlingPermission copy constructor. The list queries by credential,
 * by type and for all rows always read the database and neither read nor fill the cache. Writes
 * run their SQL first and touch the cache only after it succeeds. Connections come from
 * ConnectionManager and are not closed here.
 */
package ixvarex.worklist.repositories.impl;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.baseservices.ServiceRegistry;
import emds.epi.decl.server.identityservice.IdentityService;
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
import ixvarex.worklist.model.HandlingPermission;
import ixvarex.worklist.repositories.ConnectionManager;
import ixvarex.worklist.repositories.PermissionRepository;

/**
 * Database backed PermissionRepository
 *
 */
public class PermissionRepositoryImpl implements PermissionRepository {
    /**
     * Static and shared by all instances; the first constructor call creates it.
     */
    private static FifoCache<String, HandlingPermission> cache;

    // SQL Statements, loaded from SQLStatementRepository
    private static final String DELETE_ALL = SQLStatementRepository.get("ixvarex.worklist.repositories.impl.PermissionRepository.DELETE_ALL");
    private static final String GET = SQLStatementRepository.get("ixvarex.worklist.repositories.impl.PermissionRepository.GET");
    private static final String DELETE = SQLStatementRepository.get("ixvarex.worklist.repositories.impl.PermissionRepository.DELETE");
    private static final String INSERT = SQLStatementRepository.get("ixvarex.worklist.repositories.impl.PermissionRepository.INSERT");
    private static final String GET_FOR_CREDENTIAL = SQLStatementRepository.get("ixvarex.worklist.repositories.impl.PermissionRepository.GET_FOR_CREDENTIAL");
    private static final String GET_FOR_TYPE = SQLStatementRepository.get("ixvarex.worklist.repositories.impl.PermissionRepository.GET_FOR_TYPE");
    private static final String GET_ALL = SQLStatementRepository.get("ixvarex.worklist.repositories.impl.PermissionRepository.GET_ALL");
    private static final String UPDATE = SQLStatementRepository.get("ixvarex.worklist.repositories.impl.PermissionRepository.UPDATE");

    public PermissionRepositoryImpl() {
        if (cache == null) {
            cache = new ContextManagedFifoCache();
        }
    }

    /**
     * Removes every permission row, then empties the cache; on an SQL failure the cache is left as
     * it was.
     */
    @Override
    public void deleteAll() throws WorkListException {
        Connection con = ConnectionManager.getConnection();
        PreparedStatement stmt = null;
        try {
            stmt = con.prepareStatement(DELETE_ALL);
            stmt.execute();
            cache.clear();
        } catch (SQLException e) {
            throw new WorkListException(e, true);
        } finally {
            ResourceHelper.close(stmt);
        }
    }

    /**
     * An identifier with no row raises no error, since the update count is not checked; the cache
     * entry, if any, is dropped after the delete.
     */
    @Override
    public void deletePermission(String identifier) throws WorkListException {
        Connection con = ConnectionManager.getConnection();
        PreparedStatement stmt = null;
        try {
            stmt = con.prepareStatement(DELETE);
            stmt.setString(1, identifier);
            stmt.execute();
            if (cache.containsKey(identifier)) {
                cache.remove(identifier);
            }
        } catch (SQLException e) {
            throw new WorkListException(e, true);
        } finally {
            ResourceHelper.close(stmt);
        }
    }

    @Override
    public HandlingPermission getHandlingPermission(String id) throws WorkListException {
        // A cache hit returns a copy, so callers cannot alter the cached permission.
        if (cache.containsKey(id))
            return new HandlingPermission(cache.get(id));
        Connection con = ConnectionManager.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = con.prepareStatement(GET);
            stmt.setString(1, id);
            rs = stmt.executeQuery();
            if (rs.next()) {
                // The constructor takes the mode first: column 2 (mode), then column 1 (id), 3
                // (credential), 4 (type). The list queries below use the same mapping.
                HandlingPermission hp = new HandlingPermission(rs.getBoolean(2), rs.getString(1), rs.getString(3), rs.getString(4));
                cache.put(id, hp);
                return new HandlingPermission(hp);
            } else {
                // Only SQLException is caught here, so this exception reaches the caller as is,
                // without a second wrap.
                throw new WorkListException("No permission with id " + id + " found", true);
            }
        } catch (SQLException e) {
            throw new WorkListException(e, true);
        } finally {
            ResourceHelper.close(stmt);
            ResourceHelper.close(rs);
        }
    }

    @Override
    public void createHandlingPermission(HandlingPermission permission) throws WorkListException {
        // A missing or empty identifier is replaced by one from the HILO strategy of the
        // IdentityService and written back onto the caller's object.
        if (permission.getIdentifier() == null || permission.getIdentifier().isEmpty()) {
            IdentityService sequenceService = (IdentityService) ServiceRegistry.getServiceInstance("IdentityService", IdentityService.class);
            try {
                String uniqueID = sequenceService.getStrategy("HILO").getStringIdentifier("HANDLINGPERMISSION", "HANDLINGPERMISSION");
                permission.setIdentifier(uniqueID);
            } catch (EpiBaseException e) {
                throw new WorkListException(e, true);
            }
        }
        Connection con = ConnectionManager.getConnection();
        PreparedStatement stmt = null;
        try {
            // INSERT parameters: 1 id, 2 mode, 3 credential id, 4 worklist entry type id.
            stmt = con.prepareStatement(INSERT);
            stmt.setString(1, permission.getIdentifier());
            stmt.setBoolean(2, permission.getMode());
            stmt.setString(3, permission.getCredentialID());
            stmt.setString(4, permission.getWorkListEntryTypeID());
            stmt.execute();
            // A copy is cached, so later changes to the caller's object do not alter the cached
            // entry.
            cache.put(permission.getIdentifier(), new HandlingPermission(permission));
        } catch (SQLException e) {
            throw new WorkListException(e, true);
        } finally {
            ResourceHelper.close(stmt);
        }
    }

    @Override
    public List<HandlingPermission> getHandlingPermissionsForCredential(String credential) throws WorkListException {
        Connection con = ConnectionManager.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<HandlingPermission> result = new ArrayList<>();
        try {
            stmt = con.prepareStatement(GET_FOR_CREDENTIAL);
            stmt.setString(1, credential);
            rs = stmt.executeQuery();
            while (rs.next()) {
                result.add(new HandlingPermission(rs.getBoolean(2), rs.getString(1), rs.getString(3), rs.getString(4)));
            }
            return result;
        } catch (SQLException e) {
            throw new WorkListException(e, true);
        } finally {
            ResourceHelper.close(stmt);
            ResourceHelper.close(rs);
        }
    }


    /**
     * Releases nothing; the method is empty.
     */
    public void releaseService() {

    }

    /**
     * Reads no configuration; the method is empty.
     */
    public void loadConfiguration(ConfigurationElement configurationElement) throws Exception {

    }

    @Override
    public List<HandlingPermission> getHandlingPermissionsForType(String typeID) throws WorkListException {
        Connection con = ConnectionManager.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<HandlingPermission> result = new ArrayList<>();
        try {
            stmt = con.prepareStatement(GET_FOR_TYPE);
            stmt.setString(1, typeID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                result.add(new HandlingPermission(rs.getBoolean(2), rs.getString(1), rs.getString(3), rs.getString(4)));
            }
            return result;
        } catch (SQLException e) {
            throw new WorkListException(e, true);
        } finally {
            ResourceHelper.close(stmt);
            ResourceHelper.close(rs);
        }
    }

    @Override
    public List<HandlingPermission> getAllHandlingPermissions() throws WorkListException {
        Connection con = ConnectionManager.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<HandlingPermission> result = new ArrayList<>();
        try {
            stmt = con.prepareStatement(GET_ALL);
            rs = stmt.executeQuery();
            while (rs.next()) {
                result.add(new HandlingPermission(rs.getBoolean(2), rs.getString(1), rs.getString(3), rs.getString(4)));
            }
            return result;
        } catch (SQLException e) {
            throw new WorkListException(e, true);
        } finally {
            ResourceHelper.close(stmt);
            ResourceHelper.close(rs);
        }
    }

    @Override
    public void updateHandlingPermission(HandlingPermission permission) throws WorkListException {
        Connection con = ConnectionManager.getConnection();
        PreparedStatement stmt = null;
        try {
            stmt = con.prepareStatement(UPDATE);
            // UPDATE takes the identifier last at 4, after mode (1), credential (2) and type (3).
            stmt.setString(4, permission.getIdentifier());
            stmt.setBoolean(1, permission.getMode());
            stmt.setString(2, permission.getCredentialID());
            stmt.setString(3, permission.getWorkListEntryTypeID());
            stmt.execute();
            if (cache.containsKey(permission.getIdentifier())) {
                cache.remove(permission.getIdentifier());
            }
            // The cache entry is replaced by a copy of the caller's permission after the update
            // has run.
            cache.put(permission.getIdentifier(), new HandlingPermission(permission));
        } catch (SQLException e) {
            throw new WorkListException(e, true);
        } finally {
            ResourceHelper.close(stmt);
        }
    }
}
