// Stands in for the part of Gradle's task executor that ProjectBuilder lacks.
package stubs

import org.gradle.api.Task
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.internal.operations.BuildOperationContext
import org.gradle.internal.operations.BuildOperationDescriptor
import org.gradle.internal.operations.BuildOperationRunner
import org.gradle.internal.operations.RunnableBuildOperation
import org.gradle.workers.WorkerExecutor

/**
 * Runs the task as Gradle would: creates the parent folders of its output files, runs its actions
 * inside a build operation and waits for the work they submitted. A failure goes through.
 */
fun Task.runAsGradle() {
  outputs.files.forEach { it.parentFile.mkdirs() }
  val services = (project as ProjectInternal).services
  // Unlike Gradle, no up-to-date or cache check ever skips the actions.
  services.get(BuildOperationRunner::class.java).run(object : RunnableBuildOperation {
    override fun run(context: BuildOperationContext) {
      actions.forEach { it.execute(this@runAsGradle) }
      services.get(WorkerExecutor::class.java).await()
    }

    override fun description() = BuildOperationDescriptor.displayName("Task $path")
  })
}
