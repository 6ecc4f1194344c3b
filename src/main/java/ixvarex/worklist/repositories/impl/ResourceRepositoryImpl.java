/*
 * Stores resource bundles in the database and caches them in one static FIFO cache, keyed by
 * bundle identifier and shared by all instances. A bundle has an identifier, a description and a
 * list of resources, each with a name, a content type and bytes. Reads go through
 * getResourceBundle: it returns the cached bundle, or it loads the resource rows and the bundle
 * row and caches the result. Writes can first delete the old bundle, then insert the bundle row
 * and one row per resource, and then cache the object passed in. Deletes remove the cache entry,
 * then the resource rows, then the bundle row.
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
import ixvarex.worklist.model.Resource;
import ixvarex.worklist.model.ResourceBundle;
import ixvarex.worklist.repositories.ConnectionManager;
import ixvarex.worklist.repositories.ResourceRepository;

/**
 * Implementation of {@link ResourceRepository}
 */
public class ResourceRepositoryImpl implements ResourceRepository {

    private static final String INSERT = SQLStatementRepository.get("ixvarex.worklist.repositories.impl.ResourceRepository.INSERT");
    private static final String GET_ALL = SQLStatementRepository.get("ixvarex.worklist.repositories.impl.ResourceRepository.GET_ALL");
    private static final String DELETE_RESOURCE = SQLStatementRepository.get("ixvarex.worklist.repositories.impl.ResourceRepository.DELETE_RESOURCE");
    private static final String DELETE_BUNDLE = SQLStatementRepository.get("ixvarex.worklist.repositories.impl.ResourceRepository.DELETE_BUNDLE");
    private static final String GET = SQLStatementRepository.get("ixvarex.worklist.repositories.impl.ResourceRepository.GET");
    private static final String GET_BUNDLE = SQLStatementRepository.get("ixvarex.worklist.repositories.impl.ResourceRepository.GET_BUNDLE");
    private static final String INSERT_RESOURCE = SQLStatementRepository.get("ixvarex.worklist.repositories.impl.ResourceRepository.INSERT_RESOURCE");


    /**
     * Static, so every instance uses the same cache; it is created by the constructor, so the
     * methods below rely on an instance having been constructed first.
     */
    private static FifoCache<String, ResourceBundle> cache;

    public ResourceRepositoryImpl() throws WorkListException {
        // Only the first construction creates the cache; later instances reuse it.
        if (cache == null) {
            cache = new ContextManagedFifoCache();
        }
    }

    public void loadConfiguration(ConfigurationElement configurationElement) throws Exception {

    }

    @Override
    public void deleteAll() throws WorkListException {
        // getResourceBundles resolves each bundle through getResourceBundle, so this can load and
        // cache every bundle before deleting each one, and each delete drops its own cache entry.
        for (ResourceBundle b : getResourceBundles()) {
            deleteResourceBundle(b.getIdentifier());
        }
        // Clears whatever is left in the cache, including entries put there while the bundles were
        // listed.
        cache.clear();
    }

    @Override
    public void createResourceBundle(ResourceBundle resource, boolean overwrite) throws WorkListException {
        // With overwrite, rows already stored under the same identifier are removed first, so the
        // inserts below start from an empty bundle.
        if (overwrite) {
            try {
                deleteResourceBundle(resource.getIdentifier());
            } catch (WorkListException e) {
                //errors while deleting the old bundle are ignored
            }
        }
        Connection con = ConnectionManager.getConnection();
        PreparedStatement stmt = null;
        try {
            // Parameter 1 is the bundle identifier and parameter 2 is its description.
            stmt = con.prepareStatement(INSERT);
            stmt.setString(1, resource.getIdentifier());
            stmt.setString(2, resource.getDescription());
            stmt.execute();
        } catch (SQLException e) {
            throw new WorkListException(e, true);
        } finally {
            ResourceHelper.close(stmt);
        }

        // Each resource is inserted by its own statement after the bundle row, linked by the
        // bundle identifier; if one insert throws, the rows already written remain and the cache
        // is not updated.
        List<Resource> resources = resource.getResources();
        for (Resource res : resources) {
            insertResource(res, resource.getIdentifier());
        }
        // The caller's own object is cached, so later getResourceBundle calls return this instance
        // without reading the database while the cache holds it.
        cache.put(resource.getIdentifier(), resource);
    }

    @Override
    public void updateResourceBundle(ResourceBundle resource) throws WorkListException {
        // An update deletes and reinserts, so resources dropped from the object are also gone from
        // the database.
        createResourceBundle(resource, true);
    }

