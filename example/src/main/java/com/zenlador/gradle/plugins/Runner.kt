package com.zenlador.gradle.plugins

import java.io.File
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.api.internal.tasks.TaskExecutionOutcome
import org.gradle.api.internal.tasks.TaskStateInternal
import org.gradle.testfixtures.ProjectBuilder
import kotlin.system.exitProcess

/**
 * Does the host's part, since no Gradle installation runs here: builds the project in Gradle's own
 * runtime through ProjectBuilder, applies its build.gradle, fires its afterEvaluate actions and
 * runs the named tasks in the order Gradle would.
 *
 * Usage: Runner PROJECT_DIR [-Dname=value] [-Pname=value] TASK...
 */
object Runner {
    @JvmStatic
    fun main(args: Array<String>) {
        val (options, tasks) = args.drop(1).partition { it.startsWith("-D") || it.startsWith("-P") }
        val properties = mutableMapOf<String, String>()
        options.forEach {
            val (name, value) = it.substring(2).split("=", limit = 2)
            if (it.startsWith("-D")) System.setProperty(name, value) else properties[name] = value
        }
        // Gradle's runtime leaves threads behind, so the process ends here, as a Gradle run does.
        val result = runCatching { run(load(File(args[0]), properties), tasks) }
        result.exceptionOrNull()?.printStackTrace()
        exitProcess(if (result.isSuccess) 0 else 1)
    }

    fun load(dir: File, properties: Map<String, String> = emptyMap()): Project {
        val projectDir = dir.absoluteFile
        val project = ProjectBuilder.builder().withProjectDir(projectDir).withName(projectDir.name).build()
        properties.forEach { (name, value) -> project.extensions.extraProperties.set(name, value) }
        project.apply(mapOf("from" to "build.gradle"))
        (project as ProjectInternal).projectEvaluationBroadcaster.afterEvaluate(project, project.state)
        return project
    }

    fun run(project: Project, names: List<String>) {
        val graph = mutableSetOf<Task>()
        fun collect(task: Task) {
            if (graph.add(task)) task.taskDependencies.getDependencies(task).forEach { collect(it) }
        }
        val requested = names.map { project.tasks.getByName(it) }
        requested.forEach { collect(it) }
        val done = mutableSetOf<Task>()
        fun execute(task: Task) {
            if (!done.add(task)) return
            val before = task.taskDependencies.getDependencies(task) +
                task.mustRunAfter.getDependencies(task).filter { it in graph }
            before.sortedBy { it.name }.forEach { execute(it) }
            // Marked done as Gradle does, so a later task may read this one's outputs.
            val state = task.state as TaskStateInternal
            if (task.inputs.hasSourceFiles && task.inputs.sourceFiles.isEmpty) {
                println("> Task ${task.path} NO-SOURCE")
                state.setOutcome(TaskExecutionOutcome.NO_SOURCE)
                return
            }
            println("> Task ${task.path}")
            task.outputs.files.forEach { it.parentFile?.mkdirs() }
            task.actions.forEach { it.execute(task) }
            state.setOutcome(TaskExecutionOutcome.EXECUTED)
        }
        requested.forEach { execute(it) }
    }
}
