/*
 * Holds one implementation of each worklist repository interface, all built from a single
 * configuration element and shared through a static instance. initialize must run before
 * getInstance, which returns null until then. Each getter hands back the object loaded at
 * construction. Calling initialize again replaces the whole manager, while callers still holding
 * the old one keep its repositories.
 */
package ixvarex.worklist.repositories;

import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.impl.util.ClassLoaderHelper;

public class RepositoryManager
{
	private EscalationRepository escalationRepository;
	private PermissionRepository permissionRepository;
	private ResourceRepository resourceRepository;
	private WorkListItemRepository workListItemRepository;
	private WorkListTypeRepository workListTypeRepository;
	private UserTableSettingsRepository tableSettingsRepository;

	/**
	 * Assigned only by initialize and read by getInstance.
	 */
	private static RepositoryManager instance;

	/**
	 * Each repository class is named by a child element of the configuration and loaded through
	 * ClassLoaderHelper, typed to its interface; an exception from any of the six loads aborts
	 * construction.
	 */
	private RepositoryManager(ConfigurationElement configurationElement) throws Exception
	{
		ConfigurationElement escalationRepo = configurationElement.getChild("escalationRepository"); //$NON-NLS-1$
		escalationRepository = ClassLoaderHelper.loadTypedClassFromConfiguration(escalationRepo, EscalationRepository.class);

		ConfigurationElement permissionRepo =configurationElement.getChild("permissionRepository"); //$NON-NLS-1$
		 permissionRepository =ClassLoaderHelper.loadTypedClassFromConfiguration(permissionRepo, PermissionRepository.class);

		ConfigurationElement resourceRepo = configurationElement.getChild("resourceRepository"); //$NON-NLS-1$
		resourceRepository = ClassLoaderHelper.loadTypedClassFromConfiguration(resourceRepo, ResourceRepository.class);

		ConfigurationElement workListItemRepo = configurationElement.getChild("workListItemRepository"); //$NON-NLS-1$
		workListItemRepository = ClassLoaderHelper.loadTypedClassFromConfiguration(workListItemRepo, WorkListItemRepository.class);

		ConfigurationElement workListTypeRepo = configurationElement.getChild("workListTypeRepository"); //$NON-NLS-1$
		workListTypeRepository = ClassLoaderHelper.loadTypedClassFromConfiguration(workListTypeRepo, WorkListTypeRepository.class);
		
		ConfigurationElement tableSettingsRepo = configurationElement.getChild("tableSettingsRepository"); //$NON-NLS-1$
		tableSettingsRepository = ClassLoaderHelper.loadTypedClassFromConfiguration(tableSettingsRepo, UserTableSettingsRepository.class);
	}

	/**
	 * The manager is fully built before the assignment, so a failed construction throws out of
	 * here and leaves any earlier instance in place.
	 */
	public static void initialize(ConfigurationElement element) throws Exception
	{
		instance = new RepositoryManager(element);
	}

	/**
	 * Returns the singleton instance of the repository manager
	 * 
	 * @return RepositoryManager singelton instance
	 */
	public static RepositoryManager getInstance()
	{
		return instance;
	}

	/**
	 * holds the {@link WorkListTypeRepository}
	 * 
	 * @return the workListTypeRepository
	 */
	public WorkListTypeRepository getWorkListTypeRepository()
	{
		return workListTypeRepository;
	}

	/**
	 * holds the {@link WorkListItemRepository}
	 * 
	 * @return the workListItemRepository
	 */
	public WorkListItemRepository getWorkListItemRepository()
	{
		return workListItemRepository;
	}

	/**
	 * holds the {@link EscalationRepository}
	 * 
	 * @return the escalationRepository
	 */
	public EscalationRepository getEscalationRepository()
	{
		return escalationRepository;
	}

	/**
	 * holds the {@link ResourceRepository}
	 * 
	 * @return the resourceRepository
	 */
	public ResourceRepository getResourceRepository()
	{
		return resourceRepository;
	}

	/**
	 * holds the {@link PermissionRepository}
	 * 
	 * @return the permissionRepository
	 */
	public PermissionRepository getPermissionRepository()
	{
		return permissionRepository;
	}

	/**
	 * Unlike the other repository interfaces, UserTableSettingsRepository does not extend Service,
	 * though it is loaded the same way.
	 */
	public UserTableSettingsRepository getTableSettingsRepository()
	{
		return tableSettingsRepository;
	}

	
}
