/*
 * Tracks Config Admin services and re-registers each under IConfigurationAdmin through a
 * reflective proxy that unwraps invocation exceptions. A service listener mirrors each
 * IManagedService as a ManagedService, keyed by its reference, and withdraws the mirror on
 * unregistering; references that already exist are replayed as REGISTERED events when it starts.
 */
package com.ibm.esa.config;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ManagedService;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Stand-in for the host application's part: offers Felix's ConfigurationAdmin under
 * IConfigurationAdmin, and registers each IManagedService also as a ManagedService with the same
 * service.pid, so that Config Admin delivers configurations to it.
 */
public class HostActivator implements BundleActivator, ServiceListener {

	private BundleContext context;

	private ServiceTracker<ConfigurationAdmin, ServiceRegistration<?>> adminTracker;

	private final Map<ServiceReference<?>, ServiceRegistration<?>> managed = new HashMap<>();

	public void start(BundleContext context) throws Exception {
		this.context = context;
		adminTracker = new ServiceTracker<ConfigurationAdmin, ServiceRegistration<?>>(context, ConfigurationAdmin.class, null) {
			@Override
			public ServiceRegistration<?> addingService(ServiceReference<ConfigurationAdmin> reference) {
				ConfigurationAdmin admin = context.getService(reference);
				Object handOn = Proxy.newProxyInstance(IConfigurationAdmin.class.getClassLoader(),
						new Class<?>[] { IConfigurationAdmin.class }, (proxy, method, args) -> {
							try {
								return method.invoke(admin, args);
							} catch (InvocationTargetException e) {
								throw e.getCause();
							}
						});
				return context.registerService(IConfigurationAdmin.class.getName(), handOn, null);
			}

			@Override
			public void removedService(ServiceReference<ConfigurationAdmin> reference, ServiceRegistration<?> registration) {
				registration.unregister();
				context.ungetService(reference);
			}
		};
		adminTracker.open();
		String filter = "(" + Constants.OBJECTCLASS + "=" + IManagedService.class.getName() + ")";
		context.addServiceListener(this, filter);
		ServiceReference<?>[] existing = context.getServiceReferences(IManagedService.class.getName(), null);
		if (existing != null) {
			for (ServiceReference<?> reference : existing) {
				serviceChanged(new ServiceEvent(ServiceEvent.REGISTERED, reference));
			}
		}
	}

	public void stop(BundleContext context) throws Exception {
		adminTracker.close();
	}

	public synchronized void serviceChanged(ServiceEvent event) {
		ServiceReference<?> reference = event.getServiceReference();
		if (event.getType() == ServiceEvent.REGISTERED && !managed.containsKey(reference)) {
			Dictionary<String, Object> properties = new Hashtable<>();
			properties.put(Constants.SERVICE_PID, reference.getProperty(Constants.SERVICE_PID));
			managed.put(reference, context.registerService(ManagedService.class.getName(), context.getService(reference), properties));
		} else if (event.getType() == ServiceEvent.UNREGISTERING) {
			ServiceRegistration<?> registration = managed.remove(reference);
			if (registration != null) {
				registration.unregister();
				context.ungetService(reference);
			}
		}
	}
}
