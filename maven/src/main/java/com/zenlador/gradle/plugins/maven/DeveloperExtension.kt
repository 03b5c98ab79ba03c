/*
 * Holds one developer's id, name, URL and email as lazy Gradle properties, created through the
 * injected ObjectFactory.
 */
package com.zenlador.gradle.plugins.maven

import javax.inject.Inject

import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Property

abstract class DeveloperExtension @Inject constructor(objects: ObjectFactory) {
     val id: Property<String> = objects.property(String::class.java)
     val name: Property<String> = objects.property(String::class.java)
     val url: Property<String> = objects.property(String::class.java)
     val email: Property<String> = objects.property(String::class.java)
}
