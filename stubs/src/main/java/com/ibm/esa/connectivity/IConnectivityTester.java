package com.ibm.esa.connectivity;

import java.util.Dictionary;

/**
 * Stand-in for the host application's connectivity tester service type.
 */
public interface IConnectivityTester {

	boolean testPath(String path);

	boolean testDirectly(Dictionary props);
}
