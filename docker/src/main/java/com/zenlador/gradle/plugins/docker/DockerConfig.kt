/*
 * Holds the settings the image-push tasks read when they run: registry credentials, source and
 * target image names, the container working directory, the files to copy and the entrypoint.
 */
package com.zenlador.gradle.plugins.docker

import javax.inject.Inject
import org.gradle.api.Action
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Property

abstract class DockerConfig @Inject constructor(objects: ObjectFactory) {
    val username: Property<String> = objects.property(String::class.java)

    val password: Property<String> = objects.property(String::class.java)

    val image: ImageExtension = objects.newInstance(ImageExtension::class.java)

    val workspace: Property<String> = objects.property(String::class.java)

    val files: ListProperty<String> = objects.listProperty(String::class.java)

    val entrypoint: ListProperty<String> = objects.listProperty(String::class.java)

    /**
     * Each value except workspace is fixed the first time it is read, so any later attempt to
     * change it is rejected instead of being silently ignored.
     */
    init {
        username.finalizeValueOnRead()
        password.finalizeValueOnRead()

        image.from.finalizeValueOnRead()
        image.to.finalizeValueOnRead()

        workspace.convention("/home/workspace")

        files.finalizeValueOnRead()

        entrypoint.finalizeValueOnRead()
    }

    fun image(action: Action<ImageExtension>) {
        action.execute(image)
    }
}
