/*
 * Applies the quickly-starter plug-in to an empty project and checks everything it sets up. The
 * test checks the plug-ins it applies, the default dependencies by configuration, the Kotlin
 * compiler flags and all-open annotations, the JUnit platform, bootJar's ordering after clean, and
 * that dependency management overrides a version the script declares. That last check resolves a
 * real artifact, so it needs mavenCentral to be reachable.
 */
package com.zenlador.gradle.plugins

import io.spring.gradle.dependencymanagement.internal.dsl.StandardDependencyManagementExtension
import java.io.File
import org.gradle.api.tasks.testing.Test as TestTask
import org.gradle.api.tasks.testing.junitplatform.JUnitPlatformOptions
import org.jetbrains.kotlin.allopen.gradle.AllOpenExtension
import org.jetbrains.kotlin.gradle.dsl.KotlinJvmProjectExtension
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class QuicklyStarterTest {

    @Test
    fun `quickly-starter sets up a Spring Boot, Kotlin and JPA project`(@TempDir dir: File) {
        val project = consumer(dir, """
            apply plugin: 'top.52helper.quickly-starter'
            repositories { mavenCentral() }
            configurations { probe }
            dependencies { probe 'com.fasterxml.jackson.core:jackson-databind:2.9.0' }
        """)
        for (id in listOf("org.jetbrains.kotlin.jvm", "org.jetbrains.kotlin.plugin.spring", "org.springframework.boot",
            "io.spring.dependency-management", "org.jetbrains.kotlin.plugin.jpa", "top.52helper.maven-publish",
            "top.52helper.docker-publish")) {
            assertTrue(project.pluginManager.hasPlugin(id), id)
        }

        // Pairs like "runtimeOnly postgresql": artifact names only, so the checks ignore versions
        // and groups.
        val declared = project.configurations.flatMap { c -> c.dependencies.map { "${c.name} ${it.name}" } }
        // Flattened into the same "configuration name" form; for example runtimeOnly to
        // "postgresql" yields "runtimeOnly postgresql".
        val defaults = mapOf(
            "implementation" to "spring-boot-starter-actuator spring-boot-starter-webmvc spring-boot-starter-validation " +
                "spring-boot-starter-data-jpa spring-boot-starter-data-redis spring-boot-starter-opentelemetry " +
                "kotlin-reflect jackson-module-kotlin",
            "runtimeOnly" to "postgresql",
            "annotationProcessor" to "spring-boot-configuration-processor",
            "testImplementation" to "spring-boot-starter-actuator-test spring-boot-starter-data-jpa-test " +
                "spring-boot-starter-data-redis-test spring-boot-starter-opentelemetry-test " +
                "spring-boot-starter-validation-test spring-boot-starter-webmvc-test kotlin-test-junit5",
            "testRuntimeOnly" to "junit-platform-launcher",
        ).flatMap { (configuration, names) -> names.split(" ").map { "$configuration $it" } }
        // On failure the message lists the expected pairs that were not declared.
        assertTrue(declared.containsAll(defaults), (defaults - declared.toSet()).toString())

        // compileOnly extending annotationProcessor puts the processor's artifacts on the compile
        // classpath as well.
        assertTrue(project.configurations.getByName("compileOnly").extendsFrom.any { it.name == "annotationProcessor" })
        val kotlin = project.extensions.getByType(KotlinJvmProjectExtension::class.java)
        assertTrue(kotlin.compilerOptions.freeCompilerArgs.get()
            .containsAll(listOf("-Xjsr305=strict", "-Xannotation-default-target=param-property")))
        val allOpen = project.extensions.getByType(AllOpenExtension::class.java)
        @Suppress("UNCHECKED_CAST")
        val annotations = AllOpenExtension::class.java.getMethod("getMyAnnotations\$kotlin_allopen_common").invoke(allOpen) as List<String>
        assertTrue(annotations.containsAll(listOf("jakarta.persistence.Entity", "jakarta.persistence.MappedSuperclass",
            "jakarta.persistence.Embeddable")), annotations.toString())
        // Test options become JUnitPlatformOptions once the JUnit platform is selected.
        assertTrue((project.tasks.getByName("test") as TestTask).options is JUnitPlatformOptions)
        val bootJar = project.tasks.getByName("bootJar")
        assertEquals(listOf("clean"), bootJar.mustRunAfter.getDependencies(bootJar).map { it.name })

        val managed = project.extensions.getByType(StandardDependencyManagementExtension::class.java)
            .managedVersions["com.fasterxml.jackson.core:jackson-databind"]
        // probe asks for 2.9.0 explicitly; this reads the version that resolution actually chose.
        val resolved = project.configurations.getByName("probe").resolvedConfiguration.resolvedArtifacts
            .single { it.name == "jackson-databind" }.moduleVersion.id.version
        assertNotEquals("2.9.0", resolved)
        // Differing from 2.9.0 and equal to the managed entry shows that dependency management
        // replaced the declared version.
        assertEquals(managed, resolved)
    }
}
