package com.ibm.esa.config;

import org.osgi.service.cm.ManagedService;

/**
 * Stand-in for the host application's managed service type. HostActivator has Config Admin
 * deliver configurations to each service registered under this name.
 */
public interface IManagedService extends ManagedService {
}
