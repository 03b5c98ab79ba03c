/*
 * Runs the docker-publish plug-in through Runner against the registry at REGISTRY, then reads the
 * pushed image back over the registry's HTTP API to check it. The push tests load a project with
 * -P properties, run its tasks, and call pulled to fetch the image config and its one layer, then
 * search them as text. The failure test expects Runner.run to throw, and the last test checks the
 * image-name helpers without any network.
 */
package com.zenlador.gradle.plugins

import com.zenlador.gradle.plugins.docker.ImageFrom
import com.zenlador.gradle.plugins.docker.ImageTo
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.Base64
import java.util.zip.GZIPInputStream
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DockerPublishTest {

    /**
     * Spread into sampleConsumer's vararg, so these pairs become the -P properties the plug-in
     * reads.
     */
    private val login = arrayOf("docker.username" to "docker", "docker.password" to "docker-secret")

    // The pushed image's config, and its one layer unzipped, read back from the registry.
    private fun pulled(repository: String): Pair<String, String> {
        val client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()
        val basic = "Basic " + Base64.getEncoder().encodeToString("docker:docker-secret".toByteArray())
        // The Accept header asks for the schema 2 manifest, which names the config blob and the
        // layer blobs by sha256 digest.
        fun get(path: String) = client.send(HttpRequest.newBuilder(URI("https://$REGISTRY/v2/$repository/$path"))
            .header("Accept", "application/vnd.docker.distribution.manifest.v2+json").header("Authorization", basic).build(),
            HttpResponse.BodyHandlers.ofByteArray()).body()
        // The first digest in the manifest text is taken as the config and the second as the
        // layer; with fewer than two matches the destructuring throws.
        val (config, layer) = Regex("sha256:\\w+").findAll(String(get("manifests/1"))).map { it.value }.toList()
        // ISO_8859_1 maps each byte to one char, so the tar bytes become searchable text without
        // any decoding error.
        return String(get("blobs/$config")) to String(GZIPInputStream(get("blobs/$layer").inputStream()).readBytes(), Charsets.ISO_8859_1)
    }

    @Test
    fun `docker pushes the files with the entrypoint and working directory`(@TempDir dir: File) {
        Runner.run(sampleConsumer(dir, *login, "docker.to" to "$REGISTRY/app:1"), listOf("jar", "docker"))
        val (config, layer) = pulled("app")
        assertTrue(config.contains("\"Entrypoint\":[\"java\",\"-jar\",\"/app/consumer-1.0.0.jar\"]"), config)
        assertTrue(config.contains("\"WorkingDir\":\"/app\""), config)
        // A jar is a zip that stores its entry names uncompressed, so META-INF/MANIFEST.MF shows
        // up in the tar bytes next to the jar's own path.
        assertTrue(layer.contains("app/consumer-1.0.0.jar") && layer.contains("META-INF/MANIFEST.MF"))
    }

    @Test
    fun `docker fails with a wrong password or without a target image`(@TempDir dir: File) {
        // mapOf keeps the last value for a repeated key, so "wrong" replaces "docker-secret" from
        // login.
        val wrong = sampleConsumer(dir.resolve("wrong"), *login, "docker.password" to "wrong", "docker.to" to "$REGISTRY/app:2")
        assertThrows(Exception::class.java) { Runner.run(wrong, listOf("jar", "docker")) }
        // Each project gets its own folder, because sampleConsumer copies build.gradle with
        // copyTo, which fails when the target already exists.
        val error = assertThrows(Exception::class.java) { Runner.run(sampleConsumer(dir.resolve("none"), *login), listOf("docker")) }
        assertTrue(error.message!!.contains("'to'"), error.message)
    }

    @Test
    fun `dockerSpringBoot cleans, builds the boot jar and pushes it`(@TempDir dir: File) {
        val project = consumer(dir, """
            apply plugin: 'java'
            apply plugin: 'org.springframework.boot'
            apply plugin: 'top.52helper.docker-publish'
            springBoot { mainClass = 'demo.App' }
            bootJar { archiveFileName = 'boot.jar' }
            DockerConfig {
                username = 'docker'
                password = 'docker-secret'
                image { from = 'scratch'; to = '$REGISTRY/boot:1' }
                files = [file('build/libs/boot.jar').path]
                entrypoint = ['java', '-jar', '/home/workspace/boot.jar']
            }
        """)
        val printed = output { Runner.run(project, listOf("dockerSpringBoot")) }
        // An empty range when bootJar never printed (-1), so the check passes only if both lines
        // appear and clean comes first.
        assertTrue(printed.indexOf("task[clean] finished!") in 0 until printed.indexOf("task[bootJar] finished!"), printed)
        val layer = pulled("boot").second
        // The loader classes only exist in a Spring Boot jar, so this shows bootJar built the
        // pushed file.
        assertTrue(layer.contains("home/workspace/boot.jar") && layer.contains("org/springframework/boot/loader/"))
    }

    @Test
    fun `image names follow the documented forms`() {
        assertEquals("m.daocloud.io/docker.io/library/nginx", ImageFrom.fromDaoCloud("nginx"))
        assertEquals("registry.cn-x.aliyuncs.com/ns/app:1", ImageTo.toAliCloud("cn-x", "ns", "app", "1"))
    }
}
