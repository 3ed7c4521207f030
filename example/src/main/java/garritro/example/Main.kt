/*
 * Builds a throwaway Gradle project in a temporary folder, resolves the coordinates given on the
 * command line from Maven local and Maven Central, and runs both the kotlin-stdlib check and the
 * Kotlin metadata check against the target version in the first argument. The stdlib task gets the
 * kotlin-stdlib versions found in the resolved graph, and the metadata task gets the configuration
 * itself as its files. Each task is caught on its own, so a failure in one still lets the other
 * run, and the exit code is 1 if any task failed.
 */
package garritro.example

import garritro.task.registerGarritroCheckKotlinMetadataVersionsTask
import garritro.task.registerGarritroCheckKotlinStdlibVersionsTask
import kotlin.io.path.createTempDirectory
import kotlin.system.exitProcess
import org.gradle.testfixtures.ProjectBuilder
import stubs.runAsGradle

/**
 * Runs both checks on a Gradle project whose configuration holds the given dependencies.
 * Arguments: the target Kotlin version, then dependency coordinates (group:name:version).
 */
fun main(args: Array<String>) {
  val project = ProjectBuilder.builder().withProjectDir(createTempDirectory().toFile()).build()
  project.repositories.mavenLocal()
  project.repositories.mavenCentral()
  val dependencies = project.configurations.create("dependencies")
  // The first argument is the target version, so drop(1) leaves only the coordinates; for example
  // "1.9.0 a:b:1" adds one dependency.
  args.drop(1).forEach { dependencies.dependencies.add(project.dependencies.create(it)) }

  // With false, the checks log the problems they find as warnings instead of throwing.
  val warningAsError = project.provider { false }
  val kotlinVersion = project.provider { args[0] }
  val tasks = listOf(
    project.registerGarritroCheckKotlinStdlibVersionsTask(
      warningAsError = warningAsError,
      kotlinVersion = kotlinVersion,
      kotlinStdlibVersions = project.provider {
        // Resolution happens only when this provider is queried; components without a module
        // version are dropped, and the set merges duplicate versions.
        dependencies.incoming.resolutionResult.allComponents.mapNotNull { it.moduleVersion }
          .filter { it.group == "org.jetbrains.kotlin" && it.name == "kotlin-stdlib" }
          .mapTo(mutableSetOf()) { it.version }
      },
    ),
    project.registerGarritroCheckKotlinMetadataVersionsTask(
      warningAsError = warningAsError,
      kotlinVersion = kotlinVersion,
      files = dependencies,
    ),
  )
  var failed = false
  for (task in tasks.map { it.get() }) {
    try {
      task.runAsGradle()
      println("${task.name}: passed")
    } catch (e: Exception) {
      failed = true
      // Prints the message of the last throwable in the cause chain, so a wrapped failure shows
      // its innermost message.
      println("${task.name}: failed: ${generateSequence<Throwable>(e) { it.cause }.last().message}")
    }
  }
  // ProjectBuilder leaves a non-daemon thread running
  exitProcess(if (failed) 1 else 0)
}