    @Override
    public List<ResourceBundle> getResourceBundles() throws WorkListException {
        Connection con = ConnectionManager.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<ResourceBundle> result = new ArrayList<>();
        try {
            stmt = con.prepareStatement(GET_ALL);
            rs = stmt.executeQuery();
            while (rs.next()) {
                // Column 1 holds the identifier; each lookup hits the cache or runs two more
                // queries, one for the resources and one for the bundle row.
                result.add(getResourceBundle(rs.getString(1)));
            }
            for (ResourceBundle b : result) {
                // Bundles missing from the cache at this point are added; existing entries are not
                // replaced.
                if (!cache.containsKey(b.getIdentifier())) {
                    cache.put(b.getIdentifier(), b);
                }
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
    public void deleteResourceBundle(String identifier) throws WorkListException {
        // The cache entry goes before the SQL runs, so it is removed even if the deletes below
        // fail.
        if (cache.containsKey(identifier)) {
            cache.remove(identifier);
        }

        Connection con = ConnectionManager.getConnection();
        PreparedStatement deleteBundleStmt = null;
        PreparedStatement deleteResourceStmt = null;
        try {
            // Resource rows go first and the bundle row second, because resources point to their
            // bundle through its identifier.
            deleteResourceStmt = con.prepareStatement(DELETE_RESOURCE);
            deleteResourceStmt.setString(1, identifier);
            deleteResourceStmt.execute();
            deleteBundleStmt = con.prepareStatement(DELETE_BUNDLE);
            deleteBundleStmt.setString(1, identifier);
            deleteBundleStmt.execute();
        } catch (SQLException e) {
            throw new WorkListException(e, true);
        } finally {
            ResourceHelper.close(deleteBundleStmt);
            ResourceHelper.close(deleteResourceStmt);
        }
    }

    @Override
    public ResourceBundle getResourceBundle(String id) throws WorkListException {
        // A cache hit returns the stored object without checking the database.
        if (cache.containsKey(id)) {
            return cache.get(id);
        }
        // The resources are read first and handed to the bundle query; if no bundle row exists,
        // that query throws and nothing is cached, even when resource rows exist.
        List<Resource> resources = getResourcesFromDB(id);
        ResourceBundle rb = getResourceBundleFromDB(id, resources);
        cache.put(id, rb);
        return rb;
    }

    private List<Resource> getResourcesFromDB(String id) throws WorkListException {
        Connection con = ConnectionManager.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<Resource> resources = new ArrayList<>();
        try {
            stmt = con.prepareStatement(GET);
            stmt.setString(1, id);
            rs = stmt.executeQuery();
            while (rs.next()) {
                // Columns 1 to 3 hold name, content type and bytes, in the same order as the
                // constructor arguments.
                resources.add(new Resource(rs.getString(1), rs.getString(2), rs.getBytes(3)));
            }
            return resources;
        } catch (SQLException e) {
            throw new WorkListException(e, true);
        } finally {
            ResourceHelper.close(stmt);
            ResourceHelper.close(rs);
        }
    }

    private ResourceBundle getResourceBundleFromDB(String id, List<Resource> resources) throws WorkListException {
        Connection con = ConnectionManager.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = con.prepareStatement(GET_BUNDLE);
            stmt.setString(1, id);
            rs = stmt.executeQuery();
            if (rs.next()) {
                // The identifier passed in is reused instead of reading column 1; column 2
                // supplies the description.
                return new ResourceBundle(id, rs.getString(2), resources);
            }
            // This is not an SQLException, so it passes the catch below unchanged.
            throw new WorkListException("No resource bundle with id " + id + " found", true);
        } catch (SQLException e) {
            throw new WorkListException(e, true);
        } finally {
            ResourceHelper.close(stmt);
            ResourceHelper.close(rs);
        }
    }


    private void insertResource(Resource resource, String bundleID) throws WorkListException {
        Connection con = ConnectionManager.getConnection();
        PreparedStatement stmt = null;
        try {
            // The parameter order is name, content type, content and then the owning bundle
            // identifier.
            stmt = con.prepareStatement(INSERT_RESOURCE);
            stmt.setString(1, resource.getName());
            stmt.setString(2, resource.getContentType());
            stmt.setBytes(3, resource.getContent());
            stmt.setString(4, bundleID);
            stmt.execute();
        } catch (SQLException e) {
            throw new WorkListException(e, true);
        } finally {
            ResourceHelper.close(stmt);
        }
    }

    public void releaseService() {
//nothing to do
    }
}
