package com.ibm.esa.config;

import org.osgi.service.cm.ConfigurationAdmin;

/**
 * Stand-in for the host application's configuration admin type. HostActivator offers Felix's
 * ConfigurationAdmin under this name.
 */
public interface IConfigurationAdmin extends ConfigurationAdmin {
}
