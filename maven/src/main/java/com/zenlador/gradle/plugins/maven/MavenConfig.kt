package com.zenlador.gradle.plugins.maven

import javax.inject.Inject
import org.gradle.api.Action
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Property

/**
 * The Publisher API credentials and the POM values that the pom task writes into every Maven
 * publication.
 */
abstract class MavenConfig @Inject constructor(objects: ObjectFactory) {
    val username: Property<String> = objects.property(String::class.java)

    val password: Property<String> = objects.property(String::class.java)

    val pom: PomExtension = objects.newInstance(PomExtension::class.java)

    /**
     * Lets the build script configure the POM inside a pom { } block.
     */
    fun pom(action: Action<PomExtension>) {
        action.execute(pom)
    }
}
