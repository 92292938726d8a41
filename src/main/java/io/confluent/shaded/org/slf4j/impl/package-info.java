/**
 * Exports this package to OSGi bundles at the version the annotation states.
 */
@Export
@Version("2.20.1")
package io.confluent.shaded.org.slf4j.impl;

import org.osgi.annotation.bundle.Export;
import org.osgi.annotation.versioning.Version;
