package garritro.task

import gratatouille.invokeOrUnwrap
import java.util.function.BiConsumer
import org.gradle.api.logging.LogLevel
import org.gradle.api.logging.Logging
import org.gradle.workers.WorkAction

internal abstract class GarritroCheckKotlinMetadataVersionsWorkAction : WorkAction<GarritroCheckKotlinMetadataVersionsWorkParameters> {
  override fun execute() {
    // The entry point class is loaded from the task classpath, keeping the garritro-tasks
    // dependencies out of the build script class loader.
    val entryPointClass = parameters.gratatouilleBuildService.get().classloader(parameters.classpath).loadClass("garritro.task.GarritroCheckKotlinMetadataVersionsEntryPoint")
    // single() throws unless the entry point declares exactly one method.
    val method = entryPointClass.declaredMethods.single()

    method.invokeOrUnwrap(null,
      // Receives log messages from the entry point, the level being a LogLevel ordinal
      object : BiConsumer<Int, String> {
        val logger = Logging.getLogger("garritroCheckKotlinMetadataVersions")

        override fun accept(level: Int, message: String) {
          // The ordinal must be in LogLevel's range; any other value throws.
          logger.log(LogLevel.entries[level], message)
        }
      },
      parameters.warningAsError,
      parameters.kotlinVersion,
      parameters.files,
      parameters.output,
    )
  }
}
