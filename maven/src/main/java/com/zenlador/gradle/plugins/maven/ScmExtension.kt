/*
 * Holds the SCM connection and URL as unset Gradle properties, configured through
 * PomExtension.scm.
 */
package com.zenlador.gradle.plugins.maven

import javax.inject.Inject

import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Property

abstract class ScmExtension @Inject constructor(objects: ObjectFactory) {
     val connection: Property<String> = objects.property(String::class.java)
     val url: Property<String> = objects.property(String::class.java)
}
