/*
 * Stores escalation rules in a database, one row per rule, and rebuilds them as DelegationRule,
 * EMailRule or AbortRule from the type text in the row's sixth column. Single-rule reads go
 * through a static FIFO cache keyed by rule identifier and shared by every instance. Writes run
 * their SQL first and change the cache only after the statement succeeds, and bulk deletes clear
 * the whole cache. Connections come from ConnectionManager and are never closed here; only
 * statements and result sets are. Deleting a rule also asks the WorkListTypeRepository to drop the
 * rule from every type that refers to it.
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
import ixvarex.worklist.model.AbortRule;
import ixvarex.worklist.model.DelegationRule;
import ixvarex.worklist.model.EMailRule;
import ixvarex.worklist.model.EscalationRule;
import ixvarex.worklist.model.TimeUnit;
import ixvarex.worklist.repositories.ConnectionManager;
import ixvarex.worklist.repositories.EscalationRepository;
import ixvarex.worklist.repositories.RepositoryManager;
import ixvarex.worklist.repositories.WorkListTypeRepository;

/**
 * Implementation of the EscalationRepository backed by a database
 *
 */
public class EscalationRepositoryImpl implements EscalationRepository {
    /**
     * These strings are written as the type column on insert and update and compared against
     * column 6 when rows are read back, so changing one makes rows already stored under the old
     * text fall through to the abort case.
     */
    public static final String TYPE_DELEGATION = "delegation";
    public static final String TYPE_ABORT = "abort";
    public static final String TYPE_EMAIL = "email";

    /**
     * Each statement text is fetched once, at class load, by key from SQLStatementRepository; its
     * parameter order must match the setter indexes used below.
     */
    private static final String DELETE_ALL = SQLStatementRepository.get("ixvarex.worklist.repositories.impl.EscalationRepository.DELETE_ALL");
    private static final String GET = SQLStatementRepository.get("ixvarex.worklist.repositories.impl.EscalationRepository.GET");
    private static final String INSERT = SQLStatementRepository.get("ixvarex.worklist.repositories.impl.EscalationRepository.INSERT");
    private static final String ESCALATION_TYPES = SQLStatementRepository.get("ixvarex.worklist.repositories.impl.EscalationRepository.ESCALATION_TYPES");
    private static final String DELETE = SQLStatementRepository.get("ixvarex.worklist.repositories.impl.EscalationRepository.DELETE");
    private static final String GET_ALL = SQLStatementRepository.get("ixvarex.worklist.repositories.impl.EscalationRepository.GET_ALL");
    private static final String DELETE_DELEGATE = SQLStatementRepository.get("ixvarex.worklist.repositories.impl.EscalationRepository.DELETE_DELEGATE");
    private static final String UPDATE = SQLStatementRepository.get("ixvarex.worklist.repositories.impl.EscalationRepository.UPDATE");
    private static final String GET_ESCALATION_FOR_TYPE = SQLStatementRepository.get("ixvarex.worklist.repositories.impl.EscalationRepository.GET_ESCALATION_FOR_TYPE");
    private static final String GET_TYPES_FOR_ESCALATION = SQLStatementRepository.get("ixvarex.worklist.repositories.impl.EscalationRepository.GET_TYPES_FOR_ESCALATION");

    /**
     * Static, so every instance reads and writes the same cache; the first constructor call
     * creates it and later instances reuse it.
     */
    private static FifoCache<String, EscalationRule> cache;

    public EscalationRepositoryImpl() {
        if (cache == null) {
            cache = new ContextManagedFifoCache();
        }
    }

    /**
     * Reads no configuration; the method is empty.
     */
    public void loadConfiguration(ConfigurationElement configurationElement) throws Exception {

    }

