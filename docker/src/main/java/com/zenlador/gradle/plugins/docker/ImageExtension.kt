/*
 * Holds the base image to build from and the image name to push to, configured through
 * DockerConfig's nested image block.
 */
package com.zenlador.gradle.plugins.docker

import javax.inject.Inject
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Property

abstract class ImageExtension @Inject constructor(objects: ObjectFactory) {
    val from: Property<String> = objects.property(String::class.java)

    val to: Property<String> = objects.property(String::class.java)
}
