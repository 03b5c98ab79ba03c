/*
 * Registers Gradle tasks that prepare, sign, bundle and upload a project's Maven publication, then
 * check the deployment's status on the central publisher API. "repo" runs clean, pom and publish.
 * "sign" signs the files under build/repo. "zip" packs that folder into build/zip. "upload" posts
 * the archive and saves the returned deployment id in build/zip/depId, which "remote" later reads.
 * "push" depends on the whole chain, and mustRunAfter keeps sign, zip and upload in that order.
 */
package com.zenlador.gradle.plugins.maven

import java.io.File
import java.util.Base64
import org.gradle.api.Project
import org.gradle.plugins.signing.SigningExtension
import org.gradle.api.publish.PublishingExtension
import org.gradle.api.publish.maven.MavenPublication

object Worker {

    private const val GROUP_NAME = "maven"

    private const val REPO_DIR = "repo"

    private const val ZIP_DIR = "zip"

    private fun clean(project: Project) {
        // Matched lazily, so a clean task registered after this plugin gets the hook too.
        project.tasks.matching { it.name == "clean" }.configureEach {
            this.doLast {
                println("task[clean] finished!")
            }
        }
    }

    private fun pom(project: Project) {
        project.tasks.register("pom") {
            this.doLast {
                // MavenConfig is read inside doLast, at execution time, so values set later in the
                // build script are still used; this task sets no group.
                val mavenConfig = project.extensions.getByType(MavenConfig::class.java)
                project.extensions.getByType(PublishingExtension::class.java).publications
                    .filterIsInstance<MavenPublication>().forEach {
                        it.pom {
                            val pom = mavenConfig.pom
                            name.set(pom.name)
                            description.set(pom.description)
                            url.set(pom.url)
                            scm {
                                url.set(pom.scm.url)
                                connection.set(pom.scm.connection)
                            }
                            developers {
                                developer {
                                    id.set(pom.developer.id)
                                    url.set(pom.developer.url)
                                    name.set(pom.developer.name)
                                    email.set(pom.developer.email)
                                }
                            }
                            licenses {
                                license {
                                    name.set(pom.license.name)
                                    url.set(pom.license.url)
                                }
                            }
                        }
                    }
                println("task [pom] finished")
            }
        }
    }

    private fun repo(project: Project) {
        project.tasks.register("repo") {
            this.group = GROUP_NAME
            // These names are resolved when the task graph is built, so "publish" must exist by
            // then, for example from the maven-publish plugin.
            this.dependsOn(
                "clean",
                "pom",
                "publish",
            )
            this.doLast {
                println("task [repo] finished")
            }
        }
    }

    private fun sign(project: Project) {
        project.tasks.register("sign") {
            this.group = GROUP_NAME
            // The lookup runs when the task is configured and fails if the signing plugin's
            // extension is missing.
            val signing = project.extensions.getByType(SigningExtension::class.java)
            // mustRunAfter only orders the two tasks when both are scheduled; it does not add
            // publish to the build.
            this.mustRunAfter("publish")
            this.doLast {
                val repoDir = project.layout.buildDirectory.dir(REPO_DIR).get().asFile
                // If build/repo is missing, nothing is signed and the task still reports that it
                // finished.
                if (repoDir.exists()) {
                    signing.useGpgCmd()
                    Kit.signAllFile(repoDir, signing)
                }
                println("task [sign] finished")
            }
        }
    }

    private fun zip(project: Project) {
        project.tasks.register("zip") {
            this.group = GROUP_NAME
            this.mustRunAfter("sign")
            this.doLast {
                val buildDir = project.layout.buildDirectory.get().asFile
                val sourcePath = File(buildDir, REPO_DIR)
                val destPath = File(buildDir, ZIP_DIR)
                // The archive path is build/zip/<Kit.zipName>; upload rebuilds the same path, so
                // both must use the same name.
                val zipFile = File(destPath, Kit.zipName(project))
                Kit.zipDir(sourcePath, zipFile)
                println("task [zip] finished")
            }
        }
    }

    // Base64 of "username:password" for the publisher API
    private fun buildToken(project: Project) : String {
        val mavenConfig = project.extensions.getByType(MavenConfig::class.java)
        // Both values are read with get(), so an unset username or password makes the task fail;
        // for example "a" and "b" give "a:b", encoded as "YTpi".
        val token = "${mavenConfig.username.get()}:${mavenConfig.password.get()}".toByteArray()
        return Base64.getEncoder().encodeToString(token)
    }

    private fun upload(project: Project) {
        project.tasks.register("upload") {
            this.group = GROUP_NAME
            this.mustRunAfter("zip")
            // Together with the mustRunAfter links on sign and zip, this runs publish, then sign,
            // then zip, then the upload.
            this.dependsOn("repo", "sign", "zip")
            this.doLast {
                val zipPath = project.layout.buildDirectory.dir(ZIP_DIR).get().asFile
                val uploadFile = File(zipPath, Kit.zipName(project))
                val depId = Kit.uploadZipFile(
                    uploadFile,
                    "${Kit.centralUrl}/api/v1/publisher/upload",
                    buildToken(project)
                )
                // Remember the deployment id for the "remote" task
                val depIdFile = File(zipPath, "depId")
                // Each upload replaces the previous id, so remote always checks the most recent
                // deployment.
                depIdFile.writeText(depId)
                println("task [upload] finished")
            }
        }
    }

    private fun remote(project: Project) {
        project.tasks.register("remote") {
            this.group = GROUP_NAME
            this.doLast {
                val zipPath = project.layout.buildDirectory.dir(ZIP_DIR).get().asFile
                val depIdFile = File(zipPath, "depId")
                // remote has no task dependencies, so it only works after an earlier upload left
                // this file in the build directory.
                if (!depIdFile.exists()) {
                    throw IllegalArgumentException("depId file not found: ${depIdFile.absolutePath}")
                }
                // trim removes surrounding whitespace, such as a trailing newline left by hand
                // editing.
                val depId = depIdFile.readText().trim()
                println("Read depId: $depId, start checking status...")
                Kit.status(depId, buildToken(project))
                println("task [remote] finished")
            }
        }
    }

    private fun push(project: Project) {
        project.tasks.register("push") {
            this.group = GROUP_NAME
            // push does no work of its own; it only pulls in the full chain through its
            // dependencies.
            this.dependsOn("repo", "sign", "zip", "upload")
            this.doLast {
                println("task [push] finished")
            }
        }
    }

    /**
     * Tasks are wired to each other by name, so the order of these calls does not change how
     * dependsOn and mustRunAfter resolve.
     */
    fun registerGradleTaskMavenPublish(project: Project) {
        clean(project)
        pom(project)
        repo(project)
        sign(project)
        zip(project)
        upload(project)
        remote(project)
        push(project)
    }
}
