/*
 * Tests the maven-publish plug-in: what applying it registers, what the repo task writes, and the
 * chain of repo, sign, zip and upload against the server at PUBLISHER. Signing uses one gpg key,
 * made lazily in its own home folder and shared by every test in the JVM. publishing sets the
 * central.url system property, which stays set for later tests in the same JVM.
 */
package com.zenlador.gradle.plugins

import java.io.File
import java.nio.file.Files
import java.util.zip.ZipFile
import org.gradle.api.artifacts.repositories.MavenArtifactRepository
import org.gradle.api.publish.PublishingExtension
import org.gradle.api.publish.maven.internal.publication.MavenPublicationInternal
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

// A throwaway signing key in a GNUPGHOME of its own.
private val gnupg: File by lazy {
    // Created on first use only, so the key is generated once per JVM and the folder is kept after
    // the tests.
    Files.createTempDirectory("gnupg").toFile().also {
        gpg(it, "--passphrase", "pw", "--quick-gen-key", "Tester <tester@example.com>", "rsa2048", "sign", "never")
    }
}

/**
 * Returns gpg's exit code, where 0 means success; inheritIO shows gpg's output in the test log.
 */
private fun gpg(home: File, vararg args: String) =
    ProcessBuilder("gpg", "--homedir", home.path, "--batch", *args).inheritIO().start().waitFor()

class MavenPublishTest {

    // central.url is set after loading, but Kit.centralUrl reads it on every access, so the status
    // call in Kit still reaches PUBLISHER when tasks run.
    private fun publishing(dir: File, password: String = "central-secret") = sampleConsumer(
        dir, "central.username" to "central", "central.password" to password, "signing.gnupg.keyName" to "tester@example.com",
        "signing.gnupg.passphrase" to "pw", "signing.gnupg.homeDir" to gnupg.path,
    ).also { System.setProperty("central.url", PUBLISHER) }

    @Test
    fun `maven-publish sets up the publication, the build repo and the tasks`(@TempDir dir: File) {
        val project = consumer(dir, "apply plugin: 'java'\napply plugin: 'top.52helper.maven-publish'")
        val publishing = project.extensions.getByType(PublishingExtension::class.java)
        val publication = publishing.publications.getByName("maven") as MavenPublicationInternal
        assertEquals("java", publication.component.get().name)
        assertEquals(dir.resolve("build/repo").toURI(), (publishing.repositories.single() as MavenArtifactRepository).url)
        for (task in "javadocJar sourcesJar pom repo sign zip upload remote push".split(" ")) {
            assertTrue(project.tasks.findByName(task) != null, task)
        }
    }

    @Test
    fun `repo publishes the artifacts with the configured pom`(@TempDir dir: File) {
        // repo needs no credentials or key, so the plain sample consumer suffices.
        Runner.run(sampleConsumer(dir), listOf("repo"))
        // Maven layout: group com.example, artifact consumer and version 1.0.0 give this folder
        // and file prefix.
        val version = dir.resolve("consumer/build/repo/com/example/consumer/1.0.0/consumer-1.0.0")
        for (suffix in listOf(".jar", "-sources.jar", "-javadoc.jar", ".module")) assertTrue(File("$version$suffix").isFile, suffix)
        val pom = File("$version.pom").readText()
        for (value in listOf("<name>consumer</name>", "<description>A sample", "<url>https://example.com/consumer</url>",
            "<name>The Apache License", "<id>dev</id>", "<email>dev@example.com</email>", "<connection>scm:git:")) {
            assertTrue(pom.contains(value), value)
        }
    }

    @Test
    fun `remote without an upload names the missing depId file`(@TempDir dir: File) {
        // remote reads the deployment id that upload writes to build/zip/depId, so running it
        // alone must fail naming that path.
        val error = assertThrows(IllegalArgumentException::class.java) { Runner.run(sampleConsumer(dir), listOf("remote")) }
        assertTrue(error.message!!.contains("build/zip/depId"), error.message)
    }

    @Test
    fun `push signs, zips and uploads the repo, and remote reads it validated`(@TempDir dir: File) {
        val project = publishing(dir)
        val printed = output { Runner.run(project, listOf("push")) }
        val order = listOf("repo", "sign", "zip", "upload").map { printed.indexOf("task [$it] finished") }
        // A task that never printed gives -1, which breaks the ascending order; for example [12,
        // 40, 71, 95] passes but [12, -1, 71, 95] does not.
        assertTrue(order.first() >= 0 && order == order.sorted(), order.toString())

        val build = dir.resolve("consumer/build")
        val repo = build.resolve("repo")
        // Forward-slash relative paths, the same form Kit.zipDir gives its entry names, so the set
        // can be compared with the zip.
        val files = repo.walk().filter { it.isFile }.map { it.relativeTo(repo).invariantSeparatorsPath }.toSet()
        // Same extensions Kit leaves unsigned, so every file that should carry a signature is
        // verified.
        for (file in files.filter { !Regex(".*\\.(asc|md5|sha1|sha256|sha512)").matches(it) }) {
            assertEquals(0, gpg(gnupg, "--verify", "$repo/$file.asc", "$repo/$file"), file)
        }
        // Set equality: the zip must hold exactly the repo's files, none missing and none added.
        ZipFile(build.resolve("zip/consumer-1.0.0.zip")).use { zip -> assertEquals(files, zip.entries().toList().map { it.name }.toSet()) }
        assertTrue(build.resolve("zip/depId").readText().isNotBlank())
        assertTrue(output { Runner.run(project, listOf("remote")) }.contains("deploymentState: VALIDATED"))
    }

    @Test
    fun `upload with a wrong password fails with the answer 401`(@TempDir dir: File) {
        // Kit.send turns any non-2xx answer into a GradleException whose message carries
        // "answered" and the status code.
        val error = assertThrows(Exception::class.java) { Runner.run(publishing(dir, "wrong"), listOf("upload")) }
        assertTrue(error.message!!.contains("answered 401"), error.message)
    }
}
