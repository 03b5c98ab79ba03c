/*
 * Makes a Gradle project a Kotlin Spring Boot service with JPA and PostgreSQL by applying a fixed
 * set of plugins, then registering callbacks that add default dependencies and settings. The
 * plugins are applied first, so that the extensions looked up by type already exist when the later
 * afterEvaluate callbacks run. Both callbacks run after the build script has been evaluated, in
 * the order they were registered, and they change every configuration, the Kotlin compiler
 * options, all-open and the test task.
 */
package com.zenlador.gradle.plugins

import io.spring.gradle.dependencymanagement.internal.dsl.StandardDependencyManagementExtension
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.tasks.testing.Test
import org.jetbrains.kotlin.allopen.gradle.AllOpenExtension
import org.jetbrains.kotlin.gradle.dsl.KotlinJvmProjectExtension

class QuicklyStarter : Plugin<Project> {
    /**
     * The order matters: initConfig reads extensions that only the plugins applied in applyPlugins
     * create.
     */
    override fun apply(target: Project) {
        applyPlugins(target)
        addDependencies(target)
        initConfig(target)
    }

    /**
     * 应用插件
     */
    private fun applyPlugins(target: Project) {
        target.pluginManager.apply {
            apply("top.52helper.maven-publish")
            apply("top.52helper.docker-publish")
            apply("org.jetbrains.kotlin.jvm")
            apply("org.jetbrains.kotlin.plugin.spring")
            apply("org.springframework.boot")
            apply("io.spring.dependency-management")
            apply("org.jetbrains.kotlin.plugin.jpa")
        }
    }

    /**
     * 添加默认的dependencies
     */
    private fun addDependencies(target: Project) {
        // Adding dependencies here, after the build script has run, places them beside the
        // project's own declarations rather than before them.
        target.afterEvaluate {
            // Coordinates carry no version; the resolution rule set up in initConfig fills it in
            // from the versions that dependency-management manages.
            it.dependencies.add("implementation", "org.springframework.boot:spring-boot-starter-actuator")
            it.dependencies.add("implementation", "org.springframework.boot:spring-boot-starter-webmvc")
            it.dependencies.add("implementation", "org.springframework.boot:spring-boot-starter-validation")
            it.dependencies.add("implementation", "org.springframework.boot:spring-boot-starter-data-jpa")
            it.dependencies.add("implementation", "org.springframework.boot:spring-boot-starter-data-redis")
            it.dependencies.add("implementation", "org.springframework.boot:spring-boot-starter-opentelemetry")
            it.dependencies.add("implementation", "org.jetbrains.kotlin:kotlin-reflect")
            it.dependencies.add("implementation", "com.fasterxml.jackson.module:jackson-module-kotlin")
            it.dependencies.add("runtimeOnly", "org.postgresql:postgresql")
            it.dependencies.add("annotationProcessor", "org.springframework.boot:spring-boot-configuration-processor")
            it.dependencies.add("testImplementation", "org.springframework.boot:spring-boot-starter-actuator-test")
            it.dependencies.add("testImplementation", "org.springframework.boot:spring-boot-starter-data-jpa-test")
            it.dependencies.add("testImplementation", "org.springframework.boot:spring-boot-starter-data-redis-test")
            it.dependencies.add("testImplementation", "org.springframework.boot:spring-boot-starter-opentelemetry-test")
            it.dependencies.add("testImplementation", "org.springframework.boot:spring-boot-starter-validation-test")
            it.dependencies.add("testImplementation", "org.springframework.boot:spring-boot-starter-webmvc-test")
            it.dependencies.add("testImplementation", "org.jetbrains.kotlin:kotlin-test-junit5")
            it.dependencies.add("testRuntimeOnly", "org.junit.platform:junit-platform-launcher")
        }
    }

    /**
     * 初始化spring boot的配置
     */
    private fun initConfig(target: Project) {
        target.afterEvaluate { project ->
            // 同步dependency-management插件管理的versions
            val managedVersions = project.extensions.getByType(StandardDependencyManagementExtension::class.java).managedVersions
            // Example: a request for org.postgresql:postgresql gives the key
            // "org.postgresql:postgresql"; if managedVersions has that key, the managed version is
            // used even over a version written in the build script, and if it does not, the
            // request is left unchanged.
            project.configurations.all { configuration ->
                configuration.resolutionStrategy.eachDependency { details ->
                    val dependency = "${details.requested.group}:${details.requested.name}"
                    managedVersions[dependency]?.let { version ->
                        details.useVersion(version)
                    }
                }
            }
            // 让 compileOnly 继承 annotationProcessor
            project.configurations.apply {
                // This puts processor artifacts such as the configuration processor on the compile
                // classpath; if compileOnly is absent, the safe call skips the step.
                findByName("compileOnly")?.extendsFrom(findByName("annotationProcessor"))
            }
            // kotlin配置修改
            project.extensions.getByType(KotlinJvmProjectExtension::class.java).apply {
                compilerOptions.apply {
                    // strict makes Kotlin treat JSR-305 nullability annotations on Java APIs as
                    // real nullable or non-null types, so mismatches are compile errors.
                    freeCompilerArgs.add("-Xjsr305=strict")
                    freeCompilerArgs.add("-Xannotation-default-target=param-property")
                }
            }
            // JPA开放权限配置
            project.extensions.getByType(AllOpenExtension::class.java).apply {
                // Classes carrying these annotations are compiled open, because Kotlin classes are
                // final by default and JPA has to subclass them for proxies.
                annotation("jakarta.persistence.Entity")
                annotation("jakarta.persistence.MappedSuperclass")
                annotation("jakarta.persistence.Embeddable")
            }
            // named fails if the project has no task called "test"; the lambda only configures
            // that task to run on the JUnit Platform.
            project.tasks.named("test", Test::class.java) { testTask ->
                testTask.useJUnitPlatform()
            }
        }
    }
}
