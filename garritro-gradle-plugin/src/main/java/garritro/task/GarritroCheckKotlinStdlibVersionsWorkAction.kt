/*
 * Runs the Kotlin stdlib version check in a Gradle worker by getting a classloader over the
 * parameter classpath from the build service, loading the entry point class and calling its method
 * statically. A callback turns integer levels into Gradle log calls, and the parameters are passed
 * straight through.
 */
package garritro.task

import gratatouille.invokeOrUnwrap
import java.util.function.BiConsumer
import org.gradle.api.logging.LogLevel
import org.gradle.api.logging.Logger
import org.gradle.api.logging.Logging
import org.gradle.workers.WorkAction

abstract class GarritroCheckKotlinStdlibVersionsWorkAction : WorkAction<GarritroCheckKotlinStdlibVersionsWorkParameters> {

    override fun execute() {
        with(parameters) {
            // Load the entry point from the isolated classpath and call its single method reflectively
            gratatouilleBuildService.get()
                .classloader(classpath)
                .loadClass("garritro.task.GarritroCheckKotlinStdlibVersionsEntryPoint")
                .declaredMethods
                .single()
                .invokeOrUnwrap(
                    null,
                    object : BiConsumer<Int, String> {
                        val logger: Logger = Logging.getLogger("garritroCheckKotlinStdlibVersions")

                        // The level is passed as the ordinal of LogLevel
                        override fun accept(level: Int, message: String) {
                            // A level outside the range of LogLevel.entries throws
                            // IndexOutOfBoundsException.
                            logger.log(LogLevel.entries[level], message)
                        }
                    },
                    warningAsError,
                    kotlinVersion,
                    kotlinStdlibVersions,
                    output,
                )
        }
    }
}
