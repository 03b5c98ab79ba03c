/*
 * Gradle plugin that applies the signing and maven-publish plugins, registers a MavenConfig
 * extension and hands the project to Worker. After evaluation, it publishes the java component,
 * with Javadoc and sources jars, to a local repository under the build directory.
 */
package com.zenlador.gradle.plugins.maven

import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.plugins.JavaPluginExtension
import org.gradle.api.publish.PublishingExtension
import org.gradle.api.publish.maven.MavenPublication
import org.gradle.jvm.tasks.Jar

class MavenPublish: Plugin<Project> {

     override fun apply(target: Project) {
        target.plugins.apply("org.gradle.signing")
        target.plugins.apply("org.gradle.maven-publish")

        target.extensions.create("MavenConfig", MavenConfig::class.java, target.objects)

        Worker.registerGradleTaskMavenPublish(target)

        // Deferred so the build script has already applied the Java plugin; without the java
        // component or JavaPluginExtension, getByName or getByType throws, and the catch only
        // prints the message, leaving publishing unconfigured.
        target.afterEvaluate { val p = this
            try {
                val publishing = p.extensions.getByType(PublishingExtension::class.java)
                publishing.publications {
                    create("maven", MavenPublication::class.java) {
                        // Core Java component
                        from(p.components.getByName("java"))
                    }
                }

                publishing.repositories {
                    maven {
                        // Resolves to a file URI such as <buildDir>/repo, so publishing writes
                        // files locally.
                        url = p.uri(p.layout.buildDirectory.dir("repo"))
                    }
                }

                p.extensions.getByType(JavaPluginExtension::class.java).apply {
                    withJavadocJar()
                    withSourcesJar()
                }

                p.tasks.named("jar", Jar::class.java).configure {
                    // The empty classifier keeps the main jar free of a suffix, apart from the
                    // -javadoc and -sources jars.
                    archiveClassifier.set("")
                }
            } catch (e: Throwable) {
                println("publishing config failure: ${e.message}")
            }
        }

    }

}
