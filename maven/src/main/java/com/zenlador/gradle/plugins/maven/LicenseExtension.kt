/*
 * Holds a license's name and URL as lazy Gradle properties, created through the injected
 * ObjectFactory.
 */
package com.zenlador.gradle.plugins.maven

import javax.inject.Inject

import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Property

abstract class LicenseExtension @Inject constructor(objects: ObjectFactory) {
     val name: Property<String> = objects.property(String::class.java)
     val url: Property<String> = objects.property(String::class.java)
}
