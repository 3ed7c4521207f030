/*
 * Registers both kinds of task in one ProjectBuilder project and runs them through runAsGradle.
 * Each test checks two things: a passing task writes its output, and a failing task throws with a
 * message that names the offending stdlib version or jar. Every test also registers a task of the
 * other kind, so both must coexist in the same project. The class rule gives one temporary folder
 * to the whole class, and each test instance takes a fresh subfolder in it.
 */
package garritro.task

import kotlin.test.Test
import kotlin.test.assertFails
import kotlin.test.assertTrue
import org.gradle.api.Task
import org.gradle.testfixtures.ProjectBuilder
import org.junit.ClassRule
import org.junit.rules.TemporaryFolder
import stubs.runAsGradle

class RegisterTest {
  companion object {
    @get:ClassRule
    @JvmStatic
    val folder = TemporaryFolder()
  }

  // Both jobs in one project: they share the task classpath configuration and the build service.
  private val project = ProjectBuilder.builder().withProjectDir(folder.newFolder()).build().also {
    it.repositories.mavenLocal()
    it.repositories.mavenCentral()
  }
  /**
   * The metadata tasks scan the resolved kotlin-stdlib 2.2.0 jar from this configuration.
   */
  private val jars = project.configurations.create("jars") {
    dependencies.add(project.dependencies.create("org.jetbrains.kotlin:kotlin-stdlib:2.2.0"))
  }

  /**
   * The target is fixed at 1.9.0, and warnings are errors, so any stdlib version whose major.minor
   * is above 1.9 makes the task throw.
   */
  private fun stdlib(name: String, version: String) = project.registerGarritroCheckKotlinStdlibVersionsTask(
    taskName = name,
    warningAsError = project.provider { true },
    kotlinVersion = project.provider { "1.9.0" },
    kotlinStdlibVersions = project.provider { setOf(version) },
  ).get()

  private fun metadata(name: String, kotlinVersion: String) = project.registerGarritroCheckKotlinMetadataVersionsTask(
    taskName = name,
    warningAsError = project.provider { true },
    kotlinVersion = project.provider { kotlinVersion },
    files = jars,
  ).get()

  /**
   * Passes if any throwable in the cause chain mentions the name, however deeply the check's
   * exception is wrapped.
   */
  private fun assertFailsNaming(task: Task, name: String) {
    val failure = assertFails { task.runAsGradle() }
    assertTrue(generateSequence(failure) { it.cause }.any { name in it.message.orEmpty() }, failure.toString())
  }

  @Test
  fun stdlibJob() {
    val passing = stdlib("stdlibPasses", "1.9.25")
    val failing = stdlib("stdlibFails", "2.0.20")
    // Registered only so that both kinds of task coexist in the project.
    metadata("metadata", "2.1.0")
    passing.runAsGradle()
    assertTrue(passing.output.get().asFile.readText().startsWith("Checked kotlin-stdlib versions [1.9.25]"))
    // 2.0 is above the 1.9 target, so the task fails.
    assertFailsNaming(failing, "kotlin-stdlib 2.0.20")
  }

  @Test
  fun metadataJob() {
    val passing = metadata("metadataPasses", "2.1.0")
    // A 2.0.0 target reads metadata only up to 2.1, so the test expects the 2.2.0 stdlib jar to be
    // named; with 2.1.0 the limit is 2.2 and the task passes.
    val failing = metadata("metadataFails", "2.0.0")
    stdlib("stdlib", "1.9.25")
    passing.runAsGradle()
    assertTrue(passing.output.get().asFile.readText().startsWith("Checked the Kotlin metadata"))
    assertFailsNaming(failing, "kotlin-stdlib-2.2.0.jar")
  }
}
