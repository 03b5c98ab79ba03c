/*
 * Holds nested POM settings: three lazy string properties plus license, developer and SCM objects.
 * The ObjectFactory creates each object once, and the matching Action method configures that same
 * instance in place, so repeated blocks add to one object.
 */
package com.zenlador.gradle.plugins.maven

import javax.inject.Inject

import org.gradle.api.Action
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Property

abstract class PomExtension @Inject constructor(
        objects: ObjectFactory
) {
    val name: Property<String> = objects.property(String::class.java)
    val description: Property<String> = objects.property(String::class.java)
    val url: Property<String> = objects.property(String::class.java)

    val license: LicenseExtension = objects.newInstance(LicenseExtension::class.java)
    val developer: DeveloperExtension = objects.newInstance(DeveloperExtension::class.java)
    val scm: ScmExtension = objects.newInstance(ScmExtension::class.java)

    /**
     * Runs the action on the existing field and returns the action's result; no new instance is
     * made.
     */
    fun license(action: Action<LicenseExtension>) = action.execute(license)
    fun developer(action: Action<DeveloperExtension>) = action.execute(developer)
    fun scm(action: Action<ScmExtension>) = action.execute(scm)
}