    /**
     * Clears the type-escalation links before the rules themselves, so that no type still points
     * at a deleted rule.
     */
    @Override
    public void deleteAll() throws WorkListException {

        Connection con = ConnectionManager.getConnection();
        PreparedStatement stmt = null;
        try {
            stmt = con.prepareStatement("delete from ORC_WORKLIST_TYPE_ESCALATION");
            stmt.execute();
            // The first statement is closed before the variable is reused, because the finally
            // block only closes the statement held at the end.
            ResourceHelper.close(stmt);
            stmt = con.prepareStatement(DELETE_ALL);
            stmt.execute();
            // The cache is cleared only once both deletes have succeeded; if either fails, cached
            // rules stay.
            cache.clear();
        } catch (SQLException e) {
            throw new WorkListException(e, true);
        } finally {
            ResourceHelper.close(stmt);
        }
    }

    @Override
    public EscalationRule getEscalationRule(String escalationID) throws WorkListException {
        // On a cache hit the database is not queried, and a copy is returned so the caller cannot
        // change the cached rule.
        if (cache.containsKey(escalationID)) {
            return copyOf(cache.get(escalationID));
        }
        Connection con = ConnectionManager.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = con.prepareStatement(GET);
            stmt.setString(1, escalationID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                EscalationRule esc;
                // Column 6 picks the subclass: "delegation" uses column 4 as the delegate, "email"
                // uses column 5 as the receiver, and any other text yields an AbortRule. A null
                // type makes equals throw, which the catch below wraps.
                if (rs.getString(6).equals(TYPE_DELEGATION)) {
                    // Column 3 must be text that TimeUnit.valueOf accepts; otherwise it throws and
                    // the catch wraps the error.
                    esc = new DelegationRule(rs.getString(1), rs.getInt(2), TimeUnit.valueOf(rs.getString(3)), rs.getString(4));
                } else if (rs.getString(6).equals(TYPE_EMAIL)) {
                    esc = new EMailRule(rs.getString(1), rs.getInt(2), TimeUnit.valueOf(rs.getString(3)), rs.getString(5));
                } else {
                    esc = new AbortRule(rs.getString(1), rs.getInt(2), TimeUnit.valueOf(rs.getString(3)));
                }
                // The cache keeps the freshly built object and the caller gets a copy of it.
                cache.put(escalationID, esc);
                return copyOf(esc);
            } else {
                // This exception is thrown inside the try, so the catch (Exception) below wraps it
                // once more in another WorkListException.
                throw new WorkListException("No escalation rule with id " + escalationID + " found", true);
            }

        } catch (Exception e) {
            throw new WorkListException(e, true);
        } finally {
            ResourceHelper.close(stmt);
            ResourceHelper.close(rs);
        }
    }

    @Override
    public void createEscalationRule(EscalationRule escalationRule) throws WorkListException {
        // When the rule has no identifier, or an empty one, a new one is taken from the HILO
        // strategy of the IdentityService and set on the caller's object, so the caller sees the
        // generated id afterwards.
        if (escalationRule.getIdentifier() == null || escalationRule.getIdentifier().isEmpty()) {
            IdentityService sequenceService = (IdentityService) ServiceRegistry.getServiceInstance("IdentityService", IdentityService.class);

            try {
                String uniqueID = sequenceService.getStrategy("HILO").getStringIdentifier("ESCALATION", "ESCALATION");
                escalationRule.setIdentifier(uniqueID);
            } catch (EpiBaseException e) {
                throw new WorkListException(e, true);
            }
        }
        Connection con = ConnectionManager.getConnection();
        PreparedStatement stmt = null;
        try {
            // INSERT parameters: 1 id, 2 expiration time, 3 unit text, 4 delegate, 5 receiver, 6
            // type; the columns that do not apply to the subclass are bound to null.
            stmt = con.prepareStatement(INSERT);
            stmt.setString(1, escalationRule.getIdentifier());
            stmt.setInt(2, escalationRule.getExpirationTime());
            // The unit is read back with TimeUnit.valueOf, so its toString text must be what
            // valueOf accepts.
            stmt.setString(3, escalationRule.getUnit().toString());
            if (escalationRule instanceof DelegationRule) {
                DelegationRule dg = (DelegationRule) escalationRule;
                stmt.setString(4, dg.getDelegate());
                stmt.setString(5, null);
                stmt.setString(6, TYPE_DELEGATION);
            } else if (escalationRule instanceof EMailRule) {
                EMailRule em = (EMailRule) escalationRule;
                stmt.setString(4, null);
                stmt.setString(5, em.getReceiver());
                stmt.setString(6, TYPE_EMAIL);
            } else {
                stmt.setString(4, null);
                stmt.setString(5, null);
                stmt.setString(6, TYPE_ABORT);
            }
            stmt.execute();
            // The cache stores a copy, so later changes to the caller's object do not leak into
            // it.
            cache.put(escalationRule.getIdentifier(), copyOf(escalationRule));
        } catch (SQLException e) {
            throw new WorkListException(e, true);
        } finally {
            ResourceHelper.close(stmt);
        }
    }

    @Override
    public void deleteEscalationRule(String escalationID) throws WorkListException {
        Connection con = ConnectionManager.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            //First we need to get all worklist types that refer to this escalation and remove this info before actually deleting the rule
            stmt = con.prepareStatement(ESCALATION_TYPES);
            stmt.setString(1, escalationID);
            rs = stmt.executeQuery();
            WorkListTypeRepository repo = RepositoryManager.getInstance().getWorkListTypeRepository();
            while (rs.next()) {
                // Each referring type is detached through the type repository before the DELETE
                // runs.
                repo.removeEscalationFromType(escalationID, rs.getString(1));
            }
            // Closing the first statement also closes its open result set under JDBC; rs is closed
            // again in finally.
            ResourceHelper.close(stmt);

            stmt = con.prepareStatement(DELETE);
            stmt.setString(1, escalationID);
            stmt.execute();
            // The cache entry is dropped only after the database delete succeeded.
            if (cache.containsKey(escalationID)) {
                cache.remove(escalationID);
            }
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

    @Override
    public List<EscalationRule> getAllEscalationRules() throws WorkListException {
        Connection con = ConnectionManager.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<EscalationRule> result = new ArrayList<>();
        try {
            stmt = con.prepareStatement(GET_ALL);
            rs = stmt.executeQuery();
            while (rs.next()) {
                EscalationRule esc;
                // Same column mapping as getEscalationRule.
                if (rs.getString(6).equals(TYPE_DELEGATION)) {
                    esc = new DelegationRule(rs.getString(1), rs.getInt(2), TimeUnit.valueOf(rs.getString(3)), rs.getString(4));
                } else if (rs.getString(6).equals(TYPE_EMAIL)) {
                    esc = new EMailRule(rs.getString(1), rs.getInt(2), TimeUnit.valueOf(rs.getString(3)), rs.getString(5));
                } else {
                    esc = new AbortRule(rs.getString(1), rs.getInt(2), TimeUnit.valueOf(rs.getString(3)));
                }
                // Entries already cached are left as they are, even if the row now differs. For a
                // newly cached id, the object added to the list is the very instance placed in the
                // cache, not a copy.
                if (!cache.containsKey(rs.getString(1))) {
                    cache.put(rs.getString(1), esc);
                }
                result.add(esc);
            }
            return result;
        } catch (Exception e) {
            throw new WorkListException(e, true);
        } finally {
            ResourceHelper.close(stmt);
            ResourceHelper.close(rs);
        }
    }

    /**
     * Deletes every rule whose delegate matches delegateName.
     */
    @Override
    public void deleteRulesWithDelegate(String delegateName) throws WorkListException {
        Connection con = ConnectionManager.getConnection();
        PreparedStatement stmt = null;
        try {
            stmt = con.prepareStatement(DELETE_DELEGATE);
            stmt.setString(1, delegateName);
            stmt.execute();
            // The whole cache is cleared because the identifiers of the deleted rules are not
            // known here.
            cache.clear();
        } catch (SQLException e) {
            throw new WorkListException(e, true);
        } finally {
            ResourceHelper.close(stmt);
        }
    }

    @Override
    public void updateEscalationRule(EscalationRule escalationRule) throws WorkListException {
        Connection con = ConnectionManager.getConnection();
        PreparedStatement stmt = null;
        try {
            stmt = con.prepareStatement(UPDATE);
            // UPDATE parameters differ from INSERT: 1 expiration time, 2 unit, 3 delegate, 4
            // receiver, 5 type, and the identifier last at 6. A rule can change its type through
            // an update.
            stmt.setString(6, escalationRule.getIdentifier());
            stmt.setInt(1, escalationRule.getExpirationTime());
            stmt.setString(2, escalationRule.getUnit().toString());
            if (escalationRule instanceof DelegationRule) {
                DelegationRule dg = (DelegationRule) escalationRule;
                stmt.setString(3, dg.getDelegate());
                stmt.setString(4, null);
                stmt.setString(5, TYPE_DELEGATION);
            } else if (escalationRule instanceof EMailRule) {
                EMailRule em = (EMailRule) escalationRule;
                stmt.setString(3, null);
                stmt.setString(4, em.getReceiver());
                stmt.setString(5, TYPE_EMAIL);
            } else {
                stmt.setString(3, null);
                stmt.setString(4, null);
                stmt.setString(5, TYPE_ABORT);
            }
            stmt.execute();
            if (cache.containsKey(escalationRule.getIdentifier())) {
                cache.remove(escalationRule.getIdentifier());
            }
            // The cache entry is replaced by a copy of the caller's rule once the update has run.
            cache.put(escalationRule.getIdentifier(), copyOf(escalationRule));
        } catch (SQLException e) {
            throw new WorkListException(e, true);
        } finally {
            ResourceHelper.close(stmt);
        }
    }

    @Override
    public List<EscalationRule> getEscalationRulesForType(String typeID) throws WorkListException {
        List<EscalationRule> result = new ArrayList<>();
        Connection con = ConnectionManager.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = con.prepareStatement(GET_ESCALATION_FOR_TYPE);
            stmt.setString(1, typeID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                // Each id is resolved through getEscalationRule, so cached rules are reused and
                // each result is a copy. An id with no rule row makes the whole call fail.
                result.add(getEscalationRule(rs.getString(1)));
            }
            return result;
        } catch (Exception e) {
            throw new WorkListException(e, true);
        } finally {
            ResourceHelper.close(stmt);
            ResourceHelper.close(rs);
        }
    }

    /**
     * Returns the type ids in query order, or an empty list when no type refers to the rule.
     */
    @Override
    public List<String> getTypeIDsForEscalation(String escalationID) throws WorkListException {
        List<String> result = new ArrayList<>();
        Connection con = ConnectionManager.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = con.prepareStatement(GET_TYPES_FOR_ESCALATION);
            stmt.setString(1, escalationID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                result.add(rs.getString(1));
            }
            return result;
        } catch (Exception e) {
            throw new WorkListException(e, true);
        } finally {
            ResourceHelper.close(stmt);
            ResourceHelper.close(rs);
        }
    }

    /** A copy of the rule, so that the cached one stays as stored */
    private static EscalationRule copyOf(EscalationRule rule) {
        // Anything that is neither a DelegationRule nor an EMailRule is cast to AbortRule, so any
        // other subclass would fail here with a ClassCastException.
        if (rule instanceof DelegationRule)
            return new DelegationRule((DelegationRule) rule);
        else if (rule instanceof EMailRule)
            return new EMailRule((EMailRule) rule);
        return new AbortRule((AbortRule) rule);
    }
}
