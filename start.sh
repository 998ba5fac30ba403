#!/usr/bin/env bash
# Starts the host (Equinox) from the install that the build lays out under target/install, in the
# foreground, with the Gogo console on standard input. ECC_CONNECTIVITY_URL, when set, is handed on
# to the JVM as the system property ecc.connectivity.url (the URL that connectivity tests fetch).
# Further arguments go on to Equinox.
set -e
install="$(cd "$(dirname "$0")" && pwd)/target/install"
if [ -z "$JAVA_HOME" ]; then
	JAVA_HOME="$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")"
	export JAVA_HOME
fi
props=()
if [ -n "$ECC_CONNECTIVITY_URL" ]; then
	props+=("-Decc.connectivity.url=$ECC_CONNECTIVITY_URL")
fi
exec "$JAVA_HOME/bin/java" "${props[@]}" -jar "$install/plugins/org.eclipse.osgi.jar" \
	-configuration "$install/configuration" -data "$install/workspace" "$@"
