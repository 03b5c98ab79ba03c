package com.zenlador.gradle.plugins

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import org.gradle.api.Project

// The services that .ci/services starts.
const val REGISTRY = "127.0.0.1:5443"
const val PUBLISHER = "http://127.0.0.1:8089"

/** The sample consumer, copied into dir and loaded with these -P properties. */
fun sampleConsumer(dir: File, vararg properties: Pair<String, String>): Project {
    File("consumer/build.gradle").copyTo(dir.resolve("consumer/build.gradle"))
    return Runner.load(dir.resolve("consumer"), mapOf(*properties))
}

fun consumer(dir: File, script: String): Project {
    dir.resolve("build.gradle").writeText(script.trimIndent())
    return Runner.load(dir)
}

/** What the block prints. */
fun output(block: () -> Unit): String {
    val original = System.out
    val buffer = ByteArrayOutputStream()
    System.setOut(PrintStream(buffer, true))
    try {
        block()
    } finally {
        System.setOut(original)
        print(buffer)
    }
    return buffer.toString()
}
