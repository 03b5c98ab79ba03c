/*
 * Registers a docker task and a dockerSpringBoot task that first runs clean and bootJar. Each task
 * builds an image with Jib from the configured base image, copies the listed files into the
 * workspace, sets the entrypoint, and pushes the image to the target registry. The tasks read the
 * DockerConfig extension only when they execute, so the build script can set its values anywhere.
 */
package com.zenlador.gradle.plugins.docker

import com.google.cloud.tools.jib.api.Containerizer
import com.google.cloud.tools.jib.api.Jib
import com.google.cloud.tools.jib.api.RegistryImage
import com.google.cloud.tools.jib.api.buildplan.AbsoluteUnixPath
import org.gradle.api.Plugin
import org.gradle.api.Project

class DockerPublish : Plugin<Project> {

    private val groupName = "docker"

    private fun pushImage(project: Project) {
        val config: DockerConfig = project.extensions.getByType(DockerConfig::class.java)

        // Every value is read with get(), so an unset username, password, from or to fails the
        // task; workspace falls back to /home/workspace.
        val workspace = AbsoluteUnixPath.get(config.workspace.get())
        // Relative paths resolve against the project directory.
        val files = config.files.get().map { project.file(it).toPath() }
        println("copy files: $files to $workspace")
        Jib.from(config.image.from.get())
            .setWorkingDirectory(workspace)
            .addLayer(files, workspace)
            .setEntrypoint(config.entrypoint.get())
            .containerize(
                Containerizer.to(RegistryImage.named(config.image.to.get())
                    .addCredential(config.username.get(), config.password.get())))

        println("push image finished: ${config.image.to.get()}")
    }

    private fun Project.docker() {
        tasks.register("docker") {
            group = groupName
            doLast { pushImage(this@docker) }
        }
    }

    private fun Project.springboot() {
        tasks.register("dockerSpringBoot") {
            group = groupName
            dependsOn("clean", "bootJar")
            doLast { pushImage(this@springboot) }
        }
    }

    private fun Project.clean() {
        tasks.matching { it.name == "clean" }.configureEach {
            doLast {
                println("task[clean] finished!")
            }
        }
    }

    private fun Project.bootJar() {
        // Matched lazily, so bootJar is ordered even when Spring Boot is applied after this plugin.
        tasks.matching { it.name == "bootJar" }.configureEach {
            // dependsOn alone does not order clean and bootJar, so this keeps bootJar after clean
            // when both run.
            mustRunAfter("clean")
            doLast {
                println("task[bootJar] finished!")
            }
        }
    }

    override fun apply(target: Project) {
        with(target) {
            // The extension is registered under the name DockerConfig, which build scripts use as
            // the block name; objects fills the injected constructor argument.
            extensions.create(
                "DockerConfig",
                DockerConfig::class.java,
                objects
            )

            clean()
            docker()

            // Spring Boot setup is optional; failures are only reported
            runCatching {
                bootJar()
                springboot()
            }.onFailure {
                println(it.message)
            }
        }
    }
}
