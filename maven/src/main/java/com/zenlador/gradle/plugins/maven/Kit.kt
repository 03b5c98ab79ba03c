/*
 * Helpers for a Central upload: sign every file in a folder, zip the folder, send the zip to the
 * Publisher API and report a deployment's state. Both HTTP calls go through send, which adds the
 * bearer token, shares one client and turns any answer outside 2xx into a GradleException.
 * uploadZipFile returns the deployment id that status later takes.
 */
package com.zenlador.gradle.plugins.maven

import java.io.File
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.plugins.signing.SigningExtension

object Kit {

    // Signatures and checksums are not signed again.
    private val SIGNED_EXTENSIONS = setOf("asc", "md5", "sha1", "sha256", "sha512")

    /**
     * The Publisher API's address; the system property central.url points it at another server.
     */
    val centralUrl: String
        get() = System.getProperty("central.url", "https://central.sonatype.com")

    private val client = HttpClient.newHttpClient()

    fun signAllFile(dir: File, signing: SigningExtension) {
        // Collected first, because the walk is lazy and signing adds .asc files to the folder
        // while the walk would still be running.
        dir.walk().filter { it.isFile && it.extension !in SIGNED_EXTENSIONS }.toList().forEach {
            signing.sign(it)
        }
    }

    /**
     * For example name consumer and version 1.0.0 give consumer-1.0.0.zip.
     */
    fun zipName(project: Project): String = "${project.name}-${project.version}.zip"

    fun zipDir(source: File, zipFile: File) {
        zipFile.parentFile.mkdirs()
        ZipOutputStream(zipFile.outputStream()).use { zip ->
            source.walk().filter { it.isFile }.forEach {
                // Only files become entries, named relative to source with forward slashes, e.g.
                // com/example/consumer/1.0.0/consumer-1.0.0.pom.
                zip.putNextEntry(ZipEntry(it.relativeTo(source).invariantSeparatorsPath))
                it.inputStream().use { input -> input.copyTo(zip) }
                zip.closeEntry()
            }
        }
    }

    /**
     * Sends the bundle as the multipart part "bundle" and returns the deployment id.
     */
    fun uploadZipFile(file: File, url: String, token: String): String {
        // A random boundary keeps the delimiter from occurring inside the file's bytes.
        val boundary = UUID.randomUUID().toString()
        val head = "--$boundary\r\nContent-Disposition: form-data; name=\"bundle\"; filename=\"${file.name}\"\r\n" +
            "Content-Type: application/octet-stream\r\n\r\n"
        val body = head.toByteArray() + file.readBytes() + "\r\n--$boundary--\r\n".toByteArray()
        val request = HttpRequest.newBuilder(URI(url))
            .header("Content-Type", "multipart/form-data; boundary=$boundary")
            .POST(HttpRequest.BodyPublishers.ofByteArray(body))
        // trim drops surrounding whitespace, leaving just the id from the plain-text answer.
        return send(request, token).trim()
    }

    fun status(depId: String, token: String) {
        val id = URLEncoder.encode(depId, Charsets.UTF_8)
        val request = HttpRequest.newBuilder(URI("$centralUrl/api/v1/publisher/status?id=$id"))
            .POST(HttpRequest.BodyPublishers.noBody())
        val answer = send(request, token)
        // The state is taken with a regex rather than a JSON parser and prints as null when the
        // field is absent.
        val state = Regex("\"deploymentState\"\\s*:\\s*\"(\\w+)\"").find(answer)?.groupValues?.get(1)
        println("deploymentState: $state")
        if (answer.contains("\"errors\"")) println(answer)
    }

    private fun send(request: HttpRequest.Builder, token: String): String {
        val built = request.header("Authorization", "Bearer $token").build()
        val response = client.send(built, HttpResponse.BodyHandlers.ofString())
        // For example a 401 throws with the URI, the code and the body, which tests match on
        // "answered 401".
        if (response.statusCode() !in 200..299) {
            throw GradleException("${built.uri()} answered ${response.statusCode()}: ${response.body()}")
        }
        return response.body()
    }
}
